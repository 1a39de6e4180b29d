package com.selbero.azimov.services;

import com.selbero.azimov.PlatformServerProcess;

/**
 * For tests: waits out the syncs that follow a login (the app and the core send them in the
 * background), until the server has had no request for a while.
 */
final class ServerQuiet {
    private ServerQuiet() {
    }

    static void await(PlatformServerProcess server) throws Exception {
        final int[] seen = {-1, 0};
        PlatformServerProcess.waitFor(10000, () -> {
            int n = server.requests().size();
            seen[1] = n == seen[0] ? seen[1] + 1 : 0;
            seen[0] = n;
            return seen[1] >= 15;
        });
    }
}
