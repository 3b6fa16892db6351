/*
 * Binds a book row from a Cursor into a list card that shows the title, series, author, rating, a
 * small cover and two dates: the publication date and the timestamp column. cacheViewType fills
 * static state shared by every such holder. That state holds a thumbnail size picked from the
 * screen width in dp, the theme's card colour, a highlight colour mixed from the card colour and
 * the accent, and the default date format. bindBook reads those statics for each row.
 */
package com.velnora.eric.calibrebox.util.cards;

import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;

final class DateViewHolder extends BookAdapter.BookHolder {
    private TextView titleView;
    private TextView seriesView;
    private TextView authorView;
    private RatingBar ratingBar;
    private TextView dateView;
    private TextView timestampView;

    /**
     * Thumbnail size in pixels, set in cacheViewType. It is used both for loadCover and for
     * resizing each loaded cover.
     */
    private static int thumbnailWidth;
    private static int thumbnailHeight;
    private static int cardBackgroundColor;
    private static int highlightColor;
    /**
     * Date formatter in the default style and locale, shared by every holder of this kind.
     */
    private static DateFormat dateFormat;

    /**
     * Looks up the child views and wires the ripple's click and long-click handlers; sizing is
     * left to cacheViewType.
     */
    DateViewHolder(View itemView, Picasso picasso, CoverCallback callback) {
        super(itemView, picasso, callback);

        // Find views
        rippleView = itemView.findViewById(R.id.bookCardRipple);
        titleView = itemView.findViewById(R.id.list_detail_title);
        seriesView = itemView.findViewById(R.id.list_detail_series);
        authorView = itemView.findViewById(R.id.list_detail_author);
        ratingBar = itemView.findViewById(R.id.list_ratingBar);
        cover = itemView.findViewById(R.id.recycler_detail_bookcover);
        badge = itemView.findViewById(R.id.recycler_detail_badge);
        dateView = itemView.findViewById(R.id.list_detail_date);
        timestampView = itemView.findViewById(R.id.list_detail_timestamp);

        // Set listeners
        rippleView.setOnClickListener(clickHandler);
        rippleView.setOnLongClickListener(longClickHandler);
    }

    @Override
    protected final void cacheViewType() {
        super.cacheViewType();

        DisplayMetrics display = itemView.getContext().getResources().getDisplayMetrics();
        // Width in dp is pixels divided by density. For example, 1080 px at density 3 is 360 dp,
        // below 600, so with a scaledDensity of 3 the thumbnail is 180 × 255 px.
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
        // Resolves the theme's card style and reads its background colour, with white as the
        // fallback.
        itemView.getContext().getTheme().resolveAttribute(R.attr.cardViewStyle, value, true);
        int[] attrs = new int[] {R.attr.cardBackgroundColor};
        TypedArray arr = itemView.getContext().obtainStyledAttributes(value.data, attrs);
        cardBackgroundColor = arr.getColor(0, Color.WHITE);
        arr.recycle();

        // Mixes 30% accent with 70% card background per channel and keeps the background's alpha.
        // For example, accent 0xFF0000FF on white gives 0xFFB2B2FF.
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
        // getDateInstance is DateFormat's static factory reached through SimpleDateFormat. Later,
        // format receives a Long and treats it as epoch milliseconds.
        dateFormat = SimpleDateFormat.getDateInstance();
    }

    @Override
    public final void bindBook(Cursor cursor, BookAdapter.ColumnIndexes indexes, ObservableMap<Integer, Long> bookTimestamps) {
        super.bindBook(cursor, indexes, bookTimestamps);

        // A book is selected only when the cached highlight list exists and holds its id; a null
        // list highlights nothing.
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

        int rating = cursor.getInt(indexes.ratingColumn);
        if (rating > 0) {
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setRating(rating);
        } else {
            // INVISIBLE keeps the bar's space, so rows line up whether rated or not.
            ratingBar.setVisibility(View.INVISIBLE);
        }

        // Books with a cover load the tiny cover at thumbnail size, with sharedCover shown until
        // it arrives; books without a cover keep sharedCover.
        if (cursor.getInt(indexes.hasCoverColumn) > 0) {
            String path = AppHolder.getLibrary().currentLibrary + cursor.getString(indexes.pathColumn) + "/";
            picasso.load(AppHolder.getBookClient().getTinyCoverUri(path))
                    .placeholder(sharedCover)
                    .resize(thumbnailWidth, thumbnailHeight)
                    .into(cover, null);
        } else {
            cover.setImageDrawable(sharedCover);
        }

        // A publication date equal to this fixed value shows an en dash after the date label. Any
        // other value is formatted as milliseconds.
        if (cursor.getLong(indexes.pubdateColumn) != -58979923200000L) {
            dateView.setText(dateView.getContext().getString(R.string.date)
                    + dateFormat.format(cursor.getLong(indexes.pubdateColumn)));
        } else {
            dateView.setText(dateView.getContext().getString(R.string.date) + "\u2013");
        }

        // The timestamp has no such check, so every stored value is formatted.
        timestampView.setText(dateView.getContext().getString(R.string.timestamp)
                + dateFormat.format(cursor.getLong(indexes.timestampColumn)));
    }

    @Override
    protected final int getViewType() {
        // View type number that identifies this holder kind.
        return 1;
    }
}
