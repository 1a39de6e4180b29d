/*
 * Lists the events that have required feedback, restricted to either the pending or the completed
 * set according to the tab type in the arguments, and forwards taps to the parent fragment.
 * initDataset puts an EventAdapter into the merge adapter and starts loader 0. getCursorLoader
 * then asks FeedbackAnswers for the matching event serials and loads those events ordered by date.
 * A bus event reporting changed required feedback restarts the loader so the list refreshes. The
 * parent fragment is cast to OnEventSelectedListener in onViewCreated.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.FeedbackAnswers;

/**
 * A {@link com.selbero.azimov.fragments.DualPaneList_F} show the list of feedback evaluations.
 *
 */
public class FeedbackList_F extends DualPaneList_F {

	/**
	 * Cached tab type, filled lazily by getTabType on first use.
	 */
	private FeedbackList_Activity_Fragment.FeedbackTabType mTabType;;


    protected static final int LOADER_ADAPTER = 0;
	protected OnEventSelectedListener mOnEventSelectedListener;

    /**
     * Opens event details for the tapped row. The click does nothing when no listener was found or
     * when the serial read from the view tag is not positive.
     */
    protected android.view.View.OnClickListener mOnItemClickListener=new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mOnEventSelectedListener != null) {
				long id = EventAdapter.getEventSerialFromViewTag(v);
				if (id>0) {
					// store the position to highlight it if in dual pane
					mCurCheckPosition = getListView().getPositionForView(v);
					// Header rows are subtracted so the stored position counts data rows only. For
					// example, list position 3 with one header becomes 2.
					mCurCheckPosition -= getListView().getHeaderViewsCount();
					// Specific for hidden field we do create a bundle here to
					// override the normal field
					Bundle args = new Bundle();
					// These three style names are passed under this key as the display styles for
					// the details that open.
					String[] styles = new String[3];
					styles[0] = DetailsDisplay.EStyle.HEADER.toString();
					styles[1] = DetailsDisplay.EStyle.SCHEDULE.toString();
                    styles[2] = DetailsDisplay.EStyle.FEEDBACK.toString();
					args.putStringArray("DynamicDetails_F.KEY_DETAILS_DISPLAY_STYLES_IN_ONLY", styles);
					mOnEventSelectedListener.onEventSelected(id, mCurCheckPosition, args);
				}
			}
		}
	};

    @Subscribe
    public void onRequiredFeedbackChanged(FeedbackAnswers.OnRequiredFeedbackChanged event) {
        // Reloads the list whenever the set of events needing feedback changes.
        launchLoader();
    }

    @Override
    protected boolean registerBusProviderOnResumeOnPause() {
        // Opts in to the base class's bus registration, which lets onRequiredFeedbackChanged
        // receive events.
        return true;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			// A null parent casts without error and leaves the listener null, and the click
			// handler checks for that. A parent that does not implement the interface is reported
			// with its class name.
			mOnEventSelectedListener = (OnEventSelectedListener) getParentFragment();
		}
		catch(Exception e) {
			throw new ClassCastException(
					getParentFragment().getClass().getName()
							+ " must implement OnEventSelectedListener");
		}
	}

	@Override
	protected void initDataset() {
		super.initDataset();
		initGA();
		mAdapter = createEventAdapter();
		((EventAdapter)mAdapter).setShowFavorites(false);
		mMergeAdapter.addAdapter(mAdapter);
		((EventAdapter)mAdapter).setShowDaySectionHeader(true);
		// The list stays hidden until the loader delivers its first cursor.
		setListShown(false);
		launchLoader();
	}

	protected EventAdapter createEventAdapter() {
		return EventAdapter
				.newInstance(getActivity(), null,
				mOnItemClickListener,
				mGAPageUri);
	}

	/**
	 * Launch the {@link android.support.v4.content.Loader} for the
	 * {@link android.widget.Adapter}
	 */
	protected void launchLoader() {
		// restartLoader drops any existing loader with this id, so every call runs a fresh query.
		getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Any id other than LOADER_ADAPTER returns null.
		Loader<Cursor> curLoader = null;

		switch (id) {
		case LOADER_ADAPTER:
			curLoader = getCursorLoader();
			break;
		default:
			break;
		}

		return curLoader;
	}

	/**
	 * Create a {@link android.support.v4.content.CursorLoader} to populate the {@link android.widget.Adapter} displayed by this
	 * {@link android.support.v4.app.Fragment}.
	 * <p>
	 * When overriding, pay attention to invoke the static constructors on
	 * {@link Event} to get access to the optimized
	 * {@link android.support.v4.content.CursorLoader}.
	 * </p>
	 *
	 * @return the created {@link android.support.v4.content.CursorLoader}
	 */
	protected Loader<Cursor> getCursorLoader() {
		// The flag is true only for the COMPLETED tab, and it selects which serials
		// FeedbackAnswers returns.
		Long[] premiumEventSerials = FeedbackAnswers.getEventSerialsWithRequiredFeedback(getTabType() == FeedbackList_Activity_Fragment.FeedbackTabType.COMPLETED);
		return Event.getEventsFromSerialsOrderByDateCursorLoader(getApplicationContext(), premiumEventSerials);
	}

    protected FeedbackList_Activity_Fragment.FeedbackTabType getTabType() {

        // The lookup order is the cached value first, then the argument, then PENDING. A fragment
        // created without arguments therefore shows pending feedback.
        if (mTabType == null) {
            if (getArguments() != null && getArguments().containsKey(FeedbackList_Activity_Fragment.KEY_TAB_TYPE)) {
                mTabType = (FeedbackList_Activity_Fragment.FeedbackTabType) getArguments().getSerializable(FeedbackList_Activity_Fragment.KEY_TAB_TYPE);
            }
            else {
                mTabType = FeedbackList_Activity_Fragment.FeedbackTabType.PENDING;
            }
        }
        return mTabType;
    }


	@Override
	public String getEmptyTitle() {

        String emptyText;
        // The empty message follows the tab, so an empty completed tab and an empty pending tab
        // say different things.
        if (getTabType() == FeedbackList_Activity_Fragment.FeedbackTabType.COMPLETED)
             emptyText = getString(R.string.feedbacks_completed_empty);
        else
            emptyText = getString(R.string.feedbacks_pending_empty);


        return emptyText;
	}

	@Override
	public String getEmptySubtitle() {
		return null;
	}

	@Override
	public Drawable getEmptyPictureDrawable() {
		return null;
	}

	@Override
	public CharSequence getTitle() {
		return Settings.getString("SEMANTICS_title_list_feedback",
				R.string.title_list_feedback);
	}

}
