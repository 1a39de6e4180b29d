/*
 * Shows a browsable catalog of categories and events, one level at a time, with mParent as the
 * shared state that picks the level. getUrl gives the download address, and refreshCache parses
 * the downloaded JSON on the download thread and writes every valid entry to CachePidTable.
 * loadCatalogFromCache then reads that level's categories and events into two cursor adapters
 * stacked in the MergeAdapter built by customizeAdapters. Tapping a category moves down and
 * onBackPressed moves up, and both reload from the cache without a new download. customizeAdapters
 * has to run before loading does anything.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.pritelor.core.auth.Auth;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ViewUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The multi-event catalog: the categories then the events of the current level. A category opens
 * its own level, Back returns to the level above, an event is picked (it becomes the selected pid).
 * The catalog comes from CONFIG_multi_event_catalog_url (relative: on the API domain), a JSON array of entries
 * {"pid", "name", "original_code", "thumb_image", "parent", "is_category"}, and is kept in
 * CachePidTable.
 */
public class MultiEventPicker_F extends AbsMultiEventPicker_F {

    private static final String TAG = MultiEventPicker_F.class.getSimpleName();

    /**
     * The category shown, "" for the top level.
     */
    private String mParent = "";

    /**
     * Both adapters stay null until customizeAdapters runs, and loadCatalogFromCache and
     * onDestroyView check for that.
     */
    private CategoryCursorAdapter mCategoryAdapter;
    private PidCursorAdapter mPidAdapter;

    /**
     * @return the catalog's url; a relative one is on the API domain
     */
    @Override
    protected String getUrl() {
        // A missing or empty setting is returned as it is, null or "", and is not resolved against
        // the authority.
        String url = Settings.getString("CONFIG_multi_event_catalog_url", null);
        return TextUtils.isEmpty(url) ? url : Auth.sharedInstance().getDefaultAuthority().getWebServiceUrl(url);
    }

    @Override
    public void customizeAdapters(Context context, MergeAdapter mergeAdapter) {
        // A tapped category row carries its Pid as tag, and its pid becomes the new mParent before
        // the level is reloaded from the cache.
        mCategoryAdapter = new CategoryCursorAdapter(context, R.layout.row_1line, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Pid category = (Pid) view.getTag();
                // A row with no tag leaves the current level unchanged.
                if (category != null) {
                    mParent = category.getPid();
                    loadCatalogFromCache(view.getContext().getApplicationContext());
                }
            }
        });
        // onPidClickListener comes from the base class, so what picking an event does is decided
        // there.
        mPidAdapter = new PidCursorAdapter(context, onPidClickListener);
        // The order of these two calls puts the categories above the events in the list.
        mergeAdapter.addAdapter(mCategoryAdapter);
        mergeAdapter.addAdapter(mPidAdapter);
    }

    @Override
    public void loadCatalogFromCache(Context context) {
        // Returns early before the adapters exist or once the fragment's view is gone, so a late
        // cache load does not touch a list that no longer exists.
        if (mCategoryAdapter == null || getView() == null) {
            return;
        }
        CachePidTable table = CachePidTable.getInstance(context);
        // Two queries on the same parent, where true selects categories and false selects events.
        Cursor categories = table.getPids(mParent, true);
        Cursor pids = table.getPids(mParent, false);
        // changeCursor closes the cursor it replaces, so each reload releases the previous level's
        // cursors.
        mCategoryAdapter.changeCursor(categories);
        mPidAdapter.changeCursor(pids);

        // For example, 0 categories and 3 events gives 3 > 0 and SUCCESS, and only a level with
        // neither is EMPTY.
        mLoadState = categories.getCount() + pids.getCount() > 0 ? State.SUCCESS : State.EMPTY;
        updateStatusIndicator();
    }

    /**
     * Runs on the download thread.
     */
    @Override
    public void refreshCache(Context context, String handledData) {
        try {
            // A body that is not a JSON array throws here, is logged below, and the cache stays as
            // it was.
            JSONArray entries = new JSONArray(handledData);
            List<Pid> pids = new ArrayList<Pid>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                // Skips items that are not objects or have no pid.
                if (entry == null || TextUtils.isEmpty(entry.optString("pid"))) {
                    continue;
                }
                // is_category counts when it is boolean true, 1, "1" or "true". For example, 0,
                // false or a missing key (String.valueOf(null) is "null") makes an event. A
                // missing parent becomes "", which places the entry on the top level.
                Object category = entry.opt("is_category");
                pids.add(new Pid(entry.optString("pid"), entry.optString("name", null),
                        entry.optString("original_code", null), entry.optString("thumb_image", null),
                        entry.optString("parent", ""),
                        Boolean.TRUE.equals(category) || "1".equals(String.valueOf(category))
                                || "true".equals(String.valueOf(category))));
            }
            // Only entries that survived the checks are passed on, so an array with no valid
            // entries passes an empty list.
            CachePidTable.getInstance(context).replaceAll(pids);
        } catch (JSONException e) {
            Log.e(TAG, "refreshCache", e);
        }
    }

    /**
     * @return true when Back went up to the level above
     */
    public boolean onBackPressed() {
        // At the top level Back is not consumed, and the host handles it.
        if (TextUtils.isEmpty(mParent)) {
            return false;
        }
        Pid category = CachePidTable.getInstance(getApplicationContext()).getPid(mParent);
        // If the current category is gone from the cache or has no parent, Back returns to the top
        // level.
        mParent = category == null || category.getParent() == null ? "" : category.getParent();
        loadCatalogFromCache(getApplicationContext());
        return true;
    }

    @Override
    public void onDestroyView() {
        // Both adapters are created together, so checking one covers both, and passing null closes
        // their cursors.
        if (mCategoryAdapter != null) {
            mCategoryAdapter.changeCursor(null);
            mPidAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    /**
     * Event rows; each row's tag is its Pid.
     */
    private static class PidCursorAdapter extends ResourceCursorAdapter {

        private final View.OnClickListener mOnClickListener;

        PidCursorAdapter(Context context, View.OnClickListener onClickListener) {
            super(context, R.layout.row_1line, null, 0);
            mOnClickListener = onClickListener;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Pid pid = new Pid(cursor);
            view.setTag(pid);
            view.setOnClickListener(mOnClickListener);

            ((TextView) view.findViewById(R.id.title)).setText(pid.toString());
            ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            thumbnail.setVisibility(View.VISIBLE);
            // Falls back to the generic placeholder for the event's thumbnail.
            ImageUtil.PopulateImageView.with(thumbnail, pid.getThumbImage())
                    .placeholder(ViewUtil.PLACEHOLDER_TYPE.GENERIC)
                    .run();
        }
    }
}
