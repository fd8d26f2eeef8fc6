/*
 * Callbacks for text element edit requests carrying an Intent, refreshes and deletions.
 */
package com.teltario.collage.vr.element;

import android.content.Intent;

public interface TextElementListener {
    void onTextElementEditText(Intent intent);

    void onTextElementRefreshed();

    void onTextElementDeleted();
}
