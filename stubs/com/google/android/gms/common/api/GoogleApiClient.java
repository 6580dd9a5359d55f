// Stand-in for Google Play services' GoogleApiClient (only a field type here; nothing connects one).
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {

    public abstract void disconnect();
}
