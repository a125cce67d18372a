/*
 * Treats a long as a set of up to 63 on/off tags, where tag position n has the bit value from the
 * flags table (position 1 is 1, position 3 is 4). add, remove and contain all resolve the position
 * through getValue and test it with hasFlags, so they agree on what is set. Positions outside
 * 1..63 resolve to 0, which is never reported as contained and leaves values unchanged.
 */
package com.velsavan.kit;

import java.util.HashMap;

public class TagKit {
    // Maps a 1-based position to its bit value
    private static final HashMap<Integer, Long> flags = new HashMap<>() {{
        put(1, 1L);
        put(2, 2L);
        put(3, 4L);
        put(4, 8L);
        put(5, 16L);
        put(6, 32L);
        put(7, 64L);
        put(8, 128L);
        put(9, 256L);
        put(10, 512L);
        put(11, 1024L);
        put(12, 2048L);
        put(13, 4096L);
        put(14, 8192L);
        put(15, 16384L);
        put(16, 32768L);
        put(17, 65536L);
        put(18, 131072L);
        put(19, 262144L);
        put(20, 524288L);
        put(21, 1048576L);
        put(22, 2097152L);
        put(23, 4194304L);
        put(24, 8388608L);
        put(25, 16777216L);
        put(26, 33554432L);
        put(27, 67108864L);
        put(28, 134217728L);
        put(29, 268435456L);
        put(30, 536870912L);
        put(31, 1073741824L);
        put(32, 2147483648L);
        put(33, 4294967296L);
        put(34, 8589934592L);
        put(35, 17179869184L);
        put(36, 34359738368L);
        put(37, 68719476736L);
        put(38, 137438953472L);
        put(39, 274877906944L);
        put(40, 549755813888L);
        put(41, 1099511627776L);
        put(42, 2199023255552L);
        put(43, 4398046511104L);
        put(44, 8796093022208L);
        put(45, 17592186044416L);
        put(46, 35184372088832L);
        put(47, 70368744177664L);
        put(48, 140737488355328L);
        put(49, 281474976710656L);
        put(50, 562949953421312L);
        put(51, 1125899906842624L);
        put(52, 2251799813685248L);
        put(53, 4503599627370496L);
        put(54, 9007199254740992L);
        put(55, 18014398509481984L);
        put(56, 36028797018963968L);
        put(57, 72057594037927936L);
        put(58, 144115188075855872L);
        put(59, 288230376151711744L);
        put(60, 576460752303423488L);
        put(61, 1152921504606846976L);
        put(62, 2305843009213693952L);
        put(63, 4611686018427387904L);
    }};

    
    public static long remove(long value, int position) {
        long flagValue = getValue(position);
        // Subtracting only when the bit is set keeps other bits intact; remove(7, 2) gives 5,
        // remove(5, 2) gives 5.
        return hasFlags(value, flagValue) ? value - flagValue : value;
    }

    
    public static boolean contain(long value, int position) {
        return hasFlags(value, getValue(position));
    }

    
    public static long getValue(int position) {
        // The table holds positions 1..63 only, so the sign bit is never used as a tag.
        if (flags.containsKey(position)) {
            return flags.get(position);
        } else {
            return 0;
        }
    }

    
    public static long add(long value, int position) {
        long flagValue = getValue(position);
        // Adding only when the bit is absent avoids a carry into the next bit; add(5, 2) gives 7,
        // add(7, 2) stays 7.
        return hasFlags(value, flagValue) ? value : value + flagValue;
    }

    private static boolean hasFlags(long state, long value) {
        long i = state & value;
        // The i != 0 test makes a zero flag never count as present, and i == value requires every
        // bit of value to be set in state.
        return i != 0 && i == value;
    }
}
