package com.selbero.azimov;

import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.AttendeeApi;
import com.squareup.otto.Bus;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * For tests: the app's static state as a fresh start has it. All tests run in one JVM, where the
 * app's bus and attendee API outlive a test: the screens an earlier test left open would still
 * answer the bus's events (dialogs, croutons, screens to show), and the attendee API would be
 * the one of an earlier test's settings.
 */
public final class FreshApp {
    private FreshApp() {
    }

    public static void reset() throws Exception {
        for (String name : new String[]{"handlersByType", "producersByType"}) {
            Field f = Bus.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(BusProvider.getInstance())).clear();
        }
        AttendeeApi.clearInstance();
    }
}
