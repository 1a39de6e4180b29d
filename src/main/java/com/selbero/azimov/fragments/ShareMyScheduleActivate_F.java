/*
 * Builds a centered layout in code with an explanatory text and an Enable button. The button
 * checks the connection, shows a progress dialog that cannot be dismissed, and calls
 * ShareMySchedule.activate. The callback closes the dialog on the UI thread and then either posts
 * the status change on the bus or shows an error alert.
 */
package com.selbero.azimov.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListenerWithErrorMsg;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovTextView;

/**
 * Offers to turn Share My Schedule on. Its activation (social network sign-in, authorization,
 * enabling) runs from the button; success is posted on the bus as
 * ShareMySchedule.OnShareMyScheduleStatusChanged(true).
 */
public class ShareMyScheduleActivate_F extends Azimov_F {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 16 dp in pixels serves as both the outer padding and the gap under the title.
        int padding = Util.dpToPixel(16);

        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);

        TextView title = new AzimovTextView(inflater.getContext());
        // The title string is looked up by the name share_my_sched_friends for the chosen social
        // network.
        title.setText(ShareMySchedule.getResourceIdForChosenSocialNetwork(inflater.getContext(), "string",
                "share_my_sched_friends"));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, padding);
        content.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button enable = new Button(inflater.getContext());
        enable.setText(R.string.enable);
        enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activate();
            }
        });
        content.addView(enable, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return content;
    }

    private void activate() {
        // Without a connection nothing is started and no dialog is shown.
        if (!NetworkUtil.internetConnectedOrCrouton(getActivity())) {
            return;
        }
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setMessage(getString(R.string.loading));
        // The dialog cannot be cancelled, so it stays up until the activation callback dismisses
        // it.
        progress.setCancelable(false);
        progress.show();

        ShareMySchedule.getInstance().activate(getActivity(), new OnFinishListenerWithErrorMsg() {
            @Override
            public void onFinish(final Boolean success, final String errorMsg) {
                // All UI work in the callback is posted to the UI thread, since the dialog and
                // alerts must not be touched from another thread.
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        // success is a Boolean that can be null, and the null check avoids an
                        // unboxing NullPointerException, so null counts as failure like false.
                        if (success != null && success) {
                            BusProvider.post(new ShareMySchedule.OnShareMyScheduleStatusChanged(true));
                        } else if (!TextUtils.isEmpty(errorMsg)) {
                            ViewUtil.displayAlertMsgOnUI(errorMsg);
                        } else {
                            ViewUtil.displayGenericAlertMsgOnUI();
                        }
                    }
                });
            }
        });
    }
}
