package com.pritelor.core.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;

public class ArrayUtil {

    /**
     * @return a new array with value appended; a null array counts as empty
     */
    @NonNull
    public static String[] add(@Nullable String[] array, @Nullable String value) {
        String[] result = array == null ? new String[1] : Arrays.copyOf(array, array.length + 1);
        result[result.length - 1] = value;
        return result;
    }

    public static boolean contains(@Nullable String[] array, @Nullable String value) {
        if (array != null) {
            for (String item : array) {
                if (item == null ? value == null : item.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null array equals an empty one; otherwise the elements are compared deeply.
     */
    public static boolean nullOrEmptyDeepEquals(@Nullable Object[] one, @Nullable Object[] two) {
        if (one == null || one.length == 0) {
            return two == null || two.length == 0;
        }
        return two != null && Arrays.deepEquals(one, two);
    }
}
