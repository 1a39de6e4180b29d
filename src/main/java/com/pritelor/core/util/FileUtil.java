package com.pritelor.core.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.util.ArrayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Static file helpers. Methods documented as throwing let errors propagate; read, write and the
 * other read variants log errors and return null or nothing instead.
 */
public class FileUtil {
    private static final String TAG = "eb.FileUtil";

    /**
     * Returns the root path of a file.  E.g. standard android external: /storage/emulated/0/
     */
    public static @NonNull String root(@Nullable File file) {
        String filename = file == null ? null : file.getAbsolutePath();
        // Searching from index 1 skips the leading separator, so only the first path segment is
        // kept: "/storage/emulated/0/a.txt" gives "/storage". "/" or a null file gives "".
        int nextSlash = filename == null ? -1 : filename.indexOf(File.separator, 1);
        return nextSlash == -1 ? "" : filename.substring(0, nextSlash);
    }

    /**
     * Copy a source file to a destination, making sure that the destination is deleted first.
     * Throws on failure.
     */
    public static void copy(@Nullable File source, @Nullable File destination) throws Exception {
        // Both files must be non-null and the source must exist. An existing destination is
        // removed with delete(), which throws if it cannot, so the copy never starts over an
        // undeletable target.
        if (source == null || destination == null) {
            throw new Exception("Tried to copy from " + (source == null ? "null" : source) +
                                " to " + (destination == null ? "null" : destination));
        } else if (!source.exists()) {
            throw new Exception("copy: Source does not exist: " + source);
        } else if (destination.exists()) {
            delete(destination);
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(destination);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read() returns -1 at end of stream, which ends the loop. Each pass writes only the
            // len bytes actually read, not the whole 1024-byte buffer.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // Each stream is closed in its own try so a failure closing one still closes the
            // other. Close errors are logged, not thrown.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(TAG, "copy: close " + source, e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, "copy: close " + destination, e);
                }
            }
        }
    }

    /**
     * Moves a source file to a destination, first attempting to do so via File.renameTo
     * but defaulting on copy/delete if that fails.
     * Throws on failure.
     */
    public static void move(@Nullable File source, @Nullable File destination) throws Exception {
        if (source == null || destination == null) {
            throw new Exception("Tried to move from " + (source == null ? "null" : source) +
                                " to " + (destination == null ? "null" : destination));
        } else if (!source.exists()) {
            throw new Exception("move: Source does not exist: " + source);
        } else if (destination.exists()) {
            delete(destination);
        }

        // Rename is tried first. If it fails, copy and delete are used only when the first path
        // segment differs; within the same segment the failed rename is thrown.
        if (!source.renameTo(destination)) {
            if (root(source).equals(root(destination))) {
                // shouldn't be in same root... if they are, that's odd
                throw new Exception("move: Could not rename " + source + " to " + destination);
            }

            copy(source, destination);
            // If this delete throws, the destination has already been written, so both files
            // exist.
            delete(source);
        }
    }

    /**
     * Reads contents of a file into a bytes array.  Does not throw on failure, but can return
     * null or a partial result, if read fails for some reason.
     */
    public static @Nullable byte[] read(@NonNull File file) throws Exception {
        byte[] dataOut = null;
        InputStream in = null;

        try {
            in = new FileInputStream(file);
            // The array is sized from available() before reading. An empty file gives a
            // zero-length array, not null.
            int size = in.available();
            dataOut = new byte[size];
            int amt = in.read(dataOut);
            // A read shorter than the sized array returns null, never the partial bytes.
            if (amt != size) {
                // TODO an exact read really shouldn't be required.
                // TODO but everthing wants a valid copy... it sure would be nice if this didn't throw.
                dataOut = null;
                Log.e(TAG, "read: wrong size: " + amt);
            }

        } catch (Exception e) {
            // Any exception, including a missing file, is logged here, so the method returns null
            // rather than throwing.
            Log.e(TAG, Log.currentMethodName(), e);

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(TAG, "read: close " + file, e);
                }
            }
        }

        return dataOut;
    }

    /**
     * Writes the contents of a bytes array into a file.  Quietly fails, logging the error,
     * if the file write fails.
     */
    public static void write(@NonNull File file, @NonNull byte[] data) throws Exception {
        OutputStream out = null;

        try {
            // An existing file is truncated. Any error is logged only, so the caller cannot tell
            // whether the bytes were written.
            out = new FileOutputStream(file);
            out.write(data);

        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, "write: close " + file, e);
                }
            }
        }
    }

    /**
     * Reads a serialized object from a file.  Throws on failure.
     */
    public static Object readObject(@NonNull File file) throws Exception {
        FileInputStream fin = null;
        ObjectInputStream oin = null;

        try {
            fin = new FileInputStream(file);
            // The ObjectInputStream constructor reads the stream header and can throw. In that
            // case oin stays null and only fin is open, which is why fin is closed separately
            // below.
            oin = new ObjectInputStream(fin);
            return oin.readObject();

        } finally {
            if (oin != null) {
                try {
                    oin.close();
                } catch (Exception e) {
                    Log.e(TAG, "readObject: close " + file, e);
                }
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception e) {
                    Log.e(TAG, "readObject: close " + file, e);
                }
            }
        }

    }

    /**
     * Writes a serialized object to a file.  Throws on failure.
     */
    public static void writeObject(@NonNull File file, @NonNull Object object) throws Exception {
        FileOutputStream fout = null;
        ObjectOutputStream oout = null;

        try {
            fout = new FileOutputStream(file);
            // The ObjectOutputStream constructor writes a header at once. If it throws, only fout
            // is open and is closed below.
            oout = new ObjectOutputStream(fout);
            oout.writeObject(object);

        } finally {
            // oout is closed before fout so its buffered data is flushed into the file stream
            // first. Errors from either close are logged, not thrown.
            if (oout != null) {
                try {
                    oout.close();
                } catch (Exception e) {
                    Log.e(TAG, "writeObject: close " + file, e);
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (Exception e) {
                    Log.e(TAG, "writeObject: close " + file, e);
                }
            }
        }
    }

    /**
     * Reads the contents of an Android asset into a bytes array, relative to local application
     * context.  Does not throw on failure, but can return null or a partial result, if read fails for some reason.
     */
    public static @Nullable byte[] readAsset(@NonNull Context context, @NonNull String asset) throws
            Exception {
        byte[] dataOut = null;
        InputStream in = null;

        try {
            in = context.getAssets().open(asset);
            // This has the same size rule as read(). A short read returns null, an empty asset
            // gives a zero-length array, and errors are logged instead of thrown.
            int size = in.available();
            dataOut = new byte[size];
            int amt = in.read(dataOut);
            if (amt != size) {
                // TODO an exact read really shouldn't be required.
                // TODO but everthing wants a valid copy... it sure would be nice if this didn't throw.
                dataOut = null;
                Log.e(TAG, "readAsset: read wrong size: " + amt);
            }

        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(TAG, "readAsset: close " + asset, e);
                }
            }
        }

        return dataOut;
    }


    /**
     * Copies an Android asset to a destination file, relative to a local application context.
     * Throws on failure.
     */
    public static void copyAsset(@NonNull Context context, @NonNull String asset, @NonNull File destination) throws
            Exception {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = context.getAssets().open(asset);
            // Unlike copy(), the destination is not deleted first. FileOutputStream truncates any
            // existing file.
            out = new FileOutputStream(destination);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(TAG, "copyAsset: close " + asset, e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, "copyAsset: close " + destination, e);
                }
            }
        }
    }

    /**
     * Reads the contents of an Java resource into a bytes array, relative to local ClassLoader.
     * Does not throw on failure, but can return null or a partial result, if read fails for some reason.
     */
    public static @Nullable byte[] readResource(@NonNull String resource) throws Exception {
        byte[] dataOut = null;
        InputStream in = null;

        try {
            in = FileUtil.class.getClassLoader().getResourceAsStream(resource);
            // getResourceAsStream returns null for a missing resource. The resulting
            // NullPointerException is caught below, so null is returned.
            int size = in.available();
            dataOut = new byte[size];
            int amt = in.read(dataOut);
            if (amt != size) {
                // TODO an exact read really shouln't be required.
                // TODO but everthing wants a valid copy... it sure would be nice if this didn't throw.
                dataOut = null;
                Log.e(TAG, "readResource: read wrong size: " + amt);
            }

        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(TAG, "readResource: close " + resource, e);
                }
            }
        }

        return dataOut;
    }


    /**
     * Copies an Java resoruce to a destination file, relative to a local ClassLoader.
     * Throws on failure.
     */
    public static void copyResource(@NonNull String resource, @NonNull File destination) throws
            Exception {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = FileUtil.class.getClassLoader().getResourceAsStream(resource);
            out = new FileOutputStream(destination);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // A missing resource leaves in null, so this loop throws after the destination file
            // has been opened.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(TAG, "copyResource: close " + resource, e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, "copyResource: close " + destination, e);
                }
            }
        }
    }

    /**
     * Attempts to quietly delete a file, doing nothing if the file cannot be deleted, or the file is
     * otherwise null or does not exist.  Fails quietly.
     */
    public static void deleteQuietly(@Nullable File file) {
        try {
            // A null or missing file is skipped, and any failure from delete() is swallowed.
            if (file != null && file.exists()) {
                FileUtil.delete(file);
            }
        } catch (Exception e) {
            // Only the file is logged, not the exception.
            Log.e(TAG, Log.currentMethodName() + ": " + file);
        }
    }

    /**
     * Rigorously attempts to delete the contents of a file or folder by first recursively deleting
     * its children, and then attempting to rename and then delete the item.
     */
    public static void delete(@Nullable File file) throws Exception {
        if (file == null) {
            throw new Exception("Tried to delete null file");
        }

        // Children are removed first because a directory can only be deleted once it is empty. The
        // first child that fails aborts the whole delete with an exception.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                FileUtil.delete(child);
            }
        }

        // The item is renamed to its own path with the current time in milliseconds appended, e.g.
        // "b.txt" becomes "b.txt" followed by those digits, and the new name is what gets deleted.
        File to = new File(file.getAbsolutePath() + System.currentTimeMillis());

        boolean renameStatus = file.renameTo(to); // For protection
        // If the rename failed, the new path does not exist, so this delete also fails.
        boolean deleteStatus = to.delete();
        // Both steps must succeed. If only the delete fails, the item remains under the
        // timestamped name and the method still throws.
        if (!renameStatus || !deleteStatus) {
            throw new Exception("Could not delete: " + file);
        }
    }

    /**
     * Deletes the contents of a dir
     *
     * @param folder that's a dir
     */
    public static void deleteContents(@Nullable File folder) throws Exception {
        if (folder == null) {
            throw new Exception("Tried to delete null folder");
        } else if (!folder.isDirectory()) {
            throw new Exception("Tried to delete contents of file");
        }
        // Only the children are removed; the folder itself is kept. The first child that cannot be
        // deleted stops the loop with an exception.
        File[] files = folder.listFiles();
        for (File child : files) {
            delete(child);
        }
    }

    /**
     * Determines if external storage is available.
     * returns true if external storage is available
     */
    public static boolean isExternalStorageAvailable() {
        boolean external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // These products always report external storage as unavailable, even when media is
        // mounted.
        external = external && !android.os.Build.PRODUCT.equals("volantis") &&
                !android.os.Build.PRODUCT.startsWith("htc_him");


        // SUPPORTED_64_BIT_ABIS exists only from API 21. Below that, this check is skipped.
        if (Reflect.isApiLevelAtLeast(21)) {
            // External storage is not used on 64-bit ARM devices
            external = external && !ArrayUtil.contains(Build.SUPPORTED_64_BIT_ABIS,
                                                       "arm64-v8a");
        }
        return external;
    }

    /**
     * Returns the root level directory of the application's files (whether internal or external).
     */
    public static @Nullable File getAppFolder(@NonNull Context context) {
        File ret = null;
        if (isExternalStorageAvailable()) {
            // getExternalFilesDir can return null when the volume is not ready. In that case the
            // internal files dir is used.
            ret = context.getExternalFilesDir(null);
            if (ret != null) {
                return ret;
            }
        }
        ret = context.getFilesDir();
        return ret;
    }

    /**
     * Returns a cache folder for the application's caches (whether internal or external).
     */
    public static @Nullable File getAppCacheFolder(@NonNull Context context) {
        // This falls back to the internal cache when external storage is unavailable or has no
        // cache dir.
        return isExternalStorageAvailable() && context.getExternalCacheDir() != null ?
               context.getExternalCacheDir() : context.getCacheDir();
    }

}
