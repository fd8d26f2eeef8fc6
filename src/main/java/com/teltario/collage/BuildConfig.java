package com.teltario.collage;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
