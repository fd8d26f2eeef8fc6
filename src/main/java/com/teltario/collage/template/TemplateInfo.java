package com.teltario.collage.template;

/**
 * Plain holder for one template's listing data. Fields are public and mutable and are set by the
 * constructor without checks.
 */
public class TemplateInfo {
    public int id;

    public String fxName;

    public String festivalName;

    public int imageCount;

    public String resType;

    public String thumbnailPath;

    public boolean isCurrentFestival;

    public TemplateInfo(int id, String fxName, String festivalName, int imageCount, String resType, String thumbnailPath, boolean isCurrentFestival) {
        this.id = id;
        this.fxName = fxName;
        this.festivalName = festivalName;
        this.imageCount = imageCount;
        this.resType = resType;
        this.thumbnailPath = thumbnailPath;
        this.isCurrentFestival = isCurrentFestival;
    }

}
