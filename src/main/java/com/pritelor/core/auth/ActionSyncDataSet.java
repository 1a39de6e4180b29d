package com.pritelor.core.auth;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.pritelor.core.model.DataSet;
import com.pritelor.core.model.DataSetCategory;

/**
 * Syncs the catalog of data sets (events), all of them or those of one category.
 */
public class ActionSyncDataSet extends AuthAction {
    private final DataSetCategory mCategory;

    public ActionSyncDataSet(@Nullable Activity activity, @Nullable DataSetCategory category,
                             @Nullable IListener listener) {
        super(activity, Type.ACTION_SYNC, DataSet.helper(), listener);
        mCategory = category;
    }

    @Nullable
    public DataSetCategory getDataSetCategory() {
        return mCategory;
    }
}
