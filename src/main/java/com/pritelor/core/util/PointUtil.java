package com.pritelor.core.util;

import android.graphics.Point;
import android.support.annotation.Nullable;

public final class PointUtil {

    private PointUtil() {
    }

    /**
     * A null point equals a (0, 0) point.
     */
    public static boolean nullOrZeroEquals(@Nullable Point one, @Nullable Point two) {
        int x1 = one == null ? 0 : one.x;
        int y1 = one == null ? 0 : one.y;
        int x2 = two == null ? 0 : two.x;
        int y2 = two == null ? 0 : two.y;
        return x1 == x2 && y1 == y2;
    }

    /**
     * @return the point for two integer strings, or null when either is missing or not a number
     */
    @Nullable
    public static Point intFromStrings(@Nullable String x, @Nullable String y) {
        if (x == null || y == null) {
            return null;
        }
        try {
            return new Point((int) Double.parseDouble(x.trim()), (int) Double.parseDouble(y.trim()));
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
