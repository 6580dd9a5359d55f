/*
 * Holds one shared string constant used as a log tag.
 */
package com.obvarex.android.chinarouteslibrary;

public final class GP {
    public static final String TAG="ChinaRoutesLibrary";
}
