// Stand-in for the Google Drive Android API's MetadataChangeSet: title, mime type and starred flag of a new item.
package com.google.android.gms.drive;

public final class MetadataChangeSet {
    private final String mTitle;
    private final String mMimeType;
    private final boolean mStarred;

    private MetadataChangeSet(Builder builder) {
        mTitle = builder.mTitle;
        mMimeType = builder.mMimeType;
        mStarred = builder.mStarred;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public boolean isStarred() {
        return mStarred;
    }

    /**
     * The library's builder sets many more fields; only these three are kept.
     */
    public static final class Builder {
        private String mTitle;
        private String mMimeType;
        private boolean mStarred;

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public Builder setStarred(boolean starred) {
            mStarred = starred;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
