package com.selbero.azimov.otto;

import com.selbero.azimov.controllers.DialogController;

/**
 * Posted on the bus when a button of an alert dialog is clicked.
 */
public class AlertClicked {

    public enum Type {
        POSITIVE,
        NEGATIVE,
        NEUTRAL
    }

    /**
     * The action the alert was shown for.
     */
    public final DialogController.Action action;

    /**
     * The button that was clicked.
     */
    public final Type type;

    public AlertClicked(DialogController.Action action, Type type) {
        this.action = action;
        this.type = type;
    }
}
