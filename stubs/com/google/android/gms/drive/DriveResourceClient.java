// Stand-in for the Google Drive Android API's DriveResourceClient: the Drive is a folder on the device.
package com.google.android.gms.drive;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Each item is <id>.properties (title, mimeType, parentId, trashed, starred, createdDate and modifiedDate in ms) plus,
 * for a file, <id>.data with its bytes. The root folder's id is "root"; new ids are 1, 2, 3 ...
 */
public final class DriveResourceClient {
    private final File mDir;

    DriveResourceClient(File dir) {
        mDir = dir;
        mDir.mkdirs();
    }

    public Task<DriveFolder> getRootFolder() {
        return Tasks.forResult(new DriveFolder(new DriveId("root")));
    }

    /**
     * Reads every item's properties from local files and filters them here, where the library
     * sends the query to Drive. Items in other folders are skipped.
     */
    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        try {
            List<Metadata> list = new ArrayList<>();
            for (String name : mDir.list()) {
                if (!name.endsWith(".properties")) continue;
                Metadata m = new Metadata(name.substring(0, name.length() - 11), load(new File(mDir, name)));
                if (folder.getDriveId().getId().equals(m.getParentId()) && query.matches(m)) list.add(m);
            }
            if (query.getSortOrder() != null) Collections.sort(list, query.getSortOrder());
            return Tasks.forResult(new MetadataBuffer(list));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changeSet) {
        try {
            return Tasks.forResult(new DriveFolder(create(parent, changeSet.getTitle(), DriveFolder.MIME_TYPE, false, null)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveContents> createContents() {
        try {
            return Tasks.forResult(new DriveContents(File.createTempFile("contents", ".tmp", mDir)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        try {
            return Tasks.forResult(new DriveFile(create(parent, changeSet.getTitle(), changeSet.getMimeType(),
                    changeSet.isStarred(), contents.commit())));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveContents> openFile(DriveFile file, int openMode, final OpenFileCallback callback) {
        final File data = new File(mDir, file.getDriveId().getId() + ".data");
        final DriveContents contents = new DriveContents(data);
        // The callbacks run once on the main thread after the file is already on disk. There is a
        // single progress call covering the whole length, none for an empty file, and then the
        // contents.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!data.isFile()) {
                    callback.onError(new FileNotFoundException(data.getPath()));
                    return;
                }
                if (data.length() > 0) callback.onProgress(data.length(), data.length());
                callback.onContents(contents);
            }
        });
        return data.isFile() ? Tasks.forResult(contents) : Tasks.<DriveContents>forException(new FileNotFoundException(data.getPath()));
    }

    private DriveId create(DriveFolder parent, String title, String mimeType, boolean starred, File contents) throws IOException {
        int n = 1;
        while (new File(mDir, n + ".properties").exists()) n++;
        String id = String.valueOf(n);
        // Commit moves the temp file to <id>.data; a failed rename stops before any properties are
        // written.
        if (contents != null && !contents.renameTo(new File(mDir, id + ".data"))) {
            throw new IOException("cannot commit contents of " + title);
        }
        String now = String.valueOf(System.currentTimeMillis());
        Properties p = new Properties();
        p.setProperty("title", title);
        p.setProperty("mimeType", mimeType);
        p.setProperty("parentId", parent.getDriveId().getId());
        p.setProperty("trashed", "false");
        p.setProperty("starred", String.valueOf(starred));
        p.setProperty("createdDate", now);
        p.setProperty("modifiedDate", now);
        OutputStream out = new FileOutputStream(new File(mDir, id + ".properties"));
        try {
            p.store(out, null);
        } finally {
            out.close();
        }
        return new DriveId(id);
    }

    private static Properties load(File file) throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }
}
