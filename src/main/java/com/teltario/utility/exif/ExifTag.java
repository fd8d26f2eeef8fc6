package com.teltario.utility.exif;

/**
 * One Exif tag: its id (IFD in the high 16 bits, tag number in the low 16 bits) and its value as
 * bytes of type UNDEFINED.
 */
public class ExifTag {
    private final int mTagId;
    private final byte[] mValue;

    ExifTag(int tagId, byte[] value) {
        mTagId = tagId;
        mValue = value;
    }

    int getTagId() {
        return mTagId;
    }

    byte[] getValue() {
        return mValue;
    }
}
