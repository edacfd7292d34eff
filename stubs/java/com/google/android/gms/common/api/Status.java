// Stand-in for Google Play services' call status, the result handed to a qq listener
// (code 0 is success).
package com.google.android.gms.common.api;

import unnamed.qp;

/**
 * The code can only be read through toString here, unlike the library's Status, which has
 * getStatusCode().
 */
public final class Status implements qp {
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + code + "}";
    }
}
