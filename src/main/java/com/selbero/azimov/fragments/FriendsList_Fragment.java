/*
 * Shows either an activation screen or the friends list for schedule sharing, depending on whether
 * ShareMySchedule is enabled. initDataset picks the branch and runs again on every status-changed
 * bus event, including the one this fragment posts after the user turns sharing off. The list is a
 * MergeAdapter holding a disable toggle, a separator, a section header, the friend adapter and an
 * empty-view adapter. A cursor loader fills it, limited to one event when the Nav arguments carry
 * a serial, and a successful sync reloads it. An optional bottom-bar action invites friends
 * through Facebook or through a Nav route.
 */
package com.selbero.azimov.fragments;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.EmptyViewAdapter;
import com.selbero.azimov.adapter.FriendAdapter;
import com.selbero.azimov.interfaces.OnFinishListenerWithErrorMsg;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.FacebookApi;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.BottomBarUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.BottomBarView;

/**
 * A {@link AzimovList_F} showing the current chosen social network friends
 * 
 *
 */
public class FriendsList_Fragment extends AzimovList_F {
	// The adapter for the friends
	protected FriendAdapter mFriendAdapter;
	private EmptyViewAdapter mEmptyViewAdapter;
    /**
     * -1 means no event filter. onCreateLoader uses the per-event query only when this is
     * positive.
     */
    private long mEventSerial;

    /**
     * Token that identifies this fragment's invite item in the bottom bar. It is recreated with
     * each view and used to remove the earlier item before a new one is added.
     */
    private Object tag;

    @Subscribe
    public void onShareMyScheduleStatusChanged(ShareMySchedule.OnShareMyScheduleStatusChanged event) {
        // Rebuilds the whole screen from the current enabled state each time the status changes.
        initDataset();


    }

