/*
 * Shows a pager of intro screens loaded from one of two sources. An Intro.IntroPage argument loads
 * a List<Intro>, and a String argument loads DataObject pages through the core Intro model.
 * onViewCreated builds the lists and the adapter once and reattaches that adapter whenever the
 * view is recreated. The OnNextIntroPage bus event drives advancing: it marks the current screen
 * as seen, skips screens that should not appear, and then either moves the pager or calls done,
 * which finishes a LoaderIntro_Activity with result code 342.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritelor.core.fragment.Intro_Fragment;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.Prefs;
import com.pritelor.core.util.ArrayUtil;
import com.pritelor.core.util.StringUtil;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.LoaderIntro_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Intro;
import com.selbero.azimov.view.NonSwipeableViewPager;

import java.util.List;

public class IntroPager_F extends Azimov_F  {
    private static final String ARG_PAGE = "ARG_PAGE";

    /**
     * Cached page argument, either an Intro.IntroPage or a String, read lazily by getPage.
     */
    private Object mPage;
    /**
     * onViewCreated sets at most one of mIntros and mNewIntros, chosen by the argument's runtime
     * type; the other stays null, and later methods branch on which one is non-null.
     */
    private List<Intro> mIntros;
    private DataObject[] mNewIntros;

    private NonSwipeableViewPager mPager;
    private IntroPagerAdapter mAdapter;

    /**
     * Empty marker posted on the bus to ask for the next page; onNextIntroPage receives it.
     */
    public static class OnNextIntroPage {
    }

    /**
     * Both factories store their value under the same key, so the stored object's type alone later
     * picks the data source.
     */
    public static IntroPager_F newInstance(Intro.IntroPage page) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGE, page);
        IntroPager_F fragment = new IntroPager_F();
        fragment.setArguments(args);
        return fragment;
    }

    public static IntroPager_F newInstance(@NonNull String page) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGE, page);
        IntroPager_F fragment = new IntroPager_F();
        fragment.setArguments(args);
        return fragment;
    }

    public Object getPage() {
        if (mPage == null) {
            // Requires arguments set by one of the newInstance factories; the value is cached
            // after the first read.
            mPage = getArguments().getSerializable(ARG_PAGE);
        }
        return mPage;
    }

    /**
     * The pager position indexes the active list directly, because the adapter was built from that
     * same list.
     */
    @Subscribe
    public void onNextIntroPage(OnNextIntroPage onNextIntroPage) {
        // get the current
        int current = mPager.getCurrentItem();

        if (mIntros != null) {
            // get the intro displayed
            Intro intro = mIntros.get(current);

            // has been shown, memorize
            intro.setHasBeenShown();

            // Searches forward for the next enabled intro. For example, with four intros, current
            // 0 and intros 1 and 2 disabled, the loop stops at 3. If 3 were also disabled, next
            // ends at 4, which is greater than size-1, so done is called.
            int next = current + 1;
            for (; next < mIntros.size(); next++) {
                intro = mIntros.get(next);

                // check if intro type enabled
                if (intro.getIntroType().isEnabled()) {
                    break;
                }
            }

            // still more?
            if (next > mIntros.size()-1) {
                // no more, finish
                done();
            } else {
                // continue to next
                mPager.setCurrentItem(next);
            }
        }

        // A separate if rather than an else, which works because only one of the two lists is ever
        // set.
        if (mNewIntros != null) {
            // get the intro displayed
            DataObject tmpIntro = mNewIntros[current];

            // identify the intro we saw
            String uid = tmpIntro.getUid();
            // get the intros already presented
            String[] presentedIntros = Prefs.sharedInstance().getIntroScreensPresented();
            // mark it as seen
            if (!StringUtil.contains(presentedIntros, uid)) {
                // The uid is appended only when absent, so repeated visits add no duplicate
                // entries to the stored list.
                presentedIntros = ArrayUtil.add(presentedIntros, uid);
                Prefs.sharedInstance().setIntroScreensPresented(presentedIntros);
            }

            int nbPages = mNewIntros.length;
            int next = current + 1;
            // Same forward search as above, but it uses shouldShow on each core Intro instead of
            // the type's enabled flag.
            for (; next < nbPages; next++) {
                com.pritelor.core.model.Intro intro = (com.pritelor.core.model.Intro)mNewIntros[next];

                // check if intro should be shown
                if (intro.shouldShow()) {
                    break;
                }
            }

            // still more?
            if (next > nbPages-1) {
                // no more, finish
                done();

                return;
            } else {
                // continue to next
                mPager.setCurrentItem(next);
            }
        }
    }

    @Override
    public boolean registerBusProviderOnResumeOnPause() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get the pager
        mPager = (NonSwipeableViewPager) view.findViewById(R.id.pager);

        // only populate if not already done
        if(mAdapter == null) {
            // Guarding on mAdapter keeps the existing adapter and lists when the view is
            // recreated, so the data is not reloaded.
            Object page = getPage();

            // set the pages
            if (page instanceof Intro.IntroPage) {
                mIntros = Intro.getIntrosForPage(getApplicationContext(), (Intro.IntroPage)page);
                mAdapter = new IntroPagerAdapter(getFragmentManager(), mIntros);
            } else if (page instanceof String) {
                mNewIntros = com.pritelor.core.model.Intro.getPages((String)page);
                mAdapter = new IntroPagerAdapter(getFragmentManager(), mNewIntros);
            }

        }

        // set the adapter
        mPager.setAdapter(mAdapter);

        // notify on each view creation
        mAdapter.notifyDataSetChanged();
    }

    public void done() {
        FragmentActivity activity = getActivity();
        if (activity instanceof LoaderIntro_Activity) {
            // The caller receives result code 342; any other host activity is left running.
            activity.setResult(342);
            activity.finish();
        }
    }

    public boolean isIntroMandatory() {
        boolean isMandatory;

        // An empty list of either kind means the intro is not mandatory. Otherwise the page at the
        // pager's current position decides. When mNewIntros is null, mIntros must be non-null.
        if (mNewIntros == null ? mIntros.isEmpty() : mNewIntros.length == 0) {
            isMandatory = false;
        } else {
            // get the current position
            int position = mPager.getCurrentItem();

            if (mNewIntros == null) {
                Intro intro = mIntros.get(position);
                isMandatory = intro.isMandatory();
            } else {
                DataObject tmpIntro = mNewIntros[position];
                isMandatory = ((com.pritelor.core.model.Intro)tmpIntro).isMandatory();
            }
        }

        return isMandatory;
    }

    /**
     * Wraps either source. Whichever constructor is used leaves the other field null, and getItem
     * and getCount branch on newIntros being null.
     */
    public static class IntroPagerAdapter extends FragmentPagerAdapter {
        private List<Intro> intros;
        private DataObject[] newIntros;

        public IntroPagerAdapter(FragmentManager fm, List<Intro> intros) {
            super(fm);
            this.intros = intros;
        }

        public IntroPagerAdapter(FragmentManager fm, DataObject[] intros) {
            super(fm);
            this.newIntros = intros;
        }

        @Override
        public Fragment getItem(int i) {
           // Legacy Intro objects become Intro_F pages, while core DataObjects are cast to the
           // core Intro and shown with Intro_Fragment.
           return (newIntros == null) ? Intro_F.newInstance(intros.get(i)) : Intro_Fragment.newInstance((com.pritelor.core.model.Intro)newIntros[i]);
        }

        @Override
        public int getCount() {
            return newIntros == null ? intros.size() : newIntros.length;
        }
    }
}
