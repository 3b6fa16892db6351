package com.velnora.eric.calibrebox.ui.home;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.crashlytics.android.answers.CustomEvent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.velnora.eric.calibrebox.CalibreBoxApplication;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.cloud.CloudStorage;
import com.velnora.eric.calibrebox.cloud.dropbox.DropboxHandler;
import com.velnora.eric.calibrebox.onedrive.OneDriveStore;
import com.velnora.eric.calibrebox.database.ColumnFilter;
import com.velnora.eric.calibrebox.database.LibraryCursorManager;
import com.velnora.eric.calibrebox.database.LibraryCursorManager.ProgressListener;
import com.velnora.eric.calibrebox.database.LibraryCursorManager.ResultListener;
import com.velnora.eric.calibrebox.database.LibraryStore;
import com.velnora.eric.calibrebox.database.LocalBooksHelper;
import com.velnora.eric.calibrebox.database.PathMigrationSnackbar;
import com.velnora.eric.calibrebox.database.QueryFilter;
import com.velnora.eric.calibrebox.database.QuerySorter;
import com.velnora.eric.calibrebox.ui.AboutDialogFragment;
import com.velnora.eric.calibrebox.ui.BaseActivity;
import com.velnora.eric.calibrebox.ui.BottomToolbarBehavior;
import com.velnora.eric.calibrebox.ui.CollapseAnimation;
import com.velnora.eric.calibrebox.ui.ExpandAnimation;
import com.velnora.eric.calibrebox.ui.OobeActivity;
import com.velnora.eric.calibrebox.ui.detail.DetailActivity;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.AppUtils;
import com.velnora.eric.calibrebox.util.BookRecord;
import com.velnora.eric.calibrebox.util.SnackbarHelper;
import com.velnora.eric.calibrebox.util.cards.BlurbListViewHolder;
import com.velnora.eric.calibrebox.util.cards.BookAdapter;
import com.velnora.eric.calibrebox.util.cards.CoverCallback;
import com.velnora.eric.calibrebox.util.cards.GridViewHolder;
import com.squareup.picasso.CoverCaches;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Main activity.
 * <p>
 * Displays a list of the books in the current library.
 * <p>
 * This class has a few jobs:
 * <ol>
 * <li>Display a list of books with {@link RecyclerView}.</li>
 * <li>Display a hero image in the navigation drawer.</li>
 * <li>Provide a way to change libraries.</li>
 * <li>Provide a way to configure default app settings.</li>
 * </ol>
 */
