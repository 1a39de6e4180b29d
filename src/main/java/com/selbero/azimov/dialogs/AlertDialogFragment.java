/*
 * Builds an AlertDialog from the fragment's arguments and reports button taps over the event bus.
 * ArgsBuilder fills a Bundle under the ARG_* keys; onCreateDialog reads them back, preferring a
 * literal string over a resource id for title and message, and adds each button only when its text
 * resource was given. Each button's listener calls post, which reads the action from the arguments
 * at click time and posts an AlertClicked with that action and the button type.
 */
package com.selbero.azimov.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.AlertClicked;

/**
 * An alert built from its arguments (see ArgsBuilder). A tapped button is posted on the bus as an
 * AlertClicked carrying the alert's action, for whoever acts on it (DialogController).
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Keys shared by ArgsBuilder and onCreateDialog; both sides must use the same names.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_TITLE_RES = "title_res";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MESSAGE_RES = "message_res";
    private static final String ARG_POSITIVE_RES = "positive_res";
    private static final String ARG_NEGATIVE_RES = "negative_res";
    private static final String ARG_ACTION = "action";

    /**
     * Builds the arguments of an AlertDialogFragment. Texts left unset are not shown; an alert
     * without a button closes on Back only.
     */
    public static class ArgsBuilder {

        /**
         * The Bundle that build returns as is, so a setter called after build still changes it.
         */
        private final Bundle mArgs = new Bundle();

        /**
         * The string and resource setters can both be used; onCreateDialog takes the string when
         * its key is present.
         */
        public ArgsBuilder setTitle(String title) {
            mArgs.putString(ARG_TITLE, title);
            return this;
        }

        public ArgsBuilder setTitle(int titleRes) {
            mArgs.putInt(ARG_TITLE_RES, titleRes);
            return this;
        }

        public ArgsBuilder setMessage(String message) {
            mArgs.putString(ARG_MESSAGE, message);
            return this;
        }

        public ArgsBuilder setMessage(int messageRes) {
            mArgs.putInt(ARG_MESSAGE_RES, messageRes);
            return this;
        }

        public ArgsBuilder setPositiveText(int textRes) {
            mArgs.putInt(ARG_POSITIVE_RES, textRes);
            return this;
        }

        public ArgsBuilder setNegativeText(int textRes) {
            mArgs.putInt(ARG_NEGATIVE_RES, textRes);
            return this;
        }

        /**
         * The action reported with the clicked button; NO_ACTION when not set.
         */
        public ArgsBuilder setId(DialogController.Action action) {
            mArgs.putSerializable(ARG_ACTION, action);
            return this;
        }

        /**
         * Returns the builder's own Bundle, not a copy.
         */
        public Bundle build() {
            return mArgs;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments an empty Bundle stands in, giving a dialog with no title, message or
        // buttons.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The check is containsKey, not a null test, so a title set as a null string still wins
        // over a title resource.
        if (args.containsKey(ARG_TITLE)) {
            builder.setTitle(args.getString(ARG_TITLE));
        } else if (args.containsKey(ARG_TITLE_RES)) {
            builder.setTitle(args.getInt(ARG_TITLE_RES));
        }
        if (args.containsKey(ARG_MESSAGE)) {
            builder.setMessage(args.getString(ARG_MESSAGE));
        } else if (args.containsKey(ARG_MESSAGE_RES)) {
            builder.setMessage(args.getInt(ARG_MESSAGE_RES));
        }
        // Buttons are added only for keys present; an alert with neither gets no button.
        if (args.containsKey(ARG_POSITIVE_RES)) {
            builder.setPositiveButton(args.getInt(ARG_POSITIVE_RES), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    post(AlertClicked.Type.POSITIVE);
                }
            });
        }
        if (args.containsKey(ARG_NEGATIVE_RES)) {
            builder.setNegativeButton(args.getInt(ARG_NEGATIVE_RES), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    post(AlertClicked.Type.NEGATIVE);
                }
            });
        }
        return builder.create();
    }

    /**
     * For example an alert built without setId posts AlertClicked(NO_ACTION, POSITIVE) when its
     * positive button is tapped; missing arguments give NO_ACTION the same way.
     */
    private void post(AlertClicked.Type type) {
        Bundle args = getArguments();
        DialogController.Action action = args == null ? null
                : (DialogController.Action) args.getSerializable(ARG_ACTION);
        BusProvider.post(new AlertClicked(action == null ? DialogController.Action.NO_ACTION : action, type));
    }
}
