// Stand-in for net.hockeyapp.android.CrashManager (HockeyApp crash reporting; the served HockeySDK
// lacks addLogToCache). Nothing is sent anywhere: recent log lines are only kept in memory, as the
// cache a crash report would carry.
package net.hockeyapp.android;

import java.util.LinkedList;

public class CrashManager {

    private static final int MAX_CACHED_LOGS = 100;

    private static final LinkedList<String> sLogCache = new LinkedList<>();

    /**
     * Keeps one log entry, its parts joined by line breaks; the oldest entries drop out first.
     */
    public static void addLogToCache(String... parts) {
        StringBuilder entry = new StringBuilder();
        for (String part : parts) {
            if (entry.length() > 0) {
                entry.append('\n');
            }
            entry.append(part);
        }
        synchronized (sLogCache) {
            sLogCache.add(entry.toString());
            while (sLogCache.size() > MAX_CACHED_LOGS) {
                sLogCache.removeFirst();
            }
        }
    }
}
