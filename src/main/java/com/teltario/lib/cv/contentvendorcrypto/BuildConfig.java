package com.teltario.lib.cv.contentvendorcrypto;

public final class BuildConfig {
}
