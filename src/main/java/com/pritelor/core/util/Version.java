/*
 * Parses a dotted version string into integer parts once, in the constructor. compareTo orders
 * versions by comparing those parts from left to right, and toString returns the text as given,
 * which is empty for null.
 */
package com.pritelor.core.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A dotted version string such as "2.1.57", compared part by part as numbers.
 */
public class Version implements Comparable<Version> {

    @NonNull
    private final String mVersion;
    @NonNull
    private final int[] mParts;

    public Version(@Nullable String version) {
        mVersion = version == null ? "" : version;
        String[] parts = mVersion.length() == 0 ? new String[0] : mVersion.split("\\.");
        mParts = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Only the leading digits of each part count, so "57beta" contributes 57.
            mParts[i] = StringUtil.intValue(parts[i].replaceAll("[^0-9].*$", ""), 0);
        }
    }

    @Override
    public int compareTo(@NonNull Version other) {
        // A part that one version lacks counts as 0, so "2.1" equals "2.1.0" and is lower than
        // "2.1.1".
        for (int i = 0, count = Math.max(mParts.length, other.mParts.length); i < count; i++) {
            int mine = i < mParts.length ? mParts[i] : 0;
            int theirs = i < other.mParts.length ? other.mParts[i] : 0;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return mVersion;
    }
}
