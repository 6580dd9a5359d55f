// Stand-in for the Google Drive Android API's Metadata: read from an item's <id>.properties in the local Drive folder.
package com.google.android.gms.drive;

import java.util.Date;
import java.util.Properties;

public final class Metadata {
    private final String mId;
    private final Properties mProperties;

    Metadata(String id, Properties properties) {
        mId = id;
        mProperties = properties;
    }

    String getParentId() {
        return mProperties.getProperty("parentId");
    }

    public DriveId getDriveId() {
        return new DriveId(mId);
    }

    public String getTitle() {
        return mProperties.getProperty("title");
    }

    public String getMimeType() {
        return mProperties.getProperty("mimeType");
    }

    public boolean isFolder() {
        return DriveFolder.MIME_TYPE.equals(getMimeType());
    }

    public boolean isTrashed() {
        return Boolean.parseBoolean(mProperties.getProperty("trashed"));
    }

    public Date getCreatedDate() {
        return new Date(Long.parseLong(mProperties.getProperty("createdDate", "0")));
    }

    public Date getModifiedDate() {
        return new Date(Long.parseLong(mProperties.getProperty("modifiedDate", "0")));
    }

    public String getFileExtension() {
        String title = getTitle();
        // Taken from the title here, so "log.csv" gives "csv" and a title with no dot gives null.
        int dot = title == null ? -1 : title.lastIndexOf('.');
        return dot < 0 ? null : title.substring(dot + 1);
    }
}
