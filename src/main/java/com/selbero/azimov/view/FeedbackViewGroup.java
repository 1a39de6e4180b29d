package com.selbero.azimov.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.selbero.azimov.model.Event;

import java.util.Date;

/**
 * The feedback part of an event's details.
 */
public class FeedbackViewGroup extends LinearLayout {

    public FeedbackViewGroup(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * Feedback is asked once the event has started.
     *
     * @return true when the event's feedback section is to be shown now
     */
    public static boolean isFeedbackVisible(Event event) {
        Date start = event.timeStart();
        return start != null && !start.after(new Date());
    }
}
