/*
 * Shows the current ad of the shared AdService as a tappable image banner that stays hidden while
 * there is no ad. Attaching to a window registers the view for ad changes and starts the service;
 * detaching stops it and unregisters, so ads rotate only while the banner is on screen. Each
 * adChanged call replaces mAd, which the click listener reads to open the ad's link.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.pritelor.core.model.Advertising;
import com.pritelor.core.service.AdService;
import com.selbero.azimov.R;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;

/**
 * The bottom banner: shows the ad AdService puts up (hidden while there is none); a tap opens the
 * ad's link. The rotation runs while the banner is on screen.
 */
public class AdBannerView extends ImageView implements AdService.IListener {

    @Nullable
    private Advertising mAd;

    public AdBannerView(Context context) {
        super(context);
        setId(R.id.ad_banner);
        setAdjustViewBounds(true);
        setScaleType(ScaleType.FIT_CENTER);
        // Starts hidden until an adChanged call brings an ad.
        setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before any ad arrives, or after the ad is cleared, does nothing.
                if (mAd != null) {
                    Util.OpenWebSite.with(getContext(), mAd.getLinkUrl()).open();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered before start, so any ad the service reports on starting already reaches this
        // view.
        AdService.sharedInstance().registerNotify(this);
        AdService.sharedInstance().start();
    }

    @Override
    protected void onDetachedFromWindow() {
        AdService.sharedInstance().stop();
        AdService.sharedInstance().unregisterNotify(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void adChanged(@Nullable Advertising ad) {
        mAd = ad;
        setVisibility(ad == null ? GONE : VISIBLE);
        if (ad != null) {
            setContentDescription(ad.getName());
            ImageUtil.PopulateImageView.with(this, ad.getPictureUrl()).run();
        }
    }
}
