package com.welvivo.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
