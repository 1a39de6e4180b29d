package com.pritelor.core.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.model.DataObject;

/**
 * Pairs a type helper with the field name its entries use in a sync request and response.
 */
public class SyncObjInfo {
    private final DataObject mHelper;
    private final String mFieldName;

    public SyncObjInfo(@NonNull DataObject helper, @NonNull String fieldName) {
        mHelper = helper;
        mFieldName = fieldName;
    }

    @NonNull
    public DataObject getHelper() {
        return mHelper;
    }

    @NonNull
    public String getFieldName() {
        return mFieldName;
    }

    /**
     * True if one of the infos is for the same type as the helper. A null array contains nothing.
     */
    public static boolean containsHelper(@Nullable SyncObjInfo[] infos, @NonNull DataObject helper) {
        if (infos != null) {
            for (SyncObjInfo info : infos) {
                if (info.mHelper.getClass() == helper.getClass()) {
                    return true;
                }
            }
        }
        return false;
    }
}
