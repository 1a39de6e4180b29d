/*
 * Builds a two-button alert dialog and reports its outcome once through a listener. The positive
 * button logs out and then reports true, while the negative button and a cancel report false.
 * finish clears the listener after the first report, so a later cancel cannot report a second
 * result.
 */
package com.selbero.azimov.fragments.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.services.AttendeeApi;

/**
 * Asks whether to log out; on yes the attendee is logged out. The finish listener hears true after
 * a logout, false when the user declined.
 */
public class LogoutDialog_Fragment extends DialogFragment {

    /**
     * Set by the caller before the dialog shows; it is not saved in the instance state, so a
     * re-created fragment reports to no one.
     */
    private OnFinishListener mOnFinishListener;

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        mOnFinishListener = onFinishListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.logout)
                .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The logout call comes before the listener hears true.
                        AttendeeApi.getInstance().logout(getActivity().getApplicationContext());
                        finish(true);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(false);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        finish(false);
    }

    /**
     * Reports at most once per listener, since the listener is nulled after the call. With no
     * listener set, nothing is reported.
     */
    private void finish(boolean loggedOut) {
        if (mOnFinishListener != null) {
            mOnFinishListener.onFinish(loggedOut);
            mOnFinishListener = null;
        }
    }
}
