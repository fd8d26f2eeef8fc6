package com.teltario.lib.cv;

public final class BuildConfig {
}
