package com.selbero.azimov.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The core FileUtil plus stream copies that report IOException.
 */
public class FileUtil extends com.pritelor.core.util.FileUtil {

    /**
     * Copies source over destination.
     */
    public static void copyFileToFile(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            writeInputToFile(in, destination);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the rest of the stream to the file, replacing its content and creating its folder
     * when needed. The stream is not closed.
     */
    public static void writeInputToFile(InputStream in, File file) throws IOException {
        File folder = file.getParentFile();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }
}
