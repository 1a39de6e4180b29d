/*
 * Login screen that builds a centered title and login button in code and starts the attendee API's
 * login. initDataset broadcasts the login at once when the attendee is already logged in, and
 * otherwise opens the login one time; mLoginShown, saved with the instance state, keeps a
 * recreated screen from opening it again. A successful login reaches onLoggedIn through
 * Util.runOnUiThread, which sends the local broadcast; a failure or cancel does nothing, leaving
 * the button for another try.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovTextView;

/**
 * The login screen: asks the attendee to log in (the login of the configured attendee API opens at
 * once, and again with the button). Once logged in, the login is broadcast
 * (AttendeeAuthentication_Activity.INTENT_ACTION_LOGIN), which closes the screen.
 */
public class AttendeeAuthentication_F extends Azimov_F {

    /**
     * Key of the flag in the saved instance state.
     */
    private static final String STATE_LOGIN_SHOWN = "AttendeeAuthentication_F.STATE_LOGIN_SHOWN";

    /**
     * True once the automatic login has been opened; after that only the button opens it.
     */
    private boolean mLoginShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored so a recreated screen doesn't open the login again; a new screen starts at
        // false.
        mLoginShown = savedInstanceState != null && savedInstanceState.getBoolean(STATE_LOGIN_SHOWN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_LOGIN_SHOWN, mLoginShown);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 16 dp in pixels, used as the outer padding and the gap under the title.
        int padding = Util.dpToPixel(16);

        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);

        TextView title = new AzimovTextView(inflater.getContext());
        title.setText(R.string.login_to_your_account);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, padding);
        content.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button login = new Button(inflater.getContext());
        login.setText(R.string.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        content.addView(login, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return content;
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        // Checked first, so an attendee already logged in never sees the login.
        if (AttendeeApi.getInstance().isLoggedIn()) {
            onLoggedIn();
        } else if (!mLoginShown) {
            // Set before login(), so even when login returns early for lack of an activity the
            // automatic attempt is not repeated.
            mLoginShown = true;
            login();
        }
    }

    private void login() {
        FragmentActivity activity = getActivity();
        // A detached fragment opens nothing; the button can start the login later.
        if (activity == null) {
            return;
        }
        AttendeeApi.getInstance().login(activity, new AttendeeApi.OnAttendeeActivatedListener() {
            @Override
            public void onAttendeeActivated(boolean isProfileJustCreated) {
                // isProfileJustCreated is not used; any activation leads to the same broadcast.
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoggedIn();
                    }
                });
            }

            // Failure and cancel leave the screen open with its login button.
            @Override
            public void onFail() {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void onLoggedIn() {
        // A local broadcast, delivered only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent(AttendeeAuthentication_Activity.INTENT_ACTION_LOGIN));
    }
}
