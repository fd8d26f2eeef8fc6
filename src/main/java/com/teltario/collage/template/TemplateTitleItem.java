/*
 * A list entry that carries only a title, with every image field zeroed or null.
 */
package com.teltario.collage.template;

public class TemplateTitleItem extends TemplateImageItem {

  public TemplateTitleItem(String title) {
    super(0, 0, 0, 0, null, null);
    this.title = title;
  }

  String title; 
}
