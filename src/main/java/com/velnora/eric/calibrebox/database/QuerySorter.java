/*
 * Holds the book list sort order as a column index or a custom column number plus a direction.
 * toString and fromString carry it through a §-separated string, and toSql turns it into an order
 * expression built from app string resources. For example, "db.QuerySorter§true§false§2§1" means
 * descending by entry 2 of sql_order_by_strings.
 */
package com.velnora.eric.calibrebox.database;

import android.content.Context;

import com.velnora.eric.calibrebox.R;

/**
 * Sort order of the book list, serializable to a string and convertible to an SQL order clause.
 */
public final class QuerySorter {

    public boolean descending = false;
    public int column = 0;
    public boolean customColumnEnabled = false;
    public int customColumn = 1;

    @Override
    public final String toString() {
        return "db.QuerySorter" +
                "§" + Boolean.valueOf(descending) +
                "§" + Boolean.valueOf(customColumnEnabled) +
                "§" + column +
                "§" + customColumn;
    }

    public static QuerySorter fromString(String sorterString) {
        QuerySorter toSorter = new QuerySorter();
        String[] sorterParts = sorterString.split("§");
        // A string with any other prefix returns the defaults: ascending by column 0.
        if (!sorterParts[0].equals("db.QuerySorter")) return toSorter;

        toSorter.descending = Boolean.parseBoolean(sorterParts[1]);
        toSorter.customColumnEnabled = Boolean.parseBoolean(sorterParts[2]);
        toSorter.column = Integer.parseInt(sorterParts[3]);
        toSorter.customColumn = Integer.parseInt(sorterParts[4]);
        return toSorter;
    }

    final String toSql(Context ctx) {
        if (customColumnEnabled) {
            // The custom column number is formatted into the sql_order_by_custom_column template,
            // and column is ignored.
            return String.format(ctx.getString(R.string.sql_order_by_custom_column), customColumn) +
                    (descending ? " DESC" : " ASC");
        }
        // column indexes the sql_order_by_strings array, so it must lie within that array's
        // bounds.
        return ctx.getResources().getStringArray(R.array.sql_order_by_strings)[column] +
                (descending ? " DESC" : " ASC");
    }

    public final boolean hasCustomColumn() {
        return customColumnEnabled && customColumn >= 0;
    }
}
