package com.google.android.gms.common.api;

import android.app.PendingIntent;

/**
 * Stands in for Play services' com.google.android.gms.common.api.Status, under the obfuscated
 * member names the taskapi callers use: a is the status code, b the message, c the resolution
 * (null when the status has none).
 */
public final class Status {
    public final int a;
    public final String b;
    public final PendingIntent c;

    public Status(int a, String b, PendingIntent c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
