package com.pritelor.core.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.theme.Theme;
import com.pritelor.core.util.FileUtil;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.Util;
import com.pritelor.core.util.Version;

import org.json.JSONArray;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The core's model: the selected event (pid), its databases and the clock.
 * <p/>
 * The selected pid is the one the user picked (Prefs), else the configured default pid. For it
 * the model keeps the local store (per-user data) open, and the schedule and attendee databases
 * once they have been downloaded (see EventbaseDBUpdater, which hands new files to installDb).
 * The loaded pid is the pid of the open schedule database.
 */
public class Model implements DBStatus.IListener {

    private static Model sInstance = null;

    private final Context mContext;

    private String mLocalStorePid;
    private LocalStore mLocalStore;
    private EventbaseDB mScheduleDb;
    private EventbaseDB mAttendeeDb;
    private TabDefinition[] mFavoriteTabs;
    private final HashMap<String, Boolean> mAccessRestrictionCache = new HashMap<>();

    public static Model sharedInstance() {
        return sInstance;
    }

    /**
     * Brings up the core: configuration, preferences, theme and authorities, then opens the
     * databases of the selected pid that are already on the device.
     */
    public static void initialize(@NonNull Context context) {
        ConfigReader.initialize(context);
        Prefs.initialize(context);
        Theme.initialize(context);
        sInstance = new Model(context);
        Auth.initialize(context);
        DBStatus.registerNotify(sInstance);
        sInstance.loadPid(sInstance.getSelectedPid());
        Auth.sharedInstance().activate();
        sInstance.checkAppVersion();
    }

    protected Model(@NonNull Context context) {
        mContext = context;
    }

    @NonNull
    public Context getContext() {
        return mContext;
    }

    private void checkAppVersion() {
        String current = Util.version(mContext);
        String previous = Prefs.sharedInstance().getPreviousAppVersion();
        if (!current.equals(previous)) {
            if (previous != null) {
                Auth.sharedInstance().appVersionChanged(new Version(previous));
            }
            Prefs.sharedInstance().setPreviousAppVersion(current);
        }
    }

    // region Pid

    /**
     * @return the pid picked by the user, else the configured default pid (null when neither)
     */
    @Nullable
    public String getSelectedPid() {
        String pid = Prefs.sharedInstance().getSelectedPid();
        return TextUtils.isEmpty(pid) ? ConfigReader.getDefaultPid() : pid;
    }

    /**
     * @return the pid of the open schedule database, null when none is open
     */
    @Nullable
    public synchronized String getLoadedPid() {
        return mScheduleDb == null ? null : mScheduleDb.getPid();
    }

    /**
     * @return the selected pid, "" when there is none
     */
    @NonNull
    public static String getPid() {
        String pid = sInstance == null ? null : sInstance.getSelectedPid();
        return pid == null ? "" : pid;
    }

    /**
     * Forgets the user's pick and closes the databases, e.g. before showing the event picker.
     */
    public static void clearCurrentPid() {
        Prefs.sharedInstance().setSelectedPid(null);
        if (sInstance != null) {
            sInstance.unloadDbs();
        }
    }

    /**
     * Makes the pid the selected one and opens whatever of its databases is on the device.
     */
    public void selectPid(@Nullable String pid) {
        Prefs.sharedInstance().setSelectedPid(pid);
        loadPid(getSelectedPid());
    }

    @Nullable
    public static String getCID(@NonNull Context context) {
        return ConfigReader.getCid();
    }

    @Nullable
    public DataObject getLoadedDataSet() {
        String pid = getLoadedPid();
        return pid == null ? null : DataObject.objectForType(DataObject.TYPE_DATA_SET, pid);
    }

    @NonNull
    public String getUuid() {
        return Prefs.sharedInstance().getUuid();
    }

    // endregion

    // region Databases

