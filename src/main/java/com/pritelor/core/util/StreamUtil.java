package com.pritelor.core.util;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Copies everything from the input to the output, then closes the input (not the output).
     */
    public static void streamFromStream(@NonNull OutputStream output, @NonNull InputStream input) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
            }
            output.flush();
        } finally {
            input.close();
        }
    }
}
