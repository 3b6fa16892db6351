/*
 * Moves a fixed set of bottom views together inside a CoordinatorLayout. Each view's translation
 * is the sum of its own hide or show offset and a shared shift that keeps it above a Snackbar.
 * hide() and show() set the per-view offsets and animate to them. onDependentViewChanged
 * recomputes the Snackbar shift and applies it directly. From Lollipop on, the Snackbar is also
 * raised one unit above the highest elevation among the views.
 */
package com.velnora.eric.calibrebox.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;

public class BottomToolbarBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * Stays -1 below Lollipop, which also keeps the setElevation call in onDependentViewChanged off
     * older APIs.
     */
    private float maxElevation = -1;
    /**
     * Views moved by this behavior, indexed the same way as both offset arrays.
     */
    private View[] views;

    /**
     * Per-view hide offset: height plus bottom margin while hidden, 0 while shown.
     */
    private float[] offsets;
    /**
     * Last Snackbar shift recorded per view, used by show() as its target.
     */
    private float[] snackbarOffsets;

    public BottomToolbarBehavior(View... views) {
        this.views = views;
        offsets = new float[views.length];
        Arrays.fill(offsets, 0f);
        // The clone gives snackbarOffsets its own zeroed array, so writing one array never changes
        // the other.
        snackbarOffsets = offsets.clone();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (int i = 0; i < this.views.length; i++) {
                if (this.views[i].getElevation() > maxElevation) {
                    maxElevation = this.views[i].getElevation();
                }
            }
        }
    }

    @Override
    public final boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @SuppressLint("NewApi")
    @Override
    public final boolean onDependentViewChanged(final CoordinatorLayout parent, final View child, final View dependency) {

        parent.bringChildToFront(dependency);

        if (maxElevation >= 0) {
            dependency.setElevation(maxElevation + 1);
        }

        // Example: a 48-pixel Snackbar at translationY 0 gives min(0, -48) = -48 and lifts the
        // views by 48. Once it has slid down 48 or more, the shift is 0, and the result is never
        // positive.
        float offsetShift = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        for (int i = 0; i < views.length; i++) {
            snackbarOffsets[i] = offsetShift;
            views[i].clearAnimation();
            // A hidden view with offset 64 under a shift of -48 ends at translation 16.
            views[i].setTranslationY(offsets[i] + offsetShift);
        }
        return true;
    }

    public final void hide() {
        for (int i = 0; i < views.length; i++) {
            offsets[i] = views[i].getHeight()
                    + ((CoordinatorLayout.LayoutParams) views[i].getLayoutParams()).bottomMargin;

            // Example: height 56 plus bottom margin 8 moves the view down by 64, below its
            // laid-out bottom edge.
            views[i].animate().translationY(offsets[i]);
        }
    }

    public final void show() {
        for (int i = 0; i < views.length; i++) {
            offsets[i] = 0f;
            // With offsets reset to 0, the target is the Snackbar shift alone, so a shown view
            // still clears a visible Snackbar.
            views[i].animate().translationY(snackbarOffsets[i]);
        }
    }
}
