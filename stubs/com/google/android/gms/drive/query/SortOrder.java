// Stand-in for the Google Drive Android API's SortOrder: compares metadata field by field.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.MetadataField;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Here the sort order is a local Comparator over Metadata; in the Drive API it goes with the
 * query, and Drive does the sorting.
 */
public final class SortOrder implements Comparator<Metadata> {
    private final List<MetadataField<?>> mFields;
    private final List<Boolean> mAscending;

    private SortOrder(Builder builder) {
        mFields = builder.mFields;
        mAscending = builder.mAscending;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(Metadata a, Metadata b) {
        for (int i = 0; i < mFields.size(); i++) {
            int c = ((Comparable) mFields.get(i).getValue(a)).compareTo(mFields.get(i).getValue(b));
            if (c != 0) return mAscending.get(i) ? c : -c;
        }
        return 0;
    }

    public static final class Builder {
        private final List<MetadataField<?>> mFields = new ArrayList<>();
        private final List<Boolean> mAscending = new ArrayList<>();

        public Builder addSortAscending(MetadataField<?> field) {
            mFields.add(field);
            mAscending.add(true);
            return this;
        }

        public Builder addSortDescending(MetadataField<?> field) {
            mFields.add(field);
            mAscending.add(false);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(this);
        }
    }
}
