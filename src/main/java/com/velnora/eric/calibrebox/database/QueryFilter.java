/*
 * Holds the book list filter: each criterion has an enabled flag and a value, and its has* method
 * counts it only when both are set. toSql joins the usable criteria with AND into an SQL where
 * clause. It takes local book ids from AppHolder storage and reading-list ids from the library's
 * IdList.ListGroup. The clause is cached until a setter, reset or invalidateLocal clears
 * cachedWhere. toString and fromString carry the criteria through a §-separated string, and
 * fromString also reads the older "db.QueryFilter" layout through fromLegacyParts.
 */
package com.velnora.eric.calibrebox.database;

import android.annotation.SuppressLint;

import com.velnora.eric.calibrebox.util.AppHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

/**
 * Filter criteria for the book list, serializable to a string and convertible to an SQL where clause.
 */
public final class QueryFilter {

    /**
     * A null value means the next toSql call rebuilds the clause, so every setter that changes an
     * input sets it to null.
     */
    private String cachedWhere;
    /**
     * The localAttached that cachedWhere was built for: the two forms differ while localEnabled.
     */
    private boolean cachedLocalAttached;

    private boolean readingListEnabled;
    private String readingList;
    /**
     * Resolved for readingList. setReadingList clears it so the next toSql looks it up again.
     */
    IdList cachedReadingList = null;
    private boolean pubDateEnabled;
    private boolean timestampEnabled;
    private boolean lastModifiedEnabled;
    private boolean formatEnabled;
    private boolean ratingEnabled;
    private boolean columnFilterEnabled;

    /**
     * These fields are public, but assigning them directly does not clear cachedWhere, so a cached
     * clause keeps the old value; the setters clear it.
     */
    public Date pubDate;
    public boolean pubDateBefore;
    public Date timestamp;
    public boolean timestampBefore;
    public Date lastModified;
    public boolean lastModifiedBefore;
    /**
     * -1 is the unset value: hasRating only accepts ratings of 0 or more.
     */
    public int rating = -1;
    public boolean ratingBelow;
    public String bookFormat;
    public ColumnFilter columnFilter;
    public boolean localInclude;
    public boolean localEnabled;

