/*
 * Shows one library book and lets the user act on it. bindIntent reads the book id from the intent
 * and hands off to loadBook. loadBook then runs populateBook, which fills the title, cover,
 * description, tags, identifiers, badges and custom-column text from the library cursor manager.
 * Once the cover bitmap is loaded, a palette is extracted from it and applyPalette colours the
 * toolbar, status bar and floating action buttons. A speed-dial of buttons behind fabToggle starts
 * downloads, deletes local files or shares the book. Per-book flags such as commentsLoaded,
 * zoomLoaded and hasSensitiveContent are reset by onNewIntent before rebinding. Swipe gestures
 * walk bookCursor to a neighbouring row and start this activity again with that row's id.
 */
package com.velnora.eric.calibrebox.ui.detail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.assist.AssistContent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.database.LibraryCursorManager;
import com.velnora.eric.calibrebox.database.LibraryRestoreListener;
import com.velnora.eric.calibrebox.database.LibraryStore;
import com.velnora.eric.calibrebox.database.LocalBooksHelper;
import com.velnora.eric.calibrebox.ui.BaseActivity;
import com.velnora.eric.calibrebox.ui.FabContainerBehavior;
import com.velnora.eric.calibrebox.ui.ToolbarColorAnimator;
import com.velnora.eric.calibrebox.ui.home.HomeActivity;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.AppUtils;
import com.velnora.eric.calibrebox.util.BookRecord;
import com.velnora.eric.calibrebox.util.ColorUtils;
import com.velnora.eric.calibrebox.util.FormatUtils;
import com.velnora.eric.calibrebox.util.ObservableMap;
import com.velnora.eric.calibrebox.util.SnackbarHelper;
import com.velnora.eric.calibrebox.util.StoreUrls;
import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Registers itself with the layout's gesture overlay in onCreate, so gestures matched against the
 * raw gesture library arrive in onGesturePerformed.
 */
