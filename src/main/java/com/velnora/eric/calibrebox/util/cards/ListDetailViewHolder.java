/*
 * Binds a book row into a list card with the title, series, author, rating, a plain-text blurb and
 * a small cover. cacheViewType fills static state shared by every holder of this kind. That state
 * holds a thumbnail size chosen from the screen width in dp, the theme's card colour, and a
 * highlight colour mixed from the card colour and the accent. bindBook reads those statics for
 * each row and sets the card background by whether the book's id is in the cached highlight list.
 */
package com.velnora.eric.calibrebox.util.cards;

import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Html;
import android.util.DisplayMetrics;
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

final class ListDetailViewHolder extends BookAdapter.BookHolder {
    private TextView titleView;
    private TextView seriesView;
    private TextView authorView;
    private RatingBar ratingBar;
    private TextView blurbView;

    /**
     * Thumbnail size in pixels, set in cacheViewType and used for loadCover and for each cover
     * load.
     */
    private static int thumbnailWidth;
    private static int thumbnailHeight;
    private static int cardBackgroundColor;
    private static int highlightColor;

    /**
     * Looks up the child views and wires the ripple's click and long-click handlers; sizing
     * happens in cacheViewType.
     */
    ListDetailViewHolder(View itemView, Picasso picasso, CoverCallback callback) {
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
    }

    @Override
    protected final void cacheViewType() {
        super.cacheViewType();

        DisplayMetrics display = itemView.getContext().getResources().getDisplayMetrics();
        // Screens 600 dp wide or more get the larger thumbnail. For example, 1600 px at density 2
        // is 800 dp, so with a scaledDensity of 2 the thumbnail is 190 × 260 px.
        if (display.widthPixels / display.density < 600) {
            // Width < 600dp
            thumbnailWidth = (int) (60 * display.scaledDensity);
            thumbnailHeight = (int) (85 * display.scaledDensity);
        } else {
            // Width >= 600dp
            thumbnailWidth = (int) (95 * display.scaledDensity);
            thumbnailHeight = (int) (130 * display.scaledDensity);
        }

        loadCover(thumbnailWidth, thumbnailHeight, itemView.getContext());

        // Get theme background colour
        TypedValue value = new TypedValue();
        // Reads the background colour from the theme's card style, with white as the fallback.
        itemView.getContext().getTheme().resolveAttribute(R.attr.cardViewStyle, value, true);
        int[] attrs = new int[] {R.attr.cardBackgroundColor};
        TypedArray arr = itemView.getContext().obtainStyledAttributes(value.data, attrs);
        cardBackgroundColor = arr.getColor(0, Color.WHITE);
        arr.recycle();

        // Mixes 30% accent with 70% card background per channel and keeps the background's alpha.
        // For example, accent 0xFF00FF00 on 0xFF424242 gives 0xFF2E7A2E, since green is 76.5 +
        // 46.2, which truncates to 122.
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

    @Override
    public final void bindBook(Cursor cursor, BookAdapter.ColumnIndexes indexes, ObservableMap<Integer, Long> bookTimestamps) {
        super.bindBook(cursor, indexes, bookTimestamps);

        // A null highlight list means no card is selected.
        boolean selected = AppHolder.getSettings().getCachedHighlightList() != null
                && AppHolder.getSettings().getCachedHighlightList().contains(cursor.getInt(indexes.idColumn));
        if (selected) {
            ((CardView) itemView).setCardBackgroundColor(highlightColor);
        } else {
            ((CardView) itemView).setCardBackgroundColor(cardBackgroundColor);
        }

        titleView.setText(cursor.getString(indexes.titleColumn));
        authorView.setText(cursor.getString(indexes.authorColumn));

        // A series shows as name and index, e.g. "Dune (3)"; with no series, the line is removed
        // from the layout.
        String series = cursor.getString(indexes.seriesColumn);
        if (series != null) {
            seriesView.setText(series + " (" + cursor.getString(indexes.seriesIndexColumn) + ")");
            seriesView.setVisibility(View.VISIBLE);
        } else {
            seriesView.setVisibility(View.GONE);
        }

        String blurb = cursor.getString(indexes.blurbColumn);
        // HTML in the blurb is reduced to plain text; a null blurb shows as empty.
        blurbView.setText(blurb == null ? "" : Html.fromHtml(blurb).toString());

        int rating = cursor.getInt(indexes.ratingColumn);
        if (rating > 0) {
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setRating(rating);
        } else {
            // INVISIBLE keeps the bar's space, so unrated rows keep the same layout.
            ratingBar.setVisibility(View.INVISIBLE);
        }

        // Books with a cover load the tiny cover at thumbnail size, with sharedCover as the
        // placeholder; books without a cover show sharedCover.
        if (cursor.getInt(indexes.hasCoverColumn) > 0) {
            String path = AppHolder.getLibrary().currentLibrary + cursor.getString(indexes.pathColumn) + "/";
            picasso.load(AppHolder.getBookClient().getTinyCoverUri(path))
                    .placeholder(sharedCover)
                    .resize(thumbnailWidth, thumbnailHeight)
                    .into(cover, null);
        } else {
            cover.setImageDrawable(sharedCover);
        }
    }

    @Override
    protected final int getViewType() {
        // View type number that identifies this holder kind.
        return 2;
    }
}
