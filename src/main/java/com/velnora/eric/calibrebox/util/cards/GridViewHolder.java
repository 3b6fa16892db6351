/*
 * Binds a book row into a grid tile that is mostly cover, with a rating bar, a badge and a
 * gradient overlay that marks highlighted books. The cover size is static and shared by every
 * tile; setCoverSize derives it from the span count and then marks and notifies coverNotifier.
 * Both update and bindBook run updateLayout. updateLayout resizes the tile's views and compares
 * the rating bar's width with the cover's to decide whether the rating may show and where the
 * badge sits. That decision is kept as a tag on the rating bar, and bindBook checks the tag on
 * every bind.
 */
package com.velnora.eric.calibrebox.util.cards;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.ColorUtils;
import com.velnora.eric.calibrebox.util.ObservableMap;
import com.squareup.picasso.Picasso;

import java.util.Observable;

public final class GridViewHolder extends BookAdapter.BookHolder {
    private RatingBar ratingBar;
    private ImageView highlightView;

    private static int spanCount;
    private static float density;
    private static int screenWidth;
    private static int coverWidth;
    private static int coverHeight;
    /**
     * The tags are compared by reference. bindBook tests the tag with != against FALSE_TAG, so
     * only this exact object hides the rating, and a null tag still allows it.
     */
    private static final Boolean TRUE_TAG = true;
    private static final Boolean FALSE_TAG = false;
    /**
     * Gradient overlay shared by all tiles and built in cacheViewType.
     */
    private static Drawable highlightDrawable;


    /**
     * Gives the highlight view whatever shared overlay is held at that moment, then applies the
     * span count.
     */
    GridViewHolder(View itemView, Picasso picasso, CoverCallback callback, int spans) {
        super(itemView, picasso, callback);

        // Find views
        rippleView = itemView.findViewById(R.id.bookCardRipple);
        ratingBar = itemView.findViewById(R.id.grid_ratingBar);
        cover = itemView.findViewById(R.id.recycler_detail_bookcover);
        badge = itemView.findViewById(R.id.recycler_detail_badge);
        highlightView = itemView.findViewById(R.id.grid_detail_highlight);

        // Set listeners
        rippleView.setOnClickListener(clickHandler);
        rippleView.setOnLongClickListener(longClickHandler);

        // Set drawables
        highlightView.setImageDrawable(highlightDrawable);

        // Set cover sizes
        setCoverSize(spans, itemView.getContext());
    }

    @Override
    protected final void cacheViewType() {
        super.cacheViewType();

        // Built only while null, so a later accent change does not rebuild it here. The gradient
        // runs bottom to top, from the accent at alpha 0xaa to ColorUtils.shade of the accent with
        // alpha zero.
        if (highlightDrawable == null) {
            int[] drawableColors = {
                    (AppSettings.accentColor & 0x00ffffff) | 0xaa000000,
                    (ColorUtils.shade(AppSettings.accentColor, -0.5f) & 0x00ffffff)
            };
            highlightDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, drawableColors);
        }

        density = itemView.getContext().getResources().getDisplayMetrics().density;
        screenWidth = itemView.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public final void bindBook(Cursor cursor, BookAdapter.ColumnIndexes indexes, ObservableMap<Integer, Long> bookTimestamps) {
        super.bindBook(cursor, indexes, bookTimestamps);
        // Runs updateLayout before the rating check, so the rating tag reflects the current cover
        // size.
        updateLayout();

        if (AppHolder.getSettings().getCachedHighlightList() != null
                && AppHolder.getSettings().getCachedHighlightList().contains(cursor.getInt(indexes.idColumn))) {
            highlightView.setVisibility(View.VISIBLE);
        } else {
            highlightView.setVisibility(View.GONE);
        }

        int rating = cursor.getInt(indexes.ratingColumn);
        // Hides the rating when the book has none, or when updateLayout found the bar wider than
        // the cover.
        if (rating > 0 && ratingBar.getTag() != FALSE_TAG) {
            ratingBar.setRating(rating);
            ratingBar.setVisibility(View.VISIBLE);
        } else {
            ratingBar.setVisibility(View.GONE);
        }

        if (cover.getLayoutParams().height != coverHeight) {
            cover.getLayoutParams().height = coverHeight;
            cover.getLayoutParams().width = coverWidth;
            cover.requestLayout();
        }

        if (cursor.getInt(indexes.hasCoverColumn) > 0) { // Has a cover
            String path = AppHolder.getLibrary().currentLibrary + cursor.getString(indexes.pathColumn) + "/";
            picasso.load(AppHolder.getBookClient().getTinyCoverUri(path)).placeholder(sharedCover).resize(coverWidth, coverHeight).into(cover, null);
        } else {
            cover.setImageDrawable(sharedCover);
        }
    }

