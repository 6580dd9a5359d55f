/*
 * Packs the current route into a KMZ zip. write() fixes the export path on the calling thread and
 * then starts an AsyncTask, which writes a doc.kml entry through the inherited writeKml and copies
 * each photo taken in the route's time span into an images/ entry. The times used to look up
 * photos are read when the object is built, while writeKml reads MyApplication.currentMyRoute
 * again when it runs. A toast on the main thread reports the file path or the failure.
 */
package com.obvarex.android.chinawalking.io.kmz;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.obvarex.android.chinarouteslibrary.bean.PhotoBean;
import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.MyApplication;
import com.obvarex.android.chinawalking.MyDatabaseAdapter;
import com.obvarex.android.chinawalking.MyToast;
import com.obvarex.android.chinawalking.R;
import com.obvarex.android.chinawalking.io.kml.KmlWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the current route as KMZ: a zip of doc.kml (the KML of KmlWriter) and one images/<file>
 * entry per photo taken between the route's begin and end times.
 */
public class KmzWriter extends KmlWriter {

    public ZipOutputStream zos;
    public ContentResolver mContentResolver;
    public long lBeginTime;
    public long lEndTime;
    public String strKmzPath = "";

    /**
     * For write(), which makes the local file GP.getExportPath(..., "kmz").
     */
    public KmzWriter(Activity activity, MyDatabaseAdapter db) {
        // No writer yet: printWriter stays null until the task points it at the zip stream.
        super(activity, db, (PrintWriter) null);
        mContentResolver = activity.getContentResolver();
        lBeginTime = MyApplication.currentMyRoute.getBeginTime();
        lEndTime = MyApplication.currentMyRoute.getEndTime();
    }

    /**
     * The caller writes the entries into zos itself, setting printWriter for writeKml.
     */
    public KmzWriter(Activity activity, MyDatabaseAdapter db, OutputStream outputStream) {
        this(activity, db);
        zos = new ZipOutputStream(outputStream);
    }

    /**
     * Writes the local file in the background, then shows its path.
     */
    @Override
    public void write() {
        // Set before the task starts, so the KML directory exists and the path is fixed when
        // onPostExecute shows it.
        strKmzPath = createExportPath(mContext, "kmz");
        new WriteKmzTask().execute();
    }

    public void writePhoto(ZipOutputStream zipOutputStream, String path) throws IOException {
        File photo = new File(path);
        // Only the file name is kept. Two photos with the same name in different folders give a
        // duplicate entry, which ZipOutputStream rejects with a ZipException; that fails the whole
        // task.
        zipOutputStream.putNextEntry(new ZipEntry("images/" + photo.getName()));
        FileInputStream fis = new FileInputStream(photo);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = fis.read(buffer)) != -1) {
                zipOutputStream.write(buffer, 0, count);
            }
        } finally {
            fis.close();
        }
        zipOutputStream.closeEntry();
    }

    class WriteKmzTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(strKmzPath)));
                zos.putNextEntry(new ZipEntry("doc.kml"));
                // writeKml ends with a flush, which pushes the buffered KML into zos before
                // closeEntry; without it the text would fall into a later entry or be lost.
                printWriter = new PrintWriter(zos);
                writeKml();
                zos.closeEntry();
                ArrayList<PhotoBean> listPhotos = GP.getPhotoes(mContentResolver, lBeginTime, lEndTime);
                // A null list leaves the KMZ holding doc.kml alone.
                if (listPhotos != null) {
                    for (PhotoBean photo : listPhotos) {
                        writePhoto(zos, photo.getPath());
                    }
                }
                return true;
            } catch (IOException e) {
                Log.e("ChinaWalking", "IO Exception when writing kmz file", e);
                return false;
            } finally {
                // Closing zos writes the zip's central directory and closes the file, even after
                // an exception. A failure to close is only logged and does not change the result
                // already returned.
                if (zos != null) try {
                    zos.close();
                } catch (IOException e) {
                    Log.e("ChinaWalking", "unable to close kmz output stream.");
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // Runs on the main thread, so the toast can show; true means every entry was written
            // without an IOException.
            if (done) {
                MyToast.show(mContext, strKmzPath, Toast.LENGTH_SHORT);
            } else {
                MyToast.show(mContext, R.string.can_not_build_gpx, Toast.LENGTH_SHORT);
            }
        }
    }
}
