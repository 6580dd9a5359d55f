// Stand-in for the Google Drive Android API's metadata field types (searchable and sortable fields are one type here).
package com.google.android.gms.drive.metadata;

import com.google.android.gms.drive.Metadata;

public abstract class MetadataField<T> {

    public abstract T getValue(Metadata metadata);
}
