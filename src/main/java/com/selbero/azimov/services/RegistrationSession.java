package com.selbero.azimov.services;

/**
 * Registration of the user to a session. {@link OnRegistrationStateChanged} is posted on the bus
 * when a registration or unregistration completes.
 */
public final class RegistrationSession {

    private RegistrationSession() {
    }

    public enum STATE {
        REGISTERED,
        UNREGISTERED
    }

    public static class OnRegistrationStateChanged {
        public final STATE state;

        public OnRegistrationStateChanged(STATE state) {
            this.state = state;
        }
    }
}
