package com.selbero.azimov.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.ShareUtil;

/**
 * Shows the recommendation text and, on proceed, lets the user send it with an app of their
 * choice. Subject and text come from info_info_tellafriend_subject / _body ("{:key:}" tags are
 * filled from the settings); without a text the app's name and store link are sent.
 */
public class TellAFriendDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        final String subject = ShareUtil.formatSettingsValues(
                Settings.getString("info_info_tellafriend_subject", context.getString(R.string.app_name)));
        String body = ShareUtil.formatSettingsValues(Settings.getString("info_info_tellafriend_body", ""));
        if (TextUtils.isEmpty(body)) {
            body = context.getString(R.string.app_name) + "\nhttps://play.google.com/store/apps/details?id="
                    + context.getPackageName();
        }
        final String text = body;

        return new AlertDialog.Builder(context)
                .setTitle(R.string.tell_a_friend)
                .setMessage(text)
                .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(Intent.createChooser(intent, getString(R.string.tell_a_friend)));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
