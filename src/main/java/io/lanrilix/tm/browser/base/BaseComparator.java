/*
 * Helpers for comparators that can sort either way. The direction is stored as asc = 1 or -1, and
 * each helper puts empty values at a fixed end when emptyLast is set.
 */
package io.lanrilix.tm.browser.base;

import android.text.TextUtils;

import java.nio.charset.Charset;

public class BaseComparator {
    protected int asc;

    public BaseComparator(boolean asc) {
        // Storing the direction as +1 or -1 lets a result be flipped by multiplying, as compareInt
        // does.
        this.asc = asc ? 1 : -1;
    }

    /**
     * Uses the direction given to the constructor.
     */
    protected final int compareString(String o1, String o2, boolean emptyLast) {
        return compareString(o1, o2, emptyLast, asc == 1 ? true : false);
    }

    /**
     * With emptyLast, an empty string counts as null and nulls sort last in either direction. Without
     * it, nulls sort first ascending and last descending.
     */
    protected final int compareString(String o1, String o2, boolean emptyLast, boolean asc) {
        if (emptyLast && TextUtils.isEmpty(o1)) {
            o1 = null;
        }

        if (emptyLast && TextUtils.isEmpty(o2)) {
            o2 = null;
        }

        if (o1 == null && o2 != null) {
            // Example: ("", "b") with emptyLast set gives 1 in either direction, and (null, "b")
            // without it gives -1 ascending.
            return !emptyLast && asc ? -1 : 1;
        }

        if (o2 == null && o1 != null) {
            return !emptyLast && asc ? 1 : -1;
        }

        if (o1 == null && o2 == null) {
            return 0;
        }

        Charset charset = Charset.forName("UTF-8");
        String v1 = new String(charset.encode(o1).array());
        String v2 = new String(charset.encode(o2).array());

        // The comparison ignores case. Example: "apple" and "Banana" gives a negative number
        // ascending and a positive one descending.
        return v1.compareToIgnoreCase(v2) * (asc ? 1 : -1);
    }

    /**
     * With emptyLast, a zero sorts after any positive value. Example: (0, 5) gives 1, so 0 follows 5
     * in both directions.
     */
    protected final int compareInt(int o1, int o2, boolean emptyLast) {
        if (emptyLast && o1 == 0 && o2 > 0) {
            return 1;
        }

        if (emptyLast && o1 > 0 && o2 == 0) {
            return -1;
        }

        // Example: (3, 7) gives -4 ascending and 4 descending. When both values are 0, the result
        // is 0.
        return (o1 - o2) * asc;
    }

    protected final int compareLong(long o1, long o2, boolean emptyLast) {
        return compareLong(o1, o2, emptyLast, asc == 1 ? true : false);
    }

    /**
     * Unlike compareInt, it returns only -1, 0 or 1, using comparisons instead of subtraction.
     * Example: (10, 20) ascending gives -1.
     */
    protected final int compareLong(long o1, long o2, boolean emptyLast, boolean asc) {
        if (emptyLast && o1 == 0 && o2 > 0) {
            return 1;
        }

        if (emptyLast && o1 > 0 && o2 == 0) {
            return -1;
        }

        if (o1 == o2) {
            return 0;
        }

        if (o1 < o2) {
            return asc ? -1 : 1;
        }

        return asc ? 1 : -1;
    }
}