public class DetailActivity extends BaseActivity implements GestureOverlayView.OnGesturePerformedListener {
    /**
     * The record being shown. It is replaced on every bind and read by the cover touch listener,
     * the button handlers and onSaveInstanceState, so it must be non-null once onCreate has
     * finished.
     */
    BookRecord book;
    /**
     * Target cover size in pixels, chosen in onCreate from the screen width. The same size is used
     * for the main cover, the zoom preload and the neighbour preloads, so those Picasso requests
     * all ask for matching dimensions.
     */
    private int coverWidth;
    private int coverHeight;
    private int placeholderRes;
    /**
     * Order matters throughout. Index 0 is the detail_fab_s2k button, and indices 1 to 4 are the
     * reload and download buttons. Index length-2 is delete, which is shown only when a local copy
     * exists, and index length-1 is share. Code indexes from the end, with length-3 being the last
     * button of the expanding column.
     */
    private FloatingActionButton[] fabs;
    private FloatingActionButton fabToggle;
    private String publisher;
    /**
     * A third of the screen width in pixels. swipeToBook flips its sign, so the content slides out
     * in the direction of the swipe and comes back in from the other side.
     */
    private int slideDistance;
    /**
     * The shared library cursor used to find neighbouring books. isBookInCursor and the move
     * helpers reposition it as a side effect.
     */
    private Cursor bookCursor;
    private GestureLibrary gestureLibrary;
    /**
     * Set at the start of each loadBook. A palette applied within 200 ms of it, on the first bind,
     * is set directly instead of animated.
     */
    private long lastBindTime;
    /**
     * Colour for menu and toggle icons; opaque white until a palette sets the title colour.
     */
    private int toolbarIconColor = Color.WHITE;
    /**
     * Set by onNewIntent and not reset anywhere in this class, so after the first new intent every
     * later bind uses the slide animation and the palette transition.
     */
    private boolean newIntentPending = false;
    /**
     * Keeps "comments" custom columns from being appended to the description more than once per
     * book, since buildCustomColumns runs again whenever the format list is refreshed.
     */
    private boolean commentsLoaded = false;
    private boolean swipeBooksEnabled = false;
    /**
     * Chooses between wrapping rows of chips and a plain vertical list, for both tags and
     * identifiers. onProvideAssistContent walks the views differently depending on it.
     */
    private boolean tagCloudEnabled = true;
    /**
     * True only after Picasso reported success for the main cover, so palette re-extraction from
     * the menu has a loaded bitmap to read.
     */
    private boolean coverLoaded = false;
    /**
     * Zoom overlay state. zoomAnimating blocks re-entry while a reveal or hide runs, zoomVisible
     * tells the hide path that there is something to close, and zoomLoaded limits the large-cover
     * request to once per book.
     */
    boolean zoomAnimating = false;
    boolean zoomVisible = false;
    boolean zoomLoaded = false;
    /**
     * fabAnimating makes toggleFabIn and toggleFabOut ignore calls while either animation is
     * running. fabExpanded records which of the two may run next.
     */
    private boolean fabAnimating = false;
    private boolean fabExpanded = false;
    /**
     * Latches to true on the first match of sensitiveMatcher. After that, applyPalette recolours
     * only the last two buttons, so the colours from applyFabColors stay.
     */
    private boolean hasSensitiveContent = false;
    /**
     * A single Matcher reused for every text through reset(), so the pattern is compiled only once
     * per activity.
     */
    private Matcher sensitiveMatcher;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slide-in transition; onBackPressed and startSearch use the mirrored pair.
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        AppUtils.logActivityView("DetailActivity");
        coordinatorLayout = findViewById(R.id.detail_layout);

        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // The tag layout preference defaults to the chip cloud when nothing is stored.
        tagCloudEnabled = settings.getBoolean("tagCloud", true);
        // A case-insensitive pattern anchored at a word start. It is checked against the
        // description, tags, custom columns and comment columns.
        sensitiveMatcher = Pattern.compile(
            "(?i)\\b(?:homosex|gay|lesbi|transgender|homoeroti|lgbt|glbt|lbgt|coming.?out|m[/\\\\|]m|f[/\\\\|]f)")
            .matcher("");
        // Cleared here and set again below only when the restored book id differs from the
        // intent's id.
        AppSettings.bookChanged = false;
        // Swiping between books needs both AppSettings.isPro and the stored preference, which is
        // written from the options menu.
        swipeBooksEnabled = AppSettings.isPro && settings.getBoolean("swipeBooks", false);
        // After process recreation the manager may have no cursor yet. In that case the library is
        // reselected from the "DBR" bundle written by onSaveInstanceState.
        bookCursor = AppHolder.getLibrary().getCursor();
        if (bookCursor == null && savedInstanceState != null) {
            LibraryCursorManager library = AppHolder.getLibrary();
            Bundle libraryRetainInfo = savedInstanceState.getBundle("DBR");
            // Restores only when the manager has no cursor, or when its library path or search
            // query differs from the saved one. This avoids reselecting a library that is already
            // loaded.
            if (libraryRetainInfo != null && (library.cursor == null
                    || (!libraryRetainInfo.getString("db", "").equals(library.currentLibrary))
                    || (!libraryRetainInfo.getString("q", "").equals(library.searchQuery)))) {
                LibraryStore settingsStore = AppHolder.getSettings();
                // indexOfPath gives -1 for a saved library path that is no longer known, and then
                // nothing is restored.
                int library_idx = settingsStore.indexOfPath(libraryRetainInfo.getString("db"));
                if (library_idx != -1) {
                    settingsStore.select(library_idx,
                        new LibraryRestoreListener(library, settingsStore, libraryRetainInfo));
                }
            }
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The width in dp decides the cover size. For example, 1080 px at density 3 is 360 dp,
        // which is below 600, so the cover is 330 by 450 px. Wider screens get 180 by 250 dp.
        if (metrics.widthPixels / metrics.density < 600) {
            coverWidth = (int) (metrics.density * 110);
            coverHeight = (int) (metrics.density * 150);
        } else {
            coverWidth = (int) (metrics.density * 180);
            coverHeight = (int) (metrics.density * 250);
        }

        // For example, 1080 px wide gives 360 px of slide.
        slideDistance = metrics.widthPixels / 3;

        placeholderRes = AppUtils.getPlaceholderCover(coverHeight);

        // The overlay listener is attached only if the gesture file loads. Otherwise
        // onGesturePerformed never runs and swiping is unavailable.
        gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        if (gestureLibrary.load()) {
            GestureOverlayView gestureOverlayView = findViewById(R.id.gestureOverlayView);
            gestureOverlayView.addOnGesturePerformedListener(this);
        }

        // The array order is relied on by index everywhere else; see the field comment.
        fabs = new FloatingActionButton[]{
            findViewById(R.id.detail_fab_s2k),
            findViewById(R.id.detail_fab_reload_direct),
            findViewById(R.id.detail_fab_download_direct),
            findViewById(R.id.detail_fab_reload),
            findViewById(R.id.detail_fab_download),
            findViewById(R.id.detail_fab_delete),
            findViewById(R.id.detail_fab_share)};
        fabToggle = findViewById(R.id.detail_fab_toggle);
        // Supports press, drag and release. Pressing the toggle opens or closes the speed-dial at
        // once. If the finger leaves the toggle and is lifted over a visible button, that button
        // receives the release and runs its action, so one drag picks an action.
        fabToggle.setOnTouchListener(new View.OnTouchListener() {
            int action;
            private boolean moved = false;
            Rect bounds = new Rect();

            @Override public boolean onTouch(View v, MotionEvent event) {
                action = event.getActionMasked();
                switch(action) {
                    case MotionEvent.ACTION_DOWN:
                        moved = false;
                        if (!fabExpanded) {
                            // resume=true closes an open zoom overlay even while zoomVisible is
                            // false or an animation is running, so the overlay never covers the
                            // expanded buttons.
                            hideZoom((int) event.getRawX(), (int) event.getRawY(), true);
                            toggleFabIn(null);
                        } else {
                            toggleFabOut(null);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!moved) {
                            // The bounds are checked only until the finger first leaves the
                            // toggle, and the Rect is reused to avoid allocating on every move
                            // event.
                            v.getGlobalVisibleRect(bounds);
                            if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                                moved = true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (moved) {
                            int x = (int) event.getRawX(), y = (int) event.getRawY();
                            for (FloatingActionButton fab : fabs) {
                                // Only buttons whose parent container is visible can receive the
                                // release. The send-to button's container stays gone when
                                // toggleFabIn skipped it.
                                if (((View) fab.getParent()).getVisibility() == View.VISIBLE) {
                                    fab.getGlobalVisibleRect(bounds);
                                    if (bounds.contains(x, y)) {
                                        // Forwards the ACTION_UP to the button, whose fabHandler
                                        // then runs the action. Returning here skips the collapse
                                        // below, because fabHandler collapses the buttons itself.
                                        fab.dispatchTouchEvent(event);
                                        return false;
                                    }
                                }
                            }
                            // Released outside every button, so the speed-dial is closed.
                            toggleFabOut(null);
                        }
                        break;
                }
                // Consuming every event keeps the toggle from also handling the gesture as an
                // ordinary click.
                return true;
            }
        });
        // Holds the id of the button whose long press just showed a tooltip. It is a one-element
        // array so both anonymous listeners can write it; -1 means none.
        final int[] pressedId = new int[]{-1};
        View.OnTouchListener fabHandler = new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Releasing after a long press only clears the marker, so showing the tooltip
                    // does not also trigger the action.
                    if (pressedId[0] == v.getId()) {
                        pressedId[0] = -1;
                    } else {
                        // The speed-dial is closed before the action runs, for every button.
                        toggleFabOut(null);
                        switch (v.getId()) {
                            case R.id.detail_fab_s2k:
                                // The send-to button acts only when AppSettings.kindleInstalled is
                                // set; otherwise the release does nothing beyond closing the
                                // buttons.
                                if (AppSettings.kindleInstalled) {
                                    if (!AppSettings.storagePermissionGranted) {
                                        // Without storage permission, the method name and its
                                        // arguments go to requestStoragePermissionThen instead of
                                        // the call being made on book directly.
                                        requestStoragePermissionThen(book, "sendToKindle", null);
                                    } else {
                                        book.sendToKindle();
                                    }
                                }
                                break;
                            case R.id.detail_fab_reload_direct:
                                if (!AppSettings.storagePermissionGranted) {
                                    // The boolean pair passed to startDownload depends on the
                                    // button. The two reload buttons pass true first, and the two
                                    // direct buttons pass true second. The same pair is boxed here
                                    // for the deferred call.
                                    requestStoragePermissionThen(book, "startDownload",
                                        new Object[]{Boolean.TRUE, Boolean.TRUE});
                                } else {
                                    book.startDownload(true, true);
                                }
                                break;
                            case R.id.detail_fab_reload:
                                if (!AppSettings.storagePermissionGranted) {
                                    requestStoragePermissionThen(book, "startDownload",
                                        new Object[]{Boolean.TRUE, Boolean.FALSE});
                                } else {
                                    book.startDownload(true, false);
                                }
                                break;
                            case R.id.detail_fab_download_direct:
                                if (!AppSettings.storagePermissionGranted) {
                                    requestStoragePermissionThen(book, "startDownload",
                                        new Object[]{Boolean.FALSE, Boolean.TRUE});
                                } else {
                                    book.startDownload(false, true);
                                }
                                break;
                            case R.id.detail_fab_download:
                                if (!AppSettings.storagePermissionGranted) {
                                    requestStoragePermissionThen(book, "startDownload",
                                        new Object[]{Boolean.FALSE, Boolean.FALSE});
                                } else {
                                    book.startDownload(false, false);
                                }
                                break;
                            case R.id.detail_fab_delete:
                                // After local files are deleted, the badge, the format list and
                                // the delete button's visibility are refreshed.
                                final BookRecord.ReloadListener callback = new BookRecord.ReloadListener() {
                                    @Override public void onReload() {
                                        updateBadges();
                                    }
                                };
                                if (!AppSettings.storagePermissionGranted) {
                                    requestStoragePermissionThen(book, "deleteLocalFiles", new Object[]{callback});
                                } else {
                                    book.deleteLocalFiles(callback);
                                }
                                break;
                            case R.id.detail_fab_share:
                                // Sharing is the only action that runs without the storage
                                // permission check.
                                book.share();
                                break;
                        }
                    }
                }
                // Returning false lets the button keep handling the event itself, including
                // pressed state and long-press detection.
                return false;
            }
        };
        FloatingActionButton.OnLongClickListener longHandler = new FloatingActionButton.OnLongClickListener() {
            // The last tooltip is kept so that a new long press cancels it before showing the next
            // one.
            Toast toast;

            @Override public boolean onLongClick(View v) {
                pressedId[0] = v.getId();
                if (toast != null) {
                    toast.cancel();
                }
                Rect boundsRect = new Rect();
                v.getGlobalVisibleRect(boundsRect);
                toast = Toast.makeText(DetailActivity.this, (String) v.getTag(), Toast.LENGTH_LONG);
                // The toast view is measured before it is shown, so its size can place it to the
                // left of the button. For example, a button at left 900 px that is 112 px wide,
                // with a toast 300 px wide, gives x = 900 - 300 - 56 = 544.
                toast.getView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                toast.setGravity(Gravity.TOP | Gravity.LEFT,
                    boundsRect.left - toast.getView().getMeasuredWidth() - v.getMeasuredWidth() / 2,
                    boundsRect.top - toast.getView().getMeasuredHeight() + v.getMeasuredHeight() / 2);
                toast.show();
                return false;
            }
        };
        // Until a palette arrives, every button is tinted with the theme's dark primary colour and
        // has a white icon.
        TypedValue primColor = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimaryDark, primColor, true);
        ColorStateList colorBackground = ColorStateList.valueOf(primColor.data);
        PorterDuffColorFilter colorWhite = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        for (FloatingActionButton fab : fabs) {
            fab.setOnTouchListener(fabHandler);
            fab.setOnLongClickListener(longHandler);
            fab.setBackgroundTintList(colorBackground);
            fab.getDrawable().setColorFilter(colorWhite);
        }

        // A tap on the cover opens the zoom overlay, starting at the tap point. It acts only on
        // release and only when the overlay is neither visible nor animating.
        findViewById(R.id.detail_bookcover).setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if(event.getActionMasked() == MotionEvent.ACTION_UP) {
                    final DetailActivity activity = DetailActivity.this;
                    final View zoomContainer;
                    int x = (int) event.getX(), y = (int) event.getY();
                    if(!activity.zoomAnimating && !activity.zoomVisible) {
                        zoomContainer = findViewById(R.id.detail_zoom_container);
                        activity.zoomAnimating = true;
                        // The large cover is requested once per book. The current zoom drawable
                        // serves as the placeholder, so the small cover shows until the large one
                        // arrives.
                        if (!activity.zoomLoaded) {
                            activity.zoomLoaded = true;
                            final ImageView zoom = findViewById(R.id.detail_bookcover_zoom);
                            // populateBook sets coverUrl only for books with a cover. Otherwise a
                            // placeholder sized to the zoom view's height is shown without fading.
                            if(activity.book.coverUrl != null) {
                                RequestCreator zoomRequest = AppHolder.getPicasso().load(
                                    AppHolder.getBookClient().getLargeCoverUri(activity.book.path)
                                    ).placeholder(zoom.getDrawable());
                                zoomRequest.fit();
                                zoomRequest.centerInside().into(zoom, null);
                            } else {
                                RequestCreator zoomRequest = AppHolder.getPicasso().load(
                                    AppUtils.getPlaceholderCover(zoom.getHeight())
                                    ).placeholder(zoom.getDrawable());
                                zoomRequest.noFade();
                                zoomRequest.into(zoom, null);
                            }
                        }
                        // Older platforms get a fade, because the circular reveal used below needs
                        // Lollipop.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            zoomContainer.setAlpha(0f);
                            zoomContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                            zoomContainer.animate().alpha(1f).setListener(new Animator.AnimatorListener() {
                                @Override public void onAnimationStart(Animator animation) {
                                    zoomContainer.setVisibility(View.VISIBLE);
                                }

                                @Override public void onAnimationEnd(Animator animation) {
                                    zoomContainer.setVisibility(View.VISIBLE);
                                    zoomContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                                    activity.zoomVisible = true;
                                    activity.zoomAnimating = false;
                                }

                                @Override public void onAnimationCancel(Animator animation) {}

                                @Override public void onAnimationRepeat(Animator animation) {}
                            }).start();
                        } else {
                            // The radius is max(2w - x, 2h - y). For example, w=1080, h=1920,
                            // tapped at (500, 600) gives max(1660, 3240) = 3240, which is larger
                            // than the distance to any corner, so the circle covers the whole
                            // container before the 400 ms end.
                            Animator circularReveal = ViewAnimationUtils.createCircularReveal(
                                zoomContainer, x, y, 0,
                                Math.max(zoomContainer.getWidth() * 2 - x, zoomContainer.getHeight() * 2 - y));
                            circularReveal.setDuration(400);
                            circularReveal.addListener(new AnimatorListenerAdapter() {
                                @Override public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    zoomContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                                    activity.zoomVisible = true;
                                    activity.zoomAnimating = false;
                                }
                            });
                            // The container must be visible before the reveal starts, or nothing
                            // would be drawn. The hardware layer is removed in onAnimationEnd.
                            zoomContainer.setVisibility(View.VISIBLE);
                            zoomContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                            circularReveal.start();
                        }
                    }
                }
                return true;
            }
        });
        // Any touch on the overlay tries to close it. Because resume is false, only the first
        // event that finds it fully shown starts the hide, and later move and up events are
        // ignored while zoomAnimating is set.
        findViewById(R.id.detail_zoom_container).setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                hideZoom((int) event.getX(), (int) event.getY(), false);
                return true;
            }
        });

        LinearLayout fabContainer = findViewById(R.id.detail_fab_container);
        ((CoordinatorLayout.LayoutParams) fabContainer.getLayoutParams()).setBehavior(new FabContainerBehavior());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Raises the share button's elevation on Lollipop and later.
            fabs[fabs.length - 1].setElevation(2f);
        }
        // A saved BOOK_ID replaces the intent extra, so a book reached by swiping survives
        // recreation. The changed id also sets bookChanged.
        if (savedInstanceState != null) {
            int bookId = savedInstanceState.getInt("BOOK_ID", -1);
            if (bookId != -1) {
                if (getIntent().getIntExtra("DetailActivity:bookId", -1) != bookId) {
                    getIntent().putExtra("DetailActivity:bookId", bookId);
                    AppSettings.bookChanged = true;
                }
            }
        }
        // Every bind, including the first, goes through bindIntent.
        bindIntent(getIntent());
    }

    @Override public final int getContentLayoutId() {
        return R.layout.activity_detail;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        LibraryCursorManager library = AppHolder.getLibrary();
        Bundle libraryRetainInfo = new Bundle();
        // Library path, search query and cursor position are saved under "DBR". onCreate compares
        // the path and query to decide whether to reselect the library.
        libraryRetainInfo.putString("db", library.currentLibrary);
        libraryRetainInfo.putString("q", library.searchQuery);
        libraryRetainInfo.putInt("pos", library.cursor != null ? library.cursor.getPosition() : -1);
        outState.putBundle("DBR", libraryRetainInfo);
        // Saves the book shown now, which onCreate prefers over the intent extra.
        outState.putInt("BOOK_ID", book.id);
    }

    @Override public void onRestart() {
        super.onRestart();
        // Coming back to the activity requests the neighbouring covers again.
        preloadAdjacentCovers();
    }

    @Override public void onNewIntent(Intent intent) {
        // The per-book flags are reset before binding, so the next book reloads its comment
        // columns and large cover and is matched against the pattern afresh.
        newIntentPending = true;
        commentsLoaded = false;
        zoomLoaded = false;
        hasSensitiveContent = false;
        bindIntent(intent);
    }

    /**
     * Gets the book for the intent's id, with -1 when the extra is absent. After a new intent, the
     * old content slides and fades out over 150 ms, and loadBook runs only when that animation
     * ends or is cancelled, so the old details stay until they are hidden.
     */
    private void bindIntent(Intent intent) {
        book = AppHolder.getBook(intent.getIntExtra("DetailActivity:bookId", -1));
        if (newIntentPending) {
            AppUtils.logActivityView("DetailActivity");
            // With slideDistance negative, as set for the next book, the content leaves to the
            // left.
            findViewById(R.id.detail_content_scoller).animate().alpha(0f).translationX(slideDistance).
                setDuration(150).setInterpolator(new DecelerateInterpolator()).
                setListener(new AnimatorListenerAdapter() {
                    View content = findViewById(R.id.detail_content_scoller);

                    @Override public void onAnimationStart(Animator animation) {
                        content.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    @Override public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        // The scroll is reset so that the new book starts at the top.
                        content.setScrollY(0);
                        content.setLayerType(View.LAYER_TYPE_NONE, null);
                        // Binding also happens on cancel, so an interrupted animation still shows
                        // the new book.
                        loadBook();
                    }

                    @Override public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        content.setScrollY(0);
                        content.setLayerType(View.LAYER_TYPE_NONE, null);
                        loadBook();
                    }
                }).start();
        } else {
            loadBook();
        }
    }

    @Override public void onDestroy() {
        // Removes the listener that updateBadges registered, so map changes no longer reach this
        // activity's views.
        if (formatTimestamps != null) {
            formatTimestamps.removeListener(formatTimestampsListener);
        }
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // The snackbar background is reset to 0 before leaving.
        SnackbarHelper.applyBackground(findViewById(R.id.detail_content_scoller), 0);
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Builds structured Book data from the book fields and from what the views show. The fixed
     * string is kept whenever building the JSON throws.
     */
    @Override public void onProvideAssistContent(AssistContent out) {
        super.onProvideAssistContent(out);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        String structuredData = "{\"@type\":\"Book\",\"@bookFormat\":\"http:\\/\\/schema.org\\/EBook\"}";
        try {
            JSONObject obj = new JSONObject()
                .put("@context", "http://schema.org")
                .put("@type", "Book")
                .put("bookFormat", "http://schema.org/EBook");
            if (book != null) {
                if (book.author != null) {
                    obj.put("author", book.author);
                }
                if (book.description != null) {
                    obj.put("description", book.description);
                }
                if (book.title != null) {
                    obj.put("name", book.title);
                }
            }
            // Tags are read back from the views. In cloud mode the list holds rows of chips, and
            // in list mode it holds the text views directly. Either way they are joined with ", ",
            // so rows [A, B] and [C] give "A, B, C".
            String tags = "";
            LinearLayout tagList = findViewById(R.id.detail_tags_list);
            if (tagList.getVisibility() == View.VISIBLE && tagList.getChildCount() > 0) {
                for (int i = 0; i < tagList.getChildCount(); i++) {
                    if (tagCloudEnabled) {
                        LinearLayout tagsLine = (LinearLayout) tagList.getChildAt(i);
                        for (int j = 0; j < tagsLine.getChildCount(); j++) {
                            if (i > 0 || j > 0) {
                                tags += ", ";
                            }
                            tags += ((TextView) tagsLine.getChildAt(j)).getText();
                        }
                    } else {
                        if (i > 0) {
                            tags += ", ";
                        }
                        tags += ((TextView) tagList.getChildAt(i)).getText();
                    }
                }
            }
            if (!"".equals(tags)) {
                obj.put("keywords", tags);
            }
            // isbn comes from an entry starting "ISBN: ", and sameAs comes from an entry's link
            // tag, starting with the first entry. In list mode, with an ISBN at position 1, isbn
            // is taken from it and the break leaves sameAs as entry 0's link.
            LinearLayout identView = findViewById(R.id.detail_identifiers);
            if (identView.getVisibility() == View.VISIBLE && identView.getChildCount() > 0) {
                boolean hasIsbn = false;
                for (int i = 0; i < identView.getChildCount(); i++) {
                    if (tagCloudEnabled) {
                        LinearLayout identLine = (LinearLayout) identView.getChildAt(i);
                        for (int j = 0; j < identLine.getChildCount(); j++) {
                            String ident = ((TextView) identLine.getChildAt(j)).getText().toString();
                            if (ident.startsWith("ISBN: ")) {
                                obj.put("isbn", ident.replace("ISBN: ", ""));
                                hasIsbn = true;
                                if (i > 0 || j > 0) {
                                    break;
                                }
                            }
                            if ((i == 0 && j == 0) || hasIsbn) {
                                obj.put("sameAs", identLine.getChildAt(j).getTag());
                                if (hasIsbn) {
                                    break;
                                }
                            }
                        }
                    } else {
                        String ident = ((TextView) identView.getChildAt(i)).getText().toString();
                        if (ident.startsWith("ISBN: ")) {
                            obj.put("isbn", ident.replace("ISBN: ", ""));
                            hasIsbn = true;
                            if (i > 0) {
                                break;
                            }
                        }
                        if (i == 0 || hasIsbn) {
                            obj.put("sameAs", identView.getChildAt(i).getTag());
                        }
                    }
                    if (hasIsbn && i > 0) {
                        break;
                    }
                }
            }
            // The series view's tag holds the plain series name that populateBook stored there.
            if (findViewById(R.id.detail_series).getVisibility() == View.VISIBLE) {
                obj.put("isPartOf", (String) findViewById(R.id.detail_series).getTag());
            }
            structuredData = obj.toString();
        } catch (Exception e) {}
        out.setStructuredData(structuredData);
    }

    /**
     * Marks the book as matched and gives the column buttons fixed colours by index. With 7
     * buttons, indices 4 down to 0 take colours 4 to 0. The last two buttons keep their palette
     * colours, because applyPalette recolours only those while the flag is set.
     */
    private void applyFabColors() {
        hasSensitiveContent = true;
        int colors[] = {0xFFF02000, 0xFFFF8000, 0xFFE0E000, 0xFF00A970,
            0xFF4040FF, 0xFFA000C0};

        for (int i = fabs.length - 3; i >= 0; --i) {
            // mutate gives each button its own drawable state, so the colour filter does not leak
            // to other users of the same drawable.
            fabs[i].getDrawable().mutate();
            fabs[i].getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            fabs[i].setBackgroundTintList(ColorStateList.valueOf(colors[i % 6]));
        }
    }

    private void loadBook() {
        // Records the bind time that the palette callbacks compare against their 200 ms threshold.
        lastBindTime = System.currentTimeMillis();
        final LibraryCursorManager manager = AppHolder.getLibrary();
        // If the manager is not open yet, populateBook is deferred to its completion callback
        // instead of reading from a closed library.
        if (manager.isOpen()) {
            populateBook(manager);
        } else {
            manager.setCloseCallback(new LibraryCursorManager.CloseCallback() {
                @Override public void onComplete() {
                    populateBook(manager);
                }
            });
        }
    }
    /**
     * Fills the views from the general-details cursor and updates book's title, author, path,
     * description, lastModified and coverUrl. It then rebuilds tags, badges, formats, custom
     * columns and identifiers, in that order.
     */
    private void populateBook(LibraryCursorManager manager) {
        DateFormat localDateFormat = SimpleDateFormat.getDateInstance();
        publisher = null;
        Cursor generalDetails = manager.getGeneralDetails(book.id);
        if (generalDetails != null) {
            try {
                // With no row, the getString calls below throw and the catch finishes the
                // activity.
                generalDetails.moveToFirst();
                // The book path is the current library root plus the stored relative path and a
                // trailing slash, and the cover URIs are built from it.
                book.path = manager.currentLibrary + generalDetails.getString(generalDetails.getColumnIndex("path")) + "/";
                publisher = generalDetails.getString(generalDetails.getColumnIndex("publisher"));
                ((TextView) findViewById(R.id.detail_title)).setText(generalDetails.getString(generalDetails.getColumnIndex("title")));
                ((TextView) findViewById(R.id.detail_author)).setText(generalDetails.getString(generalDetails.getColumnIndex("authors")));
                // The author text is also stored as the view's tag, because startSearch reads the
                // query from the tag.
                findViewById(R.id.detail_author).setTag(generalDetails.getString(generalDetails.getColumnIndex("authors")));
                book.title = generalDetails.getString(generalDetails.getColumnIndex("title"));
                book.author = generalDetails.getString(generalDetails.getColumnIndex("authors"));
                String comment = generalDetails.getString(generalDetails.getColumnIndex("comment"));
                // Without a comment, the description and its divider are hidden, and
                // book.description falls back to a string resource for the assist data.
                if (comment == null) {
                    findViewById(R.id.detail_description).setVisibility(View.GONE);
                    findViewById(R.id.detail_divider_series_end).setVisibility(View.GONE);
                    book.description = getString(R.string.default_bookdescription);
                } else {
                    CharSequence parsedComment = Html.fromHtml(comment);
                    // We don't want trailing whitespace
                    int i = parsedComment.length() - 1;
                    // Stops at index 0, so a non-empty comment keeps at least one character. For
                    // example, "Text\n\n" steps back from index 5 to 3, and subSequence(0, 4)
                    // gives "Text".
                    while (i > 0 && Character.isWhitespace(parsedComment.charAt(i))) {
                        i--;
                    }
                    parsedComment = parsedComment.subSequence(0, i + 1);
                    ((TextView) findViewById(R.id.detail_description)).setText(parsedComment);
                    ((TextView) findViewById(R.id.detail_description)).setMovementMethod(LinkMovementMethod.getInstance());
                    // Runs of whitespace become single spaces for the plain-text description used
                    // by the assist data.
                    book.description = parsedComment.toString().replaceAll("[\\s\\n]+", " ");
                    // The pattern is checked only until the first match; after that applyFabColors
                    // has already run.
                    if (!hasSensitiveContent && sensitiveMatcher.reset(parsedComment).find()) {
                        applyFabColors();
                    }
                    findViewById(R.id.detail_description).setVisibility(View.VISIBLE);
                    findViewById(R.id.detail_divider_series_end).setVisibility(View.VISIBLE);
                }
                int ratingInt = generalDetails.getInt(generalDetails.getColumnIndex("rating"));
                ((RatingBar) findViewById(R.id.detail_ratingBar)).setRating(ratingInt);
                if (generalDetails.getString(generalDetails.getColumnIndex("series")) == null) {
                    findViewById(R.id.detail_series).setVisibility(View.GONE);
                    findViewById(R.id.detail_divider_overview_end).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.detail_series).setVisibility(View.VISIBLE);
                    findViewById(R.id.detail_divider_overview_end).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.detail_series)).setText(
                        String.format(
                            getString(R.string.detail_series),
                            generalDetails.getInt(generalDetails.getColumnIndex("series_index")),
                            generalDetails.getString(generalDetails.getColumnIndex("series"))
                        )
                    );
                    findViewById(R.id.detail_series).setTag(generalDetails.getString(generalDetails.getColumnIndex("series")));
                }
                TypedValue typedPrimaryDark = new TypedValue();
                getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedPrimaryDark, true);
                // Replaces the alpha of the dark primary colour with 0x7f. For example, 0xFF303F9F
                // becomes 0x7F303F9F, a semi-transparent backdrop until a palette sets
                // zoomBackgroundColor.
                int globalZoomColor = (typedPrimaryDark.data & 0x00ffffff) + 0x7f000000;
                findViewById(R.id.detail_zoom_container).setBackgroundColor(globalZoomColor);
                final ImageView coverView = findViewById(R.id.detail_bookcover);
                final ImageView zoomView = findViewById(R.id.detail_bookcover_zoom);
                // Themes above 1 show the covers through the grayscale filter; callback onSuccess() below
                // removes it from both views once it runs.
                if (AppSettings.themeId > 1) {
                    ColorMatrixColorFilter f = AppHolder.getOptions().getColorFilter();
                    coverView.setColorFilter(f);
                    zoomView.setColorFilter(f);
                }
                if (generalDetails.getInt(generalDetails.getColumnIndex("has_cover")) > 0) {
                    // A cached palette is applied before the cover loads. It animates only after a
                    // new intent or when more than 200 ms have passed since the bind.
                    ColorUtils.CoverPalette palette = AppHolder.getFileManager().getCachedPalette(book.id);
                    final boolean cached = palette != null;
                    if (cached) {
                        applyPalette(palette, newIntentPending ||
                            System.currentTimeMillis() - lastBindTime > 200L);
                    }
                    String coverUrl = AppHolder.getBookClient().getCoverUri(book.path);
                    RequestCreator picassoCreator = AppHolder.getPicasso().load(coverUrl)
                        .resize(coverWidth, coverHeight)
                        .onlyScaleDown().centerInside().placeholder(placeholderRes);
                    // Themes above 1 skip Picasso's fade.
                    if (AppSettings.themeId > 1) {
                        picassoCreator.noFade();
                    }
                    picassoCreator.into(coverView, new Callback() {
                        @Override public void onSuccess() {
                            // Success marks the cover as loaded, which the colour menu items need
                            // before they can extract a palette from the bitmap.
                            coverLoaded = true;
                            coverView.setColorFilter(null);
                            zoomView.setColorFilter(null);
                            // A palette is extracted only when none was cached and the file
                            // manager is enabled. The listener is kept in paletteCallback until it
                            // has fired.
                            if (!cached && AppHolder.getFileManager().isEnabled()) {
                                paletteCallback = new ColorUtils.PaletteListener() {
                                    @Override public void onPalette(ColorUtils.CoverPalette palette) {
                                        applyPalette(palette, newIntentPending ||
                                            System.currentTimeMillis() - lastBindTime > 200L);
                                        paletteCallback = null;
                                    }
                                };
                                AppHolder.getFileManager().extractPalette(
                                    book.id,
                                    ((BitmapDrawable) coverView.getDrawable()).getBitmap(),
                                    paletteCallback);
                            }
                        }

                        @Override public void onError(Exception e) {
                            // On failure, the default palette is applied only after a new intent,
                            // so the previous book's colours are not left behind.
                            coverLoaded = false;
                            if (newIntentPending) {
                                applyPalette(null, true);
                            }
                        }
                    });
                    // Loads the same URL and size into the zoom view without fading, so the zoom
                    // overlay shows the small cover until a tap requests the large one.
                    picassoCreator = AppHolder.getPicasso().load(coverUrl)
                        .resize(coverWidth, coverHeight)
                        .onlyScaleDown()
                        .centerInside();
                    picassoCreator.noFade();
                    picassoCreator.placeholder(placeholderRes)
                        .into(zoomView, null);
                    // coverUrl is set only on this branch; the zoom listener checks it to choose
                    // between the large cover and a placeholder.
                    book.coverUrl = coverUrl;
                } else {
                    // For a book without a cover, both views show the placeholder.
                    coverLoaded = false;
                    coverView.setImageResource(placeholderRes);
                    zoomView.setImageResource(placeholderRes);
                    if (newIntentPending) {
                        applyPalette(null, true);
                    }
                }
                // lastModified is read by updateBadges and buildCustomColumns, both of which run
                // later in this method.
                book.lastModified = generalDetails.getLong(generalDetails.getColumnIndex("last_modified"));
                long pubDate = generalDetails.getLong(generalDetails.getColumnIndex("pubdate"));
                ((TextView) findViewById(R.id.detail_date)).setText(getString(R.string.date) + (
                    pubDate != -58979923200000L ? localDateFormat.format(generalDetails.getLong(
                        generalDetails.getColumnIndex("pubdate"))) : "\u2013"));
                ((TextView) findViewById(R.id.detail_timestamp)).setText(getString(R.string.timestamp)
                    + localDateFormat.format(generalDetails.getLong(generalDetails.getColumnIndex("timestamp"))));
            } catch (Exception e) {
                // Any failure while reading or binding the row closes the screen.
                finish(); // The book can't be loaded somehow
                return;
            } finally {
                // Also runs after the return in the catch, so the cursor is always closed.
                generalDetails.close();
            }
        }
        populateTags();

        // Badges need local storage. If it is not open yet, they are drawn when its ready listener
        // fires.
        if (AppHolder.getStorage().isOpen()) {
            updateBadges();
        } else {
            AppHolder.getStorage().setListener(new LocalBooksHelper.ReadyListener() {
                @Override public void onReady() {
                    updateBadges();
                }
            });
        }

        // loadFormats fills book.formats, which the toggle, the format list and the send-to check
        // all read.
        book.loadFormats();
        // fabToggle.hide() for a book without formats, show() otherwise.
        if (book.formats.length == 0) {
            fabToggle.hide();
        } else {
            fabToggle.show();
        }
        // buildCustomColumns returns "" when AppSettings.isPro is false, so this branch hides the
        // custom-column block and its divider.
        if (!AppSettings.isPro) {
            String detailString = buildCustomColumns();
            if (detailString.length() == 0) {
                findViewById(R.id.detail_custom_columns).setVisibility(View.GONE);
                findViewById(R.id.detail_divider_tags_end).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.detail_custom_columns).setVisibility(View.VISIBLE);
                findViewById(R.id.detail_divider_tags_end).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.detail_custom_columns)).setText(detailString);
            }
        } else {
            // Builds the custom-column text, preceded by either the full format list or the
            // default-format line.
            updateFormatList();
        }
        populateIdentifiers();
        if (newIntentPending) {
            // The content starts on the opposite side from where it left. With slideDistance at
            // -360 it left to the left and now comes back from +360.
            findViewById(R.id.detail_content_scoller).setTranslationX(-slideDistance);
            findViewById(R.id.detail_content_scoller).animate().alpha(1f).translationX(0f).
                setDuration(150).setListener(new AnimatorListenerAdapter() {
                    View content = findViewById(R.id.detail_content_scoller);

                    @Override public void onAnimationStart(Animator animation) {
                        content.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    @Override public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        content.setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    @Override public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        content.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                }).start();
        }
        // Neighbouring covers are preloaded after each bind.
        preloadAdjacentCovers();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        // The menu mirrors the current state, and it may be created after a palette was applied.
        menu.findItem(R.id.action_detail_overflow_tags).setChecked(tagCloudEnabled);
        // Modes 0 to 3 each check their own item. Any other value, including the 4 set by the
        // "none" item, checks "none".
        switch (AppHolder.getFileManager().mode) {
            case 0:
                menu.findItem(R.id.action_detail_overflow_color_muted).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.action_detail_overflow_color_vivid).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.action_detail_overflow_color_mono_muted).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.action_detail_overflow_color_mono_vivid).setChecked(true);
                break;
            default:
                menu.findItem(R.id.action_detail_overflow_color_none).setChecked(true);
        }
        menu.findItem(R.id.action_detail_overflow_formatlist).setChecked(
            getSharedPreferences("settings", MODE_PRIVATE).getBoolean("showFormatList", false));
        menu.findItem(R.id.action_detail_overflow_formatlist).setEnabled(AppSettings.isPro);
        menu.findItem(R.id.action_detail_overflow_swipe_books).setChecked(swipeBooksEnabled);
        menu.findItem(R.id.action_detail_overflow_swipe_books).setEnabled(AppSettings.isPro);
        // Icons take the current toolbarIconColor, so a menu created after applyPalette matches
        // the title colour.
        for (int i = menu.size() - 1; i >= 0; i--) {
            menu.getItem(i).getIcon().setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_detail_overflow_color_mono_vivid:
            case R.id.action_detail_overflow_color_mono_muted:
            case R.id.action_detail_overflow_color_vivid:
            case R.id.action_detail_overflow_color_muted:
                // The nested switch maps the three remaining ids to modes 1, 2 and 3. The muted
                // item falls through to mode 0.
                item.setChecked(true);
                switch (item.getItemId()) {
                    case R.id.action_detail_overflow_color_vivid:
                        AppHolder.getFileManager().setMode(1);
                        break;
                    case R.id.action_detail_overflow_color_mono_muted:
                        AppHolder.getFileManager().setMode(2);
                        break;
                    case R.id.action_detail_overflow_color_mono_vivid:
                        AppHolder.getFileManager().setMode(3);
                        break;
                    default:
                        AppHolder.getFileManager().setMode(0);
                }
                // A new palette can be extracted only from a loaded cover bitmap. When one is
                // loaded, the palette is applied with a transition.
                if (coverLoaded) {
                    paletteCallback = new ColorUtils.PaletteListener() {
                        @Override public void onPalette(ColorUtils.CoverPalette palette) {
                            applyPalette(palette, true);
                            paletteCallback = null;
                        }
                    };
                    AppHolder.getFileManager().extractPalette(
                        book.id,
                        ((BitmapDrawable) ((ImageView) findViewById(R.id.detail_bookcover)).getDrawable()).getBitmap(),
                        paletteCallback
                    );
                }
                return true;
            case R.id.action_detail_overflow_color_none:
                item.setChecked(true);
                // Mode 4 turns palettes off, and the default palette replaces the current colours.
                AppHolder.getFileManager().setMode(4);
                applyPalette(null, true);
                return true;
            case R.id.action_detail_overflow_swipe_books:
                // Flips the swipe preference and stores it under "swipeBooks". The menu enables
                // this item only when AppSettings.isPro is set.
                swipeBooksEnabled = !swipeBooksEnabled;
                item.setChecked(swipeBooksEnabled);
                getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("swipeBooks", swipeBooksEnabled).apply();
                return true;
            case R.id.action_detail_overflow_tags:
                // The new tag layout is stored, and tags and identifiers are rebuilt in it at
                // once.
                tagCloudEnabled = !tagCloudEnabled;
                getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("tagCloud", tagCloudEnabled).apply();
                item.setChecked(tagCloudEnabled);
                populateTags();
                populateIdentifiers();
                return true;
            case R.id.action_detail_overflow_formatlist:
                // Flips the check mark, stores it as "showFormatList", and re-renders the format
                // text from that stored value.
                item.setChecked(!item.isChecked());
                getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("showFormatList", item.isChecked()).apply();
                updateFormatList();
                return true;
            case R.id.action_detail_overflow_default_format:
                // Without AppSettings.isPro a toast explains the restriction instead of opening
                // the dialog.
                if (!AppSettings.isPro) {
                    Toast.makeText(this, R.string.pro_needed_default_format, Toast.LENGTH_LONG).show();
                    return true;
                }
                new DefaultFormatDialog().show(getSupportFragmentManager(), "defaultPickerFragment");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Colours the screen from a palette, or from the default palette when given null. Without a
     * transition the colours are set directly; otherwise ToolbarColorAnimator animates from the
     * previous colours, which are stored as view tags. allowTransition decides which path runs.
     */
    private void applyPalette(ColorUtils.CoverPalette palette, boolean allowTransition) {
        if (palette == null) {
            palette = AppHolder.getFileManager().getDefaultPalette();
        }
        // Proceeds when palettes are enabled, or when the toolbar does not yet show the palette's
        // primary colour, so a disabled palette is applied only until the default colours are in
        // place.
        if (AppHolder.getFileManager().isEnabled() || ((ColorDrawable) toolbar.getBackground()).getColor() != palette.primaryColor) {
            SnackbarHelper.applyBackground(findViewById(R.id.detail_content_scoller), palette.primaryColor);
            try {
                // Layer 2 of the stars takes the primary colour and layer 0 a grey that depends on
                // the theme. On M and later, layer 1 is replaced with a transparent drawable. Any
                // failure, such as a different drawable structure, skips the star tint.
                LayerDrawable stars = (LayerDrawable) ((RatingBar) findViewById(R.id.detail_ratingBar)).getProgressDrawable();
                stars.getDrawable(2).mutate().setColorFilter(palette.primaryColor, PorterDuff.Mode.SRC_IN);
                stars.getDrawable(0).mutate().setColorFilter(
                    AppSettings.themeId % 2 > 0 && !AppSettings.highContrast ? Color.DKGRAY : Color.LTGRAY,
                    PorterDuff.Mode.SRC_IN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    stars.setDrawable(1, new ColorDrawable(Color.TRANSPARENT));
                }
            } catch (Exception e) {}

            findViewById(R.id.detail_zoom_container).setBackgroundColor(palette.zoomBackgroundColor);

            Menu opt = toolbar.getMenu();
            if (!allowTransition) {
                toolbar.setBackgroundColor(palette.primaryColor);
                // With a title colour of -1, the title, navigation and menu icon colours are left
                // as they are.
                if (palette.titleColor != -1) { // Problems with the palette
                    toolbar.setTitleTextColor(palette.titleColor);
                    if (toolbar.getNavigationIcon() != null) {
                        toolbar.getNavigationIcon().setColorFilter(palette.titleColor, PorterDuff.Mode.SRC_IN);
                    }
                    for (int i = opt.size() - 1; i >= 0; --i) {
                        opt.getItem(i).getIcon().setColorFilter(palette.titleColor, PorterDuff.Mode.SRC_IN);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(palette.primaryDarkColor);
                }
                fabToggle.setBackgroundTintList(ColorStateList.valueOf(palette.fabToggleColor));
                fabToggle.getDrawable().mutate();
                fabToggle.getDrawable().setColorFilter(palette.titleColor, PorterDuff.Mode.SRC_IN);

                ColorStateList fab = ColorStateList.valueOf(palette.fabBackgroundColor);
                PorterDuffColorFilter color = new PorterDuffColorFilter(palette.fabContentColor, PorterDuff.Mode.SRC_IN);
                // While the matched flag is set, only the last two buttons are recoloured. With 7
                // buttons the loop starts at 5 and covers delete and share.
                for (int i = hasSensitiveContent ? fabs.length - 2 : 0; i < fabs.length; ++i) {
                    fabs[i].setBackgroundTintList(fab);
                    fabs[i].getDrawable().mutate();
                    fabs[i].getDrawable().setColorFilter(color);
                }
            } else {
                // Previous colours are read from view tags. fabs[0] and fabs[1] carry the content
                // and background colours, the toggle its own colour, and the toolbar its title
                // colour. Missing tags fall back to the toolbar's colour, to white, or to the new
                // content colour.
                Integer oldToolbarColor = (Integer) toolbar.getTag(33554433),
                        oldFabColor = (Integer) fabToggle.getTag(33554433),
                        oldFabContentColor = (Integer) fabs[0].getTag(33554433),
                        oldFabBackgroundColor = (Integer) fabs[1].getTag(33554433);
                int fallback = ((ColorDrawable) toolbar.getBackground()).getColor(),
                        oldBackground = fallback,
                        oldPrimaryDark = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getWindow().getStatusBarColor() : Color.BLACK,
                        newPrimaryColor = palette.primaryColor,
                        newPrimaryDark = palette.primaryDarkColor,
                        oldToolbarButtons = oldToolbarColor != null ? oldToolbarColor : Color.WHITE,
                        newToolbarButtons = palette.titleColor,
                        oldFabColor2 = oldFabColor != null ? oldFabColor : fallback,
                        newFabColor = palette.fabToggleColor,
                        oldFabBackgroundColor2 = oldFabBackgroundColor != null ? oldFabBackgroundColor : fallback,
                        newFabBackgroudColor = palette.fabBackgroundColor,
                        oldFabContentColor2 = oldFabContentColor != null ? oldFabContentColor : palette.fabContentColor,
                        newFabContentColor = palette.fabContentColor;
                // While the matched flag is set, only delete and share take part in the
                // transition.
                FloatingActionButton[] changeFabs = hasSensitiveContent ? new FloatingActionButton[]{fabs[fabs.length - 2], fabs[fabs.length - 1]} : fabs;
                // The listener exists only when the matched flag is false at this point; otherwise
                // null is passed.
                ToolbarColorAnimator.ColorTransitionListener snackbarReset = hasSensitiveContent ? null : new ToolbarColorAnimator.ColorTransitionListener() {
                    @Override public void onTransitionDone() {
                        if (hasSensitiveContent) {
                            applyFabColors();
                        }
                    }
                };
                ToolbarColorAnimator.startColorTransition(oldBackground, newPrimaryColor, oldPrimaryDark, newPrimaryDark,
                        oldToolbarButtons, newToolbarButtons, oldFabColor2, newFabColor, oldFabBackgroundColor2,
                        newFabBackgroudColor, oldFabContentColor2, newFabContentColor, opt, fabToggle, changeFabs,
                        toolbar, getWindow(), snackbarReset);
            }

            // The tags are stored after either path, so the next transition starts from these
            // colours. toolbarIconColor also feeds the menu tint and the toggle icon.
            fabToggle.setTag(33554433, palette.fabToggleColor);
            fabs[0].setTag(33554433, palette.fabContentColor);
            fabs[1].setTag(33554433, palette.fabBackgroundColor);
            toolbar.setTag(33554433, palette.titleColor);
            toolbarIconColor = palette.titleColor;
        }
    }

    @SuppressLint("InflateParams")
    private void populateTags() {
        LinearLayout tagView = findViewById(R.id.detail_tags_list);
        tagView.removeAllViews();
        Cursor tagDetails = AppHolder.getLibrary().getTagDetails(book.id);
        if (tagDetails != null) {
            if (tagDetails.moveToFirst()) {
                findViewById(R.id.detail_tags_list).setVisibility(View.VISIBLE);
                findViewById(R.id.detail_divider_tags_end).setVisibility(View.VISIBLE);
                // In cloud mode, tags flow into horizontal rows. A new row starts when a tag is
                // wider than the space left, which begins at the screen width minus 35 dp.
                int spaceLeft = 0;
                LinearLayout currentRow = null;
                if (tagCloudEnabled) {
                    tagView.setGravity(Gravity.CENTER_HORIZONTAL);
                    while (!tagDetails.isAfterLast()) {
                        TextView name = (TextView) getLayoutInflater().inflate(R.layout.detail_tag_cloud, null);
                        String tag = tagDetails.getString(tagDetails.getColumnIndex("name"));
                        if (!hasSensitiveContent && sensitiveMatcher.reset(tag).find()) {
                            applyFabColors();
                        }
                        name.setText(tag);
                        name.setTag(tag);
                        name.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        // The layout weight equals the measured width, so any spare space in a row
                        // is shared in proportion to tag width.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                name.getMeasuredWidth()
                        );
                        name.setLayoutParams(params);
                        // For example, 1080 px at density 3 gives 975 px per row. Tags 400, 400
                        // and 300 px wide fit the first two in one row, leaving 175 px, and the
                        // third starts a second row.
                        if (spaceLeft < name.getMeasuredWidth() || currentRow == null) {
                            currentRow = new LinearLayout(this);
                            currentRow.setOrientation(LinearLayout.HORIZONTAL);
                            tagView.addView(currentRow);
                            spaceLeft = getResources().getDisplayMetrics().widthPixels -
                                (int) (getResources().getDisplayMetrics().density * 35);
                        }
                        currentRow.addView(name);
                        spaceLeft -= name.getMeasuredWidth();
                        tagDetails.moveToNext();
                    }
                } else {
                    while (!tagDetails.isAfterLast()) {
                        TextView name = (TextView) getLayoutInflater().inflate(R.layout.detail_tag, null);
                        String tag = tagDetails.getString(tagDetails.getColumnIndex("name"));
                        if (!hasSensitiveContent && sensitiveMatcher.reset(tag).find()) {
                            applyFabColors();
                        }
                        name.setText(tag);
                        name.setTag(tag);
                        tagView.addView(name);
                        tagDetails.moveToNext();
                    }
                }
            } else {
                // A book without tags hides the list, and its divider becomes invisible rather
                // than gone.
                findViewById(R.id.detail_divider_tags_end).setVisibility(View.INVISIBLE);
                findViewById(R.id.detail_tags_list).setVisibility(View.GONE);
            }
            // The cursor is closed only on the non-null path, which is the only one that holds it.
            tagDetails.close();
        }
    }

    @SuppressLint("InflateParams")
    private void populateIdentifiers() {
        if (!AppSettings.isPro) {
            return;
        }
        LinearLayout identifierView = findViewById(R.id.detail_identifiers);
        identifierView.removeAllViews();
        Cursor identifierDetails = AppHolder.getLibrary().getIdentifierDetails(book.id);
        if (identifierDetails != null) {
            if (identifierDetails.getCount() > 0) {
                identifierDetails.moveToFirst();
                // The column indexes are looked up once, because every row uses them.
                int idxType = identifierDetails.getColumnIndex("type"),
                        idxVal = identifierDetails.getColumnIndex("val");
                int spaceLeft = 0;
                LinearLayout currentRow = null;
                if (tagCloudEnabled) {
                    identifierView.setGravity(Gravity.CENTER_HORIZONTAL);
                    while (!identifierDetails.isAfterLast()) {
                        Pair link = StoreUrls.getStoreLink(
                                identifierDetails.getString(idxType),
                                identifierDetails.getString(idxVal)
                        );
                        if (link != null) {
                            TextView linkField = (TextView) getLayoutInflater().inflate(R.layout.detail_identifier_cloud, null);
                            // The pair's first value is the label and its second is the target
                            // that onIdentifierClicked parses as a URI.
                            linkField.setText((CharSequence) link.first);
                            linkField.setTag(link.second);
                            linkField.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    linkField.getMeasuredWidth()
                            );
                            linkField.setLayoutParams(params);
                            // Rows wrap in the same way as the tag cloud, starting from the screen
                            // width minus 35 dp.
                            if (spaceLeft < linkField.getMeasuredWidth() || currentRow == null) {
                                currentRow = new LinearLayout(this);
                                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                                identifierView.addView(currentRow);
                                spaceLeft = getResources().getDisplayMetrics().widthPixels -
                                        (int) (getResources().getDisplayMetrics().density * 35);
                            }
                            currentRow.addView(linkField);
                            spaceLeft -= linkField.getMeasuredWidth();
                        }
                        identifierDetails.moveToNext();
                    }
                } else {
                    while (!identifierDetails.isAfterLast()) {
                        Pair link = StoreUrls.getStoreLink(
                                identifierDetails.getString(idxType),
                                identifierDetails.getString(idxVal)
                        );
                        if (link != null) {
                            TextView linkField = (TextView) getLayoutInflater().inflate(R.layout.detail_identifier, null);
                            linkField.setText((CharSequence) link.first);
                            linkField.setTag(link.second);
                            identifierView.addView(linkField);
                        }
                        identifierDetails.moveToNext();
                    }
                }
            }
            identifierDetails.close();
            if (identifierView.getChildCount() > 0) {
                identifierView.setVisibility(View.VISIBLE);
                findViewById(R.id.detail_divider_custom_end).setVisibility(View.VISIBLE);
            } else {
                identifierView.setVisibility(View.GONE);
                findViewById(R.id.detail_divider_custom_end).setVisibility(View.INVISIBLE);
            }
        } else {
            identifierView.setVisibility(View.GONE);
            findViewById(R.id.detail_divider_custom_end).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only when AppSettings.isPro is set. Writes the custom-column text, preceded by either every
     * format with its size or one default-format line, depending on the "showFormatList" setting.
     */
    private void updateFormatList() {
        if (!AppSettings.isPro) {
            return;
        }
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // The custom columns are built first, so they are always at the end of the text.
        String detailString = buildCustomColumns();
        if (settings.getBoolean("showFormatList", false)) {
            String formatList = "";
            if (book.formats != null) {
                // Adds one formatted line per format, each ending in a newline, using the matching
                // entry of formatSizes.
                for (int i = 0; i < book.formats.length; i++) {
                    formatList += String.format(
                        getString(R.string.detail_format_list_element),
                        book.formats[i],
                        AppUtils.formatSize(book.formatSizes[i])
                    );
                    formatList += "\n";
                }
            }
            if (!"".equals(formatList)) {
                ((TextView) findViewById(R.id.detail_formatList)).setText(formatList);
                findViewById(R.id.detail_formatList).setVisibility(View.VISIBLE);
                findViewById(R.id.detail_divider_identifiers_end).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.detail_formatList).setVisibility(View.GONE);
                findViewById(R.id.detail_divider_identifiers_end).setVisibility(View.INVISIBLE);
            }
        } else {
            findViewById(R.id.detail_formatList).setVisibility(View.GONE);
            findViewById(R.id.detail_divider_identifiers_end).setVisibility(View.INVISIBLE);
            if (book.formats != null) {
                long compare = 0;
                int result = -1;
                // The preferred format is used when that setting is enabled and the book has it,
                // compared without case. Otherwise the largest format wins.
                if (settings.getBoolean("enableDefaultDownloadFormat", false)) {
                    String defaultDownloadFormat = settings.getString("defaultDownloadFormat", "EPUB");
                    for (int i = 0; i < book.formats.length; i++) {
                        if (book.formats[i].equalsIgnoreCase(defaultDownloadFormat)) {
                            compare = book.formatSizes[i];
                            result = i;
                            break;
                        }
                    }
                }
                if (result < 0) {
                    for (int i = 0; i < book.formatSizes.length; i++) {
                        // The comparison is strict and starts at 0, so if every size is 0, result
                        // stays -1 and no default-format line is added. For example, EPUB at 500
                        // KB and PDF at 2 MB with no preference picks PDF.
                        if (book.formatSizes[i] > compare) {
                            compare = book.formatSizes[i];
                            result = i;
                        }
                    }
                }
                if (result != -1) {
                    detailString = String.format(
                        getString(R.string.default_format_filesize),
                        book.formats[result],
                        AppUtils.formatSize(compare)
                    ) + "\n" + detailString;
                }
            }
        }
        ((TextView) findViewById(R.id.detail_custom_columns)).setText(detailString);
        // Empty text hides the block and makes the tags divider invisible.
        if (detailString.length() == 0) {
            findViewById(R.id.detail_custom_columns).setVisibility(View.GONE);
            findViewById(R.id.detail_divider_tags_end).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.detail_custom_columns).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.detail_custom_columns)).setText(detailString);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String buildCustomColumns() {
        if (!AppSettings.isPro) {
            return "";
        }
        LibraryCursorManager manager = AppHolder.getLibrary();
        // The last-modified line always comes first, so the result is never empty when
        // AppSettings.isPro is set, and the final trim is safe.
        String detailString = getString(R.string.last_modified) +
            SimpleDateFormat.getDateInstance().format(book.lastModified) + "\n";
        if (publisher != null) {
            detailString += getString(R.string.detail_publisher) + ": " + publisher + "\n";
        }
        String[] readingLists;
        // Reading lists come from plugin data when present, and otherwise the list is empty.
        if (manager.getPluginData() != null) {
            readingLists = manager.getPluginData().getNamesFor(book.id);
        } else {
            readingLists = new String[]{};
        }
        int readingListCount = readingLists.length;
        if (readingListCount > 0) {
            detailString += getResources().getQuantityString(
                R.plurals.detail_on_readinglists, readingListCount);
            // Names are listed from last to first, then the first. For example, lists A, B and C
            // give "C, B, A".
            for (; readingListCount > 1; --readingListCount) {
                detailString += readingLists[readingListCount - 1] + ", ";
            }
            detailString += readingLists[0] + "\n";
        }
        Cursor columns = manager.getDetailColumns();
        if (columns != null) {
            columns.moveToFirst();
            int idxId = columns.getColumnIndex("id"),
                    idxName = columns.getColumnIndex("name"),
                    idxType = columns.getColumnIndex("datatype");
            while (!columns.isAfterLast()) {
                Cursor cursor;
                switch (columns.getString(idxType)) {
                    case "bool":
                    case "int":
                    case "float":
                    case "datetime":
                        // For scalar types, "name: value" is added only when the book has a value
                        // row.
                        cursor = manager.getCustomColumnDetails(columns.getInt(idxId), book.id);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            if (!cursor.isAfterLast()) {
                                detailString += columns.getString(idxName) + ": ";
                                switch (columns.getString(idxType)) {
                                    case "bool":
                                        // Booleans show the true string only for a stored 1; any
                                        // other value shows false.
                                        detailString += cursor.getInt(cursor.getColumnIndex("value")) == 1
                                                ? getString(R.string.detail_custom_bool_true)
                                                : getString(R.string.detail_custom_bool_false);
                                        break;
                                    case "int":
                                        // Integers use the default locale's grouping, so 12345
                                        // becomes "12,345" in an English locale.
                                        detailString += String.format(Locale.getDefault(),
                                                "%,d", cursor.getInt(cursor.getColumnIndex("value")));
                                        break;
                                    case "float":
                                        detailString += String.format(Locale.getDefault(),
                                                "%.2f", cursor.getFloat(cursor.getColumnIndex("value")));
                                        break;
                                    default:
                                        try {
                                            // Only the first ten characters are parsed, as
                                            // yyyy-MM-dd, and shown in the locale's date format. A
                                            // missing, short or unparsable value shows "-".
                                            detailString += SimpleDateFormat.getDateInstance().format(
                                                    new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(
                                                            cursor.getColumnIndex("value")).substring(0, 10)
                                                    ).getTime()
                                            );
                                        } catch (Exception e) {
                                            detailString += "-";
                                        }
                                }
                                detailString += "\n";
                            }
                            cursor.close();
                        }
                        break;
                    case "text":
                    case "enumeration":
                        // Linked values come from a query stored in a string resource, formatted
                        // with the column id and the book id.
                        cursor = manager.database.query(String.format(manager.context.getString(R.string.sql_details_custom_column_linked),
                            columns.getInt(idxId), book.id), "", 0);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            if (!cursor.isAfterLast()) {
                                detailString += columns.getString(idxName);
                                detailString += ": ";
                                int idxVal = cursor.getColumnIndex("value");
                                switch (columns.getString(idxType)) {
                                    // Enumeration shows only the first row, while text joins every
                                    // row with ", ".
                                    case "enumeration":
                                        detailString += cursor.getString(idxVal);
                                        break;
                                    case "text":
                                        detailString += cursor.getString(idxVal);
                                        cursor.moveToNext();
                                        while (!cursor.isAfterLast()) {
                                            detailString += ", " + cursor.getString(idxVal);
                                            cursor.moveToNext();
                                        }
                                        break;
                                }
                                detailString += "\n";
                            }
                            cursor.close();
                        }
                        break;
                    case "comments":
                        // Comment columns are added only once per book, because this runs on every
                        // format-list refresh. The text is rendered as HTML with the column name
                        // in bold.
                        if (!commentsLoaded) {
                            cursor = manager.getCustomColumnDetails(columns.getInt(idxId), book.id);
                            if (cursor != null) {
                                cursor.moveToFirst();
                                if (!cursor.isAfterLast()) {
                                    Spanned text = Html.fromHtml(
                                        "<br/><br/><b>" + columns.getString(idxName) + ":</b>" +
                                        cursor.getString(cursor.getColumnIndex("value")));
                                    if (!hasSensitiveContent && sensitiveMatcher.reset(text).find()) {
                                        applyFabColors();
                                    }
                                    TextView displayField = findViewById(R.id.detail_description);
                                    // A hidden description is emptied and shown, so the comment is
                                    // not appended to stale text.
                                    if (displayField.getVisibility() == View.GONE) {
                                        displayField.setText("");
                                        displayField.setVisibility(View.VISIBLE);
                                        findViewById(R.id.detail_divider_series_end).setVisibility(View.VISIBLE);
                                    }
                                    try {
                                        displayField.setText(
                                            TextUtils.concat(
                                                displayField.getText(), text
                                            )
                                        );
                                    } catch (Exception e) {}

                                    displayField.setMovementMethod(LinkMovementMethod.getInstance());
                                }
                                cursor.close();
                            }
                        }
                        break;
                }
                columns.moveToNext();
            }
            columns.close();
        }
        // The whole assembled text is also checked against the pattern.
        if (!hasSensitiveContent && sensitiveMatcher.reset(detailString).find()) {
            applyFabColors();
        }
        // Set after any call, even when the library has no comment columns.
        commentsLoaded = true;
        // Drops the trailing newline of the last line.
        return detailString.substring(0, detailString.length() - 1);
    }


    /**
     * The pending palette listener, kept until it fires and then set to null.
     */
    private ColorUtils.PaletteListener paletteCallback;
    /**
     * A map from book id to local-copy timestamp, fetched once. Its listener redraws the badges on
     * every put or remove, and onDestroy unregisters it.
     */
    private ObservableMap<Integer, Long> formatTimestamps;
    private ObservableMap.MapListener<Integer, Long> formatTimestampsListener;

    /**
     * Shows the download badge and the delete button when a local copy exists, and hides both
     * otherwise. The first call also subscribes to changes in the local-storage map.
     */
    private void updateBadges() {
        if (formatTimestamps == null) {
            formatTimestamps = AppHolder.getStorage().getBookTimestamps();
            formatTimestampsListener = new ObservableMap.MapListener<Integer, Long>() {
                @Override public void onRemoved(Integer key) {
                    updateBadges();
                }
                @Override public void onPut(Integer key) {
                    updateBadges();
                }
            };
            formatTimestamps.addListener(formatTimestampsListener);
        }
        if (formatTimestamps.containsKey(book.id)) {
            fabs[fabs.length - 2].show();
            try {
                // A local copy at least as new as the library entry gets the check icon, and an
                // older one the sync icon. Any exception, such as a null value being unboxed,
                // falls back to the check icon.
                if (formatTimestamps.get(book.id) >= book.lastModified) {
                    ((CircleImageView) findViewById(R.id.detail_badge)).setImageResource(R.drawable.ic_check_grey600_24dp);
                } else {
                    ((CircleImageView) findViewById(R.id.detail_badge)).setImageResource(R.drawable.ic_sync_grey600_24dp);
                }
            } catch (Exception e) {
                ((CircleImageView) findViewById(R.id.detail_badge)).setImageResource(R.drawable.ic_check_grey600_24dp);
            }
            findViewById(R.id.detail_badge).setVisibility(View.VISIBLE);
            ArrayList<String> localFormats = AppHolder.getStorage().getFormats(book.id);
            if (localFormats.size() > 0) {
                String formats = "";
                // Local formats are joined with ", " and the last separator is cut off, so EPUB
                // and PDF give "EPUB, PDF".
                for (String format : localFormats) {
                    formats += format + ", ";
                }
                formats = formats.substring(0, formats.length() - 2);
                ((TextView) findViewById(R.id.detail_badge_formats)).setText(formats);
                findViewById(R.id.detail_badge_formats).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.detail_badge_formats).setVisibility(View.GONE);
            }
        } else {
            fabs[fabs.length - 2].hide();
            findViewById(R.id.detail_badge).setVisibility(View.GONE);
            findViewById(R.id.detail_badge_formats).setVisibility(View.GONE);
        }
    }

    /**
     * Launches a new search intent with the given tag as parameter so that the search result
     * in the HomeActivity will show books with the tag which was clicked here.
     *
     * @param v The clicked view whose tag holds the search query
     */
    public void startSearch(View v) {
        String tag = (String) v.getTag();
        Intent searchIntent = new Intent(this, HomeActivity.class);
        // These flags let a search reuse the existing home screen: activities above it are cleared
        // and it receives the search intent.
        searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra(SearchManager.QUERY, tag);
        // The kind extra marks whether the click came from the series line, the single-tag view or
        // any other view.
        if (v.getId() == R.id.detail_series) {
            searchIntent.putExtra("DetailActivity:searchIntentKind", "seriesSearch");
        } else if(v.getId() == R.id.detail_singleTag) {
            searchIntent.putExtra("DetailActivity:searchIntentKind", "tagSearch");
        } else {
            searchIntent.putExtra("DetailActivity:searchIntentKind", "regularSearch");
        }
        ActivityCompat.startActivity(this, searchIntent, null);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Launches an intent to open the link to an identifier of this book. The launched app
     * should handle the URI provided by the identifier.
     *
     * @param v The identifier's link
     */
    public void onIdentifierClicked(View v) {
        Intent intent = new Intent();
        // The view's tag is the link string that populateIdentifiers stored.
        intent.setData(Uri.parse((String) v.getTag()));
        intent.setAction(Intent.ACTION_VIEW);
        ActivityCompat.startActivity(this, intent, null);
    }

    /**
     * Expands the speed-dial over 150 ms. Share pops in from 24 dp to the right, and delete, if
     * shown, slides in from 48 dp plus the margin. The column buttons then grow in with a stagger,
     * and the dimmed background fades in. The expanded flag is set when the last staggered
     * animation ends or is cancelled.
     */
    public void toggleFabIn(View v) {
        if (!fabAnimating && !fabExpanded) {
            fabAnimating = true;
            final View background = findViewById(R.id.detail_fab_background);
            DecelerateInterpolator interpolator = new DecelerateInterpolator();
            Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {}

                @Override public void onAnimationEnd(Animator animation) {
                    fabExpanded = true;
                    fabAnimating = false;
                }

                @Override public void onAnimationCancel(Animator animation) {
                    onAnimationEnd(animation);
                }

                @Override public void onAnimationRepeat(Animator animation) {}
            };
            View firstFab = (View) fabs[fabs.length - 1].getParent();
            firstFab.setTranslationX(getResources().getDisplayMetrics().density * 24);
            firstFab.setScaleX(0.2f);
            firstFab.setScaleY(0.2f);
            firstFab.setAlpha(0f);
            firstFab.setVisibility(View.VISIBLE);
            firstFab.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            firstFab.animate()
                    .translationX(0f)
                    .alpha(1f).scaleX(1f)
                    .scaleY(1f)
                    .setDuration(150)
                    .setInterpolator(interpolator)
                    .setListener(null)
                    .start();
            // The delete button moves only when updateBadges has shown it.
            if (fabs[fabs.length - 2].getVisibility() == View.VISIBLE) {
                View secondFab = (View) fabs[fabs.length - 2].getParent();
                secondFab.setTranslationX(
                        getResources().getDisplayMetrics().density * 48 +
                                getResources().getDimension(R.dimen.fab_compat_margin));
                secondFab.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                secondFab.animate()
                        .translationX(0f)
                        .setDuration(150)
                        .setInterpolator(interpolator)
                        .start();
            }
            // The send-to button is skipped unless AppSettings.isPro and kindleInstalled are set
            // and the book has a suitable format, so its container stays gone.
            int start = 0, end = fabs.length - 3;
            if (!AppSettings.isPro || !AppSettings.kindleInstalled || !FormatUtils.hasAnyFormat(book.formats)) {
                start += 1; // Don't animate the S2K FAB
            }
            for (int i = start; i <= end; ++i) {
                fabs[i].setAlpha(0f);
                fabs[i].setScaleY(0.2f);
                fabs[i].setScaleX(0.2f);
                fabs[i].setTranslationY(getResources().getDisplayMetrics().density * 30);
                fabs[i].setLayerType(View.LAYER_TYPE_HARDWARE, null);
                ((View) fabs[i].getParent()).setVisibility(View.VISIBLE);

                // The delay is 20 × (end - i), so higher indexes start first. With end = 4, index
                // 4 starts at 0 ms and index 0 at 80 ms. The listener goes on index start, which
                // starts last and so finishes last.
                fabs[i].animate()
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .translationY(0f)
                        .setDuration(150)
                        .setStartDelay(20 * (end - i))
                        .setInterpolator(interpolator)
                        .setListener(i == start ? listener : null)
                        .start();
            }
            // The toggle switches to a close icon tinted with toolbarIconColor.
            fabToggle.setImageResource(R.drawable.ic_clear_grey600_24dp);
            fabToggle.getDrawable().mutate();
            fabToggle.getDrawable().setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
            background.setVisibility(View.VISIBLE);
            background.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            background.animate().alpha(1f).setInterpolator(interpolator).setDuration(150).setStartDelay(50).start();
        }
    }

    /**
     * Collapses the speed-dial: the column buttons shrink and fade with a 10 ms stagger per index.
     * The last button's start triggers the background fade and the exit of share and delete. Its
     * end resets the flags, restores the toggle icon and hides every column container, index 0
     * included.
     */
    public void toggleFabOut(View v) {
        if(!fabAnimating && fabExpanded) {
            fabAnimating = true;
            final View background = findViewById(R.id.detail_fab_background);
            // Matches toggleFabIn's end index.
            final int end = fabs.length - 3;
            TimeInterpolator interpolator = new AccelerateInterpolator();
            Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {
                    background.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    background.animate()
                        .alpha(0f)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(150)
                        .setStartDelay(50)
                        .start();
                    final View firstFab = (View) fabs[fabs.length - 1].getParent();
                    final View secondFab = (View) fabs[fabs.length - 2].getParent();
                    firstFab.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    firstFab.animate()
                        .alpha(0f)
                        .translationX(getResources().getDisplayMetrics().density * 24)
                        .scaleX(0.3f)
                        .scaleY(0.3f)
                        .setDuration(150)
                        .setInterpolator(interpolator)
                        .setListener(new Animator.AnimatorListener() {
                            @Override public void onAnimationStart(Animator animation) {}

                            @Override public void onAnimationEnd(Animator animation) {
                                firstFab.setVisibility(View.GONE);
                                // After share has hidden, the delete container's slide is cleared
                                // and its translation reset, ready for the next expand.
                                secondFab.clearAnimation();
                                secondFab.setTranslationX(0f);
                            }

                            @Override public void onAnimationCancel(Animator animation) {
                                firstFab.setVisibility(View.GONE);
                                secondFab.clearAnimation();
                                secondFab.setTranslationX(0f);
                            }

                            @Override public void onAnimationRepeat(Animator animation) {}
                        })
                        .start();
                    if (fabs[fabs.length - 2].getVisibility() == View.VISIBLE) {
                        secondFab.setTranslationX(0f);
                        secondFab.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        secondFab.animate()
                            .translationX(getResources().getDisplayMetrics().density * 48 +
                                getResources().getDimension(R.dimen.fab_compat_margin))
                            .setDuration(150)
                            .setInterpolator(interpolator)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override public void onAnimationCancel(Animator animation) {
                                    super.onAnimationCancel(animation);
                                    secondFab.setTranslationX(0f);
                                }

                                @Override public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    secondFab.setTranslationX(0f);
                                }
                            })
                            .start();
                    }
                }

                @Override public void onAnimationEnd(Animator animation) {
                    fabExpanded = false;
                    fabAnimating = false;
                    // zoomVisible is also cleared here, because pressing the toggle started hiding
                    // the zoom overlay.
                    zoomVisible = false;
                    fabToggle.setImageResource(R.drawable.ic_cloud_download_white_24dp);
                    fabToggle.getDrawable().setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    for (int i = 0; i <= end; ++i) {
                        ((View) fabs[i].getParent()).setVisibility(View.GONE);
                    }
                    background.setVisibility(View.GONE);
                }

                @Override public void onAnimationCancel(Animator animation) {
                    onAnimationEnd(animation);
                }

                @Override public void onAnimationRepeat(Animator animation) {}
            };
            // The same condition as toggleFabIn, so only the buttons that were shown are animated
            // out.
            int start = AppSettings.isPro && AppSettings.kindleInstalled && FormatUtils.hasAnyFormat(book.formats) ? 0 : 1;
            for (int i = start; i <= end; ++i) {
                ((View) fabs[i].getParent()).setVisibility(View.VISIBLE);
                fabs[i].setLayerType(View.LAYER_TYPE_HARDWARE, null);
                fabs[i].animate()
                    .alpha(0f)
                    .scaleX(0.3f)
                    .scaleY(0.3f)
                    .translationY(getResources().getDisplayMetrics().density * 30)
                    .setDuration(150)
                    .setStartDelay(i * 10)
                    .setInterpolator(interpolator)
                    .setListener(i == end ? listener : null)
                    .start();
            }
        }
    }

    /**
     * Closes the zoom overlay toward the point (x, y). With resume false it runs only when the
     * overlay is fully shown and idle. With resume true, from the toggle, it is skipped only when
     * the overlay is already invisible and idle.
     */
    public final void hideZoom(int x, int y, boolean resume) {
        if(resume || (zoomVisible && !zoomAnimating)) {
            final View zoomContainer = findViewById(R.id.detail_zoom_container);
            if(!resume || zoomContainer.getVisibility() != View.INVISIBLE || zoomAnimating) {
                zoomAnimating = true;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    zoomContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    zoomContainer.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            zoomContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            zoomContainer.setVisibility(View.INVISIBLE);
                            zoomContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                            zoomVisible = false;
                            zoomAnimating = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            onAnimationEnd(animation);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }).start();
                } else {
                    Animator circularReveal = ViewAnimationUtils.createCircularReveal(
                            zoomContainer, x, y,
                            Math.max(
                                    zoomContainer.getHeight() - (zoomContainer.getBottom() - y),
                                    zoomContainer.getWidth()
                            ), 0);
                    circularReveal.setDuration(200);
                    circularReveal.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            zoomContainer.setVisibility(View.INVISIBLE);
                            zoomContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                            zoomVisible = false;
                            zoomAnimating = false;
                        }
                    });
                    zoomContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    circularReveal.start();
                }
            }
        }
    }

    /**
     * True when the shown book is in bookCursor, and in that case the cursor is left on the book's
     * row. The search runs outward from the current position, trying +i and then -i. With 10 rows,
     * starting at 3 and the book at 6, it visits 4, 2, 5, 1 and then finds 6.
     */
    private boolean isBookInCursor() {
        if (bookCursor == null || bookCursor.getCount() == 0) {
            return false;
        }
        int idxId = bookCursor.getColumnIndex("_id"),
                currentPos = bookCursor.getPosition(),
                i = 1;
        if (bookCursor.getInt(idxId) != book.id) {
            do {
                if (currentPos + i < bookCursor.getCount()) { // Check if the next item contains the book
                    bookCursor.moveToPosition(currentPos + i);
                    if (bookCursor.getInt(idxId) == book.id) {
                        return true;
                    }
                }
                if (currentPos - i >= 0) { // Check if the previous item contains the book
                    bookCursor.moveToPosition(currentPos - i);
                    if (bookCursor.getInt(idxId) == book.id) {
                        return true;
                    }
                }
                i++; // We don't know the location of the book, so let's search for it
            } while (i < bookCursor.getCount());
            return false;
        }
        return true;
    }

    private void moveCursorToNext() {
        // Moving past the last row wraps to the first.
        bookCursor.moveToNext();
        if (bookCursor.isAfterLast()) {
            bookCursor.moveToFirst();
        }
    }

    private void moveCursorToPrevious() {
        // Moving before the first row wraps to the last.
        bookCursor.moveToPrevious();
        if (bookCursor.isBeforeFirst()) {
            bookCursor.moveToLast();
        }
    }

    /**
     * Requests the cover of the cursor's current row at the main cover size. Rows without a cover
     * are skipped. The bitmap goes to the file manager's CoverTarget for that id.
     */
    private void loadAdjacentCover(int idxHasCover, int idxPath, String currentLibrary) {
        if (bookCursor.getInt(idxHasCover) > 0) {
            int idxId = bookCursor.getColumnIndex("_id");
            int id = bookCursor.getInt(idxId);
            AppHolder.getPicasso().load(
                AppHolder.getBookClient().getCoverUri(currentLibrary + bookCursor.getString(idxPath) + "/")
                ).resize(coverWidth, coverHeight).
                onlyScaleDown().centerInside().into(AppHolder.getFileManager().new CoverTarget(id));
        }
    }

    /**
     * Loads the covers of the next and previous rows, then returns the cursor to the book. With 5
     * rows at index 4, the steps are: next wraps to 0, back to 4, back to 3, then forward to 4.
     */
    private void preloadAdjacentCovers() {
        if (swipeBooksEnabled && isBookInCursor()) {
            int idxPath = bookCursor.getColumnIndex("path"),
                idxHasCover = bookCursor.getColumnIndex("has_cover");
            LibraryCursorManager manager = AppHolder.getLibrary();
            moveCursorToNext();
            loadAdjacentCover(idxHasCover, idxPath, manager.currentLibrary);
            moveCursorToPrevious();
            moveCursorToPrevious();
            loadAdjacentCover(idxHasCover, idxPath, manager.currentLibrary);
            moveCursorToNext();
        }
    }

    /**
     * Moves to the next or previous book, wrapping at the ends. It records the new position and
     * starts this activity for that id. Nothing happens if the shown book cannot be found in the
     * cursor.
     */
    private void swipeToBook(boolean next) {
        // Positive slideDistance for the previous book and negative for the next, which sets the
        // direction used by bindIntent.
        slideDistance = Math.abs(slideDistance);
        if (next) {
            slideDistance = -slideDistance;
        }
        if (bookCursor == null) {
            // The cursor may have been null in onCreate, for example while a library was being
            // restored, so it is fetched again here.
            bookCursor = AppHolder.getLibrary().getCursor();
        }
        if (bookCursor != null) {
            if (!isBookInCursor()) {
                return;
            }
            if (next) {
                moveCursorToNext();
            } else {
                moveCursorToPrevious();
            }

            int idxId = bookCursor.getColumnIndex("_id"),
                    id = bookCursor.getInt(idxId);
            AppSettings.bookChanged = true;
            AppSettings.lastPosition = bookCursor.getPosition();
            Intent intent = new Intent(this, DetailActivity.class);
            intent.putExtra("DetailActivity:bookId", id);
            ActivityCompat.startActivity(this, intent, null);
        }
    }

    @Override public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        ArrayList<Prediction> predictions;
        try {
            // Recognition failures are logged and the gesture is ignored.
            predictions = gestureLibrary.recognize(gesture);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Prediction best = null;
        double bestScore = 0.0;
        // An empty prediction list leaves best null and the score at 0, so the threshold check
        // below skips it.
        for (Prediction prediction : predictions) {
            if (prediction.score > bestScore) {
                bestScore = prediction.score;
                best = prediction;
            }
        }
        // A match counts only when its score is above 10. swipe_back goes to the previous book
        // when swiping is enabled and acts as back otherwise. swipe_next works only while swiping
        // is enabled.
        if (bestScore > 10.0) {
            if (best.name.equalsIgnoreCase("swipe_back")) {
                if (swipeBooksEnabled) {
                    swipeToBook(false);
                } else {
                    onBackPressed();
                }
            } else if (best.name.equalsIgnoreCase("swipe_next") && swipeBooksEnabled) {
                swipeToBook(true);
            }
        }
    }
}
