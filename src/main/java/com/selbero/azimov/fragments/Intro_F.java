/*
 * Builds one intro page wholly in code, inside a scrolling centred column, from the Intro values
 * that newInstance copies into its arguments. A page has an optional image, a title, a body text
 * and one or two buttons. The buttons call either login, which starts the attendee login and moves
 * on when it succeeds, or next, which posts the next-page event on the bus. The fragment keeps no
 * state apart from its arguments.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Intro;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovImageView;
import com.selbero.azimov.view.AzimovTextView;

/**
 * One page of the intro: picture, title and text. A welcome page goes on with its button; a login
 * page logs in and goes on once logged in, or on skip when it is not mandatory. Going on is asked
 * of the pager (IntroPager_F.OnNextIntroPage on the bus).
 */
public class Intro_F extends Azimov_F {

    /**
     * Argument keys: newInstance writes them, and onCreateView and getIntroType read them, so a
     * re-created page is rebuilt from its arguments alone.
     */
    private static final String ARG_TYPE = "ARG_TYPE";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_TEXT = "ARG_TEXT";
    private static final String ARG_IMAGE_URL = "ARG_IMAGE_URL";
    private static final String ARG_MANDATORY = "ARG_MANDATORY";

    /**
     * The type is stored as a Serializable and the other values as plain strings and a boolean; a
     * null title, text or image URL just leaves that view out.
     */
    public static Intro_F newInstance(Intro intro) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, intro.getIntroType());
        args.putString(ARG_TITLE, intro.getTitle());
        args.putString(ARG_TEXT, intro.getText());
        args.putString(ARG_IMAGE_URL, intro.getImageUrl());
        args.putBoolean(ARG_MANDATORY, intro.isMandatory());
        Intro_F fragment = new Intro_F();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Falls back to WELCOME when the stored value is missing or not an IntroType, so such a page
     * shows the proceed button.
     */
    private Intro.IntroType getIntroType() {
        Object type = getArguments().getSerializable(ARG_TYPE);
        return type instanceof Intro.IntroType ? (Intro.IntroType) type : Intro.IntroType.WELCOME;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        int padding = Util.dpToPixel(16);

        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);

        // The image is added only for a non-empty URL; adjustViewBounds with FIT_CENTER lets it
        // fill the width while keeping its aspect ratio.
        String imageUrl = args.getString(ARG_IMAGE_URL);
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageView image = new AzimovImageView(inflater.getContext());
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            content.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageUtil.PopulateImageView.with(image, imageUrl).run();
        }

        // The title at 22sp comes above the text at 16sp, and each is skipped when empty.
        addText(content, args.getString(ARG_TITLE), 22);
        addText(content, args.getString(ARG_TEXT), 16);

        // Login pages get Login, plus Skip unless mandatory; any other type gets Proceed. For
        // example, a mandatory login page shows only Login, so the user goes on only by logging
        // in.
        if (getIntroType() == Intro.IntroType.LOGIN) {
            addButton(content, R.string.login, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });
            if (!args.getBoolean(ARG_MANDATORY)) {
                addButton(content, R.string.skip, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        next();
                    }
                });
            }
        } else {
            addButton(content, R.string.proceed, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
        }

        ScrollView scrollView = new ScrollView(inflater.getContext());
        // fillViewport stretches the column to the screen height when its content is shorter.
        scrollView.setFillViewport(true);
        scrollView.addView(content);
        return scrollView;
    }

    /**
     * setTextSize(float) takes scaled pixels, so sizeSp is in sp; the 8dp top and bottom padding
     * spaces consecutive texts apart.
     */
    private static void addText(LinearLayout content, String text, int sizeSp) {
        if (!TextUtils.isEmpty(text)) {
            TextView textView = new AzimovTextView(content.getContext());
            textView.setText(text);
            textView.setTextSize(sizeSp);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(0, Util.dpToPixel(8), 0, Util.dpToPixel(8));
            content.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private static void addButton(LinearLayout content, int textRes, View.OnClickListener listener) {
        Button button = new Button(content.getContext());
        button.setText(textRes);
        button.setOnClickListener(listener);
        content.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Without an activity, the click does nothing. Failure and cancel are ignored, which leaves
     * the user on this page to try again or to skip.
     */
    private void login() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AttendeeApi.getInstance().login(activity, new AttendeeApi.OnAttendeeActivatedListener() {
            @Override
            public void onAttendeeActivated(boolean isProfileJustCreated) {
                // next is run on the UI thread, so the bus post happens there whatever thread the
                // listener is called on.
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        next();
                    }
                });
            }

            @Override
            public void onFail() {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * The pager listening on the bus decides which page follows; this page does not know its own
     * position.
     */
    private void next() {
        BusProvider.post(new IntroPager_F.OnNextIntroPage());
    }
}
