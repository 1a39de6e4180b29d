/*
 * Base for list screens that show a catalog loaded from a URL, cached locally and refreshed in the
 * background. initDataset builds the MergeAdapter through the subclass's customizeAdapters, then
 * loadCatalog picks a path. It either reads the cache, records failure or downloads a fresh copy,
 * which it stores and reads back from the cache. mLoadState holds the screen state, and
 * updateStatusIndicator maps it to the empty-view message and optional login button. Subclasses
 * supply the cache parsing and writing, the adapter contents and, optionally, a default URL.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.MultiEventCategory;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.baseDb.CacheRecordTable;
import com.selbero.azimov.multievent.MultiEventPidSelectedListener;
import com.selbero.azimov.multievent.OnPidSelectedListener;
import com.selbero.azimov.services.StringRequest;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ViewUtil;

/**
 * Subclasses must implement loadCatalogFromCache, customizeAdapters and refreshCache.
 */
abstract public class AbsMultiEventPicker_F extends AzimovList_F {

    /**
     * Rebuilt on each setupAdapters call, so every call gives the list a new adapter.
     */
    private MergeAdapter mMergeAdapter;

    /**
     * Set in onCreateView; updateStatusIndicator looks its own views up again from getView instead
     * of using these fields.
     */
    protected View emptyLayout;
    protected TextView emptyText;
    protected Button button;

    public static final String EXTRA_URL = "EXTRA_URL";

    private static final String TAG = "com.selbero.azimov.fragments.AbsMultiEventPicker_F";

    /**
     * Starts as LOADING. onError changes the state only while it is still LOADING.
     */
    protected State mLoadState = State.LOADING;

