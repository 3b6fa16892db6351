/*
 * Lifts its child above a Snackbar by the part of the Snackbar that is currently on screen, and
 * never pushes the child down.
 */
package com.velnora.eric.calibrebox.ui;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class FabContainerBehavior extends CoordinatorLayout.Behavior<View> {

    @Override
    public final boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public final boolean onDependentViewChanged(final CoordinatorLayout parent, final View child, final View dependency) {
        // Example: a 48-pixel Snackbar at translationY 16 gives min(0, -32) = -32.
        child.setTranslationY(Math.min(0, dependency.getTranslationY() - dependency.getHeight()));
        return true;
    }

}
