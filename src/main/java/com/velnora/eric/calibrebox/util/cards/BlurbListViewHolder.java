/*
 * Binds one book row from a Cursor into a card that shows the title, series, author, rating, a
 * plain-text blurb and a cover sized to a grid column. The sizes and colours are static, so every
 * holder of this kind shares them. cacheViewType reads the screen metrics and the theme's card
 * colour, then mixes the highlight colour. setCoverSize turns a span count into a cover size and
 * notifies coverNotifier. update and bindBook then bring each holder's cover view to that size
 * before the book is shown.
 */
package com.velnora.eric.calibrebox.util.cards;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.ObservableMap;
import com.squareup.picasso.Picasso;

import java.util.Observable;

public final class BlurbListViewHolder extends BookAdapter.BookHolder {
    private TextView titleView;
    private TextView seriesView;
    private TextView authorView;
    private RatingBar ratingBar;
    private TextView blurbView;

    /**
     * Span count that the current cover size was computed for. It starts at zero, so the first
     * call with a nonzero count computes a size.
     */
    private static int spanCount;
    private static float density;
    private static int screenWidth;
    /**
     * Cover size in pixels, shared by all holders of this kind and written only by setCoverSize.
     */
    private static int coverWidth;
    private static int coverHeight;
    private static int cardBackgroundColor;
    private static int highlightColor;

    /**
     * Looks up the child views and wires the ripple's click handlers, then applies the span count.
     * A span count equal to the stored one leaves the shared size untouched.
     */
    BlurbListViewHolder(View itemView, Picasso picasso, CoverCallback callback, int spans) {
        super(itemView, picasso, callback);

        // Find views
        rippleView = itemView.findViewById(R.id.bookCardRipple);
        titleView = itemView.findViewById(R.id.list_detail_title);
        seriesView = itemView.findViewById(R.id.list_detail_series);
        authorView = itemView.findViewById(R.id.list_detail_author);
        ratingBar = itemView.findViewById(R.id.list_ratingBar);
        cover = itemView.findViewById(R.id.recycler_detail_bookcover);
        badge = itemView.findViewById(R.id.recycler_detail_badge);
        blurbView = itemView.findViewById(R.id.list_detail_blurb);

        // Set listeners
        rippleView.setOnClickListener(clickHandler);
        rippleView.setOnLongClickListener(longClickHandler);

        // Set cover sizes
        setCoverSize(spans, itemView.getContext());

    }

    @Override
    protected final void cacheViewType() {
        super.cacheViewType();

        // setCoverSize divides by density and screenWidth, so these must be set before a new span
        // count is applied; while both are zero, the width comes out 0.
        density = itemView.getContext().getResources().getDisplayMetrics().density;
        screenWidth = itemView.getContext().getResources().getDisplayMetrics().widthPixels;

        // Get theme background colour
        TypedValue value = new TypedValue();
        // Resolves the theme's card style and reads its background colour, falling back to white
        // when the style defines none.
        itemView.getContext().getTheme().resolveAttribute(R.attr.cardViewStyle, value, true);
        int[] attrs = new int[] {R.attr.cardBackgroundColor};
        TypedArray arr = itemView.getContext().obtainStyledAttributes(value.data, attrs);
        cardBackgroundColor = arr.getColor(0, Color.WHITE);
        arr.recycle();

        // Mixes 30% accent with 70% card background per channel and keeps the background's alpha.
        // For example, red 0xFFFF0000 on white 0xFFFFFFFF gives 0xFFFFB2B2, since 0.7 × 255
        // truncates to 178.
        final int primR = (AppSettings.accentColor & 0x00ff0000) >> 16;
        final int primG = (AppSettings.accentColor & 0x0000ff00) >> 8;
        final int primB = AppSettings.accentColor & 0x000000ff;
        final int backR = (cardBackgroundColor & 0x00ff0000) >> 16;
        final int backG = (cardBackgroundColor & 0x0000ff00) >> 8;
        final int backB = cardBackgroundColor & 0x000000ff;
        highlightColor = (cardBackgroundColor & 0xff000000)
                | ((int)(0.3f * primR + 0.7f * backR)) << 16
                | ((int)(0.3f * primG + 0.7f * backG)) << 8
                |  (int)(0.3f * primB + 0.7f * backB);
    }

