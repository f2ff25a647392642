package com.google.android.gms.common.api.internal;

/**
 * Stands in for Play services' com.google.android.gms.common.api.internal.LifecycleCallback: a
 * callback that a lifecycle fragment keeps by key. Its callers use no member of it.
 */
public class LifecycleCallback {
}
