/*
 * Static view helpers: a type-checked findViewById that logs a mismatch together with a
 * tab-indented dump of the searched hierarchy, plus lookups up through parents and to the hosting
 * Activity.
 */
package com.pritelor.core.util;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Useful simple helpers
 */
public final class ViewUtil {

    /**
     * Runs the raw findViewById with a trace.
     *
     * @param expectedClass optional checks the type of view found
     * @return the view, or null if it is missing or of the wrong type
     */
    @Nullable
    public static View checkedViewById(
            @NonNull final ViewGroup view,
            final int resId,
            @Nullable final Class<?> expectedClass) {
        final View result = view.findViewById(resId);
        if ((null != result) && (null != expectedClass)) {
            // On a type mismatch the view is treated as missing and null is returned; the
            // hierarchy dump is built only when shouldLimitLogging reports the message as new, and
            // travels as the message of a fresh Throwable.
            if (!expectedClass.isInstance(result)) {
                final String msg = "Expected " + expectedClass.getName() + " got " + result.getClass().getName() + " for " +
                        view.getResources().getResourceEntryName(resId);
                if (!Log.shouldLimitLogging(view, msg, null)) {
                    Log.e(view, msg, new Throwable(getHierarchyString(view)));
                }
                return null;
            }
        }
        return result;
    }

    /**
     * Depth-first with each parent before its children, one line per view indented one tab per
     * level, so a grandchild of the root starts with two tabs.
     */
    private static void logHierarchy(
            @NonNull final View view,
            @NonNull final StringBuffer sb,
            final int level) {
        for (int ii = 0; ii < level; ++ii) {
            sb.append("\t");
        }
        sb.append(view.toString());
        sb.append("\n");
        if (view instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) view;
            int cnt = vg.getChildCount();
            for (int ii = 0; ii < cnt; ++ii) {
                logHierarchy(vg.getChildAt(ii), sb, level + 1);
            }
        }
    }

    @NonNull
    public static String getHierarchyString(@NonNull final View view) {
        final StringBuffer sb = new StringBuffer();
        logHierarchy(view, sb, 0);
        return sb.toString();
    }

    /**
     * Returns the view itself when it already matches cls, and null once a parent is not a View,
     * as at the root.
     */
    @Nullable
    public static View getParentWithClass(@Nullable View view, @NonNull final Class cls) {
        while ((null != view) && !cls.isInstance(view)) {
            view = (view.getParent() instanceof View) ? (View) view.getParent() : null;
        }
        return view;
    }

    @Nullable
    public static Activity getActivity(@Nullable final View view) {
        if (null != view) {
            final Context context = view.getContext();
            // Only a context that is itself an Activity counts; a ContextWrapper around one gives
            // null.
            if (context instanceof Activity) {
                return (Activity) context;
            }
        }
        return null;
    }
}
