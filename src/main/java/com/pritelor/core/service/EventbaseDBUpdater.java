/*
 * Runs one database update for an ActionDBUpdate. downloadChanges asks the server whether a newer
 * version exists. If so, downloadDatabase or applyChangeList builds a complete new database in a
 * temporary work file, setUserVersion stamps it, and the Model installs it before the new revision
 * is saved. The work file is deleted once a download has started, whatever the outcome, and the
 * action ends in success, failure or, after deactivation, cancel. Two pieces of state outlive a
 * call: the static generation counter that deactivate raises, and the ETag of an unfinished full
 * download, kept in Prefs for each database type.
 */
package com.pritelor.core.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.AppError;
import com.pritelor.core.auth.ActionDBUpdate;
import com.pritelor.core.auth.Auth;
import com.pritelor.core.auth.Authority;
import com.pritelor.core.model.ConfigReader;
import com.pritelor.core.model.DBStatus;
import com.pritelor.core.model.EventbaseDB;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Prefs;
import com.pritelor.core.model.Store;
import com.pritelor.core.util.FileUtil;
import com.pritelor.core.util.HttpRequest;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.StringUtil;
import com.pritelor.core.util.UrlUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Brings the event databases of a pid up to date (runs on the authority's queue).
 * <p/>
 * 1. GET the update url with pid, revision, version (and token, lang): for the schedule
 * "[schedule db domain]v1/db/schedule/get_updates/", for the attendees the authority's attendee
 * DB url. The answer is JSON {"version", "content", "revision"}; no content, or the version
 * already held, means up to date.<br/>
 * 2. GET the content url: a url containing "/sqlite/" gives the whole database, plain SQLite or
 * a zip holding it (resumed by ETag after an interrupted download); any other url gives a change
 * list, SQL statements separated by ";;;;;", applied to a copy of the current database.<br/>
 * 3. The new file gets the version as its user_version, replaces the old one through the Model,
 * and the revision is stored (answer's "revision", else one more).
 * <p/>
 * DBStatus reports UPDATE_STARTED, DOWNLOAD_PROGRESS and UPDATE_FINISHED for the database type.
 */
public final class EventbaseDBUpdater {
    private static final String TAG = "eb.EventbaseDBUpdater";
    private static final String SCHEDULE_UPDATES_PATH = "v1/db/schedule/get_updates/";
    private static final String FULL_DB_MARKER = "/sqlite/";
    /**
     * Regular expression for String.split, so whitespace around the separator is swallowed too:
     * "A;;;;;\nB" yields the statements "A" and "B".
     */
    private static final String CHANGE_LIST_SEPARATOR = "\\s*;;;;;\\s*";
    /**
     * One minute, passed to each HttpRequest built in this class.
     */
    private static final int TIMEOUT_MS = 60000;

    /**
     * Raised by deactivate(): a download started before is dropped instead of installed.
     */
    private static final AtomicInteger sGeneration = new AtomicInteger();

    private EventbaseDBUpdater() {
    }

    /**
     * Does not interrupt a running download; the download only drops its result before installing.
     */
    public static void deactivate() {
        sGeneration.incrementAndGet();
    }

    public static void downloadChanges(@NonNull final ActionDBUpdate action) {
        // Captured before any network work, so the check before installing can tell whether
        // deactivate was called while this update ran.
        final int generation = sGeneration.get();
        final EventbaseDB.Type type = action.getDbType();
        final String pid = action.getPid();
        // Only a schedule update for a pid other than the one the Model has loaded counts as a pid
        // change, and it is reported only when the update actually replaced the database.
        final boolean pidChanged = type == EventbaseDB.Type.SCHEDULE
                && !pid.equals(Model.sharedInstance().getLoadedPid());

        DBStatus.notify(type, DBStatus.Type.UPDATE_STARTED);
        AppError error = null;
        boolean changed = false;
        File work = null;
        try {
            Authority authority = Auth.sharedInstance().getDefaultAuthority();
            JSONObject update = requestUpdate(authority, action);
            String version = JsonUtil.nullString(update, "version");
            String content = JsonUtil.nullString(update, "content");
            // Work is needed only when the answer names content and its version differs from the
            // one held; a missing version counts as different.
            if (!TextUtils.isEmpty(content) && !(version != null && version.equals(action.getVersion()))) {
                File folder = Store.folder(Model.sharedInstance().getContext());
                if (folder == null) {
                    throw new Exception("No folder for databases");
                }
                // Named for each pid and database type, e.g. pid "42" gives "42_" plus the type's
                // uid plus ".download", so updates for different databases do not share a file.
                work = new File(folder, pid + "_" + type.getUid() + ".download");
                // The content url alone chooses the path: a url containing "/sqlite/" means a
                // whole database file, and anything else means a change list against the current
                // one.
                if (content.contains(FULL_DB_MARKER)) {
                    downloadDatabase(authority, action, content, work);
                } else {
                    applyChangeList(authority, action, content, work);
                }
                // Stamped before installing, so the file the Model receives already carries the
                // server's version.
                setUserVersion(work, version);
                // When deactivate ran during the download, the file is not installed. The update
                // is reported finished with no error and no change, and the action is cancelled
                // rather than succeeded. Returning here still runs the finally block, which
                // deletes the work file.
                if (generation != sGeneration.get()) {
                    Log.i(TAG, type.getName() + " update for " + pid + " dropped after deactivation");
                    DBStatus.notify(type, DBStatus.Type.UPDATE_FINISHED, null, false, false);
                    action.cancel();
                    return;
                }
                Model.sharedInstance().installDb(type, pid, work);
                int revision = JsonUtil.nullInt(update, "revision");
                // A revision of 0 or less in the answer falls back to one past the held revision,
                // e.g. held 7 gives 8.
                Prefs.sharedInstance().setPidRevision(type, pid, revision > 0 ? revision : action.getRevision() + 1);
                changed = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, Log.currentMethodName() + " " + type.getName() + " " + pid, ex);
            // Any exception in the steps above becomes the error passed to DBStatus and to
            // action.failure. changed stays false unless installDb and the revision save both
            // completed.
            error = new AppError(ex.getMessage(), ex);
        } finally {
            // work is null only when no download was needed or the folder was missing.
            if (work != null) {
                FileUtil.deleteQuietly(work);
            }
        }
        // The last flag is true only for a schedule database of a newly chosen pid that was
        // actually replaced.
        DBStatus.notify(type, DBStatus.Type.UPDATE_FINISHED, error, changed, pidChanged && changed);
        if (error == null) {
            action.success();
        } else {
            action.failure(error);
        }
    }

    @Nullable
    private static URL updateUrl(@NonNull Authority authority, @NonNull EventbaseDB.Type type) {
        // Attendee databases use the url the authority supplies; every other type goes to the
        // schedule domain from the configuration.
        if (type == EventbaseDB.Type.ATTENDEE) {
            return authority.attendeeDBUrl();
        }
        String domain = ConfigReader.getEventbaseScheduleDBDomain();
        return TextUtils.isEmpty(domain) ? null : StringUtil.validUrl(domain + SCHEDULE_UPDATES_PATH);
    }

    @Nullable
    private static JSONObject requestUpdate(@NonNull Authority authority, @NonNull ActionDBUpdate action) throws Exception {
        URL url = updateUrl(authority, action.getDbType());
        if (url == null) {
            throw new Exception("No update url for the " + action.getDbType().getName() + " database");
        }
        // The server version decides the base parameters and whether a token may be sent.
        int serverVersion = authority.serverVersion(url);
        JSONObject params = authority.defaultPostParamsForServer(serverVersion);
        params.put("pid", action.getPid());
        params.put("revision", action.getRevision());
        if (!TextUtils.isEmpty(action.getVersion())) {
            params.put("version", action.getVersion());
        }
        String token = authority.credentialsForAction(action).getAccessToken();
        // The access token is sent only to servers reporting a version above 0, and only when one
        // is held.
        if (serverVersion > 0 && !TextUtils.isEmpty(token)) {
            params.put("token", token);
        }
        HttpRequest request = new HttpRequest(UrlUtil.urlWithParams(url, params), TIMEOUT_MS);
        authority.defaultRequestParams(request, action, serverVersion, true);
        request.exec();
        int code = request.getResponseCode();
        // Both 204 and 304 mean nothing new, so null is returned instead of JSON.
        if (code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return null;
        }
        if (code != HttpURLConnection.HTTP_OK) {
            throw new Exception("Update check failed: " + code + " " + request.getResponseMessage());
        }
        return JsonUtil.jso(request.getResponseString());
    }

    /**
     * Downloads the whole database (unzipped if needed) into the work file.
     */
    private static void downloadDatabase(@NonNull Authority authority, @NonNull final ActionDBUpdate action,
                                         @NonNull String content, @NonNull File work) throws Exception {
        final EventbaseDB.Type type = action.getDbType();
        URL url = new URL(content);
        HttpRequest request = new HttpRequest(url, TIMEOUT_MS);
        authority.defaultRequestParams(request, action, authority.serverVersion(url), true);
        request.setOutputPath(work);
        // With an ETag left from an interrupted download, HttpRequest can continue the partial
        // file. The handler below replaces that ETag with the one from the current response.
        request.setExpectedEtag(Prefs.sharedInstance().getDownloadResumeEtagForDb(type));
        request.setResponseHeadersHandler(new HttpRequest.ResponseHeadersHandler() {
            @Override
            public boolean handleResponseHeaders(HttpRequest request, HttpURLConnection connection) {
                // Kept so an interrupted download can resume next time.
                Prefs.sharedInstance().setDownloadResumeEtagForDb(type, connection.getHeaderField(HttpRequest.HEADER_ETAG));
                return true;
            }
        });
        request.setProgressHandler(new HttpRequest.ProgressHandler() {
            @Override
            public void handleProgress(HttpRequest request, float fraction) {
                DBStatus.notify(type, DBStatus.Type.DOWNLOAD_PROGRESS, fraction);
                action.progress(fraction);
            }
        });
        request.exec();
        int code = request.getResponseCode();
        // 206 Partial Content is accepted because a resumed download answers with it.
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            throw new Exception("Download failed: " + code + " " + request.getResponseMessage());
        }
        // Cleared only after a complete response, so a later download starts fresh instead of
        // resuming a finished file.
        Prefs.sharedInstance().setDownloadResumeEtagForDb(type, null);
        // The file is recognised as an archive by its content, not by its url.
        if (isZip(work)) {
            unzip(work);
        }
        // Opened read-only, so checking that the bytes form an SQLite database cannot change them.
        // A failure propagates, and nothing is installed.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(work.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // Throws when the file is not a database.
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master", null);
            try {
                cursor.getCount();
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Copies the current database to the work file and runs the change list on it.
     */
    private static void applyChangeList(@NonNull Authority authority, @NonNull ActionDBUpdate action,
                                        @NonNull String content, @NonNull File work) throws Exception {
        EventbaseDB.Type type = action.getDbType();
        File current = EventbaseDB.pathForTypeAndPid(Model.sharedInstance().getContext(), type, action.getPid());
        // A change list needs a base database; with none on disk the update fails instead of
        // building a partial one.
        if (current == null || !current.exists()) {
            throw new Exception("No " + type.getName() + " database to apply changes to");
        }
        URL url = new URL(content);
        HttpRequest request = new HttpRequest(url, TIMEOUT_MS);
        authority.defaultRequestParams(request, action, authority.serverVersion(url), true);
        request.exec();
        if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("Change list download failed: " + request.getResponseCode());
        }
        String changes = request.getResponseString();
        // The live database is never written: the statements run on a copy in the work file, which
        // is installed only if every statement succeeds.
        FileUtil.copy(current, work);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(work.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            // One transaction covers the whole list. If any statement throws,
            // setTransactionSuccessful is skipped, endTransaction rolls everything back, and the
            // exception fails the update.
            db.beginTransaction();
            try {
                // A null body counts as an empty list, which leaves the copy unchanged.
                for (String statement : (changes == null ? "" : changes).split(CHANGE_LIST_SEPARATOR)) {
                    // Skips empty pieces, such as the one before a leading separator.
                    if (!TextUtils.isEmpty(statement)) {
                        db.execSQL(statement);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            db.close();
        }
    }

    private static void setUserVersion(@NonNull File file, @Nullable String version) {
        // A version of "12" sets user_version to 12; a value read as 0 or less leaves the file as
        // it is.
        int value = StringUtil.intValue(version, 0);
        if (value > 0) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            try {
                db.setVersion(value);
            } finally {
                db.close();
            }
        }
    }

    private static boolean isZip(@NonNull File file) throws Exception {
        byte[] magic = new byte[4];
        InputStream in = new FileInputStream(file);
        try {
            // Checks for the zip local file header signature "PK" 3 4; a read of fewer than four
            // bytes counts as not a zip.
            return in.read(magic) == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
        } finally {
            in.close();
        }
    }

    /**
     * Replaces the zip file by the first file it holds.
     */
    private static void unzip(@NonNull File file) throws Exception {
        // Written beside the archive and then moved over it, so the caller keeps using the same
        // path.
        File unzipped = new File(file.getPath() + ".unzipped");
        ZipInputStream in = new ZipInputStream(new FileInputStream(file));
        try {
            ZipEntry entry = in.getNextEntry();
            // Directory entries are skipped; only the first file entry is extracted, and any later
            // ones are ignored.
            while (entry != null && entry.isDirectory()) {
                entry = in.getNextEntry();
            }
            if (entry == null) {
                throw new Exception("Empty database archive");
            }
            OutputStream out = new FileOutputStream(unzipped);
            try {
                byte[] buf = new byte[8192];
                int len;
                // ZipInputStream.read returns -1 at the end of the current entry, so only that one
                // entry is copied.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Replaces the archive with the extracted database at the original path.
        FileUtil.move(unzipped, file);
    }
}
