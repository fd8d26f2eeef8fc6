/*
 * Holds one template entry: its ID, size, image count, thumbnail path and source content item.
 * Fields are package-private and read directly within this package, and only the ID has a getter.
 */
package com.teltario.collage.template;

import com.teltario.lib.cv.parse.model.ContentDataItem;

public class TemplateImageItem{
  public TemplateImageItem(int id, int width,
                           int height, int imageCount,
                           String  thumbnail, ContentDataItem contentDataItem) {
      super();
      this.id = id;
      this.width = width;
      this.height = height;
      this.thumbnail = thumbnail;
      this.contentDataItem = contentDataItem;
      this.imageCount = imageCount;
  }

  public int getID() {
    return id;
  }

  int width;
  int height;
  String thumbnail;
  int id;
  ContentDataItem contentDataItem;
  int imageCount;
}
