// Small working replacement for AssetsUtils of an outside utility library that can't be had,
// written from its callers: copies a stream and closes both ends.
package com.wisesharksoftware.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtils {

    /**
     * Copies everything from in to out, then closes both, also when the copy fails.
     */
    public static void copyFileSecurity(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }
}
