// Stand-in for the Google Drive Android API's Filters.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.MetadataField;

public final class Filters {

    private Filters() {
    }

    /**
     * These filters are tested on the device by matches against a Metadata; in the Drive API,
     * filters go to Drive, which runs the query.
     */
    public static Filter and(final Filter filter, final Filter... filters) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                if (!filter.matches(metadata)) return false;
                for (Filter f : filters) {
                    if (!f.matches(metadata)) return false;
                }
                return true;
            }
        };
    }

    public static Filter or(final Filter filter, final Filter... filters) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                if (filter.matches(metadata)) return true;
                for (Filter f : filters) {
                    if (f.matches(metadata)) return true;
                }
                return false;
            }
        };
    }

    public static <T> Filter eq(final MetadataField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return value.equals(field.getValue(metadata));
            }
        };
    }

    public static <T extends Comparable<T>> Filter greaterThan(final MetadataField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                T v = field.getValue(metadata);
                return v != null && v.compareTo(value) > 0;
            }
        };
    }
}
