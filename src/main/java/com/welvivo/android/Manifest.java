/*
 * Exposes the app's JPUSH_MESSAGE permission name as a string constant.
 */
package com.welvivo.android;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.welvivo.android.permission.JPUSH_MESSAGE";
    }
}
