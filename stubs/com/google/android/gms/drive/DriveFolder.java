// Stand-in for the Google Drive Android API's DriveFolder.
package com.google.android.gms.drive;

public final class DriveFolder {
    public static final String MIME_TYPE = "application/vnd.google-apps.folder";

    private final DriveId mDriveId;

    DriveFolder(DriveId driveId) {
        mDriveId = driveId;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }
}
