/*
 * Contract for loading an element from and saving it to a JSON draft.
 */
package com.teltario.collage.vr.element;

import org.json.JSONObject;

public interface IVrDraft {
    void loadDraftContent(JSONObject jsonObject);

    JSONObject saveDraftContent();
}
