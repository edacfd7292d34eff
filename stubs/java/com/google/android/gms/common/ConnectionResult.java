// Stand-in for Google Play services' connection result: the error code of a failed API client
// connection (1 service missing, 2 update required, 3 disabled).
package com.google.android.gms.common;

public final class ConnectionResult {
    public final int c;

    public ConnectionResult(int code) {
        this.c = code;
    }
}
