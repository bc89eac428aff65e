package com.jalnetra.scatter;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