    /** @noinspection SizeReplaceableByIsEmpty */
    public final String toSql(boolean localAttached) {
        // A cached clause is reused only for the same localAttached, because local books are
        // tested by column in one form and by listed ids in the other.
        if (cachedWhere != null && cachedLocalAttached == localAttached)
            return cachedWhere;
        StringBuilder whereBuilder = new StringBuilder(400);

        // Dates are written as yyyy-MM-dd strings in the default time zone, so the time of day
        // plays no part in the comparison.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        if (hasPubDate()) {
            whereBuilder.append("pubdate ");
            whereBuilder.append(pubDateBefore ? "<= " : ">= ");
            whereBuilder.append("'");
            whereBuilder.append(dateFormat.format(
                    pubDate));
            whereBuilder.append("'");
        }
        if (hasTimestamp()) {
            // Each later criterion adds " AND " only when something is already in the builder, so
            // the clause never starts with a connector.
            if (whereBuilder.length() > 0)
                whereBuilder.append(" AND ");
            whereBuilder.append("timestamp ");
            whereBuilder.append(timestampBefore ? "<= " : ">= ");
            whereBuilder.append("'");
            whereBuilder.append(dateFormat.format(
                    timestamp));
            whereBuilder.append("'");
        }
        if (hasLastModified()) {
            if (whereBuilder.length() > 0)
                whereBuilder.append(" AND ");
            whereBuilder.append("last_modified ");
            whereBuilder.append(lastModifiedBefore ? "<= " : ">= ");
            whereBuilder.append("'");
            whereBuilder.append(dateFormat.format(
                    lastModified));
            whereBuilder.append("'");
        }
        if (hasRating()) {
            if (whereBuilder.length() > 0)
                whereBuilder.append(" AND ");
            // With rating 4, "below" gives "(rating <= 4 OR rating IS NULL)", so unrated books
            // count as below, and otherwise "rating >= 4" excludes them.
            if (!ratingBelow) {
                whereBuilder.append("rating >= ");
                whereBuilder.append(rating);
            } else {
                whereBuilder.append("(rating <= ");
                whereBuilder.append(rating);
                whereBuilder.append(" OR rating IS NULL)");
            }
        }
        if (hasBookFormat()) {
            if (whereBuilder.length() > 0)
                whereBuilder.append(" AND ");
            whereBuilder.append("_id IN (SELECT data.book FROM data WHERE format == '");
            // escape quotes so the format cannot break out of the SQL literal
            whereBuilder.append(bookFormat.replace("'", "''"));
            whereBuilder.append("')");
        }
        // A column filter with no rules adds nothing, matching the condition isActive uses.
        if (hasColumnFilter() && columnFilter.rules.size() > 0) {
            if (whereBuilder.length() > 0)
                whereBuilder.append(" AND ");
            whereBuilder.append(columnFilter.buildWhere());
        }
        if (localEnabled) {
            // With localAttached the query can read a localTimestamp column, so local books are
            // those where it is not null; otherwise their ids are listed from storage.
            if (localAttached) {
                if (whereBuilder.length() > 0)
                    whereBuilder.append(" AND ");
                if (localInclude) {
                    whereBuilder.append("localTimestamp NOT NULL");
                } else {
                    whereBuilder.append("localTimestamp IS NULL");
                }
            } else {
                // Local ids are the keys of the storage's book timestamps. With ids {5, 9} and
                // localInclude the clause gains "_id IN (5, 9)", in the set's iteration order. The
                // clause is built from storage at this moment, so invalidateLocal must clear the
                // cache when storage changes.
                Set<Integer> localIds = AppHolder.getStorage().getBookTimestamps().keySet();
                if (localIds.size() > 0) {
                    if (whereBuilder.length() > 0)
                        whereBuilder.append(" AND ");

                    if (localInclude)
                        whereBuilder.append("_id IN (");
                    else
                        whereBuilder.append("_id NOT IN (");

                    for (Integer id : localIds) {
                        whereBuilder.append(id.intValue());
                        whereBuilder.append(", ");
                    }
                    // Cuts the ", " left after the last id.
                    whereBuilder.setLength(whereBuilder.length() - 2);
                    whereBuilder.append(")");
                } else if (localInclude || whereBuilder.length() == 0 && !hasReadingList()) {
                    // With no local books, including only local ones matches none, whatever else
                    // is set.
                    if (localInclude) {
                        if (whereBuilder.length() > 0)
                            whereBuilder.append(" AND ");
                        whereBuilder.append(0);
                    } else
                        whereBuilder.append(1);
                }
            }
        }

        if (hasReadingList()) {
            // The reading list is looked up by name. getList returns an empty IdList when no list
            // matches, so cachedReadingList stays null only when the library has no list group.
            if (cachedReadingList == null) {
                // getPluginData can return null. In that case cachedReadingList stays null and the
                // clause is not cached, so a later toSql retries the lookup.
                IdList.ListGroup listGroup = AppHolder.getLibrary().getPluginData();
                if (listGroup != null)
                    cachedReadingList = listGroup.getList(readingList);
            }

            String idString = "";
            // Only use the id list if it exists
            if (cachedReadingList != null)
                idString = cachedReadingList.toIdString();
            // An empty id string, whether the list is missing or has no ids, adds no condition. If
            // the clause is still empty it becomes "1", which matches all books.
            if (idString.length() > 0) {
                if (whereBuilder.length() > 0)
                    whereBuilder.append(" AND ");
                whereBuilder.append("_id IN (");
                whereBuilder.append(idString);
                whereBuilder.append(")");
            } else if (whereBuilder.length() == 0) {
                whereBuilder.append(1);
            }
        }

