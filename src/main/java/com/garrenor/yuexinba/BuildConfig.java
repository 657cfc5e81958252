package com.garrenor.yuexinba;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
