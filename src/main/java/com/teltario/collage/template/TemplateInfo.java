/*
 * Plain data holder for one template entry: its identity, effect and festival names, photo count,
 * resource type, thumbnail and festival flag. The topic, birthday, content item and page size are
 * filled only by the longer constructors.
 */
package com.teltario.collage.template;

import com.teltario.lib.cv.parse.model.ContentDataItem;

public class TemplateInfo {
    public int id;

    public String fxName;

    public String festivalName;

    public int imageCount;

    public String resType;

    public String thumbnailPath;

    public boolean isCurrentFestival;

    public String topicName;

    /**
     * Set only by the birthday constructor and null otherwise.
     */
    public String birthday;

    public ContentDataItem contentDataItem;

    /**
     * width and height stay 0 when the seven-argument constructor is used.
     */
    public int width;

    public int height;

    public TemplateInfo(int id, String fxName, String festivalName, int imageCount, String resType, String thumbnailPath, boolean isCurrentFestival) {
        this.id = id;
        this.fxName = fxName;
        this.festivalName = festivalName;
        this.imageCount = imageCount;
        this.resType = resType;
        this.thumbnailPath = thumbnailPath;
        this.isCurrentFestival = isCurrentFestival;
    }

    /**
     * A topic template (built in, or downloaded with its content item), with its page size.
     */
    public TemplateInfo(int id, String fxName, String festivalName, String topicName, int imageCount, String resType,
                        String thumbnailPath, boolean isCurrentFestival, ContentDataItem contentDataItem, int width, int height) {
        // Chains to the seven-argument constructor for the shared fields, then adds the topic,
        // content item and page size.
        this(id, fxName, festivalName, imageCount, resType, thumbnailPath, isCurrentFestival);
        this.topicName = topicName;
        this.contentDataItem = contentDataItem;
        this.width = width;
        this.height = height;
    }

    /**
     * A birthday template, for the star sign in birthday.
     */
    public TemplateInfo(int id, String fxName, String festivalName, String topicName, String birthday, int imageCount,
                        String resType, String thumbnailPath, boolean isCurrentFestival, ContentDataItem contentDataItem,
                        int width, int height) {
        // Reuses the topic constructor and only adds the birthday on top.
        this(id, fxName, festivalName, topicName, imageCount, resType, thumbnailPath, isCurrentFestival, contentDataItem, width, height);
        this.birthday = birthday;
    }
}
