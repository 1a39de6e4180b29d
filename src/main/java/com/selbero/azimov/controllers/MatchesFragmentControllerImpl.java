/*
 * Drives the matches list screen. It keeps one list of match groups that the adapter also holds,
 * and fills it from the local cache on a background thread, both at construction and whenever a
 * successful download event arrives on the bus. It then regroups the matches into rows on the UI
 * thread and notifies the adapter. The hosting fragment must call createHeaderView and
 * createEmptyView before populateData or any bus event runs, because those paths use mHeaderView
 * and mEmptyView. A long press starts a contextual action mode in which taps toggle selection, and
 * deleting rebuilds the rows after a background delete.
 */
package com.selbero.azimov.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.MatchesAdapter;
import com.selbero.azimov.factories.MatchRowFactory;
import com.selbero.azimov.factories.MatchViewFactory;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.interfaces.Match;
import com.selbero.azimov.interfaces.MatchesController;
import com.selbero.azimov.interfaces.MatchesFragmentController;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.MatchesDownloaded;
import com.selbero.azimov.pojo.MatchGroup;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.LinkedIn;
import com.selbero.azimov.services.MatchesApi;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.MatchView;
import com.selbero.azimov.view.emptyview.EmptyView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controller logic for the fragment that displays our matches.
 */
public class MatchesFragmentControllerImpl implements MatchesFragmentController {

	private static final String TAG = MatchesFragmentControllerImpl.class.toString();
	private final Activity mActivity;
	private final Nav mNav;
	private EmptyView mEmptyView;
	private View mHeaderView;
	private final MatchesAdapter mAdapter;
	private MatchViewFactory mMatchViewFactory;
	private MatchRowFactory mMatchRowFactory;
	private ActionMode mActionMode;

