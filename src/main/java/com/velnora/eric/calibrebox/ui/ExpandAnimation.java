/*
 * Grows a view back in. It fades from transparent, slides from translationY back to 0 and raises
 * its layout height from 0 toward targetHeight. On the final frame it sets full alpha, zero
 * translation and WRAP_CONTENT height, so the view sizes itself afterward.
 */
package com.velnora.eric.calibrebox.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class ExpandAnimation extends Animation {

    final int targetHeight;
    final View view;
    final float translationY;

    public ExpandAnimation(final View view, final float translationY, final int targetHeight) {
        this.view = view;
        this.translationY = translationY;
        this.targetHeight = targetHeight;
    }

    @Override
    public final boolean willChangeBounds() {
        return true;
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        // Checking for at least 1 makes the final frame restore natural sizing rather than keep
        // the fixed targetHeight.
        if (interpolatedTime >= 1) {
            view.setAlpha(1.0f);
            view.setTranslationY(0);
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            view.setAlpha(interpolatedTime);
            view.setTranslationY(translationY * (1.0f - interpolatedTime));
            // Example: targetHeight 200 at time 0.25 gives a height of 50 while the view is offset
            // by 75% of translationY.
            view.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
        }
        view.requestLayout();
    }
}
