// Stand-in for the maker's common library: splitting an array in two halves.
package org.jalrenor.common;

import java.util.Arrays;

public class ArrayUtils {

    /**
     * The first half; of an odd length, the smaller half.
     */
    public static String[] getFirstHalfOfArray(String[] array) {
        return Arrays.copyOfRange(array, 0, array.length / 2);
    }

    /**
     * The rest after the first half.
     */
    public static String[] getSecondHaltOfArray(String[] array) {
        return Arrays.copyOfRange(array, array.length / 2, array.length);
    }
}
