package com.selbero.azimov.multievent;

import android.content.Context;
import android.content.Intent;

import com.selbero.azimov.MultiEventPicker_Activity;

/**
 * Opens the multi-event catalog, e.g. to pick another event after logout.
 */
public final class MultiEventPicker {

    private MultiEventPicker() {
    }

    /**
     * Starts the catalog as a new task, closing the screens of the current event.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, MultiEventPicker_Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
