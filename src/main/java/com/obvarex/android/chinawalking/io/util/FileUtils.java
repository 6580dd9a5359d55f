package com.obvarex.android.chinawalking.io.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Files of the importers: where the photos of a kmz go.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * The camera folder, where the app takes its photos; GP.getPhotoes finds only photos under
     * DCIM.
     */
    public static File getPhotoDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    public static boolean ensureDirectoryExists(File dir) {
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Asks the media scanner to add the file to MediaStore, which gives it its date taken.
     */
    public static void updateMediaScanner(Context context, Uri uri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        context.sendBroadcast(mediaScanIntent);
    }
}
