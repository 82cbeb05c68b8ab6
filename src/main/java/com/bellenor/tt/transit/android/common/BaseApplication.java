/*
 * At application start, moves files dropped into a "debug_to_copy" folder of the external files
 * area into internal storage. Files ending in ".obj" go to "files" and files ending in ".xml" go
 * to "shared_prefs", both siblings under the parent of getFilesDir(). Other files are left where
 * they are. A copied file replaces any file of the same name. Its source is removed only after a
 * successful copy, and a failure is logged before the loop moves on to the next file.
 */
package com.bellenor.tt.transit.android.common;

import android.os.Environment;

import com.bellenor.liban.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BaseApplication extends BaseApplicationCommon {
    private static final String TAG = BaseApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        // Runs before super.onCreate, so the files are in place before the base class startup. It
        // also runs before BaseApplicationCommon installs its uncaught exception handler.
        copyFilesToIntStorageIfNeeded();
        super.onCreate();
    }

    private void copyFilesToIntStorageIfNeeded() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still passes, since the sources only need to be read for the copy.
        if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
            return;
        }

        // Returns null when the shared storage is not available; in that case there is nothing to
        // copy.
        File debugDirectoryEx = getExternalFilesDir("debug_to_copy");
        if (debugDirectoryEx == null) {
            return;
        }

        // listFiles returns null when the path is not a readable directory; then the loop is
        // skipped.
        if (debugDirectoryEx.listFiles() != null) {
            for (File fileEx : debugDirectoryEx.listFiles()) {
                if (fileEx.isFile()) {
                    // The last dot is used, so "a.b.xml" gives ".xml". A name without a dot is
                    // skipped. The match is case-sensitive, so ".XML" is skipped as well.
                    int extIndex = fileEx.getName().lastIndexOf(".");
                    if (extIndex < 0) {
                        continue;
                    }
                    String ext = fileEx.getName().substring(extIndex);
                    File directoryInt;
                    if (".obj".equals(ext)) {
                        directoryInt = new File(getFilesDir().getParentFile(), "files");
                    } else if (".xml".equals(ext)) {
                        directoryInt = new File(getFilesDir().getParentFile(), "shared_prefs");
                    } else {
                        continue;
                    }

                    // Creates the target folder and any missing parents on first use.
                    if (!directoryInt.exists()) {
                        directoryInt.mkdirs();
                    }
                    File fileInt = new File(directoryInt, fileEx.getName());

                    if (fileInt.exists()) {
                        fileInt.delete();
                    }

                    LogUtils.d(TAG, "Copying file " + fileEx.getAbsolutePath() + " to " + fileInt.getAbsolutePath());
                    try {
                        copy(fileEx, fileInt);
                        // The source is deleted only when copy returns normally. After an
                        // IOException it stays, so a later start tries again.
                        fileEx.delete();
                    } catch (IOException e) {
                        LogUtils.e(TAG, "Error copying file " + fileEx.getAbsolutePath() + " to " + fileInt.getAbsolutePath(), e);
                    }
                }
            }
        }
    }

    /**
     * Streams bytes through a 1024-byte buffer until read returns -1 at the end. The destination
     * is created or truncated, and try-with-resources closes the output before the input, even on
     * error.
     */
    private static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }
}
