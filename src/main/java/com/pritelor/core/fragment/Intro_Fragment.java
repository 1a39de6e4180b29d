/*
 * Builds one intro page in code without a layout file: picture, name, description and an OK button
 * stacked in a vertical column inside a scroll view. newInstance stores only the intro's uid in
 * the arguments, and onCreateView turns it back into the object through Intro.helper(). The
 * picture is either a drawable name looked up through Reflect or an http address downloaded on a
 * worker thread and set back on the UI thread. The button only posts IntroPager_F.OnNextIntroPage
 * on the bus.
 */
package com.pritelor.core.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.Intro;
import com.pritelor.core.util.HttpRequest;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.StringUtil;
import com.selbero.azimov.fragments.IntroPager_F;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.otto.BusProvider;

import java.net.URL;

/**
 * One intro page: the intro's picture (a url, or a drawable name), its name and its text, and a
 * button that moves the pager on (IntroPager_F.OnNextIntroPage on the bus).
 */
public class Intro_Fragment extends Fragment {
    /**
     * Key under which the intro's uid travels in the fragment arguments, so the page can be
     * rebuilt from its bundle.
     */
    private static final String ARG_UID = "ARG_UID";

    /**
     * Kept as a field so showPicture and its download thread can set the picture after
     * onCreateView has returned.
     */
    private ImageView mImage;

    @NonNull
    public static Intro_Fragment newInstance(@NonNull Intro intro) {
        Bundle args = new Bundle();
        // Only the uid is stored, so the arguments hold a plain string rather than the object.
        args.putString(ARG_UID, intro.getUid());
        Intro_Fragment fragment = new Intro_Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    private DataObject getIntro() {
        // No arguments or no uid gives null; onCreateView then builds a page with empty texts and
        // a hidden picture.
        String uid = getArguments() == null ? null : getArguments().getString(ARG_UID);
        return uid == null ? null : Intro.helper().createWithUid(uid);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FragmentActivity context = getActivity();
        // 16dp in pixels: at density 2.0 this is 32 px, used around the page and above and below
        // the title.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setPadding(padding, padding, padding, padding);

        DataObject intro = getIntro();

        mImage = new ImageView(context);
        mImage.setAdjustViewBounds(true);
        page.addView(mImage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(22);
        title.setPadding(0, padding, 0, padding);
        title.setText(intro == null ? null : intro.getName());
        page.addView(title);

        TextView text = new TextView(context);
        text.setText(intro == null ? null : intro.getDesc());
        page.addView(text);

        Button next = new Button(context);
        next.setText(android.R.string.ok);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.post(new IntroPager_F.OnNextIntroPage());
            }
        });
        page.addView(next, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Runs after mImage is added to the page, so hiding it with GONE also frees its space in
        // the column.
        showPicture(intro == null ? null : intro.getPictureUrl());

        ScrollView scroll = new ScrollView(context);
        scroll.addView(page);
        return scroll;
    }

    private void showPicture(@Nullable final String picture) {
        // Null or empty hides the picture, a value that is not http is taken as a drawable name,
        // and anything else is downloaded.
        if (TextUtils.isEmpty(picture)) {
            mImage.setVisibility(View.GONE);
        } else if (!StringUtil.isHttp(picture)) {
            mImage.setImageDrawable(Reflect.getResourceDrawable(getActivity(), picture));
        } else {
            // The download runs off the UI thread on a named thread; the page shows without a
            // picture until it finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try {
                        HttpRequest request = new HttpRequest(new URL(picture));
                        request.exec();
                        byte[] data = request.getResponseData();
                        // Only a 200 with a body is decoded; decodeByteArray returns null for
                        // bytes that are not an image, and then nothing is shown.
                        if (request.getResponseCode() == 200 && data != null) {
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        }
                    } catch (Exception ex) {
                        Log.e(Intro_Fragment.this, Log.currentMethodName() + " " + picture, ex);
                    }
                    final Bitmap loaded = bitmap;
                    // getActivity() is null once the fragment is detached, and then the bitmap is
                    // dropped; otherwise the view is set on the UI thread.
                    FragmentActivity activity = getActivity();
                    if (activity != null && loaded != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mImage.setImageBitmap(loaded);
                            }
                        });
                    }
                }
            }, "eb.Intro_Fragment").start();
        }
    }
}
