package com.vallara.htxz;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
