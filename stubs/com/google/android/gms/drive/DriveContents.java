// Stand-in for the Google Drive Android API's DriveContents: the bytes of a file in the local Drive folder.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {
    private final File mFile;
    private OutputStream mOutputStream;

    DriveContents(File file) {
        mFile = file;
    }

    public OutputStream getOutputStream() {
        try {
            if (mOutputStream == null) mOutputStream = new FileOutputStream(mFile);
            return mOutputStream;
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(mFile);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Closes the output stream (closing twice is harmless) and returns the file holding what was written.
    File commit() throws IOException {
        if (mOutputStream != null) mOutputStream.close();
        return mFile;
    }
}
