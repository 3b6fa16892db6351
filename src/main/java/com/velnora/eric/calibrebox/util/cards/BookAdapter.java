/*
 * A RecyclerView adapter that shows each row of a library cursor as a book card in one of four
 * layouts: a grid, two linear lists, or a staggered grid. The constructor picks a layout manager,
 * adds spacing and attaches itself. New cursors arrive through onCursorChanged, which swaps the
 * cursor, re-reads column indexes, switches the empty-state view and refreshes every item. Each
 * holder binds one cursor row and listens to the shared timestamp map for its sync badge. Holders
 * also observe a static ChangeSignal that pushes the shared cover drawable. Card clicks are
 * forwarded through the adapter to an optional outside clickListener.
 */
package com.velnora.eric.calibrebox.util.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.velnora.eric.calibrebox.CalibreBoxApplication;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.database.LibraryCursorManager;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.AppUtils;
import com.velnora.eric.calibrebox.util.ObservableMap;
import de.hdodenhof.circleimageview.CircleImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.Observable;
import java.util.Observer;

/**
 * Holders get the adapter itself as their CoverCallback, so while clickListener is null, card
 * clicks and long clicks do nothing.
 */
public final class BookAdapter
        extends RecyclerView.Adapter<BookAdapter.BookHolder>
        implements LibraryCursorManager.CursorListener, CoverCallback
{

    /**
     * Default used when the constructor receives 0 or fewer columns; it sets the span of the grid
     * and staggered layouts and is passed to their holders.
     */
    public int spanCount = 5;
    public CoverCallback clickListener;
    /**
     * Takes the values 0 to 3 and doubles as the view type for every position.
     */
    public int layoutType;
    public final RecyclerView recyclerView;
    /**
     * Null until a cursor with rows is bound; bindColumns resets it.
     */
    protected ColumnIndexes columns;
    protected final Picasso imageLoader;
    private final LayoutInflater inflater;
    /**
     * Maps a book id to a remote edit time, which holders compare with the row's last_modified to
     * pick a badge.
     */
    private ObservableMap<Integer, Long> bookTimestamps;
    /**
     * Never holds an empty or closed cursor, because updateCursor stores null for those.
     */
    private Cursor cursor;
    private View emptyView;
    private TextView emptyText;


    @SuppressLint("SimpleDateFormat")
    public BookAdapter(RecyclerView recyclerView, int layoutType, int columns)
    {
        // Ids come from the _id column through getItemId.
        setHasStableIds(true);
        // BookHolder keeps its cover cache in static fields that outlive any one adapter, so a
        // cache left from an earlier adapter is dropped before new holders are built.
        if (BookHolder.hasCachedViewType())
        {
            BookHolder.clearCache();
        }
        this.layoutType = layoutType;
        this.imageLoader = AppHolder.getPicasso();
        this.bookTimestamps = AppHolder.getStorage().getBookTimestamps();
        this.recyclerView = recyclerView;
        this.inflater = LayoutInflater.from(recyclerView.getContext());
        if (columns > 0)
        {
            this.spanCount = columns;
        }
        applyLayoutManager();
        bindColumns(null);
        // 4 dp of spacing converted to pixels; at density 2.0 that gives 8 px sides and, inside
        // SpacingDecoration, 16 px on top.
        this.recyclerView.addItemDecoration(new SpacingDecoration((int) (4.0f * this.recyclerView
                .getContext()
                .getResources()
                .getDisplayMetrics().density)));
        this.recyclerView.setAdapter(this);
    }

    @Override
    public final void applyCover(CardView view, int bookId, Bitmap cover)
    {
        if (this.clickListener != null)
        {
            this.clickListener.applyCover(view, bookId, cover);
        }
    }

    @Override
    public final void applyHighlight(CardView view, int bookId)
    {
        if (this.clickListener != null)
        {
            this.clickListener.applyHighlight(view, bookId);
        }
    }

    /**
     * Layout types 1 and 2 both get a vertical linear list; any value outside 0 to 3 leaves the
     * current layout manager in place. Only the staggered grid turns off fixed size, since its
     * items can differ in height.
     */
    private void applyLayoutManager()
    {
        switch (this.layoutType)
        {
            case 0:

                this.recyclerView.setLayoutManager(new GridLayoutManager(this.recyclerView.getContext(), this.spanCount));
                this.recyclerView.setHasFixedSize(true);
                return;

            case 1:

                this.recyclerView.setLayoutManager(new LinearLayoutManager(this.recyclerView.getContext()));
                this.recyclerView.setHasFixedSize(true);
                return;

            case 2:

                this.recyclerView.setLayoutManager(new LinearLayoutManager(this.recyclerView.getContext()));
                this.recyclerView.setHasFixedSize(true);
                return;

            case 3:
                StaggeredGridLayoutManager gridLayout = new StaggeredGridLayoutManager(this.spanCount, StaggeredGridLayoutManager.VERTICAL);
                gridLayout.invalidateSpanAssignments();
                this.recyclerView.setLayoutManager(gridLayout);
                this.recyclerView.setHasFixedSize(false);
                return;

            default:

        }
    }

    @Override
    public final int getItemCount()
    {
        // Reports 0 when no usable cursor is held, so RecyclerView never asks for a row that is
        // not there.
        return (this.cursor == null || this.cursor.isClosed()) ? 0 : this.cursor.getCount();
    }

    @Override
    public final int getItemViewType(int position)
    {
        return this.layoutType;
    }

    /**
     * Only asked for positions below getItemCount, so cursor and columns are set. Moving the
     * cursor here is harmless because onBindViewHolder moves it again before reading.
     */
    @Override
    public final long getItemId(int i)
    {
        this.cursor.moveToPosition(i);
        return this.cursor.getLong(this.columns.idColumn);
    }

    /**
     * Only swaps the layout manager, and only when the type really changes.
     */
    public final void setLayoutType(int layoutType)
    {
        if (this.layoutType != layoutType)
        {
            this.layoutType = layoutType;
            applyLayoutManager();
        }
    }

    public final void setEmptyViews(View emptyView, TextView emptyText)
    {
        this.emptyView = emptyView;
        this.emptyText = emptyText;
    }

    /**
     * First updates the empty-state view, then swaps the cursor. An empty cursor shows the empty
     * view only while the library is open. Its text depends on searchMode: 0 for the whole
     * library, 1 for a search, 2 for a filter. When the library is not open, the view's visibility
     * is left as it was.
     */
    private void updateCursor(Cursor cursor)
    {
        if (cursor != null && cursor.getCount() == 0 && this.emptyView != null)
        {
            LibraryCursorManager library = AppHolder.peekLibrary();
            if (library != null && library.isOpen())
            {
                if (this.emptyText != null)
                {
                    switch (library.searchMode)
                    {
                        case 0:
                            this.emptyText.setText(R.string.home_empty_library);
                            break;
                        case 1:
                            this.emptyText.setText(R.string.home_empty_search);
                            break;
                        case 2:
                            this.emptyText.setText(R.string.home_empty_filter);
                            break;
                        default:
                            this.emptyText.setText("");
                            break;
                    }
                }
                this.emptyView.setVisibility(View.VISIBLE);
            }
        }
        else if (this.emptyView != null)
        {
            // A null cursor with searchMode 3 shows the waiting-for-cloud message; any other case
            // hides the empty view.
            if (cursor == null && AppHolder.peekLibrary() != null && AppHolder.peekLibrary().searchMode == 3)
            {
                if (this.emptyText != null)
                {
                    this.emptyText.setText(R.string.home_empty_waiting_for_cloud);
                }
                this.emptyView.setVisibility(View.VISIBLE);
            }
            else
            {
                this.emptyView.setVisibility(View.GONE);
            }
        }
        // The swap and refresh are skipped when the same cursor object is passed again.
        if (cursor != BookAdapter.this.cursor)
        {
            if (cursor == null || cursor.isClosed() || cursor.getCount() == 0)
            {
                this.cursor = null;
            }
            else
            {
                this.cursor = cursor;
                // Indexes are read again because a new cursor may order its columns differently.
                bindColumns(this.cursor);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public final void onCursorChanged(Cursor cursor)
    {
        // When the staggered grid had no cursor, a fresh StaggeredGridLayoutManager is set after
        // the swap, so its span layout starts clean for the new rows.
        if (this.cursor == null && this.recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager)
        {
            updateCursor(cursor);
            applyLayoutManager();
        }
        else
        {
            updateCursor(cursor);
        }
    }

    /**
     * Observable whose changed flag can be set from outside, used to push the shared cover to all bound holders
     */
    public final static class ChangeSignal extends Observable
    {

        ChangeSignal()
        {
        }

        /**
         * java.util.Observable only calls observers when its changed flag is set, and setChanged
         * is protected. So every notifyObservers call in this file comes right after markChanged.
         */
        final synchronized void markChanged()
        {
            super.setChanged();
        }
    }

    /**
     * getColumnIndex gives -1 for a column the cursor lacks, and that -1 is stored as is.
     */
    private void bindColumns(Cursor cursor)
    {
        if (cursor == null)
        {
            this.columns = null;
            return;
        }
        this.columns = new ColumnIndexes();
        this.columns.idColumn = cursor.getColumnIndex("_id");
        this.columns.titleColumn = cursor.getColumnIndex("title");
        this.columns.seriesColumn = cursor.getColumnIndex("series");
        this.columns.seriesIndexColumn = cursor.getColumnIndex("series_index");
        this.columns.authorColumn = cursor.getColumnIndex("author");
        this.columns.ratingColumn = cursor.getColumnIndex("rating");
        this.columns.hasCoverColumn = cursor.getColumnIndex("has_cover");
        this.columns.pathColumn = cursor.getColumnIndex("path");
        this.columns.pubdateColumn = cursor.getColumnIndex("pubdate");
        this.columns.timestampColumn = cursor.getColumnIndex("timestamp");
        this.columns.lastModifiedColumn = cursor.getColumnIndex("last_modified");
        this.columns.blurbColumn = cursor.getColumnIndex("blurb");
    }

    @Override
    public final BookHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // A type outside 0 to 3 yields a null holder.
        switch (viewType)
        {
            // View types match layoutType, which getItemViewType returns for every position.
            case 0:
                // The span count is copied when the holder is created, so later span changes do
                // not reach holders that already exist.
                return new GridViewHolder(this.inflater.inflate(R.layout.recycler_cover, parent, false), this.imageLoader, this, this.spanCount);
            case 1:
                return new DateViewHolder(this.inflater.inflate(R.layout.recycler_concise, parent, false), this.imageLoader, this);
            case 2:
                return new ListDetailViewHolder(this.inflater.inflate(R.layout.recycler_blurb, parent, false), this.imageLoader, this);

            case 3:
                return new BlurbListViewHolder(this.inflater.inflate(R.layout.recycler_hero, parent, false), this.imageLoader, this, this.spanCount);
            default:
                return null;
        }
    }

    @Override
    public final void onBindViewHolder(BookHolder holder, int i)
    {
        // Guards against positions that have gone stale after the cursor was emptied, closed or
        // shortened; the holder then keeps whatever it showed before.
        if (this.cursor == null || this.cursor.isClosed() || this.cursor.getCount() <= i)
        {
            return;
        }
        this.cursor.moveToPosition(i);
        holder.bindBook(this.cursor, this.columns, this.bookTimestamps);
    }

    @Override
    public final void onViewRecycled(BookHolder holder)
    {
        // Detaches the holder from the book timestamps and cover notifier and clears its image.
        holder.unbindBook();
    }

    /**
     * Column positions read once per cursor, so binding does not look up names for every row; -1
     * marks an absent column.
     */
    static final class ColumnIndexes
    {

        public int idColumn;
        public int titleColumn;
        public int seriesColumn;
        public int seriesIndexColumn;
        public int authorColumn;
        public int ratingColumn;
        public int hasCoverColumn;
        public int pathColumn;
        public int pubdateColumn;
        public int timestampColumn;
        public int lastModifiedColumn;
        public int blurbColumn;

    }

    static final class SpacingDecoration extends RecyclerView.ItemDecoration
    {

        private final int sideSpacing;
        private final int topSpacing;

        SpacingDecoration(int spacing)
        {
            this.sideSpacing = spacing;
            this.topSpacing = spacing * 2;
        }

        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            // Every item gets the same offsets: equal left and right, no bottom, and a top of
            // twice the side spacing.
            outRect.right = outRect.left = this.sideSpacing;
            outRect.bottom = 0;
            outRect.top = this.topSpacing;
        }
    }

    /**
     * The static fields are shared by every holder of every subclass, and by every adapter.
     */
    public static abstract class BookHolder
            extends RecyclerView.ViewHolder
            implements ObservableMap.MapListener, Observer
    {
        /**
         * Holds the Picasso placeholder from onPrepareLoad until the load ends, then the loaded or
         * fallback bitmap drawable.
         */
        static Drawable sharedCover;
        /**
         * True only after a successful load; clearCache recycles the shared bitmap only while this
         * is false, which covers the bitmap made in onBitmapFailed.
         */
        private static boolean coverLoaded;
        /**
         * The static field keeps a strong reference to the target while the load runs, because
         * Picasso holds targets only weakly; each finishing callback clears it.
         */
        private static Target coverTarget;
        /**
         * Created lazily by the first holder built after clearCache.
         */
        public static ChangeSignal coverNotifier;

        View.OnClickListener clickHandler;
        View.OnLongClickListener longClickHandler;
        CircleImageView badge;
        View rippleView;
        protected ImageView cover;
        int bookId;
        protected CoverCallback clickListener;
        protected Picasso picasso;
        int coverSize = 300;

        /**
         * Fired by the timestamp map when a key is removed. A null or non-Integer key, or a
         * missing badge, throws inside the try and is ignored.
         */
        @Override
        public final void onRemoved(Object what)
        {
            Integer id = (Integer) what;
            try
            {
                if (id.intValue() != this.bookId) return;

                badge.setVisibility(View.GONE);
            }
            catch (Exception ignored)
            {
            }
        }

        /**
         * Unlike bindBook, a put always shows the check icon and does not compare timestamps.
         */
        @Override
        public final void onPut(Object what)
        {
            Integer id = (Integer) what;
            try
            {
                if (id.intValue() != this.bookId) return;

                badge.setImageResource(R.drawable.ic_check_grey600_24dp);
                badge.setVisibility(View.VISIBLE);
            }
            catch (Exception ignored)
            {
            }
        }

        BookHolder(View itemView, Picasso picasso, CoverCallback callback)
        {
            super(itemView);
            this.rippleView = itemView.findViewById(R.id.bookCardRipple);
            this.badge = itemView.findViewById(R.id.recycler_detail_badge);
            this.cover = itemView.findViewById(R.id.recycler_detail_bookcover);

            this.picasso = picasso;
            this.clickListener = callback;
            this.clickHandler = new View.OnClickListener()
            {
                @Override
                public final void onClick(View v)
                {
                    BitmapDrawable drawable = null;

                    try
                    {
                        // A non-bitmap drawable, such as the color placeholder, fails the cast and
                        // leaves drawable null.
                        drawable = (BitmapDrawable) cover.getDrawable();
                        // The shared placeholder is not this book's cover, so the callback
                        // receives null for it.
                        if (drawable == sharedCover) drawable = null;
                    }
                    catch (Exception ignored)
                    {
                    }

                    BookHolder.this.clickListener.applyCover(((CardView) BookHolder.this.itemView), BookHolder.this.bookId, drawable != null ? drawable.getBitmap() : null);
                }
            };
            this.longClickHandler = new View.OnLongClickListener()
            {
                @Override
                public final boolean onLongClick(View v)
                {
                    BookHolder.this.clickListener.applyHighlight(((CardView) BookHolder.this.itemView), BookHolder.this.bookId);
                    // Returning true consumes the long press, so a click does not follow it.
                    return true;
                }
            };
            // Scales with screen density: 480 dpi gives 480 / 1.6 = 300.
            this.coverSize = (int) (itemView.getContext().getResources().getDisplayMetrics().densityDpi / 1.6);
            if (BookHolder.coverNotifier == null)
                BookHolder.coverNotifier = new ChangeSignal();
            // The first holder of a different subclass resets cachedPosition and records its own
            // view type.
            if (cachedViewType != getViewType())
            {
                cachedPosition = -1;
                cacheViewType();
            }
        }

        protected abstract int getViewType();

        protected void cacheViewType()
        {
            BookHolder.cachedViewType = getViewType();
        }

        /**
         * -1 means nothing is cached.
         */
        static int cachedPosition = -1;
        static int cachedViewType = -1;

        static boolean hasCachedViewType()
        {
            return cachedViewType != -1;
        }

        /**
         * Observers are told before sharedCover is nulled. update only clears holders whose
         * drawable equals sharedCover, so just the holders showing the shared cover lose it.
         * Nulling sharedCover first would clear every holder. The bitmap is also recycled only
         * after views have let go of it.
         */
        public static void clearCache()
        {

            if (sharedCover != null)
            {
                if (sharedCover instanceof BitmapDrawable)
                {
                    if (coverNotifier != null)
                    {
                        coverNotifier.markChanged();
                        coverNotifier.notifyObservers(null);
                    }
                    if (!coverLoaded) ((BitmapDrawable) sharedCover).getBitmap().recycle();
                    sharedCover = null;
                }
            }
            coverTarget = null;
            coverLoaded = false;
            // Dropping the notifier also drops its observers; holders built afterwards register
            // with a new one.
            coverNotifier = null;
            cachedPosition = -1;
            cachedViewType = -1;
        }

        /**
         * Shows the check badge when the remote edit time is at or after last_modified, and the
         * sync badge otherwise. For example, a remote time of 1000 against last_modified 1200
         * gives sync. A book absent from the map has no badge. Any error while reading, such as a
         * missing column, falls back to the check badge.
         */
        public void bindBook(Cursor cursor, ColumnIndexes columns, ObservableMap<Integer, Long> bookTimestamps)
        {
            this.bookId = cursor.getInt(columns.idColumn);
            if (bookTimestamps.containsKey(cursor.getInt(columns.idColumn)))
            {
                boolean serverComplete;
                try
                {
                    Long remoteEdit = bookTimestamps.get(cursor.getInt(columns.idColumn));
                    // A null remote time counts as not complete.
                    serverComplete = remoteEdit != null && remoteEdit >= cursor.getLong(columns.lastModifiedColumn);
                }
                catch (Exception ignored)
                {
                    serverComplete = true;
                }
                badge.setImageResource(serverComplete ? R.drawable.ic_check_grey600_24dp : R.drawable.ic_sync_grey600_24dp);
                badge.setVisibility(View.VISIBLE);
            }
            else
            {
                badge.setVisibility(View.GONE);
            }
            // Kept so that unbindBook can remove this listener again.
            this.bookTimestamps = bookTimestamps;
            bookTimestamps.addListener(this);
            // Observable.addObserver ignores an observer already added, so binding a holder again
            // does not register it twice.
            if (coverNotifier != null)
                coverNotifier.addObserver(this);
        }

        private ObservableMap<Integer, Long> bookTimestamps;

        /**
         * Run by onViewRecycled so a recycled holder stops hearing map and cover events and does
         * not show the previous book's image.
         */
        final void unbindBook()
        {
            if (this.bookTimestamps != null)
                this.bookTimestamps.removeListener(this);
            if (coverNotifier != null)
                coverNotifier.deleteObserver(this);
            cover.setImageDrawable(null);
        }

        /**
         * Loads the placeholder resource, chosen by height, at width by height into the static
         * target. On success or failure it wraps the bitmap, pushes it to observing holders, and
         * stores it as sharedCover. sharedCover is set after the push. During the push it still
         * names the earlier drawable, so update matches holders that show the old shared cover and
         * swaps them to the new one.
         */
        static void loadCover(final int width, final int height, final Context context)
        {
            final int placeholderCover = AppUtils.getPlaceholderCover(height);
            coverTarget = new Target()
            {
                @Override
                public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                {
                    coverLoaded = true;
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    if (coverNotifier != null)
                    {
                        coverNotifier.markChanged();
                        coverNotifier.notifyObservers(drawable);
                    }
                    sharedCover = drawable;
                    CalibreBoxApplication.warmUp();
                    coverTarget = null;
                }

                @Override
                public final void onBitmapFailed(Exception e, Drawable errorDrawable)
                {
                    Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(), placeholderCover);
                    Bitmap scaled = Bitmap.createScaledBitmap(placeholder, width, height, true);
                    // createScaledBitmap can return its input when the size already matches, so
                    // the source is recycled only when a different object came back.
                    if (!placeholder.equals(scaled)) placeholder.recycle();
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), scaled);
                    if (coverNotifier != null)
                    {
                        coverNotifier.markChanged();
                        coverNotifier.notifyObservers(drawable);
                    }
                    sharedCover = drawable;
                    CalibreBoxApplication.warmUp();
                    coverTarget = null;
                }

                @Override
                public final void onPrepareLoad(Drawable placeHolderDrawable)
                {
                    // The color placeholder becomes the shared cover only when none exists yet.
                    if (sharedCover == null)
                        sharedCover = placeHolderDrawable;
                }
            };
            RequestCreator creator = AppHolder.getPicasso()
                    .load(placeholderCover)
                    .priority(Picasso.Priority.HIGH)
                    .resize(width, height)
                    .placeholder(new ColorDrawable(AppSettings.coverBackgroundColor));
            creator.noFade();
            // The hue transform applies only at cover quality 2 or higher.
            if (AppSettings.coverQuality >= 2)
                creator.transform(AppHolder.getOptions());
            // Starts the asynchronous load; the target callbacks do the rest.
            creator.into(coverTarget);
        }

        @Override
        public void update(Observable observable, Object picture)
        {
            // A holder takes the new picture when no shared cover exists yet, or when it is
            // showing the shared cover; a holder showing another drawable keeps it. A null picture
            // from clearCache clears the image.
            if (sharedCover == null || sharedCover.equals(cover.getDrawable()))
            {
                cover.setImageDrawable(((BitmapDrawable) picture));
            }
        }
    }
}
