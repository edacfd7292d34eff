// Stand-in for Google Play services' OAuth scope of an API: b is the scope's name.
package com.google.android.gms.common.api;

public final class Scope {
    public final String b;

    public Scope(String name) {
        this.b = name;
    }
}