        String where = whereBuilder.toString();
        // don't cache the result while the reading list is not available
        if (!(hasReadingList() && cachedReadingList == null)) {
            // The mode is stored with the clause so the check at the top can tell the two forms
            // apart.
            cachedWhere = where;
            cachedLocalAttached = localAttached;
        }
        return where;
    }

    @Override
    public final String toString() {
        // Writes the prefix "db.QueryFilter.2" and then 20 fields, in the order fromString reads
        // them. Dates, format and column filter write their has* result, but rating writes the raw
        // flag, so a rating flag survives even while the rating is -1.
        StringBuilder toStirng = new StringBuilder(300);
        toStirng.append("db.QueryFilter.2");
        toStirng.append("§");
        toStirng.append(hasPubDate());
        toStirng.append("§");
        toStirng.append(pubDateBefore);
        toStirng.append("§");
        // A null date writes an empty field, which fromString skips and leaves the date null.
        if (pubDate != null)
            toStirng.append(pubDate.getTime());
        toStirng.append("§");
        toStirng.append(hasTimestamp());
        toStirng.append("§");
        toStirng.append(timestampBefore);
        toStirng.append("§");
        if (timestamp != null)
            toStirng.append(timestamp.getTime());
        toStirng.append("§");
        toStirng.append(hasLastModified());
        toStirng.append("§");
        toStirng.append(lastModifiedBefore);
        toStirng.append("§");
        if (lastModified != null)
            toStirng.append(lastModified.getTime());
        toStirng.append("§");
        toStirng.append(ratingEnabled);
        toStirng.append("§");
        toStirng.append(ratingBelow);
        toStirng.append("§");
        toStirng.append(rating);
        toStirng.append("§");
        toStirng.append(hasBookFormat());
        toStirng.append("§");
        if (bookFormat != null)
            toStirng.append(bookFormat);
        toStirng.append("§");
        toStirng.append(hasColumnFilter());
        toStirng.append("§");
        // A column filter without rules writes an empty field, which fromString reads back as a
        // null column filter.
        if (columnFilter != null && columnFilter.rules.size() > 0)
            toStirng.append(columnFilter.toString());
        toStirng.append("§");
        toStirng.append(localEnabled);
        toStirng.append("§");
        toStirng.append(localInclude);
        toStirng.append("§");
        toStirng.append(readingListEnabled);
        toStirng.append("§");
        toStirng.append(readingList == null ? "" : readingList);
        return toStirng.toString();
    }

    @SuppressLint("SimpleDateFormat")
    public static QueryFilter fromString(String filterString) {
        QueryFilter toFilter = new QueryFilter();
        String[] filterGroups = filterString.split("§");

        // A string with an unknown prefix yields a default filter with every criterion off.
        if (!filterGroups[0].equals("db.QueryFilter.2")) {
            // invoke backwards compatible construction
            if (filterGroups[0].equals("db.QueryFilter"))
                return fromLegacyParts(filterGroups, toFilter);
            return toFilter;
        }

        toFilter.setPubDateEnabled(Boolean.parseBoolean(filterGroups[1]));
        toFilter.setPubDateBefore(Boolean.parseBoolean(filterGroups[2]));
        // An empty date field leaves the date null, so hasPubDate stays false even if the stored
        // flag is true; the same holds for the next two dates.
        if (!filterGroups[3].equals(""))
            toFilter.setPubDate(new Date(Long.parseLong(filterGroups[3])));
        toFilter.setTimestampEnabled(Boolean.parseBoolean(filterGroups[4]));
        toFilter.setTimestampBefore(Boolean.parseBoolean(filterGroups[5]));
        if (!filterGroups[6].equals(""))
            toFilter.setTimestamp(new Date(Long.parseLong(filterGroups[6])));
        toFilter.setLastModifiedEnabled(Boolean.parseBoolean(filterGroups[7]));
        toFilter.setLastModifiedBefore(Boolean.parseBoolean(filterGroups[8]));
        if (!filterGroups[9].equals(""))
            toFilter.setLastModified(new Date(Long.parseLong(filterGroups[9])));
        toFilter.setRatingEnabled(Boolean.parseBoolean(filterGroups[10]));
        toFilter.setRatingBelow(Boolean.parseBoolean(filterGroups[11]));
        toFilter.setRating(Integer.parseInt(filterGroups[12]));
        toFilter.setFormatEnabled(Boolean.parseBoolean(filterGroups[13]));
        if (!filterGroups[14].equals(""))
            toFilter.setBookFormat(filterGroups[14]);
        else
            toFilter.setBookFormat("");
        toFilter.setColumnFilterEnabled(Boolean.parseBoolean(filterGroups[15]));
        if (!filterGroups[16].equals(""))
            toFilter.setColumnFilter(ColumnFilter.parse(filterGroups[16]));
        else toFilter.setColumnFilter(null);
        toFilter.setLocalEnabled(Boolean.parseBoolean(filterGroups[17]));
        toFilter.setLocalInclude(Boolean.parseBoolean(filterGroups[18]));

        if (filterGroups.length > 19) {
            boolean readingListFlag = Boolean.parseBoolean(filterGroups[19]);
            String readingListField = "";
            if (filterGroups.length > 20)
                readingListField = filterGroups[20];
            // The reading list stays disabled when the stored name is empty, even if the stored
            // flag was true.
            toFilter.setReadingListEnabled(readingListFlag && !"".equals(readingListField));
            toFilter.setReadingList(readingListField);
        }
        return toFilter;
    }

    /**
     * The legacy layout is: part 1 pubDate millis or "null", 2 its before flag, 3 timestamp or
     * "null", 4 its flag, 5 rating, 6 below flag, 7 format or "null", 8 to 11 one column rule, and
     * an optional 12 local flag.
     */
    private static QueryFilter fromLegacyParts(String[] filterParts, QueryFilter toFilter) {
        if (!filterParts[1].equals("null")) {
            toFilter.setPubDate(new Date(Long.parseLong(filterParts[1])));
            toFilter.setPubDateBefore(Boolean.parseBoolean(filterParts[2]));
        }
        if (!filterParts[3].equals("null")) {
            toFilter.setTimestamp(new Date(Long.parseLong(filterParts[3])));
            toFilter.setTimestampBefore(Boolean.parseBoolean(filterParts[4]));
        }
        toFilter.setRating(Integer.parseInt(filterParts[5]));
        toFilter.setRatingBelow(Boolean.parseBoolean(filterParts[6]));
        if (!filterParts[7].equals("null"))
            toFilter.setBookFormat(filterParts[7]);
        // A column of "0" means no column rule. Otherwise part 9 selects the rule type, and part
        // 11 decides whether part 10 becomes the rule's high or low bound.
        if (!filterParts[8].equals("0")) {
            ColumnFilter toColumnFilter = new ColumnFilter(1);
            ColumnFilter.Rule toRule = new ColumnFilter.Rule();
            toRule.column = Integer.parseInt(filterParts[8]);
            switch (Integer.parseInt(filterParts[9])) {
                case 0:
                    toRule.type = 0;
                    if (Boolean.parseBoolean(filterParts[11]))
                        toRule.high = filterParts[10];
                    else
                        toRule.low = filterParts[10];
                    break;
                case 1:
                    // For type 1 the stored value is ignored: a true flag sets low to "1", a false
                    // one sets high to "0".
                    toRule.type = 1;
                    if (Boolean.parseBoolean(filterParts[11]))
                        toRule.low = "1";
                    else
                        toRule.high = "0";
                    break;
                case 2:
                    toRule.type = 2;
                    if (Boolean.parseBoolean(filterParts[11]))
                        toRule.high = filterParts[10];
                    else
                        toRule.low = filterParts[10];
                    break;
                default:
            }
            toColumnFilter.putRule(toRule);
            toFilter.setColumnFilter(toColumnFilter);
        }

        if (filterParts.length > 12) {
            toFilter.setLocalInclude(true);
            toFilter.setLocalEnabled(Boolean.parseBoolean(filterParts[12]));
        }
        // Runs after the local flags are set and turns every enabled flag on, local included.
        // Criteria without a value, such as a rating of -1 or a null date, stay inactive through
        // their has* checks.
        toFilter.enableAll();
        return toFilter;
    }

    /**
     * Only turns flags off and keeps the values, so enabling a criterion again brings back its
     * previous value.
     */
    public final void reset() {
        setLocalEnabled(false);
        setColumnFilterEnabled(false);
        setFormatEnabled(false);
        setRatingEnabled(false);
        setLastModifiedEnabled(false);
        setTimestampEnabled(false);
        setPubDateEnabled(false);
        setReadingListEnabled(false);
        cachedWhere = null;
    }

    // used for legacy construction to enable all filter criteria initially
    private void enableAll() {
        setLocalEnabled(true);
        setColumnFilterEnabled(true);
        setFormatEnabled(true);
        setRatingEnabled(true);
        setLastModifiedEnabled(true);
        setTimestampEnabled(true);
        setPubDateEnabled(true);
        setReadingListEnabled(true);
        cachedWhere = null;
    }

    public final String getReadingList() {
        return readingList == null ? "" : readingList;
    }

    /**
     * A null name is stored as "", which hasReadingList treats as no reading list.
     */
    public final void setReadingList(String readingList) {
        this.readingList = readingList == null ? "" : readingList;
        cachedReadingList = null;
        cachedWhere = null;
    }

    /**
     * The enable setters clear the cache only on an actual change, so repeating the same value
     * keeps a cached clause.
     */
    public final void setReadingListEnabled(boolean active) {
        if (active != readingListEnabled) {
            readingListEnabled = active;
            cachedWhere = null;
        }
    }

    public final boolean hasReadingList() {
        return readingListEnabled && readingList != null && readingList.length() > 0;
    }

    public final void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
        cachedWhere = null;
    }

    public final boolean hasPubDate() {
        return pubDateEnabled && pubDate != null;
    }

    public final void setPubDateEnabled(boolean active) {
        if (pubDateEnabled != active) {
            pubDateEnabled = active;
            cachedWhere = null;
        }
    }

    public final void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
        cachedWhere = null;
    }

    public final boolean hasTimestamp() {
        return timestampEnabled && timestamp != null;
    }

    public final void setTimestampEnabled(boolean active) {
        if (timestampEnabled != active) {
            timestampEnabled = active;
            cachedWhere = null;
        }
    }

    public final void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
        cachedWhere = null;
    }

    public final boolean hasLastModified() {
        return lastModifiedEnabled && lastModified != null;
    }

    public final void setLastModifiedEnabled(boolean active) {
        if (lastModifiedEnabled != active) {
            lastModifiedEnabled = active;
            cachedWhere = null;
        }
    }

    public final void setRating(int rating) {
        this.rating = rating;
        cachedWhere = null;
    }

    public final boolean hasRating() {
        return ratingEnabled && rating >= 0;
    }

    public final void setRatingEnabled(boolean active) {
        if (active != ratingEnabled) {
            ratingEnabled = active;
            cachedWhere = null;
        }
    }

    public final void setPubDateBefore(boolean before) {
        pubDateBefore = before;
        cachedWhere = null;
    }

    public final void setTimestampBefore(boolean before) {
        timestampBefore = before;
        cachedWhere = null;
    }

    public final void setLastModifiedBefore(boolean before) {
        lastModifiedBefore = before;
        cachedWhere = null;
    }

    public final void setRatingBelow(boolean below) {
        ratingBelow = below;
        cachedWhere = null;
    }

    public final void setBookFormat(String bookFormat) {
        this.bookFormat = bookFormat;
        cachedWhere = null;
    }

    public final void setFormatEnabled(boolean active) {
        if (formatEnabled != active) {
            formatEnabled = active;
            cachedWhere = null;
        }
    }

    public final boolean hasBookFormat() {
        return formatEnabled && bookFormat != null;
    }

    public final void setLocalInclude(boolean include) {
        if (include != localInclude) {
            localInclude = include;
            cachedWhere = null;
        }
    }

    public final void setLocalEnabled(boolean active) {
        if (localEnabled != active) {
            localEnabled = active;
            cachedWhere = null;
        }
    }

    /**
     * Local storage affects the clause only while localEnabled, so call this after local books
     * change; otherwise a cached clause lists outdated ids.
     */
    public final void invalidateLocal() {
        if (localEnabled) {
            cachedWhere = null;
        }
    }

    /**
     * Counts localEnabled as active on its own, even when toSql would add no local condition.
     */
    public final boolean isActive() {
        return hasPubDate() || hasTimestamp() || hasLastModified() || hasBookFormat() || hasRating() ||
                (hasColumnFilter() && columnFilter.rules.size() > 0) || localEnabled || hasReadingList();
    }

    public final boolean hasColumnFilter() {
        return columnFilterEnabled && columnFilter != null;
    }

    public final void setColumnFilterEnabled(boolean active) {
        if (active != columnFilterEnabled) {
            columnFilterEnabled = active;
            cachedWhere = null;
        }
    }

    /**
     * Returns a new empty ColumnFilter instead of null. It is not stored, so changes to it only
     * take effect after setColumnFilter.
     */
    public final ColumnFilter getColumnFilter() {
        if (columnFilter != null)
            return columnFilter;
        return new ColumnFilter(0);
    }

    public final void setColumnFilter(ColumnFilter columnFilter) {
        this.columnFilter = columnFilter;
        cachedWhere = null;
    }
}
