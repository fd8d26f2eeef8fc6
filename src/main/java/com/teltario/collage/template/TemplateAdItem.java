/*
 * Template image item built from zeros and nulls, carrying only googleAdIndex.
 */
package com.teltario.collage.template;

public class TemplateAdItem extends TemplateImageItem {

    int googleAdIndex = -1;
    public TemplateAdItem(int index) {
        super(0, 0, 0, 0, null, null);
        googleAdIndex = index;
    }

}