public class HomeActivity extends BaseActivity implements SearchView.OnCloseListener,
        SearchView.OnQueryTextListener, net.rdrei.android.dirchooser.DirectoryChooserFragment.OnFragmentInteractionListener, ProgressListener, FilterDialog.FilterHost,
        LibraryPickerDialog.LibraryPickerHost, ListOptionsDialog.ListOptionsHost, SortDialog.SortHost {

    /**
     * Drawer at the side of the UI which holds configuration options.
     *
     * @see DrawerLayout
     */
    private DrawerLayout drawer;
    /**
     * List of books and associated views.
     *
     * @see RecyclerView
     */
    private RecyclerView bookRecycler;
    /**
     * The sort/filter UI panel.
     */
    private CardView toggleLayout;
    /**
     * View containing UI shortcuts displayed on the bottom toolbar of the UI.
     */
    private View bottomToolbar;
    /**
     * Floating Action Button (FAB) which toggles the filter/sort panel.
     *
     * @see FloatingActionButton
     * @see HomeActivity#toggleFilterPanel()
     */
    private FloatingActionButton fab;
    /**
     * Tells whether or not the toolbar is currently visible.
     *
     * This is an app-held flag and doesn't reflect the actual toolbar visibility if an animation
     * is in progress.
     */
    private boolean toolbarVisible;
    /**
     * Listener which manages layer types and visibility of the toolbars during a visibility
     * animation.
     */
    private Animator.AnimatorListener animatorListener = null;
    /**
     * {@link android.widget.SearchView} UI element embedded in the toolbar.
     *
     * @see android.widget.SearchView
     */
    private SearchView searchView;
    /**
     * Current query being executed by calls to
     * {@link android.widget.SearchView.OnQueryTextListener#onQueryTextChange(String)} and
     * {@link android.widget.SearchView.OnQueryTextListener#onQueryTextSubmit(String)}
     *
     * @see android.widget.SearchView#setQuery(CharSequence, boolean)
     */
    private String searchQuery = "";
    /**
     * Interface to a database that contains information about a calibre library.
     *
     * @see LibraryCursorManager
     */
    private LibraryCursorManager bookRepository;
    /**
     * Shared preferences which store app settings.
     *
     * @see SharedPreferences
     */
    private SharedPreferences prefs;
    /**
     * Interface to calibre library files on a cloud provider.
     *
     * @see OneDriveStore
     * @see DropboxHandler
     */
    private CloudStorage cloudClient;
    /**
     * Manages saved library paths.
     *
     * @see LibraryStore
     */
    LibraryStore libraryManager;
    /**
     * Interface to a behavior associated with a CoordinatorLayout which hides or shows certain UI
     * elements based on the user scrolling the book list.
     *
     * @see BottomToolbarBehavior
     */
    private BottomToolbarBehavior bottomToolbarBehavior;
    /**
     * Intent to handle upon launching the activity.
     */
    private Intent pendingIntent = null;
    /**
     * Library last modified timestamp stored for the purposes of loading a new library when the
     * current library should be updated.
     */
    private long tempLastModified = 0;
    /**
     * {@link QueryFilter} stored for the purposes of loading a new library when the current
     * library should be updated.
     */
    private QueryFilter tempFilter;
    /**
     * {@link QuerySorter} stored for the purposes of loading a new library when the current
     * library should be updated.
     */
    private QuerySorter tempSorter;
    /**
     * List of books that belong to a reading list, stored for the purposes of loading a new library
     * when the current library should be updated.
     */
    private String tempReadingList;
    /**
     * Whether or not to allow tag searches.
     */
    private boolean tagSearch;
    /**
     * Whether or not to allow series searches.
     */
    private boolean seriesSearch;
    /**
     * Whether or not to search book summaries.
     */
    private boolean summarySearch;
    /**
     * Whether or not to allow the user to drag the book list to refresh the library.
     */
    private boolean pullToRefresh;
    /**
     * Whether or not to search as you type in the search bar.
     */
    private boolean searchAsYouType;
    /**
     * Layout type to use for displaying the book list: 0 cover, 1 concise, 2 blurb, 3 hero.
     *
     * Defaults to 1.
     */
    private int listLayout;
    /**
     * Whether or not to show input autosuggestions when searching for books.
     */
    private boolean autoSuggest;
    /**
     * Whether or not the library picker in the navigation drawer shows or hides.
     */
    private boolean librariesCollapsed;
    /** Set when onLoadStart collapsed the library list, so that onLoaded expands it again. */
    private boolean collapsedForLoad;
    /**
     * Dialog for choosing the download path.
     */
    private net.rdrei.android.dirchooser.DirectoryChooserFragment downloadFolderDialog;

    /**
     * Order matters here. Preferences are read before setupBookList, which uses listLayout and
     * pullToRefresh. toolbarVisible is set before setToolbarVisible, which only animates on a
     * change. The repository is fetched after setupBookList, so there the cursor-listener step is
     * skipped and done below instead.
     */
    @SuppressLint({"MissingSuperCall", "InflateParams"})
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return; // first run: BaseActivity handed on to the onboarding

        AppUtils.logActivityView(HomeActivity.class.getSimpleName());

        //Set the navigation icon
        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);

        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        //Restore configuration options from app settings
        librariesCollapsed = prefs.getBoolean("librariesCollapsed", false);
        tagSearch = prefs.getBoolean("tagSearch", false);
        View item = findViewById(R.id.drawer_searchTags_icon);
        setToggleIcon(item, tagSearch);
        seriesSearch = prefs.getBoolean("seriesSearch", false);
        item = findViewById(R.id.drawer_searchSeries_icon);
        setToggleIcon(item, seriesSearch);
        summarySearch = prefs.getBoolean("summarySearch", false);
        item = findViewById(R.id.drawer_searchSummary_icon);
        setToggleIcon(item, summarySearch);
        autoSuggest = prefs.getBoolean("autoSuggest", true);
        item = findViewById(R.id.drawer_autoSuggest_icon);
        setToggleIcon(item, autoSuggest);
        pullToRefresh = prefs.getBoolean("pullToRefresh", true);
        item = findViewById(R.id.drawer_pullToRefresh_icon);
        setToggleIcon(item, pullToRefresh);
        searchAsYouType = prefs.getBoolean("searchAsYouType", true);
        item = findViewById(R.id.drawer_searchAYT_icon);
        setToggleIcon(item, searchAsYouType);
        listLayout = prefs.getInt("listLayout", 1);
        String path = prefs.getString("downloadDir", Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getPath());
        //Update library download folder displayed on UI
        item = findViewById(R.id.current_folder);
        TextView text = ((TextView) item);
        // Only the last path segment is shown: "/storage/emulated/0/Download" shows "Download".
        text.setText(path.substring(path.lastIndexOf('/') + 1, path.length()));
        // The default is written back so later reads of "downloadDir" see the same value before a
        // folder is picked.
        prefs.edit().putString("downloadDir", path).apply();

        libraryManager = AppHolder.getSettings();
        libraryManager.updateShortcuts(this); //Update launcher shortcuts
        updateButtonColors();
        cloudClient = CloudProviders.getClient(libraryManager.getSelectedPath());
        AppHolder.setBookClient(cloudClient);

        //Show drawer shadow
        drawer = findViewById(R.id.drawer);
        Drawable shadowDrawable = ContextCompat.getDrawable(drawer.getContext(), R.drawable.drawer_shadow);
        drawer.setDrawerShadow(shadowDrawable, Gravity.START);

		coordinatorLayout = findViewById(R.id.home_mainContainer);

		///////////////////////////////
		//Set up RecyclerView
		///////////////////////////////
        BookAdapter adapter = setupBookList();

        //Bottom toolbar initializations
        toolbarVisible = true; //Toolbar is always visible at this point in inflation
        bottomToolbar = findViewById(R.id.bottomToolbar);
        fab = findViewById(R.id.home_fab);
        toggleLayout = findViewById(R.id.home_toggleLayout);
        bottomToolbarBehavior = new BottomToolbarBehavior(bottomToolbar, fab);
        //Assign the CoordinatorLayout behavior to manage which UI elements appear based on scroll
        ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).setBehavior(bottomToolbarBehavior);
        //Hide the bottom toolbar if not in portrait mode
        setToolbarVisible(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        //If libraries are collapsed, hide the library switcher area of the drawer
        if (librariesCollapsed)
        {
            View list = findViewById(R.id.drawer_librarySwitcher);
            list.setVisibility(View.GONE);
            View button = findViewById(R.id.drawer_libraryToggle);
            button.setRotation(-180);
        }

        //Fill the library list in the drawer
        updateLibraryList();

        //Restore values saved for a pending library update
        if (savedInstanceState != null)
        {
            // Keys match onSaveInstanceState. A missing "tempLastModified" reads as 0, the same as
            // unset.
            String savedValue = savedInstanceState.getString("tempFilter");

            if (savedValue != null)
            {
                tempFilter = QueryFilter.fromString(savedValue);
            }

            savedValue = savedInstanceState.getString("tempSorter");

            if (savedValue != null)
            {
                tempSorter = QuerySorter.fromString(savedValue);
            }

            tempReadingList = savedInstanceState.getString("tempReadingList");
            tempLastModified = savedInstanceState.getLong("tempLastModified");
        }

        pendingIntent = getIntent();

        bookRepository = AppHolder.peekLibrary();
        //If a loading library exists and is in progress update UI, otherwise open the library
        if (bookRepository != null && bookRepository.isLoading())
        {
            // The load may have been started by an earlier HomeActivity. Its state is handed to
            // whatever AppHolder reports as the current activity, which need not be this instance.
            if (bookRepository.loading || bookRepository.loadingPath != null)
            {
                BaseActivity currentActivity = AppHolder.getCurrentActivity();
                if (currentActivity != null && currentActivity instanceof HomeActivity)
                {
                    HomeActivity currentHome = (HomeActivity) currentActivity;
                    currentHome.onLoadStart(bookRepository.loadingPath);
                    currentHome.onProgress(bookRepository.progress);

                    // The repository holds the listener only through a weak reference, so it can't
                    // keep a finished activity alive.
                    if (bookRepository.loading)
                    {
                        //If the download isn't finished, notify activity instead of delivering result
                        bookRepository.progressListener =
                                new WeakReference<>(currentHome);
                    }
                    else
                    {
                        //If the download is suddenly complete, return the result we have
                        currentHome.onLoaded(bookRepository.loadingPath, bookRepository.loadResult);
                        // Cleared after delivery so the same result isn't passed to onLoaded
                        // twice.
                        bookRepository.loadingPath = null;
                        bookRepository.loadResult = null;
                    }
                }
            }

            //Hide the bottom toolbar while loading is in progress
            setToolbarVisible(false);
            //Set cursor listener so the book list can populate
            bookRepository.setCursorListener(adapter);
            // A launch intent is dropped while a load is in progress.
            pendingIntent = null;
        }
        else
        {
            //Determine if the intent we have is actually for a new library
            int quickViewIndex = -1;
            // Only quick-view intents choose the library. Any other intent stays pending until the
            // library opens or the menu is built.
            if (pendingIntent != null && Intent.ACTION_QUICK_VIEW.equals(pendingIntent.getAction()))
            {
                String libToLoad = pendingIntent.getStringExtra("remoteLibPath");
                quickViewIndex = libraryManager.indexOfPath(libToLoad);
                pendingIntent = null;
            }

            //Get access to library database, initially loads the book list with previous settings
            bookRepository =
                    AppHolder.openLibrary(libraryManager.getSelectedFilter(),
                            libraryManager.getSelectedSorter(), adapter);
            switchLibrary(quickViewIndex, true, new ResultListener()
            {
                @Override
                public void onSuccess()
                {
                    // pendingIntent is read when the callback runs. If onCreateOptionsMenu has
                    // already handled it, it is null and handleIntent returns at once.
                    handleIntent(pendingIntent);
                }

                @Override
                public void onFailure() {}
            });
        }

        // With no libraries configured, the library picker opens by itself. addLibrary ignores its
        // View, so null is accepted, and its two-library limit can't trigger with an empty list.
        cloudClient.whenReady(new CloudStorage.ReadyCallback()
        {
            @Override
            public void onReady()
            {
                //Ask for a library if none are configured
                if (libraryManager.paths.isEmpty())
                {
                    addLibrary((View) null);
                }
            }
        });

        /*
		 * Set up Floating Action Button
		 */
		fab.setOnLongClickListener(new View.OnLongClickListener() //Shortcut for options
		{
			@Override
			public boolean onLongClick(View v)
			{
				// show throws IllegalStateException once state is saved; ignoring it makes a late
				// press do nothing. Returning true keeps the click listener from also firing.
				try {
					ListOptionsDialog dialog = new ListOptionsDialog();
                    dialog.show(getFragmentManager(), "listOptionsDialog");
				} catch (IllegalStateException ignored) {}

				return true;
			}
		});
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				toggleFilterPanel();
			}
		});
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.button_cover:
                        listLayout = 0;
                        break;

                    case R.id.button_concise:
                        listLayout = 1;
                        break;

                    case R.id.button_blurb:
                        listLayout = 2;
                        break;

                    case R.id.button_hero:
                        listLayout = 3;
                        break;
                }

                // Stored before setupBookList, which reads listLayout, so the choice also survives
                // restarts.
                prefs.edit().putInt("listLayout", listLayout).apply();

                //Update FAB icon, this will also update the book adapter layout type
                setupBookList();
                toggleFilterPanel();
            }
        };

        View view = findViewById(R.id.button_blurb);
        view.setOnClickListener(listener);
        view = findViewById(R.id.button_concise);
        view.setOnClickListener(listener);
        view = findViewById(R.id.button_cover);
        view.setOnClickListener(listener);
        view = findViewById(R.id.button_hero);
        view.setOnClickListener(listener);

        ((DrawerLayout) findViewById(R.id.drawer)).addDrawerListener(new DrawerLayout.DrawerListener() {
            // Every drawer callback closes the filter panel.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                hideFilterPanel();
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                hideFilterPanel();
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                hideFilterPanel();
            }

            @Override
            public void onDrawerStateChanged(int newState)
            {
                hideFilterPanel();
            }
        });

        if (AppSettings.themeId > 1)
        {
            ColorMatrixColorFilter filter = AppHolder.getOptions().getColorFilter();
            ((ImageView) findViewById(R.id.hero_image)).setColorFilter(filter);
            ((ImageView) findViewById(R.id.lib_icon)).setColorFilter(filter);
            ((ImageView) findViewById(R.id.main_progress_icon)).setColorFilter(filter);
        }
	}

    @Override
	public void onResume()
	{
	    super.onResume();
        CloudProviders.cancelAll();
        // Joins a Dropbox sign-in started from the drawer once it returns, as onboarding does.
        if (CloudProviders.peekDropboxClient() != null)
            CloudProviders.peekDropboxClient().finishLogin();

        // A restore needs a cursor and a position inside the adapter's current item count.
        // Otherwise the saved value is left untouched.
        if (AppSettings.restoreScroll && bookRepository.getCursor() != null)
        {
            final int savedPosition = AppSettings.scrollPosition;
            if (savedPosition >= 0 && savedPosition < bookRecycler.getAdapter().getItemCount())
            {
                // Reset before the delayed run, so the next resume returns to the top unless a new
                // position is saved.
                AppSettings.scrollPosition = 0;

                // Call smooth scroll after animations are complete so that the list
                // can be fully populated
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Smooth scroll if the target is near, otherwise jump to it
                        int position = bookRecycler.getChildAdapterPosition(bookRecycler.getLayoutManager().getChildAt(0));
                        // Example: with 8 child views, targets within 40 positions of the first
                        // visible one are smooth-scrolled; farther ones jump.
                        boolean scrollSmooth = Math.abs(position - savedPosition)
                                < (5*bookRecycler.getChildCount());
                        if (scrollSmooth)
                        {
                            bookRecycler.smoothScrollToPosition(savedPosition);
                        }
                        else
                        {
                            bookRecycler.scrollToPosition(savedPosition);
                        }
                    }
                }, 500);
            }
        }
	}

    /**
     * Only set values are written, and onCreate treats missing keys as null or 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        //Save any values needed for loading a new library
        if (tempFilter != null)
        {
            outState.putString("tempFilter", tempFilter.toString());
        }
        if (tempSorter != null)
        {
            outState.putString("tempSorter", tempSorter.toString());
        }
        if (tempReadingList != null)
        {
            outState.putString("tempReadingList", tempReadingList);
        }
        if (tempLastModified != 0)
        {
            outState.putLong("tempLastModified", tempLastModified);
        }
    }

	@Override
    public void onDestroy()
    {
        // The cover cache and notifier belong to the class, and the click listener is an inner
        // class holding this activity, so all three are released here.
        super.onDestroy();

        //Empty the bitmap cache
        if (bookRecycler != null && bookRecycler.getAdapter() != null)
        {
            ((BookAdapter) bookRecycler.getAdapter()).clickListener = null;
            BookAdapter.BookHolder.clearCache();
            BookAdapter.BookHolder.coverNotifier = null;

            CalibreBoxApplication.warmUp();
        }
    }

    /**
     * Switches out the current library and loads a new one for display.
     *
     * @param libId integer index of the library to load upon switch
     * @param force whether or not to force the library switch
     * @param callback callback to be notified of success or failure or {@code null}
     * @see LibraryStore#selectedIndex
     */
    private void switchLibrary(final int libId, final boolean force, final ResultListener callback)
    {
        // The list is emptied first so rows from the previous library aren't shown while the new
        // one opens. The selection, client and cursor updates come through callbacks. The search
        // reset and drawer refresh at the end of this method don't wait for them. The reset goes
        // through setQuery, which fires onQueryTextChange, so it reaches applySearch only when
        // search-as-you-type is on and the library isn't large.
        bookRepository.searchMode = 3;
        ((BookAdapter) bookRecycler.getAdapter()).onCursorChanged(null); //Empty book list

        libraryManager.select(libId, new LibraryStore.LibraryListener() {
            @Override
            public void onSelected(final String selectedPath)
            {
                cloudClient.cancelWhenReady();
                cloudClient = CloudProviders.getClient(selectedPath);
                AppHolder.setBookClient(cloudClient);

                cloudClient.whenReady(new CloudStorage.ReadyCallback()
                {
                    @Override
                    public void onReady()
                    {
                        //Reload cursor with new sort order / view style
                        bookRepository.setOrderClause(libraryManager.getSelectedSorter());
                        bookRepository.setQueryFilter(libraryManager.getSelectedFilter());

                        bookRepository.openLibrary(selectedPath, force, new ResultListener() {
                            @Override
                            public void onSuccess()
                            {
                                if (AppSettings.largeLibrary)
                                {
                                    SnackbarHelper.show(Snackbar.make(coordinatorLayout,
                                            R.string.notification_performance_vll, Snackbar.LENGTH_LONG)).show();
                                }

                                LibraryStore store = libraryManager;
                                // The stored revision is passed only when selectedIndex lies
                                // within revisions, otherwise null. A false result offers an
                                // update snackbar that hides the toolbars and reloads.
                                cloudClient.checkVersion(libraryManager.getSelectedPath() + "metadata.db",
                                        store.selectedIndex >= 0 && store.selectedIndex < store.names.size()
                                                ? store.names.get(store.selectedIndex) : null,
                                        new CloudStorage.BooleanCallback()
                                        {
                                            @Override
                                            public void onResult(boolean result)
                                            {
                                                TextView lastUpdateView = findViewById(R.id.library_status);

                                                if (result)
                                                {
                                                    lastUpdateView.setText(R.string.library_status_current);
                                                }
                                                else
                                                {
                                                    lastUpdateView.setText(R.string.library_status_remote_changed);

                                                    SnackbarHelper.show(Snackbar.make(coordinatorLayout,
                                                            R.string.library_status_remote_changed, Snackbar.LENGTH_LONG)).setAction(R.string.snackbar_update, new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View view)
                                                        {
                                                            setToolbarVisible(false);
                                                            reloadLibrary(view);
                                                        }
                                                    }).show();
                                                }
                                            }
                                        });
                                // Set after the check starts; the check's callback replaces it
                                // with the outcome.
                                TextView lastUpdateView = findViewById(R.id.library_status);
                                lastUpdateView.setText(R.string.library_status_checking);

                                //Refresh local book info on first use or when older than two days
                                if (libraryManager.getSelectedLastAccess() == -1L
                                        || libraryManager.getSelectedLastAccess() <=
                                        System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 2))
                                {
                                    // Two days is 1000*60*60*24*2 = 172,800,000 ms, which still
                                    // fits in an int. -1 means never accessed and runs
                                    // refresh(false, true). Otherwise MissingBookRemover runs only with
                                    // storage permission. The access time is saved only inside
                                    // this branch, so it advances at most once every two days.
                                    if (libraryManager.getSelectedLastAccess() == -1L)
                                    {
                                        AppHolder.getStorage().refresh(false, true);
                                    }
                                    else
                                    {
                                        LocalBooksHelper localBooks = AppHolder.getStorage();
                                        if (AppSettings.storagePermissionGranted)
                                        {
                                            localBooks.new MissingBookRemover()
                                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
                                        }
                                    }

                                    //Remember when the library was last accessed
                                    long now = System.currentTimeMillis();
                                    // If the index is out of range the time isn't saved and the
                                    // refresh repeats on the next open.
                                    if (store.selectedIndex >= 0 && store.selectedIndex < store.lastAccessTimes.size())
                                    {
                                        store.lastAccessTimes.set(store.selectedIndex, now);
                                        store.save();
                                    }
                                }

                                // Callers only hear about success; this method never calls
                                // callback.onFailure.
                                if (callback != null)
                                {
                                    callback.onSuccess();
                                }
                            }

                            @Override
                            @SuppressLint("NewApi")
                            public void onFailure()
                            {
                                // Cleared so no change snackbar is built against a library that
                                // failed to open. The dialog is shown only while the activity is
                                // alive and no other load runs. isDestroyed exists from API 17, so
                                // older versions skip that check.
                                tempLastModified = 0;

                                //Only show the dialog while the activity is alive
                                if (!isFinishing() &&
                                        ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                                            && !isDestroyed()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) &&
                                            !bookRepository.isLoading())
                                {
                                    androidx.appcompat.app.AlertDialog.Builder builder =
                                            new androidx.appcompat.app.AlertDialog.Builder(HomeActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                                            .setMessage(R.string.library_corrupt_text)
                                            .setTitle(R.string.library_corrupt_title);
                                    builder.setCancelable(false);
                                    androidx.appcompat.app.AlertDialog.Builder updatedBuilder =
                                            builder.setNegativeButton(R.string.library_corrupt_negative,
                                                    new DialogInterface
                                                            .OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    //Library is corrupt, remove it
                                                    tempFilter = null;
                                                    // Clearing the saved settings keeps a later
                                                    // successful load from applying them elsewhere. The
                                                    // index returned by removeLibrary is opened next,
                                                    // with the same force value.
                                                    tempSorter = null;
                                                    tempReadingList = null;

                                                    int result = libraryManager.removeLibrary(selectedPath);
                                                    switchLibrary(result, force, null);
                                                }
                                            });
                                    updatedBuilder = updatedBuilder.setPositiveButton(R.string.library_corrupt_positive,
                                            new DialogInterface.OnClickListener()
                                            {
                                                // Downloads the same library again from its
                                                // provider.
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    //Library is corrupt, download it again
                                                    reloadLibrary(null);
                                                }
                                            });
                                    updatedBuilder.show();
                                }
                            }
                        });

                        updateButtonColors();
                    }
                });
            }

            @Override
            public void onNone()
            {
                // No library could be selected, so the repository is closed.
                bookRepository.close();

                updateButtonColors();
            }
        });

        //Reset search query from the previous library
        if (searchView != null)
        {
            //Search for "" to reset the cursor, db, and book list
            searchView.setQuery("", false); //false = don't submit query when reporting textchanged event
        }

        //Show database title in the drawer button display
        String libName = getString(R.string.default_libname);
        if (!libraryManager.paths.isEmpty())
        {
            libName = LibraryStore.getLibraryName(this,
                    libraryManager.getSelectedPath());
        }

        ((TextView) findViewById(R.id.current_db_name)).setText(libName);

        // Rebuilt on every switch so the highlighted row follows the selection.
        updateLibraryList();
    }

    /**
     * Updates the library picker list with all configured libraries.
     */
    private void updateLibraryList()
    {
        LinearLayout list = findViewById(R.id.drawer_libraryList);
        LayoutInflater inflater = LayoutInflater.from(this);

        //Clear option buttons
        list.removeAllViews();

        //Only list libraries if any are configured
        if (!libraryManager.paths.isEmpty())
        {
            String selectedPath = libraryManager.getSelectedPath();

            // Sorted on a clone so the store's own list order is untouched. Rows are ordered by
            // path, not by display name.
            List<String> libraries = (List<String>) libraryManager.paths.clone();
            Collections.sort(libraries);
            for (String lib : libraries)
            {
                View child = inflater.inflate(R.layout.drawer_library_row, list, false);
                // The path is the row's tag. openLibrary and removeLibrary read it from the
                // clicked view's parent, so their click targets must be direct children of the
                // row.
                child.setTag(lib);

                //Show the name of the library rather than the file URI
                String name = LibraryStore.getLibraryName(this, lib);
                ((TextView) child.findViewById(R.id.libraryName))
                        .setText(name);
                ((ImageView) child.findViewById(R.id.library_provider_icon))
                        .setImageResource(CloudProviders.iconFor(lib));

                if (lib.equals(selectedPath))
                {
                    TypedValue tv = new TypedValue();
                    getTheme().resolveAttribute(R.attr.listSelectedBackground, tv, true);
                    child.setBackgroundColor(tv.data);
                }

                list.addView(child);
            }
        }
        else
        {
            // With no libraries the reload entry is hidden; only onLoaded shows it again.
            findViewById(R.id.drawer_reloadLibrary).setVisibility(View.GONE);
        }
    }

    /**
     * Sets visibility of the toolbar, including the appbar, bottom toolbar, and Floating Action
     * Button.
     *
     * @param visible toolbar visibility
     */
    private void setToolbarVisible(boolean visible)
    {
        // One listener is created lazily and shared by show and hide. Nothing happens unless the
        // requested state differs from toolbarVisible, and the flag flips at once, before the
        // animation ends.
        if (animatorListener == null)
        {
            animatorListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    // Made visible at the start so a show animation can be seen after an earlier
                    // hide set the views GONE.
                    toolbar.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    bottomToolbar.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    fab.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    toolbar.setVisibility(View.VISIBLE);
                    bottomToolbar.setVisibility(View.VISIBLE);
                    fab.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    toolbar.setLayerType(View.LAYER_TYPE_NONE, null);
                    bottomToolbar.setLayerType(View.LAYER_TYPE_NONE, null);
                    fab.setLayerType(View.LAYER_TYPE_NONE, null);

                    // Decided from the flag at the end, so a hide followed quickly by a show
                    // leaves the views visible.
                    if (!toolbarVisible)
                    {
                        toolbar.setVisibility(View.GONE);
                        bottomToolbar.setVisibility(View.GONE);
                        fab.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                    // A cancel only drops the hardware layers and leaves visibility as it is.
                    toolbar.setLayerType(View.LAYER_TYPE_NONE, null);
                    bottomToolbar.setLayerType(View.LAYER_TYPE_NONE, null);
                    fab.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                @Override
                public void onAnimationRepeat(Animator animation){}
            };
        }

        if (!visible && toolbarVisible)
        {
            float toolbarHeight = toolbar.getHeight();
            // Example: at density 3.0 the fallback height is 180 px.
            if (toolbarHeight < 1) //Sometimes reported as being 0 by getHeight, try to account for this
            {
                toolbarHeight = 60 * getResources().getDisplayMetrics().density;
            }

            toolbar.animate().translationY(-toolbarHeight)
                    .setListener(animatorListener);
            bottomToolbarBehavior.hide();

            if (searchView != null)
            {
                searchView.clearFocus();
            }

            toolbarVisible = false;
        }
        else if (visible && !toolbarVisible)
        {
            toolbar.animate()
                    .translationY(0)
                    .setListener(animatorListener);
            bottomToolbarBehavior.show();

            toolbarVisible = true;
        }
    }

    /**
     * Updates search results with the current {@link HomeActivity#searchQuery}, also closes the
     * filter panel if it's visible.
     */
    private void applySearch()
    {
        hideFilterPanel();
        if (("").equals(searchQuery))
        {
            bookRepository.refresh(false);
        }
        else
        {
            bookRepository.search(searchQuery, tagSearch, seriesSearch,
                    summarySearch, false);
        }
    }

    /**
     * Sets a common toggle icon for settings toggle buttons.
     *
     * @param icon icon to show in the UI
     * @param enabled toggle state
     */
    private static void setToggleIcon(View icon, boolean enabled)
    {
        ((ImageView) icon).setImageResource(
                enabled ? R.drawable.ic_check_box_grey600_24dp : R.drawable.ic_check_box_outline_blank_grey600_24dp);
    }

    /**
     * Updates toolbar button colors to better reflect which filters are currently on.
     */
    private void updateButtonColors()
    {
        // The sort button's color follows the selected view style (a QuerySorter), and the filter
        // button's follows the selected sort order (a QueryFilter). Active uses colorPrimaryDark,
        // otherwise colorPrimary. A null value counts as inactive.
        TypedValue primary = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        TypedValue primaryDark = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimaryDark, primaryDark, true);

        View button = findViewById(R.id.home_sortbutton_container);
        int color = primary.data;

        if (libraryManager.getSelectedSorter() != null && libraryManager.getSelectedSorter().hasCustomColumn())
        {
            color = primaryDark.data;
        }
        button.setBackgroundColor(color);

        button = findViewById(R.id.home_filterbutton_container);
        color = primary.data;

        if (libraryManager.getSelectedFilter() != null && libraryManager.getSelectedFilter().isActive())
        {
            color = primaryDark.data;
        }

        button.setBackgroundColor(color);
    }

    /**
     * Implement {@link ListOptionsDialog.ListOptionsHost#onGridColumnsChanged()}, updates the layout with
     * a new grid span.
     */
	@Override
    public final void onGridColumnsChanged()
	{
		// Nothing changes if the count is the same. Only layout types 0 and 3 use columns; for 1
		// and 2 the count is just stored for a later switch. Type 0 must have a GridLayoutManager
		// and type 3 a StaggeredGridLayoutManager, or the cast throws.
		BookAdapter adapter = ((BookAdapter) bookRecycler.getAdapter());
        int spanCount = ListOptionsDialog.getGridViewNumCols(this);

		if (spanCount != adapter.spanCount)
		{
			adapter.spanCount = spanCount;

            if (adapter.layoutType == 0)
            {
                ((GridLayoutManager) adapter.recyclerView.getLayoutManager())
                        .setSpanCount(adapter.spanCount);
                GridViewHolder.setCoverSize(adapter.spanCount, adapter.recyclerView.getContext());
                adapter.notifyDataSetChanged();
            }
            else if (adapter.layoutType == 3)
            {
                ((StaggeredGridLayoutManager) adapter.recyclerView.getLayoutManager())
                        .setSpanCount(adapter.spanCount);
                BlurbListViewHolder.setCoverSize(adapter.spanCount, adapter.recyclerView.getContext());
                adapter.notifyDataSetChanged();
            }
		}
	}

    /**
     * Shows/hides the sort/filter panel with a circular reveal animation on API21+ and a
     * fade/translate animation below that. Hiding always fades the panel out.
     */
	private void toggleFilterPanel()
	{
        // Visibility decides. GONE opens the panel; anything else closes it, including a panel mid
        // fade-out, which is still VISIBLE and gets a fresh fade-out.
        if (toggleLayout.getVisibility() == View.GONE)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                //Reveal a circle from one corner of the animated area to the other
                int halfWidth = toggleLayout.getWidth() / 2;
                // Example: a 400x300 panel gives a center of (200, 250) and a radius of sqrt(200² +
                // 300²) = 360. That exceeds the 320 px to the top corners, so the circle covers
                // the whole panel.
                int finalRadius = (int) Math.sqrt(halfWidth * halfWidth + toggleLayout.getHeight() * toggleLayout.getHeight());
                int cx = toggleLayout.getWidth() / 2;
                int cy = (int) (toggleLayout.getHeight() / 1.2);

                Animator anim = ViewAnimationUtils.createCircularReveal(toggleLayout, cx, cy, 0, finalRadius);
                anim.setDuration(150);
                // Reset because hiding leaves alpha at 0.
                toggleLayout.setAlpha(1);
                toggleLayout.setTranslationY(0);
                toggleLayout.setVisibility(View.VISIBLE);
                anim.start();
            }
            else
            {
                // Below Lollipop the panel fades in while rising 50 px.
                toggleLayout.setAlpha(0);
                toggleLayout.setTranslationY(50);
                toggleLayout.setVisibility(View.VISIBLE);
                toggleLayout
                        .animate()
                        .alpha(1)
                        .translationY(0)
                        .setListener(null)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(150)
                        .start();
            }
        }
        else
        {
            //Hide the panel rather than showing it
            toggleLayout
                    .animate()
                    .alpha(0)
                    .setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation){}

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            toggleLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                            // A cancelled hide still ends GONE, so the panel is never left VISIBLE
                            // at alpha 0.
                            onAnimationEnd(animation);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation){}
                    })
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(150)
                    .start();
        }
    }

    /**
     * Hides the sort/filter panel.
     */
    private void hideFilterPanel()
    {
        //If the panel is visible, hide it like the user explicitly pressed the FAB button
        if (toggleLayout.getVisibility() == View.VISIBLE)
        {
            toggleFilterPanel();
        }
    }

    /**
     * Sets up the RecyclerView which displays each book in the library.
     * <p>
     * The layout type and columns are set using data from the shared preferences. Layout type can
     * be a cover grid, concise list, blurb list or hero view.
     *
     * @return {@link BookAdapter} acting as the main RecyclerView adapter
     * @see BookAdapter
     */
	@SuppressWarnings("ConstantConditions")
	private BookAdapter setupBookList()
	{
        TypedValue accent = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorAccent, accent, true);

        // Called from onCreate to create the adapter and listeners, then again on each layout
        // change, where only the layout type changes. position stays -1 on the first call, so the
        // position is restored only on layout changes.
        int position = -1;
		BookAdapter adapter;

		if (bookRecycler != null)
		{
            position = bookRecycler.getChildAdapterPosition(bookRecycler.getLayoutManager().getChildAt(0));
            adapter = ((BookAdapter) bookRecycler.getAdapter());
			adapter.setLayoutType(listLayout);
		}
		else
		{
			bookRecycler = findViewById(R.id.home_bookRecycler);
			adapter = new BookAdapter(bookRecycler, listLayout, ListOptionsDialog.getGridViewNumCols(this));
			adapter.setEmptyViews(findViewById(R.id.home_emptyState),
					findViewById(R.id.home_emptyStateText));
			//Refresh the book list if the user drags down from the top (refreshes the library)
			final SwipeRefreshLayout swipe = findViewById(R.id.home_swiperefresh);
			// The value is in pixels, so the pull is physically shorter on denser screens.
			swipe.setDistanceToTriggerSync(350); //Require a long pull to avoid accidental refreshes
			swipe.setColorSchemeColors(accent.data);
			swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh()
				{
					// reloadLibrary shows its own progress panel, so the spinner stops at once. If
					// a load is already running, reloadLibrary returns and nothing happens.
					reloadLibrary(null);
					swipe.setRefreshing(false);
				}
			});
            // onLoadStart disables this; onLoaded and togglePullToRefresh enable it again from the
            // flag.
            swipe.setEnabled(pullToRefresh && !isLoading());
            //Hide the navbar and appbar when the user scrolls down and get rid of the filter panel
			bookRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
				// Example: a ydpi of 320 gives a threshold of 160 px.
				private final int scrollThreshold =
                        (int) getResources().getDisplayMetrics().ydpi / 2; //Half an inch
				private int totalDy = -scrollThreshold; //Simulate already scrolled half an inch
				private boolean currentlyVisible = true;

				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                {
                    if (newState != RecyclerView.SCROLL_STATE_IDLE)
                    {
                        hideFilterPanel();
                    }
                }

				@Override
				public void onScrolled(RecyclerView list, int dx, int dy)
				{
					// Example with a 160 px threshold: the count starts at -160. After 160 px of
					// downward scroll, the next downward event hides the toolbars and sets it to
					// +160, so 160 px of upward scroll are needed to show them again. The count
					// only moves in the direction that leads to a change, so partial progress
					// survives a reversal.
					if (dy > 0)
					{
						if (currentlyVisible)
						{
							if (totalDy < 0)
							{
								totalDy += dy;
							}
							else
							{
								setToolbarVisible(false);
								currentlyVisible = false;
								totalDy = scrollThreshold;
							}
						}
					}
					else if (dy < 0)
					{
						if (!currentlyVisible)
						{
							if (totalDy > 0)
							{
								totalDy += dy;
							}
							else
							{
								setToolbarVisible(true);
								currentlyVisible = true;
								totalDy = -scrollThreshold;
							}
						}
					}
				}
			});
			//Listener for clicks on book cards
			adapter.clickListener = new CoverCallback()
			{
				@Override
				public void applyCover(CardView cv, int id, Bitmap bm)
				{
                    // The cover is saved before DetailActivity starts. The query is remembered so
                    // handleIntent can restore it when the list is shown again.
                    hideFilterPanel();
                    //Cache the loaded cover for the detail screen
					AppHolder.getFileManager().saveCover(id, bm, null);

					AppSettings.lastSearchQuery = searchQuery; //Remember the search query

					Intent intent = new Intent(HomeActivity.this, DetailActivity.class);
					intent.putExtra("DetailActivity:bookId", id);
                    androidx.core.app.ActivityCompat.startActivity(HomeActivity.this, intent, null);
				}

				@Override
				public void applyHighlight(CardView cv, int id)
				{
                    hideFilterPanel();
                    // -1 turns the long press off entirely, with no animation. Only -2 (options
                    // dialog) and 7 (runAction) run without storage permission; every other action
                    // asks for it first.
                    int action = ListOptionsDialog.getLongClickActionMode(HomeActivity.this);
                    if (action != -1)
                    {
                        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(cv
                                , PropertyValuesHolder.ofFloat("scaleX", 1, 1.05f, 1)
                                , PropertyValuesHolder.ofFloat("scaleY", 1, 1.05f, 1)
                                , PropertyValuesHolder.ofFloat("cardElevation",
                                        cv.getCardElevation(), cv.getCardElevation()*1.5f, cv.getCardElevation())
                        );
                        anim.setDuration(300);
                        anim.setInterpolator(new AccelerateDecelerateInterpolator());
                        anim.start();
                        if (!AppSettings.storagePermissionGranted && action != -2 && action != 7)
                        {
                            requestStoragePermissionThen(this, "applyHighlight", new Object[]{cv, Integer.valueOf(id)});
                        }
                        else
                        {
                            BookRecord book = AppHolder.getBook(id);
                            if (action == -2)
                            {
                                try
                                {
                                    ListOptionsDialog dialog = new ListOptionsDialog();
                                    dialog.show(getFragmentManager(), "listOptionsDialog");
                                } catch (IllegalStateException ignored) {}
                                return;
                            }
                            switch (action)
                            {
                                // Cases 0 to 3 cover the four combinations of the two download
                                // flags.
                                case 0:
                                    book.startDownload(false, false);
                                    break;
                                case 1:
                                    book.startDownload(false, true);
                                    break;
                                case 2:
                                    book.startDownload(true, false);
                                    break;
                                case 3:
                                    book.startDownload(true, true);
                                    break;
                                // Deletes only when local files are recorded for this id;
                                // otherwise a snackbar says there is nothing to delete.
                                case 4:
                                    if (AppHolder.getStorage().getBookTimestamps().containsKey(id))
                                    {
                                        book.deleteLocalFiles(null);
                                    }
                                    else
                                    {
                                        SnackbarHelper.show(Snackbar.make(coordinatorLayout,
                                                R.string.snackbar_no_files_to_delete, Snackbar.LENGTH_LONG)).show();
                                    }
                                    break;
                                // Toggle: deletes local files if present, otherwise downloads as
                                // in case 0.
                                case 5:
                                    if (AppHolder.getStorage().getBookTimestamps().containsKey(id))
                                    {
                                        book.deleteLocalFiles(null);
                                    }
                                    else
                                    {
                                        book.startDownload(false, false);
                                    }
                                    break;
                                case 6:
                                    // Without pro this action does nothing.
                                    if (AppSettings.isPro)
                                    {
                                        book.sendToKindle();
                                    }
                                    break;
                                case 7:
                                    book.share();
                                    break;
                            }
                        }
                    }
                }
			};

            TypedValue value = new TypedValue();
            getTheme().resolveAttribute(R.attr.actionBarSize, value, true);
            int offset = TypedValue.complexToDimensionPixelSize(value.data,
                    getResources().getDisplayMetrics());
            swipe.setProgressViewOffset(false, offset, offset + 100);
		}

        int iconId;
        // Layouts 1, 2 and 3 have their own icons; 0 and any unknown value use the module icon.
        switch (listLayout)
        {
            case 1:
                iconId = R.drawable.ic_list_grey600_24dp;
                break;

            case 2:
                iconId = R.drawable.ic_view_list_24dp;
                break;

            case 3:
                iconId = R.drawable.view_dashboard;
                break;

            default:
                iconId = R.drawable.ic_view_module_24dp;
                break;
        }
        ((FloatingActionButton) findViewById(R.id.home_fab)).setImageResource(iconId);

		if (position != -1)
		{
			bookRecycler.scrollToPosition(position);
		}

        // Null only on the first call from onCreate, which attaches the adapter itself.
        if (bookRepository != null)
        {
            bookRepository.setCursorListener(adapter);
        }

		return adapter;
	}

    /**
     * Home's menu holds only the search view, which does not follow the licence. It is not built
     * again when the licence check ends, which would replace an open search with an empty one.
     */
    @Override
    public void refreshView()
    {
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        getMenuInflater().inflate(R.menu.main, menu);

        SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        if (searchView != null)
        {
            SearchableInfo info = manager.getSearchableInfo(getComponentName());
            searchView.setSearchableInfo(info);
            searchView.setSubmitButtonEnabled(false);
            searchView.setOnCloseListener(this);
            searchView.setOnQueryTextListener(this);

            //Handle any intents we got before toolbar was ready
            if (pendingIntent != null)
            {
                // The menu is built after onCreate, so an intent that came before searchView
                // existed is handled here. handleIntent clears pendingIntent only when searchView
                // is set.
                handleIntent(pendingIntent);
            }
        }

        return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() != android.R.id.home)
        {
            return super.onOptionsItemSelected(item);
        }

        //Open the drawer at the start edge
        // Throws when the layout has no drawer at the start edge.
        drawer.openDrawer(Gravity.START);
        return true;
    }

	@Override
	public void onBackPressed()
	{
        // Back closes one layer at a time: the filter panel, then the drawer, then an open search
        // with its query, and only then leaves.
        if (toggleLayout.getVisibility() == View.VISIBLE)
        {
            //Hide the panel rather than leaving the activity
            toggleLayout
                    .animate()
                    .alpha(0)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation){}

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            toggleLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                            onAnimationEnd(animation);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation){}
                    })
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(150)
                    .start();
        }
	    else if (drawer.isDrawerOpen(Gravity.START))
	    {
	        drawer.closeDrawers();
        }
        else if (searchView != null && !searchView.isIconified())
        {
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);
        }
        else
        {
            super.onBackPressed();
        }
	}

	@Override
	public void onNewIntent(Intent intent)
	{
        intent.getAction();
        intent.getDataString();

        //Open a new library from any quick view intent and handle intents that come too early
        if (!bookRepository.isOpen() && pendingIntent != null)
        {
            // While no library is open and an intent is still pending, the newer intent replaces
            // it and waits. Otherwise quick-view intents switch library with force, and the rest
            // are handled now.
            pendingIntent = intent;
        }
        else if (Intent.ACTION_QUICK_VIEW.equals(intent.getAction()))
        {
            String libToLoad = intent.getStringExtra("remoteLibPath");
            switchLibrary(libraryManager.indexOfPath(libToLoad), true, null);
            pendingIntent = null;
        }
        else
        {
            handleIntent(intent);
        }
	}

    /**
     * Handles search and view intents.
     *
     * <p>Search intents come either from internal use of the search UI, with a search kind
     * stored in a string extra, or from voice search results. View intents come from clicking a
     * search suggestion. Otherwise a remembered search query is restored.
     *
     * @param intent intent provided by startActivity calls or the intent filters for HomeActivity
     */
    private void handleIntent(Intent intent)
    {
        // Null is accepted because callers pass pendingIntent. pendingIntent is cleared only when
        // searchView exists, so an early intent is retried from onCreateOptionsMenu.
        if (intent == null)
        {
            return;
        }

        intent.getAction();
        intent.getDataString();

        //Handle the intent and clear pendingIntent to prevent double requests
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);
            String intentKind = intent.getStringExtra("DetailActivity:searchIntentKind");
            if (intentKind != null)
            {
                AppUtils.logActivityView(HomeActivity.class.getSimpleName());

                //If it's an intent kind like "seriesSearch" turn it on
                if (intentKind.equals("seriesSearch") && !seriesSearch)
                {
                    // Enabled for this session only. Unlike tag search it isn't written to the
                    // preferences, so a restart reads the stored value again.
                    seriesSearch = true;
                    View item = findViewById(R.id.drawer_searchSeries_icon);
                    setToggleIcon(item, seriesSearch);
                    SnackbarHelper.show(Snackbar.make(coordinatorLayout,
                            R.string
                                    .snackbar_seriessearch_enabled, Snackbar.LENGTH_LONG)).show();
                }
                else if (intentKind.equals("tagSearch") && !tagSearch)
                {
                    tagSearch = true;
                    prefs.edit().putBoolean("tagSearch", tagSearch).apply();
                    View item = findViewById(R.id.drawer_searchTags_icon);
                    setToggleIcon(item, tagSearch);
                    SnackbarHelper.show(Snackbar.make(coordinatorLayout,
                            R.string
                                    .snackbar_tagsearch_enabled, Snackbar.LENGTH_LONG)).show();
                }
                if (searchView != null)
                {
                    // setQuery fires onQueryTextChange, which searches only with
                    // search-as-you-type on and a library that isn't large.
                    searchView.setIconified(false); //Expand the search bar view
                    searchView.clearFocus();
                    searchView.setQuery(query, false); //performs search
                    pendingIntent = null;
                }
            }
            else if (intent.getStringArrayListExtra("android.speech.extra.RESULTS")
                    != null) //Voice search
            {
                if (searchView != null)
                {
                    //Don't show the searchView, instead show the search results
                    searchView.clearFocus();
                    searchView.setQuery(query, false);
                    pendingIntent = null;
                }
            }

            // Every search intent scrolls to the top and drops the remembered query, even when
            // neither branch above ran.
            bookRecycler.scrollToPosition(0);
            AppSettings.lastSearchQuery = null;
        }
        else if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            // View intents without EXTRA_DATA_KEY only clear the remembered query.
            String intentKind = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);

            //If a view intent got broadcast to HomeActivity, it's from search suggestions
            if (intentKind != null) //suggest:series, suggest:tag
            {
                //If it's an intent kind like "seriesSearch" and not already turned on, turn it on
                if (intentKind.equals("suggest:series") && !seriesSearch)
                {
                    seriesSearch = true;
                    View item = findViewById(R.id.drawer_searchSeries_icon);
                    setToggleIcon(item, seriesSearch);
                    SnackbarHelper.show(Snackbar.make(coordinatorLayout,
                            R.string
                                    .snackbar_seriessearch_enabled, Snackbar.LENGTH_LONG)).show();
                }
                else if (intentKind.equals("suggest:tag") && !tagSearch)
                {
                    tagSearch = true;
                    prefs.edit().putBoolean("tagSearch", tagSearch).apply();
                    View item = findViewById(R.id.drawer_searchTags_icon);
                    setToggleIcon(item, tagSearch);
                    SnackbarHelper.show(Snackbar.make(coordinatorLayout,
                            R.string.snackbar_tagsearch_enabled, Snackbar.LENGTH_LONG)).show();
                }
                if (searchView != null)
                {
                    searchView.setQuery(intent.getDataString(), false);
                    searchView.clearFocus();
                    pendingIntent = null;
                }

                bookRecycler.scrollToPosition(0);
            }

            AppSettings.lastSearchQuery = null;
        }
        else if (AppSettings.lastSearchQuery != null && !AppSettings.lastSearchQuery.equals("")) //Restore a remembered search query
        {
            // Restores the query saved when a book was opened. Without searchView it is kept for
            // the call from onCreateOptionsMenu.
            if (searchView != null)
            {
                searchView.setIconified(false); //Expand the search bar view
                searchView.clearFocus();
                searchView.setQuery(AppSettings.lastSearchQuery, false); //performs search
                bookRecycler.scrollToPosition(0);

                AppSettings.lastSearchQuery = null;
                pendingIntent = null;
            }
        }
    }

	@Override
	public boolean onClose()
	{
		// Returning false lets SearchView collapse as usual after the full list is reloaded.
		searchQuery = "";
		applySearch();
		return false;
	}

    /**
     * Handles a search query triggered by UI or intent by setting {@link HomeActivity#searchQuery}
     * and then calling {@link HomeActivity#applySearch()}.
     *
     * @param query query string originated from UI or intent data
     */
    private void search(String query)
	{
		searchQuery = query;
		applySearch();
		bookRecycler.scrollToPosition(0); //Scroll to top
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Large libraries search only on submit, whatever the setting.
		if (searchAsYouType && !AppSettings.largeLibrary)
		{
			search(newText);
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// True marks the query as handled here. When search-as-you-type has already run it, false
		// lets SearchView perform its default submit.
		if (!searchAsYouType || AppSettings.largeLibrary)
		{
			search(query);
			return true;
		}
		return false;
	}

    /**
     * Starts {@link OobeActivity} and finishes this activity.
     *
     * @param v view upon touch
     *
     * @see View.OnClickListener
     */
    public void onDebug1(View v)
    {
        Intent intent = new Intent(this, OobeActivity.class);
        androidx.core.app.ActivityCompat.startActivity(this, intent, null);

        finish();
    }

    /**
     * Handles a click from the "Pick theme" configuration option in the navigation drawer.
     * <p>
     * This shows a {@link ThemePickerDialog}.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void onPickTheme(View v)
	{
        try {
            DialogFragment frag = new ThemePickerDialog();
            frag.show(getFragmentManager(), "themePicker");
        } catch (IllegalStateException ignored) {}
		drawer.closeDrawers();
	}

    /**
     * Handles a click from the "About" button in the navigation drawer.
     * <p>
     * This shows an {@link AboutDialogFragment}.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void onAboutTouched(View v)
    {
        try {
            AboutDialogFragment about = new AboutDialogFragment();
            about.show(getFragmentManager(), "aboutDialog");
        } catch (IllegalStateException ignored) {}
    }

    /**
     * Handles a click from the "Import local books" button in the navigation drawer.
     * <p>
     * This starts scanning for the user's local book files, asking for storage permission first
     * if needed.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void onImportLocalBooks(View v)
	{
		if (!AppSettings.storagePermissionGranted)
		{
			requestStoragePermissionThen(this, "onImportLocalBooks", new Object[]{null});
		}
		else
		{
            AppHolder.getStorage().refresh(true, false);
		}

		drawer.closeDrawers();
	}

    /**
     * Handles a click from the "Relink Dropbox account" button in the navigation drawer.
     * <p>
     * This links the user's Dropbox account, or asks how to relink it when the Dropbox backend is
     * already enabled.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void onRelinkDropbox(View v)
    {
        onLicenseChanged();

        // When Dropbox is disabled, only logout runs and no library is touched.
        if (!CloudProviders.isProviderEnabled("dropbox"))
        {
            CloudProviders.ensureDropboxClient().logout();
        }
        else
        {

            // Three choices. The neutral (cancel) button reopens the current library.
            // relink_dropbox_confirm_positive removes Dropbox libraries and logs out.
            // relink_dropbox_confirm_negative also clears and revokes the stored token.
            new androidx.appcompat.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string
                    .relink_dropbox_confirm_title).setMessage(R.string.relink_dropbox_confirm_body).setNeutralButton(android.R.string.cancel, new DialogInterface
                            .OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switchLibrary(libraryManager.selectedIndex, false, null);
                        }
            }).setPositiveButton(R.string.relink_dropbox_confirm_positive, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The repository is closed before the libraries go. removeLibraries returns
                    // the index to open afterwards.
                    bookRepository.close();
                    int newId = libraryManager.removeLibraries("dropbox");
                    updateLibraryList();

                    CloudProviders.ensureDropboxClient().logout();
                    switchLibrary(newId, false, null);
                }
            }).setNegativeButton(R.string.relink_dropbox_confirm_negative, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    bookRepository.close();
                    int newId = libraryManager.removeLibraries("dropbox");
                    updateLibraryList();

                    //Instead immediately log out the user as a form of deauthorization
                    DropboxHandler dbHandler = CloudProviders.ensureDropboxClient();
                    // Under a monkey test run only client and credential are dropped; the token is
                    // neither changed nor revoked.
                    if (!ActivityManager.isUserAMonkey())
                    {
                        dbHandler.connected = false;
                        dbHandler.cachedFolders = null;
                        // The old token is read before being overwritten with "none" so it can
                        // still be revoked. A "demo" token is never revoked.
                        String oldToken = dbHandler.prefs.getString("accessToken", "none");
                        dbHandler.prefs.edit().putString("accessToken", "none").apply();
                        CloudProviders.saveProviderEnabled("dropbox", false, dbHandler.appContext);
                        //Revoke the old token unless it belongs to the demo account
                        if (dbHandler.session != null && !oldToken.equals("demo"))
                        {
                            new com.velnora.eric.calibrebox.cloud.dropbox.CloseSessionTask(dbHandler)
                                    .execute(new com.dropbox.core.v2.DbxClientV2[]{dbHandler.session});
                        }
                    }
                    else
                    {
                        dbHandler.session = null;
                        dbHandler.requestConfig = null;
                    }
                    switchLibrary(newId, false, null);
                }
            }).show();
        }
    }

    /**
     * Handles a click from the "Relink OneDrive account" button in the navigation drawer.
     * <p>
     * This links the user's account, or asks how to relink it when the backend is already
     * enabled.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void onRelinkOnedrive(View v)
    {
        onLicenseChanged();

        if (!CloudProviders.isProviderEnabled("drive"))
        {
            CloudProviders.getDriveClient().reset();
        }
        else
        {

            new androidx.appcompat.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string
                    .relink_dropbox_confirm_title).setMessage(R.string.relink_onedrive_confirm_body).setNeutralButton(android.R.string.cancel, new DialogInterface
                            .OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switchLibrary(libraryManager.selectedIndex, false, null);
                        }
            }).setPositiveButton(R.string.relink_dropbox_confirm_positive, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    bookRepository.close();
                    int newId = libraryManager.removeLibraries("drive");
                    updateLibraryList();

                    CloudProviders.getDriveClient().reset();
                    switchLibrary(newId, false, null);
                }
            }).setNegativeButton(R.string.relink_dropbox_confirm_negative, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    bookRepository.close();
                    int newId = libraryManager.removeLibraries("drive");
                    updateLibraryList();

                    //Instead immediately log out the user as a form of deauthorization
                    OneDriveStore dbHandler = CloudProviders.getDriveClient();
                    // The OneDrive logout runs only when logged in; otherwise the libraries are
                    // just removed.
                    if (dbHandler.loggedIn && !ActivityManager.isUserAMonkey())
                    {
                        dbHandler.loggedIn = false;
                        dbHandler.metadataFolders = null;
                        dbHandler.client.getAuthenticator()
                                .logout(new com.velnora.eric.calibrebox.onedrive.LogoutCallback(dbHandler));
                    }
                    switchLibrary(newId, false, null);
                }
            }).show();
        }
    }

    /**
     * Handles a click from the filter button in the bottom toolbar.
     * <p>
     * This shows a {@link FilterDialog}, basically a dialog which provides options for filtering
     * the book list.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void showFilterDialog(View v)
	{
		hideFilterPanel();
        DialogFragment frag = new FilterDialog();
        try {
            frag.show(getFragmentManager(), "filter");
        }catch (IllegalStateException ignored) {}
	}

    /**
     * Handles a click from the sort button in the bottom toolbar.
     * <p>
     * This shows a {@link SortDialog}, basically a dialog which provides options for sorting the
     * book list.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void showSortDialog(View v)
	{
        hideFilterPanel();
        DialogFragment frag = new SortDialog();
        try {
            frag.show(getFragmentManager(), "sort");
        } catch (IllegalStateException ignored) {}
	}

    /**
     * Handles a click from the "Libraries" header in the navigation drawer.
     * <p>
     * This shows/hides the library list.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void toggleLibrariesCollapsed(View v)
	{
		// v is unused, so onLoadStart and onLoaded pass null. Every call flips and stores the
		// state.
		if (!librariesCollapsed)
		{
            View list = findViewById(R.id.drawer_librarySwitcher);

            int initialHeight = list.getMeasuredHeight();

			list.setAlpha(1);
            list.setTranslationY(0);
			Animation a = new CollapseAnimation(list, -(12*list.getContext().getResources()
                    .getDisplayMetrics().density), initialHeight);
			// One ms per dp of height: 480 px at density 3.0 lasts 160 ms.
			a.setDuration((int)(initialHeight / list.getContext().getResources().getDisplayMetrics().density));
			list.startAnimation(a);
            ImageView arrowView = findViewById(R.id.drawer_libraryToggle);
            arrowView.animate().rotation(-180).start();

			librariesCollapsed = true;
		}
		else
        {
            View list = findViewById(R.id.drawer_librarySwitcher);

            // Measured at full height before showing, then started from height 0 and alpha 0 so
            // ExpandAnimation grows it.
            list.measure(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(
                    ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
            int targetHeight = list.getMeasuredHeight();

            float startTranslation = -(12*list.getContext().getResources()
                    .getDisplayMetrics().density);

            list.setTranslationY(startTranslation);
            list.getLayoutParams().height = 0;
            list.setVisibility(View.VISIBLE);
            list.setAlpha(0);
            Animation a = new ExpandAnimation(list, startTranslation, targetHeight);
            a.setDuration((int)(targetHeight / list.getContext().getResources().getDisplayMetrics().density));
            list.startAnimation(a);
            ImageView arrowView = findViewById(R.id.drawer_libraryToggle);
            arrowView.animate().rotation(0).start();

            librariesCollapsed = false;
        }

        prefs.edit().putBoolean("librariesCollapsed", librariesCollapsed).apply();
	}

    /**
     * Handles a click on a library entry in the library list in the navigation drawer.
     * <p>
     * This opens the library and closes the drawer.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void openLibrary(View v)
	{
		RelativeLayout parent = ((RelativeLayout) v.getParent());
		String filePathStr = ((String) parent.getTag());

		switchLibrary(libraryManager.indexOfPath(filePathStr), false, null);

		drawer.closeDrawers();
	}

    /**
     * Handles a click on a library's dismiss "X" in the library list in the navigation drawer.
     * <p>
     * This removes the library and deletes its files.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void removeLibrary(View v)
	{
		RelativeLayout parent = ((RelativeLayout) v.getParent());
		String libPath = (String) parent.getTag();

		// The library is removed from the store and the next one opened. Its files are then
		// deleted without waiting for the switch.
		int newId = libraryManager.removeLibrary(libPath);
		switchLibrary(newId, false, null);
		bookRepository.deleteLibrary(libPath);

        AppUtils.logCustomEvent(new CustomEvent("Library Removed").putCustomAttribute("Method", CloudProviders.providerNameFor(libPath)));
	}

    /**
     * Handles a click from the "Add library" button in the navigation drawer.
     * <p>
     * This shows a {@link LibraryPickerDialog}, basically a dialog which
     * allows the user to build their list of libraries.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void addLibrary(View v)
	{
		// Example: with 2 libraries the check is true, so without pro a third can't be added.
		if (!AppSettings.isPro && libraryManager.paths.size() >= 2) //User limit
        {
            Toast.makeText(this, R.string.pro_needed_add_library, Toast.LENGTH_LONG).show();
            drawer.closeDrawers();
            return;
        }

        // A library added from the picker has no earlier version, so the change snackbar stays
        // off.
        tempLastModified = 0; //Don't show library changes

        DialogFragment frag = new LibraryPickerDialog();
        try {
            frag.show(getFragmentManager(), "libraryPicker");
        } catch (IllegalStateException ignored) {}

		drawer.closeDrawers();
	}

    /**
     * Handles a click from the "Update library" button in the navigation drawer.
     * <p>
     * This fetches the latest library database from its cloud provider and closes the drawer.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void reloadLibrary(View v)
    {
        // Checks both the progress panel and the repository, so repeated taps or pulls start only
        // one download.
        if (isLoading() || bookRepository.isLoading())
        {
            return; //Ignore spam
        }

        drawer.closeDrawers();
        String libPath = libraryManager.getSelectedPath();

        if (libPath == null)
        {
            Toast.makeText(this, R.string.error_no_library_general, Toast.LENGTH_LONG).show();
            return;
        }

        // These are read before the library is removed from the store, so onLoaded can reapply
        // them to the re-added entry. They are cleared only after a successful switch, and
        // onSaveInstanceState keeps them if the activity is recreated mid-download.
        tempFilter = libraryManager.getSelectedFilter();
        tempSorter = libraryManager.getSelectedSorter();
        tempReadingList = libraryManager.getSelectedHighlightList();
        tempLastModified = bookRepository.getLastModified(); //Show changes after update
        libraryManager.removeLibrary(libPath); //Download will re-add the library
        bookRepository.close();
        // Progress and result come back through this activity's ProgressListener methods.
        bookRepository.loadLibrary(libPath, this);

        AppUtils.logCustomEvent(new CustomEvent("Library Update")
                .putCustomAttribute("Method", CloudProviders.providerNameFor(libPath)));
    }

    /**
     * Returns whether a library is currently loading.
     *
     * @return {@code true} if a library is loading, {@code false} otherwise
     */
    private boolean isLoading()
    {
        // Based on the progress panel, which onLoadStart shows and onLoaded hides. This is
        // separate from bookRepository.isLoading().
        return findViewById(R.id.progress_container).getVisibility() == View.VISIBLE;
    }

    /**
     * Handles a click from the "Search tags" button in the navigation drawer.
     * <p>
     * This toggles tag search. See {@link HomeActivity#tagSearch}.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void toggleTagSearch(View v)
	{
		tagSearch = !tagSearch;
        prefs.edit().putBoolean("tagSearch", tagSearch).apply();
        // The icon is looked up inside the clicked view, so v must be the row that contains it.
        setToggleIcon(v.findViewById(R.id.drawer_searchTags_icon), tagSearch);

        applySearch();
	}

    /**
     * Handles a click from the "Search series" button in the navigation drawer.
     * <p>
     * This toggles series search. See {@link HomeActivity#seriesSearch}.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void toggleSeriesSearch(View v)
	{
		seriesSearch = !seriesSearch;
        prefs.edit().putBoolean("seriesSearch", seriesSearch).apply();
        setToggleIcon(v.findViewById(R.id.drawer_searchSeries_icon), seriesSearch);

        applySearch();
	}

    /**
     * Handles a click from the "Pull to refresh" button in the navigation drawer.
     * <p>
     * This toggles pull-to-refresh swipe behavior.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void togglePullToRefresh(View v)
	{
        pullToRefresh = !pullToRefresh;
        prefs.edit().putBoolean("pullToRefresh", pullToRefresh).apply();
        setToggleIcon(v.findViewById(R.id.drawer_pullToRefresh_icon), pullToRefresh);
        // Stays off while a load runs.
        findViewById(R.id.home_swiperefresh).setEnabled(pullToRefresh && !isLoading());
	}

    /**
     * Handles a click from the "Search summaries" button in the navigation drawer.
     * <p>
     * This toggles summary search. See {@link HomeActivity#summarySearch}.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void toggleSummarySearch(View v)
    {
        summarySearch = !summarySearch;
        prefs.edit().putBoolean("summarySearch", summarySearch).apply();
        setToggleIcon(v.findViewById(R.id.drawer_searchSummary_icon), summarySearch);

        applySearch();
    }

    /**
     * Handles a click from the "Search as you type" button in the navigation drawer.
     * <p>
     * This toggles searching as you type. See {@link HomeActivity#searchAsYouType}.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void toggleSearchAYT(View v)
    {
        // Takes effect on the next text change; current results are left alone.
        searchAsYouType = !searchAsYouType;
        prefs.edit().putBoolean("searchAsYouType", searchAsYouType).apply();
        View item = findViewById(R.id.drawer_searchAYT_icon);
        setToggleIcon(item, searchAsYouType);
    }

    /**
     * Handles a click from the "Show search suggestions" button in the navigation drawer.
     * <p>
     * This toggles search suggestions. See {@link HomeActivity#autoSuggest}.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void toggleSearchSuggestions(View v)
    {
        autoSuggest = !autoSuggest;
        prefs.edit().putBoolean("autoSuggest", autoSuggest).apply();
        setToggleIcon(v.findViewById(R.id.drawer_autoSuggest_icon), autoSuggest);
    }

    /**
     * Handles a click from the "Clear image cache" button in the navigation drawer.
     * <p>
     * This clears the image cache used by {@link AppHolder#getPicasso()} and the cloud
     * provider's cache.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void clearCache(View v)
	{
        CoverCaches.clearMemoryCache(AppHolder.getPicasso());

        // The snackbar waits for the provider's clearCovers call to complete.
        cloudClient.clearCovers(new CloudStorage.DoneCallback() {
            @Override
            public void onComplete()
            {
                SnackbarHelper.show(Snackbar.make(coordinatorLayout,
                        R.string.snackbar_cache_cleared, Snackbar.LENGTH_LONG)).show();
            }
        });
	}

    /**
     * Handles a click from the "Download folder" button in the navigation drawer.
     * <p>
     * This shows a directory chooser, which allows the user to select where library files should
     * be stored on the disk.
     *
     * @param v {@link View} touched
     *
     * @see View.OnClickListener
     */
    public void setDownloadFolder(View v)
    {
        if (!AppSettings.storagePermissionGranted)
        {
            requestStoragePermissionThen(this, "setDownloadFolder", new Object[]{null});
        }
        else
        {
            // Opens at the saved folder, or at the public Downloads folder if none is saved.
            downloadFolderDialog = net.rdrei.android.dirchooser.DirectoryChooserFragment.newInstance(
                    net.rdrei.android.dirchooser.DirectoryChooserConfig.builder()
                    .newDirectoryName("EBooks")
                    .initialDirectory(prefs.getString("downloadDir", Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).getPath())).allowReadOnlyDirectory(true).allowNewDirectoryNameModification(false)
                    .build());
            try {
                downloadFolderDialog.show(getFragmentManager(), null);
            } catch (IllegalStateException ignored) {}
        }
    }

    @Override
    public final QueryFilter getFilter()
	{
		// The filter is kept in the store as the selected "sort order", and the sorter as the
		// "view style".
		return libraryManager.getSelectedFilter();
	}

	@Override
    public final void setFilter(QueryFilter state)
	{
		// Stored for the selected library, applied to the cursor, then the current query is rerun.
		libraryManager.setSelectedFilter(state);
		bookRepository.setQueryFilter(state);
		updateButtonColors();
		applySearch();
	}

	@Override
    public final void onSortChanged(QuerySorter state)
	{
        libraryManager.setSelectedSorter(state);
		bookRepository.setOrderClause(state);
		updateButtonColors();
		applySearch();
	}

	@Override
    public final QuerySorter getCurrentSort()
	{
		return libraryManager.getSelectedSorter();
	}

    @Override
    public final ArrayList<String> getExistingLibraries()
    {
        // Returns the store's own list, not a copy.
        return libraryManager.paths;
    }

    @Override
    public final void addLibrary(String dbPath)
    {
        Log.v("TEST", "loading library " + String.valueOf(dbPath));
        // onLoaded adds the library to the store only if loading succeeds.
        bookRepository.loadLibrary(dbPath, this);
    }

    @Override
    public final void onSelectDirectory(String path)
    {
        // Rejected with a toast unless the folder is an existing, writable directory.
        File destFolder = new File(path);
        if (!destFolder.isDirectory() || !destFolder.canWrite()
                || !(destFolder.exists() || destFolder.mkdirs()))
        {
            Toast.makeText(this, R.string.toast_write_test_failed,
                    Toast.LENGTH_LONG).show();
            return;
        }

        //Write a test file to make sure the folder is writable
        File writeable = new File(destFolder.getAbsolutePath()
                + File.separator + getString(R.string.app_name));
        try
        {
            // The test file is named after the app. An existing file with that name counts as a
            // pass and is kept.
            boolean existed = writeable.exists();
            if ((existed || writeable.createNewFile()) && writeable.canWrite())
            {
                //Set the new downloads folder location and delete the test file
                if (!existed) writeable.delete();

                // The preference and label change only after the test passes. Local files then
                // move on the serial executor, after any task already queued there.
                prefs.edit().putString("downloadDir", path).apply();
                //Update library download folder displayed on UI
                TextView folderText = findViewById(R.id.current_folder);
                folderText.setText(path.substring(path.lastIndexOf('/') + 1,
                        path.length()));

                if (downloadFolderDialog != null)
                {
                    downloadFolderDialog.dismiss();
                }

                onLicenseChanged();

                LocalBooksHelper localBooks = AppHolder.getStorage();
                new PathMigrationSnackbar(localBooks)
                        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{path});

                return;
            }
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
        }

        // Reached when the test file can't be made writable or creating it throws.
        Toast.makeText(this, R.string.toast_write_test_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onCancelChooser()
    {
        if (downloadFolderDialog != null)
        {
            downloadFolderDialog.dismiss();
        }
    }

    /**
     * Implement {@link ProgressListener#onLoadStart(String)},
     * displays download progress bar and text in the book list placeholder view.
     *
     * @param localDBPath path to the library to download/load
     */
    @Override
    public final void onLoadStart(String localDBPath)
    {
        // Refresh, the drawer hero, the reload entry and the toolbars are all disabled so nothing
        // starts another switch during the download. onLoaded restores them.
        hideFilterPanel();

        ((TextView) findViewById(R.id.current_db_name))
                .setText(getString(R.string.downloading_lib_title));
        findViewById(R.id.home_swiperefresh).setEnabled(false); //No refresh while loading
        //No switching or adding libraries on the drawer while a download is in progress
        findViewById(R.id.drawer_hero).setClickable(false);

        // Collapsed only if open; onLoaded's toggle then expands it.
        collapsedForLoad = !librariesCollapsed;
        if (collapsedForLoad)
        {
            toggleLibrariesCollapsed(null);
        }
        findViewById(R.id.drawer_reloadLibrary).setVisibility(View.GONE);
        setToolbarVisible(false);

        ((TextView) findViewById(R.id.main_progress_name))
                .setText(LibraryStore.getLibraryName(this, localDBPath));
        ((ProgressBar) findViewById(R.id.main_progress)).setProgress(0);
        ((TextView) findViewById(R.id.main_progress_percent)).setText("0%");

        // This visibility is what isLoading() reports.
        findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
    }

    /**
     * Implement {@link ProgressListener#onProgress(float)},
     * shows download progress in progress bar and text view.
     *
     * @param progress percent progress as an float from 0 to 1
     *
     */
    @Override
    public final void onProgress(float progress)
    {
        ((ProgressBar) findViewById(R.id.main_progress))
                .setProgress((int)(progress * 1000));
        ((TextView) findViewById(R.id.main_progress_percent))
                .setText(Integer.toString(((int)(progress * 100))) + "%");
    }

    /**
     * Hides book list placeholder views and displays book list if successful.
     *
     * @param localDBPath database path loaded
     * @param result database name loaded or {@code null} if the library load failed
     */
    @Override
    public final void onLoaded(final String localDBPath, String result)
    {
        if (result != null)
        {
            // Added before switching so indexOfPath can find it.
            libraryManager.addLibrary(localDBPath, result); //Add to library manager

            //Select library and show the book list
            switchLibrary(libraryManager.indexOfPath(localDBPath), true,
                    new ResultListener()
            {
                @Override
                public void onSuccess()
                {
                    //After updating the library, restore the filter and sorter saved before the update
                    if (tempFilter != null)
                    {
                        // Rebuilds the id rules against the updated library. Rules are looked up
                        // by each book id from the cursor and stored in the new map under
                        // rule.column. A null cursor empties the rules. Either way cachedWhere is
                        // cleared, so the where clause is rebuilt from the new rules.
                        if (tempFilter.columnFilter != null)
                        {
                            //Clear stale data from the filter
                            ColumnFilter idFilter = tempFilter.columnFilter;
                            //Only if other data is present take the time to parse, then apply
                            if (idFilter.rules.size() != 0)
                            {
                                Cursor bookCursor = AppHolder.getLibrary().getFilterableColumns();
                                //Keep only rules whose books still exist
                                if (bookCursor != null)
                                {
                                    androidx.collection.SimpleArrayMap<Integer, ColumnFilter.Rule>
                                            freshList = new androidx.collection.SimpleArrayMap<>(idFilter.rules.size());
                                    int mIdColumn = bookCursor.getColumnIndex("id");

                                    bookCursor.moveToFirst();
                                    while (!bookCursor.isAfterLast())
                                    {
                                        int curId = bookCursor.getInt(mIdColumn);
                                        ColumnFilter.Rule rule = idFilter.rules.get(curId);
                                        if (rule != null)
                                        {
                                            freshList.put(rule.column, rule);
                                        }
                                        bookCursor.moveToNext();
                                    }

                                    bookCursor.close();

                                    idFilter.rules.clear();
                                    idFilter.rules = freshList;
                                }
                                else
                                {
                                    //Empty the rules list for this session
                                    idFilter.rules.clear();
                                }

                                idFilter.cachedWhere = null;
                            }
                        }

                        //Sanity check the sorter
                        QuerySorter sorter = HomeActivity.this.tempSorter;
                        // customColumnEnabled is switched off when no row of getFilterableColumns has an id
                        // equal to customColumn, or when the query returns no cursor.
                        if (sorter != null && sorter.hasCustomColumn())
                        {
                            boolean found = false;
                            Cursor bookCursor = AppHolder.getLibrary().getFilterableColumns();
                            //Make sure we still have the custom column
                            if (bookCursor != null)
                            {
                                int mIdColumn = bookCursor.getColumnIndex("id");
                                bookCursor.moveToFirst();
                                while (!bookCursor.isAfterLast())
                                {
                                    if (bookCursor.getInt(mIdColumn) == sorter.customColumn)
                                    {
                                        found = true;
                                        break;
                                    }

                                    bookCursor.moveToNext();
                                }
                                bookCursor.close();
                            }

                            //If we didn't find the column, disable the custom column
                            if (!found)
                            {
                                sorter.customColumnEnabled = false;
                            }
                        }
                        //Apply the filter and sorter without searching
                        libraryManager.setSelectedFilter(tempFilter);
                        libraryManager.setSelectedSorter(tempSorter);
                        libraryManager.setSelectedHighlightList(tempReadingList);
                        bookRepository.setQueryFilter(tempFilter);
                        bookRepository.setOrderClause(tempSorter);

                        // Cleared only here, after a successful switch, so a later load can't
                        // apply them to another library.
                        tempFilter = null;
                        tempSorter = null;
                        tempReadingList = null;
                    }

                    // The change snackbar appears only after an update, when reloadLibrary stored
                    // a nonzero timestamp that differs from the new library's. addLibrary and a
                    // failed open set it to 0 to keep the snackbar off.
                    if (tempLastModified != 0 &&
                            tempLastModified != bookRepository.getLastModified())
                    {
                        //Gather covers for all new and updated books
                        LibraryCursorManager wrapper = bookRepository;
                        long oldTimestamp = tempLastModified;
                        // The timestamp is appended as a bare number to the sql_changed_since
                        // string, so that string must end where a value is expected.
                        Cursor cursor = wrapper.database.query(wrapper.context.getString(
                                R.string.sql_changed_since) + Long.toString(oldTimestamp), null, 0);
                        String[] updated = null;

                        if (cursor != null)
                        {
                            // Sized to the row count, so each row fills exactly one slot. An empty
                            // result gives a zero-length array and no cover task is started.
                            updated = new String[cursor.getCount()];
                            if (updated.length > 0)
                            {
                                int colIndex = cursor.getColumnIndex("path");

                                cursor.moveToFirst();
                                int i = 0;
                                while (!cursor.isAfterLast())
                                {
                                    String bookPath = cursor.getString(colIndex);

                                    updated[i] = wrapper.currentLibrary +
                                            bookPath + "/cover.jpg";

                                    ++i;
                                    cursor.moveToNext();
                                }
                            }

                            cursor.close();
                        }

                        if (updated != null && updated.length > 0)
                        {
                            (new CoverCaches.InvalidateCoversTask())
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            new String[][]{updated});
                        }

                        SnackbarHelper.show(Snackbar.make(coordinatorLayout,
                                R.string.snackbar_showchanges_text, Snackbar.LENGTH_LONG)).setAction(R.string.snackbar_showchanges_action,
                                new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The action reads tempLastModified when it is tapped, not when
                                // the snackbar is shown. The filter is reset first, so only the
                                // modified-after rule remains. setFilter then stores it and reruns
                                // the search.
                                QueryFilter filter =
                                        libraryManager.getSelectedFilter();

                                filter.reset();

                                filter.setLastModified(new Date(tempLastModified));
                                filter.setLastModifiedBefore(false);
                                filter.setLastModifiedEnabled(true);

                                setFilter(filter);
                                Snackbar.make(coordinatorLayout, R
                                        .string.snackbar_showchanges_affirmation, Snackbar.LENGTH_LONG).show();
                            }
                        }).show();
                    }

                    updateButtonColors();
                    //Refresh the book list with the filter and sort order
                    bookRepository.refresh(false);
                }

                @Override
                public void onFailure() {}
            });
        } else //Library loading failed, reopen the most recent library on the stack
        {
            // On failure the downloaded files are deleted and the current selection is reopened.
            // Nothing is added to the store, so after a failed update the library stays out of the
            // list, because reloadLibrary removed it before downloading.
            bookRepository.deleteLibrary(localDBPath); //Delete downloaded files

            //Activate the library pre-failure
            switchLibrary(libraryManager.selectedIndex, false, null);

            SnackbarHelper.show(Snackbar.make(coordinatorLayout,
                    R.string.snackbar_download_failed, Snackbar.LENGTH_LONG)).show();
        }

        //Show the user's library contents and hide the progress bar
        findViewById(R.id.progress_container).setVisibility(View.GONE);
        findViewById(R.id.drawer_reloadLibrary).setVisibility(View.VISIBLE);
        setToolbarVisible(true);
        // This toggles rather than sets. It expands the library list only if onLoadStart collapsed
        // it, and also stores that state in the "librariesCollapsed" preference. It runs right
        // away, without waiting for the switchLibrary callbacks above.
        if (collapsedForLoad) toggleLibrariesCollapsed(null);
        findViewById(R.id.home_swiperefresh).setEnabled(pullToRefresh);
        findViewById(R.id.drawer_hero).setClickable(true);
    }

	@Override
    public final int getContentLayoutId()
	{
		return R.layout.activity_home;
	}
}
