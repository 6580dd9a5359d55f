// Stand-in for the Google Drive Android API's DriveFile.
package com.google.android.gms.drive;

public final class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;

    private final DriveId mDriveId;

    DriveFile(DriveId driveId) {
        mDriveId = driveId;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }
}
