// Stand-in for the Google Drive Android API's DriveId: the id of an item in the local Drive folder, stable across runs.
package com.google.android.gms.drive;

public final class DriveId {
    private final String mId;

    DriveId(String id) {
        mId = id;
    }

    String getId() {
        return mId;
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    public String encodeToString() {
        return "DriveId:" + mId;
    }

    @Override
    public String toString() {
        return encodeToString();
    }
}