    public static void setCoverSize(int spans, Context context) {
        // Skips all work when the count is unchanged. Once a count is stored, spans must be
        // positive, or the division throws.
        if (spans == spanCount) return;
        spanCount = spans;

        // For example, 1440 px over 4 spans at density 3 gives 360 − 24 = 336 px wide, and 336 ×
        // 1.46 = 490.56 truncates to 490 px high.
        coverWidth = (int) (screenWidth / spanCount - 8 * density);
        coverHeight = (int) (coverWidth * 1.46f);
        coverNotifier.markChanged();
        coverNotifier.notifyObservers();

        loadCover(coverWidth, coverHeight, context);
    }

    @Override
    public final void update(Observable o, Object arg) {
        // Brings the tile's views to the shared size before the superclass handles the notice.
        updateLayout();
        super.update(o, arg);
    }

    private void updateLayout() {
        // The cover height doubles as a marker that the tile is already laid out for the current
        // size, so nothing below runs again until the size changes.
        if (cover.getLayoutParams().height == coverHeight) return;

        cover.getLayoutParams().height = coverHeight;
        cover.getLayoutParams().width = coverWidth;
        cover.requestLayout();

        rippleView.getLayoutParams().height = coverHeight;
        rippleView.getLayoutParams().width = coverWidth;
        rippleView.requestLayout();

        // The highlight overlay spans the cover width and a third of its height, e.g. 163 px for a
        // 490 px cover.
        highlightView.getLayoutParams().height = coverHeight / 3;
        highlightView.getLayoutParams().width = coverWidth;
        highlightView.requestLayout();

        // Measures the bar at its natural width, then scales it to fit the cover less 12dp without
        // ever enlarging it. For example, a 400 px bar on a 336 px cover at density 3 gives (336 −
        // 36) / 400 = 0.75.
        ratingBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.AT_MOST);
        float scale = Math.min(1.0f,
                (coverWidth - 8 * density * 1.5f) / ratingBar.getMeasuredWidth());
        ratingBar.setScaleX(scale);
        ratingBar.setScaleY(scale);

        // Badge margins shrink with the same scale, here (int)(8 × 0.75 × 3) = 18 px. The badge
        // itself scales halfway between full size and the bar's scale, here 0.875.
        int dp8 = (int) (8 * scale * density);
        ((FrameLayout.LayoutParams) badge.getLayoutParams()).setMargins(dp8, dp8, dp8, dp8);
        badge.setScaleX((1.0f + scale) / 2.0f);
        badge.setScaleY((1.0f + scale) / 2.0f);

        // Uses the unscaled measured width. In the example, 400 > 336, so the rating is disallowed
        // and the badge moves to bottom centre.
        if (ratingBar.getMeasuredWidth() > coverWidth) {
            // Don't show ratingBar
            ratingBar.setTag(FALSE_TAG);
            ratingBar.setVisibility(View.GONE);

            // Move cover badge to bottom center
            ((FrameLayout.LayoutParams) badge.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        } else {
            // Allow to show ratingBar
            ratingBar.setTag(TRUE_TAG);
            // Both branches hide the bar; bindBook shows it again for rated books when the tag
            // allows it.
            ratingBar.setVisibility(View.GONE);

            // Move cover badge to top right
            ((FrameLayout.LayoutParams) badge.getLayoutParams()).gravity = Gravity.TOP | Gravity.RIGHT;
        }

        badge.requestLayout();
    }

    @Override
    protected final int getViewType() {
        // View type number that identifies this holder kind.
        return 0;
    }
}
