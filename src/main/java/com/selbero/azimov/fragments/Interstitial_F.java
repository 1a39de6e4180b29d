package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovTextView;

/**
 * Interstitial (full screen ad)
 */
public class Interstitial_F extends Azimov_F {
    private static final String TAG = Interstitial_F.class.getName();
    /**
     * The passed in bitmap
     */
    private Bitmap mBitmap;

    /**
     * An interface for the activity to implement when this fragment is displayed
     * to handle skip
     */
    public interface OnSkipListener {
        void onSkip();
    } // interface OnSkipListener

    /**
     * Default constructor
     */
    public Interstitial_F() {
    } // constructor

    /**
     * Create an interstitial fragment from the given bitmap
     *
     * @param bitmap the bitmap
     */
    public Interstitial_F(Bitmap bitmap) {
        // This bitmap is kept until onDestroyView recycles it and clears the field.
        mBitmap = bitmap;
    } // constructor

    /**
     * The skip listener for this fragment
     */
    private OnSkipListener mOnSkipListener;

    /**
     * Set the on skip listener
     *
     * @param skipListener the skip listener
     */
    public void setOnSkipListener(OnSkipListener skipListener) {
        mOnSkipListener = skipListener;
    } // method: setOnSkipListener

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // An activity that implements OnSkipListener replaces any listener set earlier through
            // setOnSkipListener.
            if (activity instanceof OnSkipListener) {
                mOnSkipListener = (OnSkipListener) activity;
            }
        } catch (Exception e) {
            Log.e(TAG, "onAttach", e);
        }
    } // method: onAttach

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_interstitial, container, false);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        initGA();

        // build the skip button from the theme
        TextView textView = new AzimovTextView(getApplicationContext());
        textView.setBackgroundColor(Theme.getColor(getApplicationContext(), R.color.interstitial_skip_bgColor));
        textView.setText(Theme.getThemeString("interstitial_skip_text"));
        textView.setTextSize(Theme.getDimensionSp("interstitial_skip_textSize", R.dimen.interstitial_skip_textSize));
        // The theme supplies the Typeface style constant as an integer.
        textView.setTypeface(null, Theme.getDimensionIntRes("interstitial_skip_textStyle", R.integer.interstitial_skip_textStyle));
        textView.setTextColor(Theme.getColor(getApplicationContext(), R.color.interstitial_skip_textColor));

        // set padding
        int verticalTopBottom = Util.dpToPixel(10);
        int horizontalSides = Util.dpToPixel(14);
        textView.setPadding(horizontalSides, verticalTopBottom, horizontalSides, verticalTopBottom);

        // set position of skip button
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(horizontalSides, verticalTopBottom, horizontalSides, verticalTopBottom);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The theme supplies a second RelativeLayout rule verb, which is combined with
        // ALIGN_PARENT_RIGHT.
        layoutParams.addRule(Theme.getDimensionIntRes("interstitial_skip_textAlign", R.integer.interstitial_skip_textAlign));

        // set on click listener
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A listener must be set by this point, either by the host activity or through
                // setOnSkipListener.
                mOnSkipListener.onSkip();
            }
        });

        // add view
        RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.interstitial_layout);
        layout.addView(textView, layoutParams);
    } // method: initDataset

    /**
     * Get the image view for the interstitial
     *
     * @return the image view
     */
    private ImageView getInterstitialView() {
        return (ImageView) getView().findViewById(R.id.interstitial_image);
    } // method: getInterstitialView

    /**
     * Get the appropriate bitmap for the given portrait/landscape configuration.
     * Or image loaded by the url.
     *
     * @param activity the activity
     * @return the bitmap or null
     */
    public static Bitmap getInterstitialBitmap(Activity activity) {
        Bitmap bit = null;
        if (activity != null && !activity.isFinishing()) {
            // get screen info
            int maxWidth = ImageUtil.getScreenWidth(activity);
            int maxHeight = ImageUtil.getScreenHeight(activity);

            String url = Settings.getString("info_interstitial_picture_url", null);

            if (!TextUtils.isEmpty(url)) {
                // force load picture from given url (will be put in cache)
                url = ImageUtil.getOptimizedBitmapUrl(url, maxWidth);
                bit = ImageUtil.getBitmapFromUrl(activity, url, null);
            }

            if (bit == null) {
                try {
                    // get the activity resources
                    Resources resources = activity.getResources();

                    // get the configuration
                    Configuration configuration = resources.getConfiguration();
                    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // get the landscape interstitial image
                        bit = Settings.getBitmap("INFO_interstitial_picture_ipad", maxWidth, maxHeight);
                    } // if landscape orientation
                    if (bit == null) {
                        bit = Settings.getBitmap("info_interstitial_picture_tall", maxWidth, maxHeight);
                    } // if no landscape asset
                } catch (Throwable e) {
                    Log.e(TAG, "getInterstitialBitmap()", e);
                } // try/catch for the assets
            } // if we may have assets
        } // if the activity is usable

        // check that the bitmap has been found
        if (bit == null) {
            // get the image from local setting
            String imageName = Settings.getString("info_interstitial_picture_local");

            // load the drawable by name
            Drawable drawable = Reflect.getResourceDrawable(activity, imageName);
            bit = ImageUtil.drawableToBitmap(drawable);
        } // if no bitmap found

        // return the bitmap
        return bit;
    } // method: getInterstitialBitmap

    /**
     * Display the interstitial bitmap, or skip if there is none.
     */
    private void displayInterstitial() {
        // if no bitmap (shouldn't happen but may) then look for it
        if ((mBitmap == null) || (mBitmap.isRecycled())) {
            mBitmap = getInterstitialBitmap(getActivity());
        } // if no bitmap to be used

        // check the bitmap
        if ((mBitmap != null) && (!mBitmap.isRecycled())) {
            // track interstitial impression
            Analytics.getInstance().trackEvent("Advertising/Interstitials", "Impression", "");

            // set the bitmap
            getInterstitialView().setImageBitmap(mBitmap);

            // The click target is the video link when set, otherwise the picture link. When both
            // are empty, the click is tracked with an empty label and nothing is opened.
            getInterstitialView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // we have a link
                    String link = Settings.getString("INFO_interstitial_picture_video");

                    if (TextUtils.isEmpty(link)) {
                        link = Settings.getString("INFO_interstitial_picture_link");
                    } // if we have a url link

                    // track the interstitial click through
                    Analytics.getInstance().trackEvent("Advertising/Interstitials", "Click Through", link);

                    // if we have a link then go to the link
                    if (!TextUtils.isEmpty(link)) {
                        // load the link in the browser
                        Util.browser_intent(getActivity(), link, getActivity().getString(R.string.open_in_browser_question));

                        // trigger an action for being clicked
                        GameApi.getInstance().triggerAction(GameActionType.INTERSTITIAL_CLICK);
                    } // if there is a link

                }
            });
        } // if the bitmap has been found
        else {
            // we need to skip
            if (null != mOnSkipListener) {
                // With no usable bitmap, the fragment skips straight on, but only if a listener
                // exists.
                mOnSkipListener.onSkip();
            }
        } // if we are moving on
    } // method: displayInterstitial

    @Override
    public void onResume() {
        super.onResume();

        // display the interstitial
        displayInterstitial();
    } // method: onResume

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // clear the image
        getInterstitialView().setImageBitmap(null);

        // if a valid bitmap then recycle it
        if ((mBitmap != null) && (!mBitmap.isRecycled())) {
            mBitmap.recycle();
            mBitmap = null;
        } // if
    } // method: onDestroyView
} // class: Interstitial_F
