package com.selbero.azimov;

import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.pritelor.core.AppError;
import com.pritelor.core.auth.ActionDBUpdate;
import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.model.ConfigReader;
import com.pritelor.core.model.EventbaseDB;
import com.pritelor.core.model.Model;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * For tests: the platform server stand-in (stubs/server) run as a separate process on a free
 * loopback port, and the app pointed at it through ConfigReader's overrides of the configured
 * domains (honoured in debug builds, which the test makes the app).
 */
public class PlatformServerProcess {
    /** The name of the thread that reads the server's output. */
    static final String OUTPUT_READER = "platform-server-output";
    private final Process mProcess;
    private final int mPort;
    private final List<String> mLog = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Starts the server on the data of the folder (e.g. stubs/server) and waits until it listens.
     */
    public PlatformServerProcess(File dataDir) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            mPort = socket.getLocalPort();
        }
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        mProcess = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath,
                "platformserver.PlatformServer", String.valueOf(mPort), dataDir.getPath())
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening")) {
            mLog.add(line);
        }
        if (line == null) {
            throw new IllegalStateException("The server did not start: " + mLog);
        }
        Thread reader = new Thread(OUTPUT_READER) {
            @Override
            public void run() {
                try {
                    String l;
                    while ((l = out.readLine()) != null) {
                        mLog.add(l);
                    }
                } catch (Exception e) {
                    // the server stopped
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * @return a copy of the sample data (stubs/server) in a new temporary folder, to change
     */
    public static File copyOfSampleData() throws Exception {
        File dir = Files.createTempDirectory("platformdata").toFile();
        for (File f : new File("stubs/server").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
            }
        }
        return dir;
    }

    public String url() {
        return "http://127.0.0.1:" + mPort + "/";
    }

    /**
     * Posts the JSON to the server as another device would.
     *
     * @return the answer, or the error ({"error_code", ...})
     */
    public JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Points the app's API and schedule database domains at this server.
     */
    public PlatformServerProcess pointApp() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        setOverride("EVENTBASE_API_DOMAIN_OVERRIDE", url());
        setOverride("EVENTBASE_SCHEDULE_DB_DOMAIN_OVERRIDE", url());
        return this;
    }

    private static void setOverride(String field, String value) throws Exception {
        Field f = ConfigReader.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Downloads the selected event's schedule database (with its settings) from the server.
     */
    public void loadEvent() throws Exception {
        final boolean[] done = {false};
        String pid = Model.sharedInstance().getSelectedPid();
        new ActionDBUpdate(null, EventbaseDB.Type.SCHEDULE, pid, 0, null, null, new AuthAction.IListener() {
            @Override
            public void complete(AuthAction action, boolean success, AppError error) {
                done[0] = true;
            }
        }).enqueue();
        waitFor(20000, () -> done[0]);
        if (Model.sharedInstance().getScheduleDb() == null) {
            throw new IllegalStateException("The event was not loaded");
        }
    }

    /**
     * @return the requests the server has answered, e.g. "GET /v1/db/schedule/get_updates/ 200"
     */
    public List<String> requests() {
        List<String> requests = new ArrayList<>();
        synchronized (mLog) {
            for (String line : mLog) {
                if (line.matches("(GET|POST|PUT|DELETE) /\\S* \\d+")) {
                    requests.add(line);
                }
            }
        }
        return requests;
    }

    /**
     * Stops the server; the app stays pointed at its port, where nothing answers now.
     */
    public void kill() throws Exception {
        mProcess.destroy();
        mProcess.waitFor();
    }

    /**
     * Stops the server and points the app back at the configured domains.
     */
    public void stop() throws Exception {
        kill();
        setOverride("EVENTBASE_API_DOMAIN_OVERRIDE", null);
        setOverride("EVENTBASE_SCHEDULE_DB_DOMAIN_OVERRIDE", null);
    }

    /**
     * Idles the main looper (background work posts its results there) until the condition holds.
     *
     * @return whether it held within the time
     */
    public static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }
}
