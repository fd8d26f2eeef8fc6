package com.teltario.collage.template.function;

/**
 * One function template of the picker: its thumbnail ("asset" path or a file path) and whether
 * it is downloaded.
 */
public class FuncTemplateInfo {
    private String mType;
    private String mPath;
    private boolean mDownloaded;

    public FuncTemplateInfo(String type, String path, boolean downloaded) {
        mType = type;
        mPath = path;
        mDownloaded = downloaded;
    }

    public String getType() {
        return mType;
    }

    public String getPath() {
        return mPath;
    }

    public boolean isDownloaded() {
        return mDownloaded;
    }
}
