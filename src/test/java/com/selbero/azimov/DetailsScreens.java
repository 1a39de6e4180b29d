package com.selbero.azimov;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selbero.azimov.services.AttendeeApi;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * For the tests of the details screens, favourites, registration and profile tiles: logging in
 * through the app's login dialog and finding views and dialogs.
 */
public final class DetailsScreens {

    private DetailsScreens() {
    }

    /**
     * Logs in through AttendeeApi.login and its dialog.
     *
     * @return "activated", "fail" or "cancel"
     */
    public static String login(FragmentActivity activity, String user, String password) throws Exception {
        final String[] result = {null};
        AttendeeApi.getInstance().login(activity, new AttendeeApi.OnAttendeeActivatedListener() {
            @Override
            public void onAttendeeActivated(boolean isProfileJustCreated) {
                result[0] = "activated";
            }

            @Override
            public void onFail() {
                result[0] = "fail";
            }

            @Override
            public void onCancel() {
                result[0] = "cancel";
            }
        });
        PlatformServerProcess.waitFor(500, () -> false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.sync_userId)).setText(user);
        ((EditText) dialog.findViewById(R.id.sync_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the login ends", PlatformServerProcess.waitFor(20000, () -> result[0] != null));
        // the work the login starts (syncs, the attendee database)
        PlatformServerProcess.waitFor(2000, () -> false);
        return result[0];
    }

    /**
     * @return the views of the class under the root, in layout order
     */
    public static <T extends View> List<T> find(View root, Class<T> cls) {
        List<T> found = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (cls.isInstance(root)) {
                found.add(cls.cast(root));
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    found.addAll(find(((ViewGroup) root).getChildAt(i), cls));
                }
            }
        }
        return found;
    }

    /**
     * @return the latest dialog still showing, or null
     */
    public static Dialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /**
     * @return the text shown by the dialog's message or title, searched in its views
     */
    public static boolean dialogShows(Dialog dialog, String text) {
        return dialog != null && AppStartTest.findText(dialog.getWindow().getDecorView(), text) != null;
    }
}
