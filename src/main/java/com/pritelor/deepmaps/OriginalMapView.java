/*
 * A MapView subclass that prepares its map data in the background and then builds the Scene it
 * renders. The constructor fixes the presentation time, registers a load delegate that forwards
 * completion to an optional ReadyDelegate, and starts a DataInitTask, which copies a bundled
 * SQLite asset into the map's asset storage when it is not registered yet and then, on the UI
 * thread, builds and sets the scene. The loading tasks take mLock with tryLock before starting and
 * release it when they finish, and dispose sets a flag that makes a pending task release the lock
 * without building a scene. A VisibilityDelegate decides for each visibility query which objects
 * are shown by floor level and distance.
 */
package com.pritelor.deepmaps;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.hdm_i.dm.android.mapcore.AssetsManager;
import com.hdm_i.dm.android.mapcore.MapView;
import com.hdm_i.dm.android.mapcore.Scene;
import com.hdm_i.dm.android.mapcore.Visibility;
import com.selbero.azimov.Controller;
import com.selbero.azimov.model.Database;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

public class OriginalMapView extends MapView
{
    private static final String TAG = "demo::MapView";

    /**
     *  Asset name for raw data to upload on Android platform.
     */
    public static final String ANDROID_RAW_DATA = "mapdata.sqlite3";

    /**
     *  Asset name for raw data located in map resources.
     */
    public static final String MAP_RAW_DATA = "rawdata.sqlite3";

    // Held while a data loading task is running.
    private ReentrantLock mLock = new ReentrantLock();

    /**
     * Read when loading finishes; may be null.
     */
    private ReadyDelegate _delegateReady;

    /**
     *  Time used for map presentation.
     */
    public long _activeTime;

    /**
     *  Map asset manager.
     */
    public final AssetsManager _assetsManager;

    /**
     *  Target mapping.
     */
    private ObjectMapping _mapping;

    /**
     *  Target scene.
     */
    private Scene _scene;

    /**
     *  Visibility delegate.
     */
    private final VisibilityDelegate _visibilityDelegate = new VisibilityDelegate();

    /**
     *  Disposed flag.
     */
    private boolean _disposed = false;

    /**
     *  Creates view.
     *  @param context Current context.
     */
    public OriginalMapView(Context context)
    {
        super(context);

        // Initialize active time.
        {
            try
            {
                // Parses a fixed local timestamp; on ParseException the current time is used, so
                // _activeTime is always set.
                _activeTime = ObjectMapping.getTimeFromIsoTimestamp("2015-03-12T00:00:00", "America/Chicago");
            }
            catch (ParseException ex)
            {
                le("Error: " + ex);
                _activeTime = ObjectMapping.getCurrentTime();
            }

            // Formatting in both zones only feeds the log line below.
            Date date = ObjectMapping.getDate(_activeTime);
            DateFormat fmtUtc = ObjectMapping.getDateFormatForTimeZone("UTC");
            DateFormat fmtLocal = ObjectMapping.getDateFormatForTimeZone("America/Chicago");
            String strUtc = fmtUtc.format(date);
            String strLocal = fmtLocal.format(date);
            li("MAP ACTIVE TIME: " + _activeTime + " UTC: " + strUtc + " LOCAL: " + strLocal);
        }

        // Load data delegate.
        setLoadDelegate(new MapView.LoadDelegate() {
            @Override
            public void onStartLoad()
            {
                li("Map view did start load data.");
            }

            @Override
            public void onFinishLoad()
            {
                li("Map view did finish load data.");
                // Checked when loading ends, so a delegate set after construction but before that
                // point is still called.
                if (_delegateReady != null)
                    _delegateReady.onReady();
            }
        });

        // Create map assets manager.
        _assetsManager = new AssetsManager(context);

        // Initialize map.
        new DataInitTask().execute();

        // Set background and visibility delegate.
        setBackgroundColor(0xFFF4F3F0);
        // execute returns at once, so this runs while the upload is still in progress; the scene
        // is set later on the UI thread.
        setVisibilityDelegate(_visibilityDelegate);
    }

    private static void ld(String s)
    {
        Log.d(TAG, s);
    }

    private static void li(String s)
    {
        Log.i(TAG, s);
    }

    private static void lw(String s)
    {
        Log.w(TAG, s);
    }

    private static void le(String s)
    {
        Log.e(TAG, s);
    }

    /**
     *  Sets delegate to be called when map view will be ready.
     *  @param delegateReady Target delegate or null.
     */
    public void setReadyDelegate(ReadyDelegate delegateReady)
    {
        _delegateReady = delegateReady;
    }

