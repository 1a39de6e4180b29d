/*
 * Counts the unsynced leads in the local store and queues the lead-sync action through
 * CoreActions, with no activity or listener, from one lazily created shared instance.
 */
package com.selbero.azimov.services;

import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.FilterSet;
import com.pritelor.core.model.Lead;

/**
 * Sync of the leads the user collected.
 */
public class LeadSyncApi {
    private static LeadSyncApi sInstance;

    public static synchronized LeadSyncApi getInstance() {
        if (sInstance == null) {
            sInstance = new LeadSyncApi();
        }
        return sInstance;
    }

    public int numOfUnSyncedLeads() {
        FilterSet filters = new FilterSet();
        // Only the synced flag is set, so the count covers every lead not yet synced.
        filters.synced = false;
        return Lead.helper().listForFilters(filters, DataObject.Sort.SORT_NONE).length;
    }

    public void syncLeads() {
        CoreActions.enqueue(null, AuthAction.Type.ACTION_LEADGEN_SYNC, Lead.helper(), null);
    }
}
