/*
 * Stream helpers: a buffered copy loop and a close that logs instead of throwing.
 */
package com.selravan.kidsys.extra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

    /**
     * Copies in 16 KB chunks until read returns -1. Neither stream is flushed or closed here, so
     * the caller still owns both.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[0x4000];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }

    /**
     * A null stream is ignored, and an IOException is printed rather than propagated.
     */
    public static void closeQuietly(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
}
