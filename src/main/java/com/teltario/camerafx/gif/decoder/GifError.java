package com.teltario.camerafx.gif.decoder;

/**
 * Why a GIF could not be decoded, as carried by {@link GifIOException#reason}.
 */
public enum GifError {
    OPEN_FAILED("Failed to open given input"),
    READ_FAILED("Failed to read from given input"),
    NOT_GIF_FILE("Data is not in GIF format"),
    NO_FRAMES("No frames found");

    public final String description;

    GifError(String description) {
        this.description = description;
    }
}
