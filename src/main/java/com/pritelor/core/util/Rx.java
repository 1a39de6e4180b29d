package com.pritelor.core.util;

import android.content.Context;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;

/**
 * More relevant name for getting a string resource
 * or pluralization from a resource.
 */
public final class Rx {

    /**
     * Must be set through initialize before any other call.
     */
    private static Context sContext;

    public static void initialize(final Context context) {
        sContext = context;
    }

    /**
     * @param stringRes       mandatory
     * @param numberOfObjects mandatory
     */
    public static String plural(@PluralsRes final int stringRes, final int numberOfObjects) {
        // The count both picks the plural form and fills the format argument, e.g. 3 with "%d
        // items" gives "3 items".
        return sContext.getResources().getQuantityString(stringRes, numberOfObjects, numberOfObjects);
    }

    /**
     * @param stringRes       mandatory
     * @param numberOfObjects mandatory
     */
    public static  String plural(@PluralsRes final int stringRes, final long numberOfObjects) {
        // The int cast only chooses the plural form. The full long is still used as the format
        // argument.
        return sContext.getResources().getQuantityString(stringRes, (int)numberOfObjects, numberOfObjects);
    }

    /**
     * @param res mandatory
     */
    public static String s(@StringRes final int res) {
        return sContext.getString(res);
    }

    /**
     * Wraps String.format(getString(res), params);
     *
     * @param res    mandatory
     * @param params mandatory
     */
    public static String fmt(@StringRes final int res, Object... params) {
        return String.format(s(res), params);
    }

}
