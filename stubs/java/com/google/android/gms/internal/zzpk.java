// Stand-in for Google Play services' circular geofence (what the geofence builder makes); it
// travels in transition intents as bytes, read back with a(byte[]).
package com.google.android.gms.internal;

import com.google.android.gms.location.Geofence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds a circular geofence's fields and round-trips them as bytes: toBytes writes them in
 * declaration order with DataOutputStream, and a reads them back in that same order, turning a
 * too-short array into IllegalArgumentException.
 */
public final class zzpk implements Geofence {
    public final String requestId;
    public final int transitionTypes;
    public final double latitude;
    public final double longitude;
    public final float radius;
    public final long expiration;
    public final int responsiveness;
    public final int loiteringDelay;

    public zzpk(String requestId, int transitionTypes, double latitude, double longitude, float radius, long expiration, int responsiveness, int loiteringDelay) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expiration = expiration;
        this.responsiveness = responsiveness;
        this.loiteringDelay = loiteringDelay;
    }

    public static zzpk a(byte[] bytes) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            return new zzpk(in.readUTF(), in.readInt(), in.readDouble(), in.readDouble(), in.readFloat(), in.readLong(), in.readInt(), in.readInt());
        } catch (IOException e) {
            throw new IllegalArgumentException("not a geofence", e);
        }
    }

    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(requestId);
            out.writeInt(transitionTypes);
            out.writeDouble(latitude);
            out.writeDouble(longitude);
            out.writeFloat(radius);
            out.writeLong(expiration);
            out.writeInt(responsiveness);
            out.writeInt(loiteringDelay);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