    @Override
    protected boolean registerBusProviderOnResumeOnPause() {
        return true;
    }

	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = new Object();
		return inflater.inflate(R.layout.fragment_friends, container, false);
	}
	
	@Override
	protected void initDataset() {
		// check user preference and show friend list
		if (!ShareMySchedule.isEnabled(getApplicationContext()))
			initActivation();
		else
			initFriendsList();

	}

    @Override
    public void onDestroyView() {
        try {
            // Otto throws IllegalArgumentException when unregistering an object that is not
            // registered, so that case is swallowed here.
            BusProvider.getInstance().unregister(this);
        } catch (IllegalArgumentException e) {}
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get serial from nav
        Nav nav = getNavFromArgs();
        mEventSerial = -1;
        if(nav != null) {
            String serial = nav.getSerial();
            if(!TextUtils.isEmpty(serial)) {
                // A non-numeric serial throws NumberFormatException. An empty or missing serial
                // leaves mEventSerial at -1.
                mEventSerial = Integer.parseInt(serial);
            }
        }
    }

    /**
     * Swaps the list for the progress view while data loads. showList reverses this in
     * onLoadFinished.
     */
    private void hideList() {
        ListView lv = (ListView) getView().findViewById(android.R.id.list);
        lv.setVisibility(View.GONE);
        getView().findViewById(R.id.empty_progress).setVisibility(View.VISIBLE);
    }

    private void showList() {
        ListView lv = (ListView) getView().findViewById(android.R.id.list);
        lv.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.empty_progress).setVisibility(View.GONE);
    }

	private void initActivation() {
		View inflatedView = getView();
		// Does nothing when the view is gone, for example if a status event arrives after the view
		// was destroyed.
		if (inflatedView != null) {
			inflatedView.findViewById(R.id.content_layout).setVisibility(View.GONE);
            inflatedView.findViewById(R.id.activate).setVisibility(View.VISIBLE);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			// The activation fragment is placed into the R.id.activate container through the
			// activity's fragment manager.
			fm.beginTransaction()
					.replace(R.id.activate, new ShareMyScheduleActivate_F())
					.commit();
		}
		
	}

	private void initFriendsList() {
		View inflatedView = getView();
		if (inflatedView != null) {
			ViewGroup vg = (ViewGroup) inflatedView.findViewById(R.id.activate);
			vg.setVisibility(View.GONE);
			// Clears whatever the activation branch left in the container before the list is
			// shown.
			vg.removeAllViews();
            inflatedView.findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
			MergeAdapter mergeAdapter = new MergeAdapter();
            // The invite action is added only when this setting is true; it defaults to false.
            if (Settings.getBoolean("CONFIG_share_my_schedule_enable_invite",false))
			    addInviteFriendsBottomAction();
            initAdaptater();
			// Adapters are added in display order: toggle and separator, section header, friends,
			// then the empty message.
			addHeaders(mergeAdapter);

			// section header above the friends list
			mergeAdapter.addView(ViewUtil.makeSectionHeaderItem(getActivity(), ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "string", "share_my_sched_friends")));
			mergeAdapter.addAdapter(mFriendAdapter);
			mEmptyViewAdapter = new EmptyViewAdapter(getEmptyText());
			// Hidden until toggleEmptyView finds that a load returned no rows.
			mEmptyViewAdapter.hide();
			mergeAdapter.addAdapter(mEmptyViewAdapter);

			setListAdapter(mergeAdapter);

            hideList();
			launchLoader();

            // The list is reloaded only on a non-null true result, and on the UI thread. On
            // failure the data already loaded stays in place.
            ShareMySchedule.getInstance().sync(new OnFinishListenerWithErrorMsg() {
                @Override
                public void onFinish(final Boolean success, String errorMsg) {
                    // call refresh list if success
                    if (success != null && success) {
                        Util.runOnUiThread(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                launchLoader();
                            }
                        });
                    }
                }
            });
		}
	}

    protected void addInviteFriendsBottomAction() {
        BottomBarView bottomBar = BottomBarUtil.getBottomBar(getView(), R.id.bbv_bottom_bar);
        bottomBar.style();

        // Removing the item tagged with the same token keeps a single invite button when
        // initFriendsList runs again.
        bottomBar.removeView(tag);

        String title = getString(R.string.bottom_invite_friends);
        BarItem.BarItemBuilder builder = new BarItem.BarItemBuilder(title,null)
                .onClickListener(new Runnable() {
                    @Override
                    public void run() {
                        // Facebook gets its own invite flow. Every other network is routed to the
                        // /friends_invite screen.
                        switch (ShareMySchedule.getChosenSocialNetwork()) {
                            case FACEBOOK:
                                FacebookApi.getInstance().inviteFriends(getActivity(), null);
                                break;
                            default:
                                ReplaceInfoUtil.post(new Nav("/friends_invite"));

                                break;
                        }
            }
        })
                .addTag(tag)
                .addToBar(bottomBar);
        builder.build();
    }

	protected void addHeaders(MergeAdapter mergeAdapter) {
		mergeAdapter.addView(getDisableToggleView());
		mergeAdapter.addView(ViewUtil.makeListSeparatorItem(getActivity()));

	}

	protected View getDisableToggleView() {
		 // The toggle layout is looked up by name for the chosen social network.
		 View disableToggleView = getLayoutInflater(getArguments()).inflate(ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "layout", "share_my_sched_toggle"), null);
		 Button switchOffBtn = (Button) disableToggleView.findViewById(R.id.share_my_sched_toggle_btn);
		 switchOffBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Nothing happens beyond the connectivity check when there is no connection.
				if (NetworkUtil.internetConnectedOrCrouton(getActivity())) {
					final ProgressDialog pd = new ProgressDialog(getActivity());
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.setMessage(getString(R.string.loading));
					// The non-cancelable dialog blocks input until the disable callback dismisses
					// it.
					pd.setCancelable(false);
					pd.show();
					ShareMySchedule.getInstance().disable(getActivity(), new OnFinishListenerWithErrorMsg() {
						@Override
						public void onFinish(Boolean success, String errorMsg) {
							pd.dismiss();
							if (success != null && success) {
								// On success a status-changed event is posted, which reaches
								// onShareMyScheduleStatusChanged and re-runs initDataset.
								onShareMyScheduleDisabled();
							}
							else {
								ViewUtil.displayAlertMsgOnUI(R.string.generic_error_msg);
							}
						}
					});
				}
			}
		});
		 return disableToggleView;
	}
	
	private void onShareMyScheduleDisabled() {
		ViewUtil.runOnUiThread(getActivity(), new Runnable() {
			@Override
			public void run() {
				BusProvider.getInstance().post(new ShareMySchedule.OnShareMyScheduleStatusChanged(false));
			}
		});
	}

	protected String getEmptyText() {
		// The empty message text is chosen per social network by resource name.
		return getString(ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "string", "share_my_sched_no_friend"));
	}
	
	protected void initAdaptater() {
		// Adaptater to display the list of friends
		mFriendAdapter = new FriendAdapter(getActivity(), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opening friend details is on by default. Linking to an attendee is off by
				// default, and a friend with no matching attendee opens nothing.
				if (Settings.getBoolean("CONFIG_share_my_schedule_enable_friend_details", true)) {
					ShareMySchedule.Friend friend = (ShareMySchedule.Friend) view.getTag();
                    if (Settings.getBoolean("CONFIG_share_my_schedule_link_to_attendee", false)) {
                        Attendee attendee = ShareMySchedule.getInstance().getAttendeeFromSocialId(friend.id);
                        if (attendee != null)
                            attendee.openDetails();
                    }
                    else {
                        // Create the nav to display the friend
                        Nav nav = new Nav("/friend");
                        nav.setSerial(friend.id);
                        ReplaceInfoUtil.post(nav);
                    }
				}
			}
		});
	}
	
	/**
	 * Launch the loader for friends
	 */
	private void launchLoader() {
		// Always uses loader id 0, and the restart forces a new query each time.
		getLoaderManager().restartLoader(0, null, this);
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A Nav serial of "42" loads the friends attending event 42. Without a serial, every
		// friend who shares is loaded.
		return (mEventSerial > 0 ?
                ShareMySchedule.getInstance().getFriendsByEventCursorLoader(getActivity(), mEventSerial) :
                ShareMySchedule.getInstance().getFriendsWhoShareCursorLoader(getActivity())
        );
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is swapped in first, then the empty view is toggled, then the list replaces
        // the progress view.
        mFriendAdapter.swapCursor(data);
        toggleEmptyView(data);
        showList();
        super.onLoadFinished(loader, data);
    }

    private void toggleEmptyView(Cursor data) {
        // A null cursor and a zero-row cursor both show the empty message. The null checks cover
        // the case where the list was never built.
        if (data != null && data.getCount() > 0) {
            if (mEmptyViewAdapter != null)
                mEmptyViewAdapter.hide();
        }
        else {
            if (mEmptyViewAdapter != null)
                mEmptyViewAdapter.show();
        }
    }
}
