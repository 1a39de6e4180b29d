package com.selbero.azimov.fragments.Dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.annotations.ProgressDialogStyle;

/**
 * The loading dialog. Arguments: "message" (empty for the default loading text) and the
 * ProgressDialogStyle under the annotation's class name. The user cannot dismiss it.
 */
public class ProgressDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args == null ? null : args.getString("message");
        int style = args == null ? ProgressDialog.STYLE_SPINNER
                : args.getInt(ProgressDialogStyle.class.getName(), ProgressDialog.STYLE_SPINNER);

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(style);
        dialog.setIndeterminate(true);
        dialog.setMessage(TextUtils.isEmpty(message) ? getString(R.string.loading) : message);
        return dialog;
    }
}
