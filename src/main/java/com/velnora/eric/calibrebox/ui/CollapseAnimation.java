/*
 * Fades a view out, moves it toward translationY and shrinks its layout height from startHeight
 * toward 0. At the final frame it sets the view to GONE. willChangeBounds returns true because the
 * height changes on each frame.
 */
package com.velnora.eric.calibrebox.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class CollapseAnimation extends Animation {

    final int startHeight;
    final View view;
    final float translationY;

    public CollapseAnimation(final View view, final float translationY, final int startHeight) {
        this.view = view;
        this.translationY = translationY;
        this.startHeight = startHeight;
    }

    @Override
    public final boolean willChangeBounds() {
        return true;
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        // The final frame only hides the view and leaves alpha, translation and height at their
        // last in-between values.
        if (interpolatedTime == 1) {
            view.setVisibility(View.GONE);
        }
        else {
            view.setAlpha(1.0f - interpolatedTime);
            view.setTranslationY(translationY * interpolatedTime);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Example: startHeight 200 at time 0.25 gives 200 - 50 = 150.
            layoutParams.height = startHeight - (int) (startHeight * interpolatedTime);
            view.requestLayout();
        }
    }
}
