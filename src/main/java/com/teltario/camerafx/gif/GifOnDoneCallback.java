/*
 * Callbacks for GIF encoding start, per-frame progress and each final outcome.
 */
package com.teltario.camerafx.gif;

public interface GifOnDoneCallback {
    void onDone();
    void onCancel();
    void onFileDamaged();
    void onException();
    void onGIFEncoding(int totalpNumber);
    void onGIFEncodingProgress(int progressNumber);
}
