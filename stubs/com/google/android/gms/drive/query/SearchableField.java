// Stand-in for the Google Drive Android API's SearchableField.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.MetadataField;

import java.util.Date;

/**
 * Only four fields exist here; the Drive API's SearchableField also has others, such as STARRED
 * and PARENTS.
 */
public final class SearchableField {
    public static final MetadataField<String> TITLE = new MetadataField<String>() {
        @Override
        public String getValue(Metadata metadata) {
            return metadata.getTitle();
        }
    };
    public static final MetadataField<String> MIME_TYPE = new MetadataField<String>() {
        @Override
        public String getValue(Metadata metadata) {
            return metadata.getMimeType();
        }
    };
    public static final MetadataField<Boolean> TRASHED = new MetadataField<Boolean>() {
        @Override
        public Boolean getValue(Metadata metadata) {
            return metadata.isTrashed();
        }
    };
    public static final MetadataField<Date> MODIFIED_DATE = new MetadataField<Date>() {
        @Override
        public Date getValue(Metadata metadata) {
            return metadata.getModifiedDate();
        }
    };

    private SearchableField() {
    }
}
