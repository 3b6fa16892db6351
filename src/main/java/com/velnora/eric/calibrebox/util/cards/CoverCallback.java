package com.velnora.eric.calibrebox.util.cards;

import android.graphics.Bitmap;

import androidx.cardview.widget.CardView;

/**
 * Told of a click on a book's card (with the cover it shows, or null) and of a long click.
 */
public interface CoverCallback {
    void applyCover(CardView view, int bookId, Bitmap bitmap);
    void applyHighlight(CardView view, int bookId);
}
