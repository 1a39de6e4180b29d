package com.selbero.azimov.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.auth.AuthCredentials;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

/**
 * Connection state, and the session info the API signs its requests with.
 */
public class NetworkUtil {

    public static boolean isInternetConnected() {
        ConnectivityManager cm = (ConnectivityManager) Controller.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return true when connected; otherwise shows the "no connection" crouton and returns false
     */
    public static boolean internetConnectedOrCrouton(Activity activity) {
        boolean connected = isInternetConnected();
        if (!connected && activity != null) {
            ViewUtil.displayAlertMsgOnUI(R.string.internet_connection_error);
        }
        return connected;
    }

    /**
     * Keeps the session info sent by the server at login ("&lt;algorithm id&gt;:::&lt;salt&gt;"), with
     * which later requests are signed.
     */
    public static void saveEbApiHmacKey(String sessionInfo) {
        AuthCredentials credentials = Auth.sharedInstance().getDefaultAuthority().currentCredentials();
        credentials.setSessionInfo(sessionInfo);
        credentials.save();
    }

    /**
     * Forgets the session info at logout; requests are sent unsigned after that.
     */
    public static void clearEbApiHmacKey() {
        saveEbApiHmacKey(null);
    }
}
