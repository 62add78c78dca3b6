package app.util;

import java.util.Comparator;

/**
 * Orders strings so that embedded numbers compare by value, e.g. "a2" before "a10". Objects are
 * compared by their toString.
 */
public class NaturalOrderComparator implements Comparator {

    /**
     * Both arguments start at a digit. Returns -1 or +1 when one run of digits is shorter,
     * otherwise the sign of the first differing digit, e.g. "123" vs "129" gives -1.
     */
    int compareRight(String a, String b) {
        int bias = 0;
        int ia = 0;
        int ib = 0;

        // The longest run of digits wins.  That aside, the greatest
        // value wins, but we can't know that it will until we've scanned
        // both numbers to know that they have the same magnitude, so we
        // remember it in BIAS.
        for (; ; ia++, ib++) {
            char ca = charOrZero(a, ia);
            char cb = charOrZero(b, ib);

            if (!Character.isDigit(ca) && !Character.isDigit(cb)) {
                return bias;
            } else if (!Character.isDigit(ca)) {
                return -1;
            } else if (!Character.isDigit(cb)) {
                return +1;
            } else if (ca < cb) {
                if (bias == 0) {
                    bias = -1;
                }
            } else if (ca > cb) {
                if (bias == 0)
                    bias = +1;
            } else if (ca == 0 && cb == 0) {
                return bias;
            }
        }
    }

    /**
     * Returns 0 past the end, which acts as a terminator that both loops test.
     */
    static char charOrZero(String s, int i) {
        return i >= s.length() ? 0 : s.charAt(i);
    }

    @Override
    public int compare(Object o1, Object o2) {

        String a = o1.toString();
        String b = o2.toString();

        int ia = 0, ib = 0;
        int nza = 0, nzb = 0;
        char ca, cb;
        int result;

        // Each pass skips leading spaces and zeros on both sides, compares a run of digits if both
        // sides are at one, and otherwise compares one character.
        while (true) {
            // only count the number of zeroes leading the last number compared
            nza = nzb = 0;

            ca = charOrZero(a, ia);
            cb = charOrZero(b, ib);

            // skip over leading spaces or zeros
            while (Character.isSpaceChar(ca) || ca == '0') {

                if (ca == '0') {
                    nza++;
                } else {
                    // only count consecutive zeroes
                    nza = 0;
                }

                ca = charOrZero(a, ++ia);
            }

            while (Character.isSpaceChar(cb) || cb == '0') {
                if (cb == '0') {
                    nzb++;
                } else {
                    // only count consecutive zeroes
                    nzb = 0;
                }

                cb = charOrZero(b, ++ib);
            }

            // process run of digits
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                if ((result = compareRight(a.substring(ia), b.substring(ib))) != 0) {
                    return result;
                }
            }

            // When both strings are used up, the one with more leading zeros on its last number
            // sorts after, e.g. "a01" after "a1".
            if (ca == 0 && cb == 0) {
                // The strings compare the same.  Perhaps the caller
                // will want to call strcmp to break the tie.
                return nza - nzb;
            }

            if (ca < cb) {
                return -1;
            } else if (ca > cb) {
                return +1;
            }

            ++ia;
            ++ib;
        }

    }

}
