// Stand-in for the Google Drive Android API's SortableField.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.MetadataField;

import java.util.Date;

public final class SortableField {
    public static final MetadataField<Date> MODIFIED_DATE = SearchableField.MODIFIED_DATE;

    private SortableField() {
    }
}