    /**
     * Adjusts sizes of views to fit the layout.
     * @param spans Number of columns in layout
     * @param context context for cover loading
     */
    public static void setCoverSize(int spans, Context context) {
        // Returns early when the count is unchanged. Once a count is stored, spans must be
        // positive, because zero would make the integer division throw.
        if (spans == spanCount) return;
        spanCount = spans;

        // Width is one screen column less 8dp, and height keeps a 1.46 ratio. For example, 1080 px
        // over 3 spans at density 2 gives 360 − 16 = 344 px wide and 502 px high.
        coverWidth = (int) (screenWidth / spanCount - 8 * density);
        coverHeight = (int) (coverWidth * 1.46f);
        coverNotifier.notifyObservers();

        loadCover(coverWidth, coverHeight, context);
    }

    @Override
    public final void update(Observable o, Object arg) {
        // Resizes the cover only when its height differs from the shared height, so holders
        // already at the current size skip a layout request.
        if (cover.getLayoutParams().height != coverHeight) {
            cover.getLayoutParams().height = coverHeight;
            cover.getLayoutParams().width = coverWidth;
            cover.requestLayout();
        }

        super.update(o, arg);
    }

    @Override
    public final void bindBook(Cursor cursor, BookAdapter.ColumnIndexes indexes, ObservableMap<Integer, Long> bookTimestamps) {
        super.bindBook(cursor, indexes, bookTimestamps);

        // A book counts as selected when the cached highlight list exists and holds its id; a null
        // list means no card is highlighted.
        boolean selected = AppHolder.getSettings().getCachedHighlightList() != null
                && AppHolder.getSettings().getCachedHighlightList().contains(cursor.getInt(indexes.idColumn));
        if (selected) {
            ((CardView) itemView).setCardBackgroundColor(highlightColor);
        } else {
            ((CardView) itemView).setCardBackgroundColor(cardBackgroundColor);
        }

        titleView.setText(cursor.getString(indexes.titleColumn));
        authorView.setText(cursor.getString(indexes.authorColumn));

        // Series text reads as the name with the index in brackets, e.g. series "Dune" with index
        // "3" shows "Dune (3)". With no series, the line is removed from the layout.
        String series = cursor.getString(indexes.seriesColumn);
        if (series != null) {
            seriesView.setText(series + " (" + cursor.getString(indexes.seriesIndexColumn) + ")");
            seriesView.setVisibility(View.VISIBLE);
        } else {
            seriesView.setVisibility(View.GONE);
        }

        String blurb = cursor.getString(indexes.blurbColumn);
        // Html.fromHtml strips the stored HTML blurb down to plain text; a null blurb shows as
        // empty.
        blurbView.setText(blurb == null ? "" : Html.fromHtml(blurb).toString());

        int rating = cursor.getInt(indexes.ratingColumn);
        if (rating > 0) {
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setRating(rating);
        } else {
            // INVISIBLE rather than GONE keeps the bar's space, so unrated rows keep the same
            // layout as rated ones.
            ratingBar.setVisibility(View.INVISIBLE);
        }

        // Repeats the resize from update, so a recycled holder bound after a size change still
        // gets the current cover size.
        if (cover.getLayoutParams().height != coverHeight) {
            cover.getLayoutParams().height = coverHeight;
            cover.getLayoutParams().width = coverWidth;
            cover.requestLayout();
        }

        // Books with a cover load the tiny cover from the book client, resized to the shared size,
        // with sharedCover shown until it arrives. Books without a cover show sharedCover.
        if (cursor.getInt(indexes.hasCoverColumn) > 0) { // Has a cover
            String path = AppHolder.getLibrary().currentLibrary + cursor.getString(indexes.pathColumn) + "/";
            picasso.load(AppHolder.getBookClient().getTinyCoverUri(path)).placeholder(sharedCover).resize(coverWidth, coverHeight).into(cover, null);
        } else {
            cover.setImageDrawable(sharedCover);
        }
    }

    @Override
    protected final int getViewType() {
        // View type number that identifies this holder kind.
        return 3;
    }
}
