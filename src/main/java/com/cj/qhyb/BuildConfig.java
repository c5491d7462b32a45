package com.cj.qhyb;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
