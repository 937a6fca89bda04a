package com.telralor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