    private synchronized void loadPid(@Nullable String pid) {
        if (pid != null && pid.equals(getLoadedPid())) {
            return;
        }
        unloadDbs();
        Prefs.sharedInstance().changePid(pid);
        getLocalStore();
        if (pid != null) {
            mScheduleDb = openDb(EventbaseDB.Type.SCHEDULE, pid);
            mAttendeeDb = openDb(EventbaseDB.Type.ATTENDEE, pid);
        }
    }

    @Nullable
    private EventbaseDB openDb(@NonNull EventbaseDB.Type type, @NonNull String pid) {
        File path = EventbaseDB.pathForTypeAndPid(mContext, type, pid);
        if (path == null || !path.exists()) {
            return null;
        }
        EventbaseDB db = new EventbaseDB(type, path, Prefs.sharedInstance().getPidEncryptionKey(type, pid), pid);
        try {
            db.open();
            if (type == EventbaseDB.Type.SCHEDULE) {
                Store store = getLocalStore();
                if (store != null) {
                    db.attach(store);
                }
            }
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName() + " " + path, ex);
            db.close();
            return null;
        }
        clearCaches();
        Auth.sharedInstance().dbOpened(type, true);
        return db;
    }

    private synchronized void unloadDbs() {
        closeDb(EventbaseDB.Type.SCHEDULE);
        closeDb(EventbaseDB.Type.ATTENDEE);
    }

    private synchronized void closeDb(@NonNull EventbaseDB.Type type) {
        EventbaseDB db = type == EventbaseDB.Type.SCHEDULE ? mScheduleDb : mAttendeeDb;
        if (db != null) {
            if (type == EventbaseDB.Type.SCHEDULE) {
                mScheduleDb = null;
            } else {
                mAttendeeDb = null;
            }
            db.close();
            clearCaches();
            Auth.sharedInstance().dbOpened(type, false);
        }
    }

    /**
     * The local store of the selected pid, opened on first use.
     */
    @Nullable
    public synchronized Store getLocalStore() {
        String pid = getSelectedPid();
        if (mLocalStore == null || !TextUtils.equals(pid, mLocalStorePid)) {
            File path = Store.pathForTypeAndPid(mContext, Store.Type.LOCAL, pid);
            if (path == null) {
                return null;
            }
            if (mLocalStore != null) {
                mLocalStore.close();
            }
            // Kept before opening, so objects built while the store migrates find it.
            mLocalStore = new LocalStore(path, pid);
            mLocalStorePid = pid;
            mLocalStore.open();
        }
        return mLocalStore;
    }

    @Nullable
    public synchronized EventbaseDB getScheduleDb() {
        return mScheduleDb;
    }

    @Nullable
    public synchronized EventbaseDB getAttendeeDb() {
        return mAttendeeDb;
    }

    /**
     * Puts a downloaded database file in place of the current one of its type and pid and opens
     * it. The file is moved, not copied.
     */
    public synchronized void installDb(@NonNull EventbaseDB.Type type, @NonNull String pid, @NonNull File file) throws Exception {
        File path = EventbaseDB.pathForTypeAndPid(mContext, type, pid);
        if (path == null) {
            throw new Exception("No folder for the " + type.getName() + " database");
        }
        closeDb(type);
        FileUtil.move(file, path);
        if (pid.equals(getSelectedPid())) {
            EventbaseDB other = type == EventbaseDB.Type.SCHEDULE ? mAttendeeDb : mScheduleDb;
            if (other != null && !pid.equals(other.getPid())) {
                closeDb(other.getType());
            }
            EventbaseDB db = openDb(type, pid);
            if (type == EventbaseDB.Type.SCHEDULE) {
                mScheduleDb = db;
            } else {
                mAttendeeDb = db;
            }
        }
    }

    public synchronized void deleteAttendeeDb(@Nullable String pid) {
        if (pid == null) {
            return;
        }
        if (mAttendeeDb != null && pid.equals(mAttendeeDb.getPid())) {
            closeDb(EventbaseDB.Type.ATTENDEE);
        }
        File path = EventbaseDB.pathForTypeAndPid(mContext, EventbaseDB.Type.ATTENDEE, pid);
        if (path != null && path.exists()) {
            FileUtil.deleteQuietly(path);
        }
        Prefs.sharedInstance().setPidRevision(EventbaseDB.Type.ATTENDEE, pid, 0);
    }

    // endregion

    // region Event configuration

    /**
     * The favorite tabs from the event setting CONFIG_favorite_tabs; see TabDefinition.
     */
    @NonNull
    public synchronized TabDefinition[] getFavoriteTabs() {
        if (mFavoriteTabs == null) {
            JSONArray jsa = JsonUtil.jsa(KV.getKV("CONFIG_favorite_tabs"));
            int count = jsa == null ? 0 : jsa.length();
            TabDefinition[] tabs = new TabDefinition[count];
            for (int i = 0; i < count; i++) {
                tabs[i] = TabDefinition.fromJso(JsonUtil.nullJso(jsa, i));
            }
            mFavoriteTabs = tabs;
        }
        return mFavoriteTabs;
    }

    /**
     * Whether objects of the helper's type carry access restrictions, asked once per type.
     */
    public boolean getTypeHasAccessRestriction(@NonNull DataObject helper) {
        String type = helper.getDbTypeName();
        synchronized (mAccessRestrictionCache) {
            Boolean result = mAccessRestrictionCache.get(type);
            if (result == null) {
                result = helper.doTypeHasAccessRestriction();
                mAccessRestrictionCache.put(type, result);
            }
            return result;
        }
    }

    private void clearCaches() {
        synchronized (this) {
            mFavoriteTabs = null;
        }
        synchronized (mAccessRestrictionCache) {
            mAccessRestrictionCache.clear();
        }
    }

    public void onTrimMemory(int level) {
        clearCaches();
        Store store;
        synchronized (this) {
            store = mLocalStore;
        }
        if (store != null) {
            store.clearObjectCache();
        }
    }

    @Override
    public void dbStatusChanged(@NonNull DBStatus status) {
        if (status.getType() == DBStatus.Type.UPDATE_FINISHED) {
            Auth.sharedInstance().dbUpdated(status);
            if (status.getDbType() == EventbaseDB.Type.SCHEDULE && status.getError() == null
                    && (status.isContentChanged() || status.isPidChanged())) {
                Auth.sharedInstance().dataSetLoaded(status.isContentChanged());
            }
        }
    }

    // endregion

    // region Time, place and language

    /**
     * @return the real time of the device
     */
    @NonNull
    public static Date systemDateTime() {
        return new Date(systemTimeMillis());
    }

    public static long systemTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * @return the time the app works with: the debug date when one is set in debug mode, else the
     * real time
     */
    @NonNull
    public static Date currentDateTime() {
        Prefs prefs = Prefs.sharedInstance();
        Date debugDate = prefs != null && prefs.getDebugModeOrBuild() ? prefs.getDebugDateTime() : null;
        return debugDate != null ? debugDate : systemDateTime();
    }

    /**
     * @return the debug location when one is set in debug mode, else the device's last known
     * location, or null
     */
    @Nullable
    public static Location currentLocation() {
        Prefs prefs = Prefs.sharedInstance();
        Location debugLocation = prefs != null && prefs.getDebugModeOrBuild() ? prefs.getDebugLocation() : null;
        if (debugLocation != null || sInstance == null) {
            return debugLocation;
        }
        Location best = null;
        try {
            LocationManager manager = (LocationManager) sInstance.mContext.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            }
        } catch (SecurityException ex) {
            Log.w(Model.class, Log.currentMethodName() + " no location permission");
        }
        return best;
    }

    /**
     * @return the language chosen in the app (stored as "_xx"), else the device language, e.g. "en"
     */
    @NonNull
    public static String getPreferredLanguage() {
        Prefs prefs = Prefs.sharedInstance();
        String language = prefs == null ? null : prefs.getLanguage();
        if (language != null && language.startsWith("_")) {
            language = language.substring(1);
        }
        return TextUtils.isEmpty(language) ? Locale.getDefault().getLanguage() : language;
    }

    // endregion
}