    /**
     * Created in onAttach, so it is set before any list row can be clicked.
     */
    protected OnPidSelectedListener mOnPidSelectedListener;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.multieventpicker, container, false);

        button = (Button) v.findViewById(R.id.extra_button);
        emptyLayout = v.findViewById(R.id.empty_layout);
        emptyText = (TextView) v.findViewById(R.id.empty_text);

        return v;
    }

    /**
     * Order matters: the click listener and adapter exist before loading starts, because a cache
     * load may populate the adapter at once.
     */
    @Override
    protected void initDataset (){

        init();

        // setup the adapters
        setupAdapters(getActivity());

        // A non-empty EXTRA_URL argument takes priority over getUrl.
        String url = null;
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString(EXTRA_URL);
        }
        if (TextUtils.isEmpty(url)){
            url = getUrl();
        }

        loadCatalog(getActivity().getApplicationContext(), url);
    }

    /**
     * Shows the current state, LOADING at first, once the base view is initialized.
     */
    @Override
    protected void initView(){
        super.initView();
        updateStatusIndicator();
    }

    /**
     * onPidClickListener CLick listener for when an item is clicked
     */
    protected View.OnClickListener onPidClickListener;

    /**
     * Builds the listener rows use; it reads the Pid from the clicked view's tag and ignores views
     * with no tag or no selection listener.
     */
    protected void init (){

        onPidClickListener = new View.OnClickListener() {

            @Override
            public void onClick (View view){

                if (mOnPidSelectedListener != null) {

                    Pid p = (Pid) view.getTag();

                    if (p != null) {

                        mOnPidSelectedListener.onPidSelected(p);

                    }
                }
            }
        };

    }

    /**
     * Path selection: no URL means cache only. Offline with no cached record sets FAILED; offline
     * with a record reads the cache. Online, an existing record is shown first, and a download
     * follows when CacheRecordTable reports the record expired. Example: online, cached and
     * expired shows the old data now and refreshes it later.
     */
    protected void loadCatalog(final Context context, final String url) {

        /*
            Url not set
         */
    	if (TextUtils.isEmpty(url)) {

			loadCatalogFromCache(context);

            /*
                Not connected to the internet
             */
		} else if (!NetworkUtil.isInternetConnected()) {

            /*
                No cache available
             */
			if (!CacheRecordTable.getInstance(context).hasRecord(url)) {

				mLoadState = State.FAILED;
				updateStatusIndicator();

			} else {

				loadCatalogFromCache(context);

			}

		} else {

            /*
                Load from cache
             */
			if (CacheRecordTable.getInstance(context).hasRecord(url)) {

				loadCatalogFromCache(context);

			}

            /*
                Download the newest version
             */
			if (CacheRecordTable.getInstance(context).isExpired(url)) {

				downloadCatalog(url);

			}

		}
    }

    /**
     * Called on the calling thread, and by the download path on the UI thread. It must read what
     * refreshCache stored.
     */
    public abstract void loadCatalogFromCache (final Context context);


    /**
     * Receives the new adapter before it is attached to the list; subclasses add their sections
     * here.
     */
    abstract public void customizeAdapters(final Context context, final MergeAdapter mergeAdapter);

    protected void setupAdapters(final Context context){

        mMergeAdapter = new MergeAdapter();
        customizeAdapters(context, mMergeAdapter);

        setListAdapter(mMergeAdapter);

    }

    /**
     * Default is no URL, which makes loadCatalog use the cache only.
     */
    protected String getUrl(){
        return null;
    }

    /**
     * Runs a StringRequest on a new Thread, so both callbacks may run off the UI thread. UI
     * changes are posted through runOnUiThread only while the fragment is attached to an activity.
     */
    protected void downloadCatalog(final String url) {

        /*
            Not defined, nothing to download
        */
        if (TextUtils.isEmpty(url)) {

            return;

        }

        Thread backgroundThread = new Thread(new StringRequest(url, new StringRequest.OnStringRequestListener(){
            @Override
            public void onError(String errorMsg) {

                if (! isDetached()) {

                    final Activity activity = getActivity();
                    if (activity != null) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                    // A failure does not overwrite a state that has already moved
                                    // past LOADING.
                                    if (mLoadState == State.LOADING){

                                        mLoadState = State.FAILED;
                                        updateStatusIndicator();

                                    }

                            }
                        });

                    }

                }

            }

            // Writes the cache and its timestamp through the application-level Controller context,
            // so the cache is updated even after the fragment is gone.
            @Override
            public void onSuccess(String handledData, String url) {

                Context context = Controller.getContext();
                if (context != null) {

                    /* set cache and update timestamp */
                    refreshCache(context, handledData);
                    // Updating the timestamp after writing the data marks the record fresh for the
                    // next isExpired check.
                    CacheRecordTable.getInstance(context).updateTimeStamp(url);

                    if (! isDetached()) {

                        final Activity activity = getActivity();
                        if (activity != null) {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The screen is refreshed by reading the cache again, not by
                                    // parsing handledData directly.
                                    loadCatalogFromCache(activity.getApplicationContext());

                                }
                            });

                        }

                    }

                }

            }
        }));


        backgroundThread.start();

    }

    abstract public void refreshCache(Context context, String handledData);


    /**
     * Screen states shown by updateStatusIndicator. Only AUTH_REQUIRED shows the button, and only
     * SUCCESS hides the empty layout.
     */
    public enum State {

        LOADING,
        AUTH_REQUIRED,
        FAILED,
        EMPTY,
        LOC_WAIT,
        SUCCESS

    }

    /**
     * Does nothing once the fragment's view is gone. getString throws IllegalStateException when
     * the fragment is not attached, and that is caught and logged here.
     */
    protected void updateStatusIndicator() {

        View root = getView();
        if (root == null) {
            return;
        }
        // Views are looked up from the current root each time, so this works after the view is
        // recreated.
        Button button = (Button)root.findViewById(R.id.extra_button);
        View emptyLayout = root.findViewById(R.id.empty_layout);
        TextView emptyText = (TextView)root.findViewById(R.id.empty_text);
        try {

            switch (mLoadState) {

                case LOADING:
                    emptyLayout.setVisibility(View.VISIBLE);
                    button.setVisibility(View.INVISIBLE);
                    emptyText.setText(getString(R.string.loading)+"...");
                    break;

                case AUTH_REQUIRED:
                    // The login button opens AttendeeAuthentication_Activity; a new click listener
                    // is set on each AUTH_REQUIRED update.
                    emptyLayout.setVisibility(View.VISIBLE);
                    button.setVisibility(View.VISIBLE);
                    button.setText(getString(R.string.login).toUpperCase());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(getActivity(), AttendeeAuthentication_Activity.class);
                            startActivity(intent);

                        }

                    });
                    emptyText.setText(getString(R.string.multievent_picker_authentication_required));
                    break;

                case FAILED:
                    emptyLayout.setVisibility(View.VISIBLE);
                    button.setVisibility(View.INVISIBLE);
                    emptyText.setText(getString(R.string.multievent_picker_update_error_msg));
                    break;

                case EMPTY:
                    emptyLayout.setVisibility(View.VISIBLE);
                    button.setVisibility(View.INVISIBLE);
                    emptyText.setText(getString(R.string.multievent_picker_empty_msg));
                    break;

                case LOC_WAIT:
                    emptyLayout.setVisibility(View.VISIBLE);
                    button.setVisibility(View.INVISIBLE);
                    emptyText.setText(getString(R.string.multievent_picker_location_wait));
                    break;

                case SUCCESS:
                    emptyLayout.setVisibility(View.GONE);
                    button.setVisibility(View.INVISIBLE);
                    break;

            }

        } catch (IllegalStateException e) {

            Log.e(TAG, "updateStatusIndicator", e);

        }

    }

    /**
     * Listener bound to the activity being attached.
     */
    @Override
    public void onAttach (Activity activity){
        super.onAttach(activity);

        mOnPidSelectedListener = new MultiEventPidSelectedListener(getActivity());

    }

    /**
     * Binds each cursor row to a MultiEventCategory view with thumbnail and title. An optional
     * section header appears above the first row.
     */
    protected static class CategoryCursorAdapter extends ResourceCursorAdapter{

        /**
         * Null when the three-argument constructor is used, which disables the header.
         */
        private String mHeaderTitle;
        private View.OnClickListener mOnClickListener;

        public CategoryCursorAdapter(Context context, int layout, Cursor c, View.OnClickListener onClickListener) {
            super(context, layout, c);

            mOnClickListener = onClickListener;
        }

        public CategoryCursorAdapter(Context context, int layout, String headerTitle, Cursor c, View.OnClickListener onClickListener) {
            this(context, layout, c, onClickListener);

            mHeaderTitle = headerTitle;

        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {

            // The category is stored as the view's tag so the shared click listener can find which
            // row was clicked.
            MultiEventCategory category = new MultiEventCategory(cursor);
            v.setTag(category);
            v.setOnClickListener(mOnClickListener);

            ImageView thumbnail = (ImageView)v.findViewById(R.id.thumbnail);
            thumbnail.setVisibility(View.VISIBLE);

            ImageUtil.PopulateImageView
                    .with(thumbnail, category.getThumbImage())
                    .placeholder(ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.GENERIC))
                    .run();

            TextView title = (TextView)v.findViewById(R.id.title);
            title.setText(category.toString());

            LinearLayout header = (LinearLayout)v.findViewById(R.id.header_layout);
            // Layouts without a header_layout view skip header handling.
            if (header != null) {

                // Rows are recycled, so old header views are cleared before deciding again.
                header.removeAllViews();
                // Only cursor position 0 gets the header, and only when a title is set. Every
                // other row hides the header container.
                if ((cursor.getPosition() == 0) && (!TextUtils.isEmpty(mHeaderTitle))) {

                    header.addView(
                            ViewUtil.MakeSectionHeaderItem.with(mContext, mHeaderTitle)
                                    .prefix("multievent_")
                                    .getView(),
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    );
                    header.setVisibility(View.VISIBLE);

                } else {
                    header.setVisibility(View.GONE);
                }
            }

        }

    }
}
