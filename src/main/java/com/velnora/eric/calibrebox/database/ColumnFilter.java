/*
 * Holds at most one filter rule per custom column and turns the rules into an SQL WHERE fragment,
 * a readable summary and a '#'-separated string that parse reads back. putRule and removeRule
 * change the map and clear cachedWhere, so the next buildWhere call rebuilds the text; until then
 * it returns the cached one. Rule.type uses the codes from columnType: 0 numeric, 1 bool, 2
 * datetime, 3 enumeration and 4 text.
 */
package com.velnora.eric.calibrebox.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.DatabaseUtils;

import androidx.collection.SimpleArrayMap;

import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.util.AppHolder;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class ColumnFilter implements Cloneable {

    /**
     * Reads stored datetime bounds as yyyy-MM-dd in describe; copies made by super.clone share
     * this same instance.
     */
    private SimpleDateFormat dateFormat;
    /**
     * null means the text must be rebuilt; an empty string means the filter has no rules.
     */
    public String cachedWhere; //cached where-clause built from the rules
    /**
     * Keyed by column id, so a second rule for the same column replaces the first.
     */
    public SimpleArrayMap<Integer, Rule> rules; //mapping from column -> applied rule

    public static final class Rule implements Cloneable {
        public int column; //column id
        public int type; //column type
        /**
         * Either bound may be null for an open side; putRule never keeps a rule with both null.
         * For bool, enumeration and text, buildWhere checks high first and uses low only when high
         * is null.
         */
        public String low;
        public String high;

        /**
         * A shallow clone is enough because every field is an int or an immutable String.
         */
        public final Rule copy() {
            try {
                return (Rule) super.clone();
            } catch (CloneNotSupportedException cs) {
                //should never happen
                //but it is better to be safe than sorry
                Rule r = new Rule();
                r.column = this.column;
                r.type = this.type;
                r.high = this.high;
                r.low = this.low;
                return r;
            }
        }

        @Override
        public final Object clone() {
            return copy();
        }
    }

    @SuppressLint("SimpleDateFormat")
    public ColumnFilter(int initialCapacity) {
        rules = new SimpleArrayMap<>(initialCapacity);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        cachedWhere = null;
    }

    /**
     * The copy gets its own rules map (rules are copied when read through getRule), so a putRule
     * on either one leaves the other as it was.
     */
    public final ColumnFilter copy() {
        try {
            // cachedWhere carries over unchanged, which stays correct because the copy starts with
            // the same rules.
            ColumnFilter c = (ColumnFilter) super.clone();
            c.rules = new SimpleArrayMap<>(rules);
            return c;
        } catch (CloneNotSupportedException e) {
            //should never be called, but better be safe than sorry
            ColumnFilter cf = new ColumnFilter(rules.size());
            // Rebuilds through putRule, which keeps every entry because each stored rule has at
            // least one bound.
            for (int i = rules.size() - 1; i >= 0; i--) {
                cf.putRule(rules.valueAt(i).copy());
            }
            return cf;
        }
    }

    @Override
    public final Object clone() {
        return copy();
    }

    public final String buildWhere() {
        if (cachedWhere != null) {
            return cachedWhere;
        }

        // Caching the empty string lets later calls return at once; callers get "" when no rules
        // are set.
        if (rules.size() == 0) {
            cachedWhere = "";
            return "";
        }

        // 65 characters per rule is only a starting capacity; the builder grows as needed.
        StringBuilder builder = new StringBuilder(65 * rules.size());
        Rule r;
        for (int i = 0, s = rules.size() - 1; i <= s; ++i) {
            r = rules.valueAt(i);
            switch (r.type) {
                case 1: //bool
                    if (r.high != null) {
                        builder.append(String.format(Locale.ROOT, "(SELECT EXISTS(SELECT value FROM custom_column_%1$d WHERE book=_id) AND (SELECT value FROM custom_column_%1$d WHERE book=_id))", r.column));
                        builder.append("<= ").append(numericLiteral(r.high));
                    } else if (r.low != null) {
                        builder.append("(SELECT value FROM custom_column_").append(r.column).append(" WHERE book = _id) ");
                        builder.append(">= ").append(numericLiteral(r.low));
                    } else {
                        // Keeps the joined clause valid SQL if a rule has neither bound.
                        builder.append(" true ");
                    }
                    break;
                case 3: //enumeration
                    if (r.high != null) {
                        builder.append("_id IN ");
                        // Single quotes are doubled for SQL, so O'Neil becomes 'O''Neil'.
                        builder.append(String.format(Locale.ROOT, "(SELECT link.book FROM custom_column_%1$d AS col JOIN books_custom_column_%1$d_link AS link ON (link.value = col.id) WHERE col.value = '%2$s')", r.column, r.high.replace("'", "''")));
                    } else {
                        builder.append("_id NOT IN ");
                        builder.append(String.format(Locale.ROOT, "(SELECT link.book FROM custom_column_%1$d AS col JOIN books_custom_column_%1$d_link AS link ON (link.value = col.id) WHERE col.value = '%2$s')", r.column, r.low.replace("'", "''")));
                    }
                    break;
                case 4: //text
                    if (r.high != null) {
                        // The value is expected to end in ", ". For high "a, b, " this gives "'a',
                        // 'b', '", and cutting the last three characters leaves "'a', 'b'" for the
                        // IN list.
                        String tmp = ("'" + r.high.replace("'", "''").replace(", ", "', '"));
                        builder.append(String.format(Locale.ROOT, "_id %2$s (SELECT link.book FROM custom_column_%1$d AS col JOIN books_custom_column_%1$d_link AS link ON (link.value = col.id) WHERE col.value IN (%3$s))", r.column, "IN", tmp.substring(0, tmp.length() - 3)));
                    } else {
                        String tmp = ("'" + r.low.replace("'", "''").replace(", ", "', '"));
                        builder.append(String.format(Locale.ROOT, "_id %2$s (SELECT link.book FROM custom_column_%1$d AS col JOIN books_custom_column_%1$d_link AS link ON (link.value = col.id) WHERE col.value IN (%3$s))", r.column, "NOT IN", tmp.substring(0, tmp.length() - 3)));
                    }
                    break;
                // Handles type 0, type 2 and any other code, such as -1 from columnType, as a
                // range comparison on the column value.
                default:
                    builder.append("(SELECT value FROM custom_column_").append(r.column).append(" WHERE book = _id) ");
                    if (r.type == 2) { //datetime
                        if (r.high == null) {
                            // Bounds are quoted text compared as strings, and yyyy-MM-dd values
                            // sort in date order.
                            builder.append(">= ").append(DatabaseUtils.sqlEscapeString(r.low));
                        } else if (r.low == null) {
                            builder.append("<= ").append(DatabaseUtils.sqlEscapeString(r.high));
                        } else {
                            builder.append("BETWEEN ").append(DatabaseUtils.sqlEscapeString(r.low)).append(" AND ").append(DatabaseUtils.sqlEscapeString(r.high));
                        }
                    } else {
                        if (r.high == null) {
                            builder.append(">= ").append(numericLiteral(r.low));
                        } else if (r.low == null) {
                            builder.append("<= ").append(numericLiteral(r.high));
                        } else {
                            builder.append("BETWEEN ").append(numericLiteral(r.low)).append(" AND ").append(numericLiteral(r.high));
                        }
                    }
            }
            // Every clause gets a trailing " AND "; the last one is cut after the loop, so two
            // rules give "A AND B".
            builder.append(" AND ");
        }
        builder.setLength(builder.length() - " AND ".length());
        cachedWhere = builder.toString();

        return cachedWhere;
    }

    private static String numericLiteral(String value) {
        // Values such as "12", "-3.5", ".5" or "1e3" go in unchanged; anything else, such as
        // "abc", goes in as a quoted string literal.
        if (value.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
            return value;
        }
        return DatabaseUtils.sqlEscapeString(value);
    }

    public final String describe(android.content.Context ctx) {
        if (rules.size() == 0) {
            return ctx.getString(R.string.custom_filter_none);
        }
        // Maps column ids to display names; a null cursor makes the whole description an empty
        // string.
        Cursor c = AppHolder.getLibrary().getFilterableColumns();
        if (c == null) {

            return "";
        }
        SimpleArrayMap<Integer, String> colNames = new SimpleArrayMap<>(c.getCount());

        final int ID_POS = c.getColumnIndex("id");
        final int NAME_POS = c.getColumnIndex("name");
        // On an empty cursor moveToFirst fails, isAfterLast is true and the loop is skipped.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            colNames.put(c.getInt(ID_POS), c.getString(NAME_POS));

            c.moveToNext();
        }
        c.close();

        StringBuilder result = new StringBuilder(30 * rules.size());
        Rule r;
        java.text.DateFormat d = java.text.SimpleDateFormat.getDateInstance();
        for (int i = 0; i < rules.size(); ++i) {
            r = rules.valueAt(i);
            switch (r.type) {
                case 1: //bool
                    // Mirrors buildWhere: a rule with only low set is described with the true
                    // label, one with high set with the false label.
                    if (r.high == null) {
                        result.
                                append(ctx.getString(R.string.custom_filter_bool,
                                        colNames.get(r.column), ctx.getString(R.string.detail_custom_bool_true)));
                    } else {
                        result.
                                append(ctx.getString(R.string.custom_filter_bool,
                                        colNames.get(r.column), ctx.getString(R.string.detail_custom_bool_false)));
                    }
                    break;
                case 3: //enumeration
                    if (r.high != null) {
                        result.append(ctx.getString(R.string.custom_filter_enum_require, colNames.get(r.column), r.high));
                    } else {
                        result.append(ctx.getString(R.string.custom_filter_enum_exclude, colNames.get(r.column), r.low));
                    }
                    break;
                case 4: //text
                    if (r.high != null) {
                        // Drops the trailing separator, so "a, b, " is shown as "a, b".
                        result.append(ctx.getString(R.string.custom_filter_text_require, colNames.get(r.column), r.high.substring(0, r.high.lastIndexOf(","))));
                    } else {
                        result.append(ctx.getString(R.string.custom_filter_text_exclude, colNames.get(r.column), r.low.substring(0, r.low.lastIndexOf(","))));
                    }
                    break;
                case 2: //datetime
                    // Bounds stored as yyyy-MM-dd are shown in the default date format; if any
                    // parse fails, the affected bounds are shown as "-".
                    try {
                        if (r.low == null) {
                            result.append(ctx.getString(R.string.custom_filter_lower_date, colNames.get(r.column), d.format(dateFormat.parse(r.high))));
                        } else if (r.high == null) {
                            result.append(ctx.getString(R.string.custom_filter_higher_date, colNames.get(r.column), d.format(dateFormat.parse(r.low))));
                        } else {
                            result.append(ctx.getString(R.string.custom_filter_between, colNames.get(r.column), d.format(dateFormat.parse(r.low)), d.format(dateFormat.parse(r.high))));
                        }
                    } catch (Exception e) {
                        if (r.low == null) {
                            result.append(ctx.getString(R.string.custom_filter_lower_date, colNames.get(r.column), "-"));
                        } else if (r.high == null) {
                            result.append(ctx.getString(R.string.custom_filter_higher_date, colNames.get(r.column), "-"));
                        } else {
                            result.append(ctx.getString(R.string.custom_filter_between, colNames.get(r.column), "-", "-"));
                        }
                    }
                    break;
                case 0: //numerical
                    if (r.low == null) {
                        result.append(ctx.getString(R.string.custom_filter_lower, colNames.get(r.column), r.high));
                    } else if (r.high == null) {
                        result.append(ctx.getString(R.string.custom_filter_higher, colNames.get(r.column), r.low));
                    } else {
                        result.append(ctx.getString(R.string.custom_filter_between, colNames.get(r.column), r.low, r.high));
                    }
                    break;
                // Unknown type codes add no text but still get a line break before the next rule.
                default:
                    break;
            }
            // Rules are separated by newlines with none after the last.
            if (i + 1 < rules.size()) {
                result.append("\n");
            }
        }
        return result.toString();
    }

    @Override
    public final String toString() {
        Rule r;
        //approximately this many letters
        StringBuilder result = new StringBuilder(25 * rules.size() + "db.ColFilter".length());
        result.append("db.ColFilter");
        for (int i = 0; i < rules.size(); ++i) {
            r = rules.valueAt(i);
            //format: column#type#low#high
            result.append("#").append(r.column).append("#").append(r.type).append("#").append(r.low == null ? "null" : r.low).append("#").append(r.high == null ? "null" : r.high);
        }
        return result.toString();
    }

    public static ColumnFilter parse(String filter) {
        String[] parts = filter.split("#");
        // A missing header or a count of fields after it that is not a multiple of four yields an
        // empty filter instead of an error; the bare header "db.ColFilter" also gives one.
        if (parts.length == 1 || !parts[0].equals("db.ColFilter") || ((parts.length - 1) % 4) != 0) {
            return new ColumnFilter(0);
        }
        ColumnFilter cf = new ColumnFilter((parts.length - 1) / 4);
        Rule r;
        // Each pass reads four fields: three ++i inside the body plus the loop's own increment.
        for (int i = 1, s = parts.length - 4; i <= s; ++i) {
            r = new Rule();
            // Integer.valueOf throws NumberFormatException for a non-numeric column or type, and
            // parse does not catch it.
            r.column = Integer.valueOf(parts[i]);
            ++i;
            r.type = Integer.valueOf(parts[i]);
            ++i;
            if (parts[i].equals("null")) {
                r.low = null;
            } else {
                r.low = parts[i];
            }
            ++i;
            if (parts[i].equals("null")) {
                r.high = null;
            } else {
                r.high = parts[i];
            }
            // A stored "null#null" pair has no bounds, so putRule drops it instead of adding it.
            cf.putRule(r);
        }
        return cf;
    }

    public final void putRule(Rule r) {
        // Clearing both bounds is how a caller removes a column's rule through putRule.
        if (r.high == null && r.low == null) {
            rules.remove(Integer.valueOf(r.column));
        } else {
            // Stores the passed object itself, while getRule hands out copies.
            rules.put(r.column, r);
        }
        cachedWhere = null;
    }

    public final void removeRule(int column) {
        rules.remove(Integer.valueOf(column));
        cachedWhere = null;
    }

    public final Rule getRule(int column) {
        Rule r = rules.get(column);
        // Returns a copy, so edits reach the filter only through putRule, which also clears
        // cachedWhere.
        return r != null ? r.copy() : null;
    }


    //TODO: move to another place, as not the ColumnFilter is responsible for columns.
    public static int columnType(String datatype) {
        // float, int and rating share the numeric code 0; any other datatype gives -1, which
        // buildWhere treats as numeric.
        switch (datatype) {
            case "float":
            case "int":
            case "rating":
                return 0;
            case "text":
                return 4;
            case "enumeration":
                return 3;
            case "datetime":
                return 2;
            case "bool":
                return 1;
        }
        return -1;
    }

}
