package com.pritelor.core.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.model.Advertising;
import com.pritelor.core.model.DBStatus;
import com.pritelor.core.model.KV;
import com.pritelor.core.util.Notifier;
import com.pritelor.core.util.Util;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class AdService {
	static private AdService sInstance = null;
	
	private final Object mBottomAdsSync = new Object();
	private final Random mRandom = new Random();
	
	private Advertising[] mBottomAds;
	private Timer mTimer;
	
	private boolean mStarted;

	//approximate delay in fade
	private final static double AD_ANIMATION_DURATION = 0.7;
	
	
	/**
	 * Created lazily on first use.
	 */
	static public AdService sharedInstance(){
		if(sInstance == null) sInstance = new AdService();
		return sInstance;
	}
	
	
	public AdService(){
		// When a database update finishes, the cached ads are dropped so getBottomAds() reloads
		// them on the next call.
		DBStatus.registerNotify(new DBStatus.IListener() {
			@Override
			public void dbStatusChanged(@NonNull DBStatus newDbStatus) {
				if (newDbStatus.getType() == DBStatus.Type.UPDATE_FINISHED) {
					synchronized (mBottomAdsSync) {
						mBottomAds = null;
					}
				}
			}
		});
	}
	
	
	
	public void start() {
		if (mStarted) {
			// Calling start() again cancels the running timer before rescheduling.
			stop();
		}
		
		mBottomAds = Advertising.getBottomAds();
		
		// With no ads, no timer is scheduled and mStarted stays false.
		if (mBottomAds.length > 0) {
			launchAdsDisplay();
			mStarted = true;
		}
	}
	
	public void stop() {
		if (mStarted) {
			mStarted = false;
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if (mCurrentAd != null) {
				setCurrentAd(null);
			}
		}
	}

	private void launchAdsDisplay(){
		
		double freq;
		// Debug builds ignore the configured frequency and use 15 seconds.
		if(Util.isDebugBuild()){ freq = 15.0; }
		else freq = KV.INFO_banner_ad_frequency_secs();
		final double duration = KV.INFO_banner_ad_duration_secs();
		
		//if the frequency is less than the duration sure to screw up animation
		//at a minimum, run ads every [duration + fade time]
		if(freq - duration < AD_ANIMATION_DURATION * 2){
			freq = duration + AD_ANIMATION_DURATION * 2;
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
			
		mTimer = new Timer(getClass().getSimpleName());
		// First run after one period, then every period, on the timer's own background thread.
		mTimer.schedule(new TimerTask(){
			public void run(){
				updateAdAfterTime(duration);
			}
		}, (long)(freq*1000), (long)(1000*freq));
		
	}
	
	
	/**
	 * Returns the list of bottom ads from the model layer if needed.
	 * Note this may be re-called if the ad list is manually reset (ie on a sync)
	 */
	@NonNull
	private Advertising[] getBottomAds(){
		synchronized (mBottomAdsSync) {
			if(mBottomAds == null){ mBottomAds = Advertising.getBottomAds(); }	
			return mBottomAds;
		}
	}
	
	@Nullable
	private Advertising getRandomBottomAd(){
		Advertising adToReturn = null;
		Advertising[] bottomAds = getBottomAds();
		int bottomAdsCount = bottomAds.length;
		// Checking for an empty list is required because nextInt(0) throws.
		if(bottomAdsCount > 0){
			int randomAdIndex = mRandom.nextInt(bottomAdsCount);
			adToReturn = bottomAds[randomAdIndex];
		}
		return adToReturn;
	}
	
	
	private void updateAdAfterTime(double duration) {
		// Shows a random banner now and takes it down again once its duration is over.
		final Advertising ad = getRandomBottomAd();
		setCurrentAd(ad);
		Timer timer = mTimer;
		if (ad != null && timer != null) {
			try {
				timer.schedule(new TimerTask() {
					public void run() {
						if (mCurrentAd == ad) {
							setCurrentAd(null);
						}
					}
				}, (long) (duration * 1000));
			} catch (IllegalStateException ex) {
				// stopped meanwhile
			}
		}
	}

	/**
	 * Told on the UI thread whenever the banner changes (null: no banner shown).
	 */
	public interface IListener {
		void adChanged(@Nullable Advertising ad);
	}

	private final Notifier<IListener> mNotifier = new Notifier<>();
	private volatile Advertising mCurrentAd;

	public void registerNotify(@NonNull IListener listener) {
		mNotifier.registerNotify(listener);
	}

	public void unregisterNotify(@NonNull IListener listener) {
		mNotifier.unregisterNotify(listener);
	}

	@Nullable
	public Advertising getCurrentAd() {
		return mCurrentAd;
	}

	private void setCurrentAd(@Nullable final Advertising ad) {
		mCurrentAd = ad;
		mNotifier.notify(new Notifier.NotificationRunnable() {
			@Override
			public void run(@NonNull Object listener) {
				((IListener) listener).adChanged(ad);
			}
		});
	}

}
