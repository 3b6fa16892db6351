package com.velnora.eric.calibrebox.util.cards;

import android.graphics.Bitmap;

import androidx.cardview.widget.CardView;

/**
 * Applies a cover bitmap or a selection highlight to the card at a position.
 */
public interface CoverCallback {
    void applyCover(CardView view, int pos, Bitmap bitmap);
    void applyHighlight(CardView view, int pos);
}
