/*
 * Hosts a two-page ViewPager under a sliding tab strip: page 0 lists pending feedback and page 1
 * lists completed feedback. Each page is the fragment returned by
 * Product.getInstance().getFeedbackList(). That fragment learns which tab it serves from a
 * FeedbackTabType stored under KEY_TAB_TYPE in its arguments. Once the view exists, the code wires
 * the adapter to the tabs, starts a feedback sync when FeedbackSyncApi is enabled, and shows an
 * optional banner image that links to a configured web page.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pritelor.core.model.Product;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.services.FeedbackSyncApi;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.PagerStripUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.PagerSlidingTabStrip;

/**
 * A {@link Navigation_Activity_Fragment} providing a list of feedback evaluations (pending and completed).
 *
 */
public class FeedbackList_Activity_Fragment extends Navigation_Activity_Fragment {

	private ViewPager mViewPager;

    /**
     * Argument key that FeedbackList_F.getTabType reads to choose between the pending and
     * completed sets.
     */
    public static final String KEY_TAB_TYPE = "FeedbackList_Activity_Fragment.KEY_TAB_TYPE";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View myView = inflater.inflate(R.layout.fragment_tabstrip_pager, null);

		mViewPager = (ViewPager) myView.findViewById(R.id.view_pager);

		return myView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The child fragment manager is used because the page fragments are nested inside this
		// fragment rather than attached to the activity.
		MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(adapter);

		PagerSlidingTabStrip slidingTabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        PagerStripUtil.stylePagerSlidingStrip(slidingTabs);
		// The pager already has its adapter at this point, so the strip can take its two tab
		// titles from getPageTitle.
		slidingTabs.setViewPager(mViewPager);
		slidingTabs.setShouldExpand(true);

        if (FeedbackSyncApi.getInstance().isEnabled()) {
            // Passing a null listener means nothing here reacts when the sync completes.
            FeedbackSyncApi.getInstance().sync(getActivity(), null);
        }

        setBanner();
	}

    private void setBanner() {
        ImageView ivBanner = (ImageView) getView().findViewById(R.id.iv_banner);
        // The banner stays untouched unless this setting is non-empty. The link URL is read later,
        // at click time, so it reflects the setting when the user taps.
        String url = Settings.getString("CONFIG_evaluation_banner_picture_url");
        if (!TextUtils.isEmpty(url)) {
            ivBanner.setVisibility(View.VISIBLE);
            ImageUtil.PopulateImageView.with(ivBanner,url).run();

            ivBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.OpenWebSite.with(getActivity(),Settings.getString("CONFIG_evaluation_banner_link_url")).open();
                }
            });
        }
    }

	public class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {

			// Any position other than 0 gets the completed title, which mirrors the choice made in
			// getItem.
			return (position == 0 ?
					Settings.getString("SEMANTICS_feedbacks_tab_pending", R.string.feedbacks_tab_pending) :
					Settings.getString("SEMANTICS_feedbacks_tab_completed", R.string.feedbacks_tab_completed)
			);
		}

		@Override
		public int getCount() {
			// The page count is fixed at two, matching the pending/completed split in getPageTitle
			// and getItem.
			return 2;
		}

		@Override
		public Fragment getItem(int position) {

			// The tab type travels in the arguments so the shared list fragment can decide which
			// set to load.
			Bundle bundle = new Bundle();

			if (position == 0) {
				bundle.putSerializable(KEY_TAB_TYPE, FeedbackTabType.PENDING);
			}
			else {
				bundle.putSerializable(KEY_TAB_TYPE, FeedbackTabType.COMPLETED);
			}

			// A new fragment is created per position. FragmentPagerAdapter calls getItem only when
			// no fragment for that position exists yet.
			Fragment curFrag = Product.getInstance().getFeedbackList();
			curFrag.setArguments(bundle);

			return curFrag;
		}
	}

    /**
     * Feedback tabs types (pending / completed)
     */
    public enum FeedbackTabType {PENDING, COMPLETED};

}
