package com.teltario.camerafx.gif.decoder;

import java.io.IOException;

/**
 * An IOException carrying a {@link GifError} in {@link #reason}.
 */
public class GifIOException extends IOException {

    /**
     * Fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 13038402904505L;

    public GifError reason;

}