	/**
	 * Open the tag selection activity for this attendee.
	 */
	private View.OnClickListener editTagsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Analytics.getInstance().trackEvent(mNav, "Edit Tags Opened", null);
			Nav nav = new Nav("/tags_selection");
			nav.setSerial(AttendeeApi.getInstance().getCurrentAttendeeId() + "");
			ReplaceInfoUtil.post(nav);
		}
	};

	/**
	 * Launch a linked in authentication call.
	 */
	private View.OnClickListener linkedInLoginOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LinkedIn.getLinkedInFriendsAndProfile();
		}
	};
	private MatchesApi mMatchesApi = new MatchesApi();
	/**
	 * The adapter is built over this same list instance, so the clear-and-refill in
	 * createMatchRows is exactly what the adapter shows after notifyDataSetChanged; copy-on-write
	 * lets readers iterate a stable snapshot while it is being replaced.
	 */
	private List<MatchGroup> mMatchGroups = new CopyOnWriteArrayList<>();
	private MatchesController mMatchesController;

	/**
	 * Create a new controller.
	 *
	 * @param fragment The fragment to which this controller hooks.
	 */
	public MatchesFragmentControllerImpl(AzimovFragment fragment) {

		// Field initializers run before this body, so the long-press and click listeners passed to
		// the adapter below, and mContext, are already non-null here.
		this.mActivity = fragment.getActivity();
		this.mNav = fragment.getNav();
		this.mMatchViewFactory = new MatchViewFactory(mActivity, mNav);
		this.mMatchRowFactory = new MatchRowFactory(mMatchViewFactory);
		this.mAdapter = new MatchesAdapter(mMatchGroups, mOnMatchViewLongPress, mOnMatchClickListener, mMatchRowFactory);
		this.mMatchesController = new MatchesControllerImpl();
		// Starts a background load right away, so cached rows can appear before any network
		// request is sent.
		loadSavedRecommendations();
	}

	/**
	 * Keeps the activated flag and set membership in step: HashSet.add returns false when the view
	 * is already present, so a first tap adds and activates, and a second tap deactivates and
	 * removes.
	 */
	private void setViewActivated(View v) {
		// toggle the activated state
		v.setActivated(!v.isActivated());

		// add the view to the set
		MatchView matchView = (MatchView) v;
		boolean added = mSelectedMatchViews.add(matchView);

		// if we didn't add it, then remove it
		if (!added) {
			mSelectedMatchViews.remove(matchView);
		}
	}

	/**
	 * Load the recommendations from persistent storage and refresh the view. Called on loading of the fragment.
	 */
	private void loadSavedRecommendations() {
		// The cache read runs off the main thread, while row building and the adapter notification
		// are posted back to the UI thread because the list view reads the adapter from there.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mMatchesController.createMatchesFromLocalCache();
				// then create the rows
				Util.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						createMatchRows();
						mAdapter.notifyDataSetChanged();
					}
				});

			}
		}).start();
	}

	@Subscribe
	public void onMatchesDownload(MatchesDownloaded download) {
		// On success the cache is reread on whatever thread delivered the event, and only the row
		// rebuild is posted to the UI thread.
		if (download.success) {
			mMatchesController.createMatchesFromLocalCache();

			// then create the rows
			Util.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					createMatchRows();
					mAdapter.notifyDataSetChanged();
				}
			});
		} else {
			NetworkUtil.internetConnectedOrCrouton(mActivity);
		}
		// Runs after both success and failure, so the empty view returns to state 0, the view that
		// updateDefaultEmptyView fills, whatever the outcome.
		Util.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				mEmptyView.setState(0);
			}
		});

	}

	/**
	 * Packs matches in order into groups, starting a new group whenever MatchGroup.add refuses
	 * one. For example, if a group accepted two matches, five matches would give rows of 2, 2 and
	 * 1. With no matches the size check adds no row, so the list ends up empty.
	 */
	private void createMatchRows() {
		mMatchGroups.clear();

		Collection<Match> matches = mMatchesController.getMatches();
		MatchGroup matchGroup = new MatchGroup();

		for (Match match : matches) {
			boolean added = matchGroup.add(match);
			if (!added) {
				// moved to a new row, create it and then add
				mMatchGroups.add(matchGroup);
				matchGroup = new MatchGroup();
				matchGroup.add(match);
			}
		}

		if (matchGroup.size() > 0) {
			mMatchGroups.add(matchGroup);
		}
	}

	/**
	 * Listen for the db load and reload anything necessary for the view.
	 *
	 * @param onAttendeeDbReady The package indicating the DB is ready.
	 */
	@Subscribe
	public void onAttendeeLogin(AttendeeApi.OnAttendeeDbReady onAttendeeDbReady) {
		// Both the database-ready event and the login event lead to the same refresh.
		populateData();
	}

	@Subscribe
	public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin onAttendeeLogin) {
		populateData();
	}

	/**
	 * Hook up the listview adapter with the logged in attendee data and displays requested matches.
	 */
	@Override
	public void populateData() {
		// When the attendee database exists it requests matches, and the result comes back later
		// as a MatchesDownloaded bus event. The header is shown only in that case.
		if (AttendeeApi.getInstance().isDBPresent(Controller.getContext())) {
			sendRequest();


			mHeaderView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
		} else {
			mHeaderView.setVisibility(View.GONE);
		}
		updateDefaultEmptyView();
		mEmptyView.setVisibility(View.VISIBLE);
	}

	@Override
	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void createHeaderView(ViewGroup header) {

		// Ten density-independent pixels, converted to pixels for the padding below.
		int pixels = Util.dpToPixel(10);

		LayoutInflater inflater = LayoutInflater.from(mContext);
		// With attachToRoot true, inflate returns the header container passed in rather than the
		// inflated layout, so the padding and later visibility changes apply to that container.
		mHeaderView = inflater.inflate(R.layout.header_matches, header, true);
		mHeaderView.setPadding(pixels, pixels, pixels, pixels);

		TextView txtInstructionsTitle = (TextView) mHeaderView.findViewById(R.id.txt_instructions_title);
		TextView txtInstructionsSubtitle = (TextView) mHeaderView.findViewById(R.id.txt_instructions_subtitle);
		TextView txtEdit = (TextView) mHeaderView.findViewById(R.id.btn_edit);

		txtInstructionsTitle.setText(Settings.getString("SEMANTICS_matches_instructions_title",
				R.string.SEMANTICS_matches_instructions_title));
		txtInstructionsSubtitle.setText(Settings.getString("SEMANTICS_matches_instructions_subtitle",
				R.string.SEMANTICS_matches_instructions_subtitle));
		txtEdit.setText(Settings.getString("SEMANTICS_matches_instructions_accessory_button_title",
				R.string.SEMANTICS_matches_instructions_accessory_button_title));
		txtEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A logged-in user opens their own attendee record, and nothing happens if it is
				// null. Otherwise the user is sent to the profile route.
				if (AttendeeApi.getInstance().isLoggedIn()) {
					Attendee attendee = AttendeeApi.getInstance().getCurrentAttendee();

					if (attendee != null) {
						ReplaceInfoUtil.post(attendee);
					}
				} else {
					ReplaceInfoUtil.post(new Nav("/my_profile"));
				}
			}
		});
	}

	@Override
	public EmptyView createEmptyView() {
		mEmptyView = new EmptyView(mContext);

		// The default view must be added before updateDefaultEmptyView, which looks it up with
		// getStateView(0).
		createDefaultEmptyView();
		updateDefaultEmptyView();

		return mEmptyView;
	}

	@Override
	public void setScrollState(int scrollState) {
	}

	protected View createDefaultEmptyView() {
		LayoutInflater inflater = LayoutInflater.from(Controller.getContext());
		// Inflated with no parent and then added to the empty view, which is left in state 1.
		View emptyRecommendations = inflater.inflate(R.layout.empty_matches, null);

		mEmptyView.addView(emptyRecommendations);
		mEmptyView.setState(1);
		return emptyRecommendations;
	}


	/**
	 * Conditions are checked in order: logged out, then badge needed, then database present. The
	 * same button gets a different listener and label in each branch. The database branch keeps
	 * the current state, and the final branch switches to state 1.
	 */
	private void updateDefaultEmptyView() {
		View defaultView = mEmptyView.getStateView(0);
		Button btnLogin = (Button) defaultView.findViewById(R.id.bn_utility);
		TextView txtDescription = (TextView) defaultView.findViewById(R.id.txt_description);
		ImageView imgIcon = (ImageView) defaultView.findViewById(R.id.img_icon);

		if (AttendeeApi.getInstance().isLoggedIn() == false) {
			btnLogin.setOnClickListener(mNotLoggedInClickListener);
			mEmptyView.setState(0);

			txtDescription.setText(Settings.getString("SEMANTICS_tag_login_title", R.string.no_login_attendee_msg));

		} else if (AttendeeApi.getInstance().needsBadgeActivation(mActivity)) {

			btnLogin.setOnClickListener(mNoBadgeClickListener);
			mEmptyView.setState(0);

			btnLogin.setText(R.string.btn_link_badge);


			txtDescription.setText(Settings.getString("SEMANTICS_tag_badge_title", R.string.error_matches_no_badge));

		} else if (AttendeeApi.getInstance().isDBPresent(mActivity.getApplicationContext())) {

			imgIcon.setImageResource(R.drawable.networking_tags);
			btnLogin.setOnClickListener(editTagsOnClick);
			btnLogin.setText(com.selbero.azimov.R.string.ADD_TAGS);
			txtDescription.setText(Settings.getString("SEMANTICS_description_matches", R.string.description_matches));

		} else {
			mEmptyView.setState(1);
		}
	}

	@Override
	public void onCreate(Bundle savedState) {
	}

	@Override
	public void onRestore(Bundle savedState) {
	}

	@Override
	public void onSave(Bundle stateToSave) {
	}

	@Override
	public void onStop() {
		// Finishing the mode also triggers onDestroyActionMode, which clears the selection.
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
		// Bus events are received only between this and onPause, so downloads that finish while
		// paused are not applied here.
		BusProvider.register(this);
	}

	@Override
	public void onPause() {
		BusProvider.unregister(this);
	}

	@Override
	public void onDestroy() {
		mMatchRowFactory = null;
		mMatchViewFactory = null;

	}

	@Override
	public boolean onBackPress() {
		return false;
	}

	private void sendRequest() {
		mMatchesApi.getMatches();
	}


	/**
	 * Back up plan login click listener.
	 */
	private View.OnClickListener mNotLoggedInClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Switches to state 1 while login runs and returns to state 0 on failure or cancel. On
			// success this listener leaves the state as it is.
			mEmptyView.setState(1);
			AttendeeApi.getInstance().login((FragmentActivity) mActivity, new AttendeeApi.OnAttendeeActivatedListener() {


				@Override
				public void onFail() {
					mEmptyView.setState(0);
				}

				@Override
				public void onCancel() {
					mEmptyView.setState(0);
				}

				@Override
				public void onAttendeeActivated(boolean profileJustCreated) {

				}
			});
		}
	};

	private View.OnClickListener mNoBadgeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AttendeeApi.getInstance().activateBadge(mActivity, new OnFinishListener() {

				@Override
				public void onFinish(Boolean badgeLinked) {
					// The result is a nullable Boolean, so only an explicit true refreshes the
					// screen.
					if (badgeLinked != null && badgeLinked) {
						populateData();
					}
				}
			});
		}
	};
	/**
	 * Views selected during action mode. The set is emptied, and each view deactivated, when the
	 * mode ends.
	 */
	private Set<MatchView> mSelectedMatchViews = new HashSet<MatchView>();
	private View.OnLongClickListener mOnMatchViewLongPress = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			boolean isWidget = false;

			// While a mode is already active the long press returns false and so is not consumed.
			// Otherwise it starts the mode, which requires the activity to be an
			// AppCompatActivity, and selects the pressed view.
			if (mActionMode != null) {
				return isWidget;
			}

			// Start the CAB using mActionModeCallback
			mActionMode = ((AppCompatActivity) mActivity).startSupportActionMode(mActionModeCallback);
			setViewActivated(v);
			isWidget = true;
			return isWidget;


		}
	};
	private Context mContext = Controller.getContext();

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_delete, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {


			boolean isWidget = false;

			// The matches are copied into a new list before finish() runs onDestroyActionMode,
			// which clears mSelectedMatchViews, so the background delete works on its own list.
			if (item.getItemId() == R.id.menu_item_delete) {

				List<Match> selectedToDelete = new ArrayList<Match>();
				for (MatchView matchView : mSelectedMatchViews) {
					selectedToDelete.add(matchView.getMatch());
				}

				deleteMatches(selectedToDelete);

				// Action picked, so close the CAB
				mActionMode.finish();

				isWidget = true;
			}

			return isWidget;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Nulling this lets the next long press start a new mode and makes taps open matches
			// again.
			mActionMode = null;

			for (MatchView view : mSelectedMatchViews) {
				view.setActivated(false);
			}

			mSelectedMatchViews.clear();
		}
	};
	private View.OnClickListener mOnMatchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// In action mode a tap only toggles selection; otherwise the match view handles the
			// click itself.
			if (mActionMode != null) {
				setViewActivated(v);
			} else {
				MatchView matchView = (MatchView) v;
				matchView.onClick(v);
			}


		}
	};

	/**
	 * Deletes on a background thread, then rebuilds the rows from the controller's remaining
	 * matches on the UI thread.
	 */
	public void deleteMatches(final List<Match> selectedToDelete) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				mMatchesController.deleteMatches(selectedToDelete);

				Util.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						createMatchRows();
						mAdapter.notifyDataSetChanged();
					}
				});
			}

		}).start();
	}


}