    /**
     *  Returns delegate to be called when map view will be ready.
     *  @return Target delegate or null.
     */
    public ReadyDelegate getReadyDelegate()
    {
        return _delegateReady;
    }

    /**
     *  Returns assets manager.
     *  @return Assets manager.
     */
    public AssetsManager getAssetsManager()
    {
        return _assetsManager;
    }

    /**
     *  Obtains current object mapping.
     *  @return Target mapping or null.
     */
    public ObjectMapping getObjectMapping()
    {
        return _mapping;
    }

    @Override
    public void dispose()
    {
        li("Disposing...");
        // The base view is disposed first, then the mapping and scene created here; scene disposal
        // errors are only printed, so the flag below is still set.
        super.dispose();

        if (_mapping != null) {
            _mapping.dispose();
            _mapping = null;
        }
        if (_scene != null) {
            try {
                _scene.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
            _scene = null;
        }

        // Pending loading tasks check this flag in onPostExecute and then only release mLock.
        _disposed = true;
        li("Disposed."   );
    }

    /**
     *  Releases the active mapping.
     */
    protected void createMapping()
    {
        // Dispose active mapping.
        if (_mapping != null)
            _mapping.dispose();
    }

    /**
     *  Creates scene.
     */
    protected Scene createScene()
    {
        // Builds the scene from named assets: the raw data registered under MAP_RAW_DATA by an
        // earlier upload, extrusion, two material sets with type icons, a font and an icon
        // texture.
        return new Scene(
                    _assetsManager,
                    new Scene.RawData("en", MAP_RAW_DATA, "map_extrude.plist"),
                    new Scene.Materials(
                        new String[] { "map_materials.plist", "map_materials_selected.plist" },
                        "map_type_icons.plist"),
                    new Scene.Font("map_font.plist", "map_font.pvr"),
                    new Scene.Textures("map_icons.plist", "texture-0.pvr"));
    }

    public void changeDb()
    {
        // Runs the init task again; since uploadRawData skips a resource that is already
        // registered, a rerun mostly rebuilds the mapping and the scene.
        new DataInitTask().execute();
    }

    /**
     *  Uploads raw data to the map assets if not present yet.
     *  @param androidAssetName Source asset name.
     *  @param mapAssetName Target asset name.
     */
    protected void uploadRawData(String androidAssetName, String mapAssetName)
    {
        // A non-null resource path means an earlier run already uploaded the data, so a second
        // launch copies nothing.
        boolean uploadMap = (_assetsManager.getResourcePath(mapAssetName) == null);
        if (uploadMap)
        {
            File file = unzipAsset(androidAssetName);
            // On copy failure nothing is uploaded, and the task still goes on to build the scene.
            if (file == null)
                return;
            String path = file.getAbsolutePath();
            _assetsManager.uploadResource(mapAssetName, path);
            // The cache copy is deleted right after uploadResource returns.
            file.delete();
        }
    }

    /**
     *  Copies an asset into the cache directory.
     *  @return Copied file or null on failure.
     */
    private File unzipAsset(String androidAssetName)
    {
        // Copies the asset byte for byte, without decompressing it, into the external cache
        // directory, or the internal one when the external one is null, under the asset's own
        // name.
        File result = null;
        InputStream zipStream = null;
        OutputStream outStream = null;

        try
        {
            AssetManager assets = getContext().getAssets();
            zipStream = assets.open(androidAssetName);

            File dir = getContext().getExternalCacheDir();
            if (dir == null)
                dir = getContext().getCacheDir();
            result = new File(dir, androidAssetName);

            result.getAbsolutePath();

            outStream = new FileOutputStream(result);

            // 64 KiB buffer; read returns -1 at end of stream, and each write uses only the bytes
            // actually read.
            byte buffer[] = new byte[1024 * 64];
            for (;;)
            {
                int length = zipStream.read(buffer);
                if (length == -1)
                    break;
                outStream.write(buffer, 0, length);
            }

            // Closing inside try sends a close failure to the catch, which nulls the result; the
            // calls in finally then repeat close, which has no effect on a stream that is already
            // closed.
            outStream.flush();
            outStream.close();
            zipStream.close();
        }
        catch (IOException ex)
        {
            le("Failed to unzip asset: (" + androidAssetName + ") " + ex);
            result = null;
        }
        finally
        {
            closeQuietly(outStream);
            closeQuietly(zipStream);
        }

        return result;
    }

    private static void closeQuietly(Closeable c)
    {
        // Either stream may never have been opened, so null is skipped; close failures are logged,
        // not thrown.
        if (c == null)
            return;
        try
        {
            c.close();
        }
        catch (IOException ex)
        {
            le("Failed to close stream: " + ex);
        }
    }

    /**
     *  Listener for map view readiness.
     */
    public interface ReadyDelegate
    {
        /**
         *  Called when map view will be ready.
         */
        void onReady();
    }

    /**
     *  Visibility for map scene.
     */
    private static final class VisibilityDelegate implements Visibility.Delegate
    {
        @Override
        public void beforeStart(Visibility.ObjectsQuery query)
        {
        }

        @Override
        public void afterFinish(Visibility.ObjectsQuery query)
        {
        }

        @Override
        public void process(Visibility.ObjectsQuery query)
        {
            // The query holds parallel arrays: index i of level, type, subtype, distanceSqr and
            // visibility all describe the same object, and results are written back in place.
            Visibility.World world = query.world;
            int worldLevel = world.level;

            Visibility.Objects objects = query.objects;
            int count = objects.count;
            int[] OLevel = objects.level;
            short[] Otype = objects.type;
            short[] Osubtype = objects.subtype;
            float[] ODistanceSqr = objects.distanceSqr;
            int[] OVis = objects.visibility;

            for (int i = 0; i < count; i++)
            {
                // Objects with this type and subtype pair are compared one level lower; the
                // decrement writes into the query's level array.
                if (Otype[i] == 0 && Osubtype[i] == 11)
                    OLevel[i]--;

                // Objects above the current world level are hidden completely.
                if (worldLevel < OLevel[i])
                {
                    OVis[i] = 0;
                    continue;
                }

                // vis keeps the previous result, so the 0x10 bit has hysteresis; distances are
                // compared squared to avoid a square root. Example: squared distance 28900, about
                // 170 units, keeps the bit if it was set and leaves it clear if it was not.
                int vis = OVis[i];
                OVis[i] = 15;
                if ((vis & 0x10) == 0)
                {
                    // Objects show up closer than 150. ~ 22500
                    if (ODistanceSqr[i] < 150 * 150)
                        OVis[i] |= 0x10;
                }
                else
                {
                    // Objects hide beyond 200. ~ 40000
                    if (ODistanceSqr[i] < 200 * 200)
                        OVis[i] |= 0x10;
                }
            }
        }
    }

    /**
     * Uploads the bundled asset in the background, then builds the mapping and scene on the UI
     * thread.
     */
    protected class DataInitTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // onPreExecute runs on the UI thread; when tryLock fails the task is cancelled,
            // doInBackground skips the upload, and AsyncTask calls onCancelled instead of
            // onPostExecute. tryLock on a ReentrantLock also succeeds for the thread already
            // holding it, adding a hold that needs its own unlock.
            if (!mLock.tryLock())
                cancel(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            if (!isCancelled())
            {
                li("Uploading raw data...");
                uploadRawData(ANDROID_RAW_DATA, MAP_RAW_DATA);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // After dispose no scene is built, but the lock is still released; unlock must run on
            // the thread that locked, and both callbacks run on the UI thread.
            if (_disposed)
            {
                mLock.unlock();
                return;
            }

            li("Creating mapping 2...");
            createMapping();
            li("Mapping 2 created.");

            li("Creating scene 2...");
            // Scene creation reads MAP_RAW_DATA, so it has to follow the upload; _scene keeps the
            // scene for dispose.
            _scene = createScene();
            setScene(_scene);
            li("Scene 2 created.");

            mLock.unlock();
        }
    }

    /**
     * Same locking and rebuild as DataInitTask, but the app database file is uploaded at its own
     * path as MAP_RAW_DATA, with no presence check and no cache copy.
     */
    protected class DataUpdateTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (!mLock.tryLock())
                cancel(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            if (!isCancelled())
            {
                li("Uploading raw data...");

                File f = Database.getDatabasePathFile(Controller.getContext());
                String path = f.getAbsolutePath();

                _assetsManager.uploadResource(MAP_RAW_DATA, path);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (_disposed)
            {
                mLock.unlock();
                return;
            }

            li("Creating mapping 2...");
            createMapping();
            li("Mapping 2 created.");

            li("Creating scene 2...");
            _scene = createScene();
            setScene(_scene);
            li("Scene 2 created.");

            mLock.unlock();
        }
    }
}
