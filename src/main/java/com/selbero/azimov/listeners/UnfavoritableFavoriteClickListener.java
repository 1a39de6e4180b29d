/*
 * Click listener for items that cannot be unfavorited: each click shows a crouton alert with the
 * cannot-unfavorite string and changes nothing.
 */
package com.selbero.azimov.listeners;

import android.app.Activity;
import android.view.View;

import com.selbero.azimov.R;
import com.selbero.azimov.util.ViewUtil;

/**
 * Favorite click listener for a non-favoritable item
 */
public class UnfavoritableFavoriteClickListener implements View.OnClickListener {
	private Activity mActivity;
	
	public UnfavoritableFavoriteClickListener(Activity activity) {
		mActivity = activity;
	}
	
	@Override
	public void onClick(View paramView) {
        ViewUtil.showCroutonAlert(R.string.error_cant_unfavorite);
	}

}
