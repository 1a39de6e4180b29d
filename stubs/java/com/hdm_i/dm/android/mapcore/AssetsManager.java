// Stand-in for com.hdm_i.dm.android.mapcore.AssetsManager (HDM-I indoor map SDK, not served here).
// Keeps named map resources as file copies in the app's files directory.
package com.hdm_i.dm.android.mapcore;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsManager {

    private static final String TAG = "AssetsManager";

    private final File mDir;

    public AssetsManager(Context context) {
        mDir = new File(context.getFilesDir(), "map_assets");
    }

    /**
     * @return The path of the uploaded resource, or null if there is none under that name.
     */
    public String getResourcePath(String name) {
        File file = new File(mDir, name);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    /**
     * Copies the file at path in under name, replacing an earlier upload. The copy is written
     * aside and then renamed, so readers never see a half-written resource. A missing or
     * unreadable source leaves the resources as they were.
     */
    public synchronized void uploadResource(String name, String path) {
        File target = new File(mDir, name);
        File tmp = new File(mDir, name + ".upload");
        if (!mDir.isDirectory() && !mDir.mkdirs()) {
            Log.w(TAG, "Cannot create " + mDir);
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(path);
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[64 * 1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.close();
            out = null;
            if (!tmp.renameTo(target)) {
                throw new IOException("Cannot rename " + tmp + " to " + target);
            }
        } catch (IOException e) {
            Log.w(TAG, "Upload of " + name + " from " + path + " failed: " + e);
            tmp.delete();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
