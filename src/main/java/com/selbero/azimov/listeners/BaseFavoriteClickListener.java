/*
 * Holds the favorite, the activity and the star view for subclasses, which decide in runOnClick
 * what a click does. onClick is final and always delegates to runOnClick. Two helpers show alert
 * dialogs that have a single OK button.
 */
package com.selbero.azimov.listeners;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.Favorite;
import com.selbero.azimov.view.FavoriteView;

/**
 * Click listener of a favorite star. Subclasses decide what a click does in runOnClick.
 */
public abstract class BaseFavoriteClickListener implements View.OnClickListener {

    protected final Favorite mFavorite;

    protected final FragmentActivity mActivity;

    protected final FavoriteView mView;

    public BaseFavoriteClickListener(Favorite favorite, FragmentActivity activity, FavoriteView view) {
        mFavorite = favorite;
        mActivity = activity;
        mView = view;
    }

    @Override
    public final void onClick(View v) {
        runOnClick(v);
    }

    protected abstract void runOnClick(View v);

    /**
     * Shows a warning with the default warning title.
     */
    protected void showWarningDialogWithMessage(String message) {
        // The title comes from the SEMANTICS_favorite_alert_title setting, with R.string.warning
        // as the fallback.
        showWarningDialogWithMessage(message,
                Settings.getString("SEMANTICS_favorite_alert_title", R.string.warning));
    }

    protected void showWarningDialogWithMessage(String message, String title) {
        // The dialog is built on mActivity, and the OK button has no listener, so it only closes
        // the dialog.
        new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }
}
