// Stand-in for the Google Drive Android API's Query: filters (all must match) and a sort order.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public final class Query {
    private final List<Filter> mFilters;
    private final SortOrder mSortOrder;

    private Query(Builder builder) {
        mFilters = builder.mFilters;
        mSortOrder = builder.mSortOrder;
    }

    /**
     * Filters are joined by AND as in the Drive API, but they are tested here on the device rather
     * than by Drive.
     */
    public boolean matches(Metadata metadata) {
        for (Filter f : mFilters) {
            if (!f.matches(metadata)) return false;
        }
        return true;
    }

    public SortOrder getSortOrder() {
        return mSortOrder;
    }

    public static final class Builder {
        private final List<Filter> mFilters = new ArrayList<>();
        private SortOrder mSortOrder;

        public Builder addFilter(Filter filter) {
            mFilters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            mSortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(this);
        }
    }
}
