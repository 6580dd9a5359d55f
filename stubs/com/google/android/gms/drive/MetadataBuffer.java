// Stand-in for the Google Drive Android API's MetadataBuffer: the result list of a query.
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

public final class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> mList;

    MetadataBuffer(List<Metadata> list) {
        mList = list;
    }

    public int getCount() {
        return mList.size();
    }

    public Metadata get(int index) {
        return mList.get(index);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return mList.iterator();
    }
}
