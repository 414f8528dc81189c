/*
 * Stores each named string as a UTF-8 file under the app's files folder and reads the whole file
 * back on demand. Read and write failures are logged and swallowed, so callers get the default
 * value or a silent no-op instead of an exception.
 */
package com.mimelio.services.infoshare;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Named strings kept as files under the app's files folder; a name with '/' lies in a sub-folder.
 */
class SharedStore {

    static String getString(Context context, String name, String defaultValue) {
        File file = new File(context.getFilesDir(), name);
        // A missing path, or a path that is a folder, returns the default without logging
        // anything.
        if (!file.isFile()) {
            return defaultValue;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read() returns -1 at the end of the file, then decodes
            // all the bytes at once so a multi-byte character split across chunks stays intact.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e("INFOSHARE", "Can't read " + name, e);
            return defaultValue;
        }
    }

    static void putString(Context context, String name, String value, boolean append) {
        File file = new File(context.getFilesDir(), name);
        // Creates the sub-folders named in the path, for example mimelio.infoshare/infos, so the
        // first write of a new name succeeds; the mkdirs result is ignored.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("INFOSHARE", "Can't write " + name, e);
        }
    }

    static void remove(Context context, String name) {
        // The delete() result is ignored, so removing a missing name does nothing.
        new File(context.getFilesDir(), name).delete();
    }
}
