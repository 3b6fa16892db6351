/*
 * Holds a named set of book ids, sorted ascending so membership can be tested by binary search,
 * and renders them as a comma-separated string that QueryFilter.toSql puts inside an SQL IN
 * clause. ListGroup parses one JSON object into parallel arrays of names and IdLists built by
 * fromJson, then answers lookups by name, by contained id, or for the name stored under "default".
 * Every lookup on an empty or unparsable group returns an empty array or a fresh empty IdList
 * rather than null.
 */
package com.velnora.eric.calibrebox.database;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named, sorted list of book ids.
 */
public final class IdList {

    public String name = "";
    /**
     * Built on the first toIdString call and never cleared, which holds because ids is only
     * assigned in fromJson.
     */
    private String cachedIdString = null;
    /**
     * Stays null for an IdList created with new, such as the fallback from getList; contains and
     * toIdString treat that as an empty list.
     */
    private long[] ids = null;

    /**
     * An entry that getLong cannot read becomes -1 and sorts to the front, so [7, "x", 3] yields
     * [-1, 3, 7].
     */
    static IdList fromJson(String name, JSONArray content) {
        IdList toList = new IdList();
        toList.name = name;

        toList.ids = new long[content.length()];

        for (int i=toList.ids.length-1; i>=0; i--) {
            try {
                toList.ids[i] = content.getLong(i);
            } catch (JSONException ignored) {
                toList.ids[i] = -1;
            }
        }

        // The ascending order is what the binarySearch in contains depends on.
        Arrays.sort(toList.ids);
        return toList;
    }

    /**
     * Writes ids from largest to smallest: [3, 7, 12] gives "12, 7, 3". A null or empty list gives
     * "", which QueryFilter.toSql reads as no usable list.
     */
    public final String toIdString() {
        if (cachedIdString == null) {
            if (ids == null || ids.length == 0)
                cachedIdString = "";
            else {
                StringBuilder toString = new StringBuilder(ids.length * 6);
                for (int i = ids.length - 1; i > 0; i--) {
                    toString.append(ids[i]);
                    toString.append(", ");
                }
                // The smallest id is appended after the loop so the string has no trailing
                // separator.
                toString.append(ids[0]);
                cachedIdString = toString.toString();
            }
        }
        return cachedIdString;
    }

    public final boolean contains(long id) {
        return ids != null && ids.length > 0 && Arrays.binarySearch(ids, id) >= 0;
    }

    /** A Set of {@link IdList}s
     * @noinspection ConstantConditions*/
    public static final class ListGroup {
        /**
         * lists and names are parallel, with index i holding a list and its name; both are null
         * when the JSON was empty or failed to parse.
         */
        private IdList[] lists;
        private String[] names;
        private String defaultName;

        /**
         * Expects {"default": name, "lists": {name: {"content": [ids]}}}. A missing key or a value
         * of the wrong type makes get or a cast throw, and the catch below then leaves the group
         * empty.
         */
        public ListGroup(String jsonContent) {
            if (jsonContent == null || jsonContent.length() == 0) {
                lists = null;
                names = null;
                return;
            }

            try {
                JSONObject all = new JSONObject(jsonContent);
                defaultName = (String) all.get("default");
                JSONObject listsJson = (JSONObject) all.get("lists");
                Iterator<String> IDs = listsJson.keys();

                lists = new IdList[listsJson.length()];
                names = new String[listsJson.length()];

                String ID;
                int i = 0;
                JSONObject currLInfo;
                JSONArray currContent;
                while (IDs.hasNext()) {
                    ID = IDs.next();
                    currLInfo = (JSONObject) listsJson.get(ID);
                    currContent = (JSONArray) currLInfo.get("content");
                    if (currContent != null) {
                        names[i] = ID;
                        lists[i] = IdList.fromJson(names[i], currContent);
                        i++;
                    }
                }
                if (i < lists.length-1) {
                    if (i > 0) {
                        IdList[] validL = new IdList[i + 1];
                        String[] validN = new String[i + 1];
                        System.arraycopy(lists, 0, validL, 0, i);
                        System.arraycopy(names, 0, validN, 0, i);
                        lists = validL;
                        names = validN;
                    }
                    else {
                        names = null;
                        lists = null;
                    }
                }
            }
            catch (Exception ignored) {
                lists = null;
                names = null;
            }
        }

        /** Returns a string array containing the custom list names*/
        public final String[] getNames() {
            if (names != null)
                return names;
            return new String[0];
        }

        /** Returns the names of the lists that contain the provided ID*/
        public final String[] getNamesFor(long id) {
            if (names == null || names.length == 0) {
                return new String[0];
            }

            // The buffer is sized for the case where every list matches. Scanning from the last
            // list means names come out in reverse of stored order: with three lists and the id in
            // lists 0 and 2, the buffer holds [name2, name0, null] and is trimmed to two.
            String[] foundLists = new String[lists.length];
            int writerIndex = 0;
            for (int i=lists.length-1; i>=0; i--) {
                if (lists[i].contains(id)) {
                    foundLists[writerIndex] = lists[i].name;
                    writerIndex++;
                }
            }
            if (writerIndex == 0)
                return new String[0];
            else if (writerIndex == foundLists.length)
                return foundLists;
            else {
                String[] perfectSizeFound = new String[writerIndex];
                System.arraycopy(foundLists, 0, perfectSizeFound, 0, writerIndex);
                return perfectSizeFound;
            }
        }

        /** Returns the {@link IdList} that matches the name provided*/
        public final IdList getList(String inName) {
            if (lists != null) {
                for (int i = lists.length - 1; i >= 0; i--) {
                    if (inName.equals(lists[i].name))
                        return lists[i];
                }
            }
            return new IdList();
        }

        /** Returns the default {@link IdList} for the containing library*/
        public final IdList getDefaultList() {
            return getList(defaultName);
        }
    }
}
