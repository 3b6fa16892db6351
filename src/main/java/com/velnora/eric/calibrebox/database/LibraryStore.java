/*
 * Keeps the user's list of libraries in parallel lists, along with which one is selected and each
 * one's sort, filter, last-access time and highlight list name. All of this is persisted as one
 * string set in SharedPreferences. The constructor loads the set, and every mutator writes the
 * whole set back through save. Adding, removing and selecting libraries also updates the
 * launcher's app shortcuts. The shortcut id for a library is its path, so reportShortcutUsed,
 * enableShortcuts and disableShortcuts all refer to the same shortcuts that updateShortcuts
 * builds.
 */
package com.velnora.eric.calibrebox.database;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.ui.home.HomeActivity;
import com.velnora.eric.calibrebox.util.AppHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class LibraryStore {
    /**
     * The six lists below are index-aligned, so every add or remove must touch all of them at the
     * same position.
     */
    public ArrayList<String> paths;
    public ArrayList<String> names;
    public ArrayList<QuerySorter> sorters;
    public ArrayList<QueryFilter> filters;
    public ArrayList<Long> lastAccessTimes;
    public ArrayList<String> highlightLists;
    /**
     * A value of -1 means no library is selected, which happens only when the lists are empty
     * after loading or after a removal.
     */
    public int selectedIndex;
    /**
     * Resolved lazily from the open library's plugin data, and reset whenever the selection or the
     * highlight list name changes.
     */
    private IdList cachedHighlightList = null;

    private final SharedPreferences prefs;

    public LibraryStore(SharedPreferences prefs) {
        this.prefs = prefs;
        loadLibraries();
    }

    // Each entry is "path:name:selected:sorter:filter[:lastAccess[:highlightList]]", with ':' in the path stored as '?'
    private void loadLibraries() {
        // If the key is absent, the default empty set makes every list empty and leaves
        // selectedIndex at -1.
        Set<String> libraries = prefs.getStringSet("libraries", new HashSet<String>());
        paths = new ArrayList<>(libraries.size());
        names = new ArrayList<>(libraries.size());
        filters = new ArrayList<>(libraries.size());
        sorters = new ArrayList<>(libraries.size());
        lastAccessTimes = new ArrayList<>(libraries.size());
        highlightLists = new ArrayList<>(libraries.size());
        selectedIndex = -1;
        // List order follows the set's iteration order, which HashSet does not tie to insertion
        // order, so indices can differ between loads.
        for (String s : libraries) {
            // An empty highlight list is saved as a trailing ':', which split drops, so such entries
            // come back with six fields and take the empty default below.
            String[] split = s.split(":");
            paths.add(split[0].replace('?', ':'));
            names.add(split[1]);
            // If several entries are marked true, the last one read wins.
            if (split[2].equals("true"))
                selectedIndex = paths.size() - 1;
            sorters.add(QuerySorter.fromString(split[3]));
            filters.add(QueryFilter.fromString(split[4]));
            if (split.length >= 6)
                lastAccessTimes.add(Long.parseLong(split[5]));
            else
                lastAccessTimes.add(-1L);
            if (split.length >= 7)
                highlightLists.add(split[6]);
            else
                highlightLists.add("");
        }
        // When libraries exist but none is marked selected, the first one in load order becomes
        // selected.
        if (paths.size() > 0 && selectedIndex < 0)
            selectedIndex = 0;
    }

    public final int removeLibraries(String providerId) {
        // If the selected library belongs to the provider being removed, the selection falls back
        // to index 0 afterwards. Otherwise it keeps pointing at the same library as earlier
        // entries are removed.
        int activeLibraryIndex = CloudProviders.providerNameFor(getSelectedPath()).equals(providerId)?0:selectedIndex;
        LibraryCursorManager cursorManager = AppHolder.getLibrary();
        for (int j = 0; j < paths.size(); j++) {
            if (CloudProviders.providerNameFor(paths.get(j)).equals(providerId)) {
                // The cursor manager is closed before its currently open library is deleted.
                if (cursorManager.currentLibrary.equals(paths.get(j)))
                    cursorManager.close();
                cursorManager.deleteLibrary(paths.get(j));
                paths.remove(j);
                names.remove(j);
                filters.remove(j);
                sorters.remove(j);
                lastAccessTimes.remove(j);
                highlightLists.remove(j);
                // For example, with the kept selection at 3, removing entry 1 shifts it to 2.
                if (activeLibraryIndex > j)
                    activeLibraryIndex--;
                // Stepping back re-examines this index, which now holds the element that shifted
                // down, so adjacent matches are not skipped.
                j--;
            }
        }
        if (paths.size() == 0)
            selectedIndex = -1;
        else
            selectedIndex = activeLibraryIndex;

        save();
        return selectedIndex;
    }

    public final void save() {
        // Each save rebuilds the whole set from the lists, so nothing persisted outlives removal
        // from the lists.
        Set<String> libraries = new HashSet<>();

        StringBuilder builder = new StringBuilder(200);
        for (int i = 0; i < paths.size(); i++) {
            builder.setLength(0);
            builder.append(paths.get(i).replace(':', '?'))
            .append(":")
            .append(names.get(i))
            .append(":")
            .append(selectedIndex == i ? "true" : "false")
            .append(":")
            .append(sorters.get(i).toString())
            .append(":")
            .append(filters.get(i).toString())
            .append(":")
            .append(lastAccessTimes.get(i))
            .append(":")
            .append(highlightLists.get(i));
            libraries.add(builder.toString());
        }
        // The write is asynchronous, but the in-memory lists are already current.
        prefs.edit().putStringSet("libraries", libraries).apply();
    }

    public final void select(int index, LibraryListener listener) {
        // A negative index keeps the current selection. An index past the end clamps to the last
        // entry, so with 5 libraries, 9 becomes 4.
        if (index < 0 && selectedIndex >= 0)
            index = selectedIndex;
        if (index >= paths.size())
            index = paths.size() > 0 ? paths.size() - 1 : -1;
        selectedIndex = index;
        cachedHighlightList = null;
        save();
        if (listener != null) {
            if (index < 0) {
                listener.onNone();
            } else {
                Context context = AppHolder.getContext();
                String selPath = paths.get(index);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && context != null) { // report shortcut usage
                    ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
                    // The path is the shortcut id, matching the ids created in updateShortcuts.
                    shortcuts.reportShortcutUsed(selPath);
                }
                listener.onSelected(paths.get(index));
            }
        }
    }

    public final QuerySorter getSelectedSorter() {
        if (selectedIndex >= 0 && selectedIndex < sorters.size())
            return sorters.get(selectedIndex);
        return null;
    }

    public final QueryFilter getSelectedFilter() {
        if (selectedIndex >= 0 && selectedIndex < filters.size())
            return filters.get(selectedIndex);
        return null;
    }

    public final String getSelectedPath() {
        if (selectedIndex >= 0 && selectedIndex < paths.size())
            return paths.get(selectedIndex);
        else if (paths.isEmpty())
            return null;
        // An out-of-range index with a non-empty list resets the selection to the first library in
        // memory without saving.
        selectedIndex = 0;
        return paths.get(selectedIndex);
    }

    public final long getSelectedLastAccess() {
        if (selectedIndex >= 0 && selectedIndex < lastAccessTimes.size())
            return lastAccessTimes.get(selectedIndex);
        // With no valid selection, the current time is returned as the last access.
        return System.currentTimeMillis();
    }

    public final IdList getCachedHighlightList() {
        if (cachedHighlightList == null) {
            // If the plugin data is null, the cache stays null and the lookup is retried on the
            // next call.
            IdList.ListGroup listGroup = AppHolder.getLibrary().getPluginData();
            if (listGroup != null)
                cachedHighlightList = listGroup.getList(highlightLists.get(selectedIndex));
        }
        return cachedHighlightList;
    }

    public final String getSelectedHighlightList() {
        if (selectedIndex >= 0 && selectedIndex < highlightLists.size())
            return highlightLists.get(selectedIndex);
        return "";
    }

    public final void setSelectedHighlightList(String listName) {
        if (listName == null)
            listName = "";
        if (selectedIndex >= 0 && selectedIndex < highlightLists.size()) {
            highlightLists.set(selectedIndex, listName);
            cachedHighlightList = null;
            save();
        }
    }

    public final void setSelectedSorter(QuerySorter sorter) {
        if (selectedIndex >= 0 && selectedIndex < sorters.size()) {
            // A null sorter is replaced with a default one, so the stored entry never serialises
            // null.
            sorters.set(selectedIndex, sorter == null?new QuerySorter():sorter);
            save();
        }
    }

    public final void setSelectedFilter(QueryFilter filter) {
        if (selectedIndex >= 0 && selectedIndex < filters.size()) {
            filters.set(selectedIndex, filter == null?new QueryFilter():filter);
            save();
        }
    }

    public final int removeLibrary(String path) {
        int index = paths.indexOf(path);
        if (index < 0)
            return selectedIndex;

        paths.remove(index);
        names.remove(index);
        filters.remove(index);
        sorters.remove(index);
        lastAccessTimes.remove(index);
        highlightLists.remove(index);

        if (paths.size() == 0)
            selectedIndex = -1;
        else if (index > selectedIndex || selectedIndex == 0) {
            if (index < 0)
                selectedIndex = 0;
        } else {
            // Removing an entry before the selected one, or the selected entry itself when it is not
            // the first, moves the selection to the one before it.
            selectedIndex--;
        }
        save();
        // Rebuilds the dynamic shortcuts from the remaining paths. The removed id is then
        // disabled, so any pinned copy shows the disabled message.
        updateShortcuts(AppHolder.getContext());
        Context context = AppHolder.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && context != null) { // update shortcuts
            ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
            shortcuts.disableShortcuts(Collections.singletonList(path));
        }
        return selectedIndex;
    }

    public final void addLibrary(String path, String name) {
        // The new library is appended but not selected. Its defaults match what loadLibraries
        // gives missing fields, except that the last-access time is now.
        paths.add(path);
        names.add(name);
        sorters.add(new QuerySorter());
        filters.add(new QueryFilter());
        lastAccessTimes.add(System.currentTimeMillis());
        highlightLists.add("");
        save();
        updateShortcuts(AppHolder.getContext());
        Context context = AppHolder.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && context != null) { // update shortcuts
            ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
            // Re-enables a shortcut id that may have been disabled by an earlier removal of the
            // same path.
            shortcuts.enableShortcuts(Collections.singletonList(path));
        }
    }

    public final int indexOfPath(String libPath) {
        return paths.indexOf(libPath);
    }

    /**
     * Special root paths map to localized names. Any other path yields its last '/' segment, so
     * "/Books/Calibre" gives "Calibre", and a trailing '/' is dropped by split.
     */
    public static String getLibraryName(Context context, String path) {
        if (path == null || path.equals("") || path.equals("/")) {
            return context.getString(R.string.dropbox_root_library_name);
        } else if (path.equals("/drive/root:/")) {
            return context.getString(R.string.onedrive_root_library_name);
        } else {
            String[] parts = path.split("/");
            return parts[parts.length - 1];
        }
    }

    /**
     * Receives the result of select: the chosen path, or onNone when the list is empty.
     */
    public interface LibraryListener {
        void onSelected(String path);
        void onNone();
    }

    public final void updateShortcuts(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && context != null) { // update shortcuts
            ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
            // Only the first libraries in list order, up to the launcher's per-activity limit, get
            // dynamic shortcuts.
            int size = Math.min(paths.size(), shortcuts.getMaxShortcutCountPerActivity());
            ArrayList<ShortcutInfo> list = new ArrayList<>(size);
            Icon icon = Icon.createWithResource(context, R.mipmap.ic_library);
            for (int i = 0; i < size; i++) {
                ShortcutInfo.Builder shortcutInfo = new ShortcutInfo.Builder(context, paths.get(i))
                        .setShortLabel(getLibraryName(context, paths.get(i)))
                        .setLongLabel(getLibraryName(context, paths.get(i)))
                        .setActivity(new ComponentName(context, HomeActivity.class))
                        .setDisabledMessage(context.getString(R.string.notification_library_shortcut_disabled))
                        .setIcon(icon)
                        .setIntent(new Intent(Intent.ACTION_QUICK_VIEW)
                                .setClass(context, HomeActivity.class)
                                .putExtra("remoteLibPath", paths.get(i)));

                list.add(i, shortcutInfo.build());
            }
            // Replaces the full dynamic set, so shortcuts for removed libraries drop out.
            shortcuts.setDynamicShortcuts(list);
        }
    }
}
