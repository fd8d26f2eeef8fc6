/*
 * Key names of the JSON template definitions, kept as string constants so the parsers and the
 * picker adapter read the same fields. JSON keys are case-sensitive, so each value must match the
 * template files exactly.
 */
package com.teltario.collage.template;

public class TemplateTags {
    public static final String ID = "id";
    public static final String RESTYPE = "resType";
    /**
     * Capitalized unlike the other keys, and it must appear that way in the files.
     */
    public static final String PATH = "Path";
    /**
     * Name of the effect a template applies; the picker treats an empty value as a template
     * without an effect and leaves it out in effect mode.
     */
    public static final String USEFX = "useFX";
    /**
     * Path of the normal preview image; EFFECT_THUMBNAIL is read instead when the picker runs in
     * effect mode.
     */
    public static final String THUMBNAIL = "thumbnail";
    public static final String WATERMARK = "watermark";
    public static final String EFFECT_THUMBNAIL = "effectThumbnail";
    public static final String BLURRED_BG = "blurredBackground";

    /**
     * Read with getInt, so the value must be numeric.
     */
    public static final String IMAGECOUNT = "imageCount";
    /**
     * A non-empty value marks a festival template, which the default picker list skips and counts.
     */
    public static final String FESTIVAL = "festival";
    /**
     * Tested only for presence with has(), so any value, even false, marks a birthday template.
     */
    public static final String BIRTHDAY = "birthday";

    //new objects
    public static final String BACKGROUND_PATH = "backgroundPath";
    public static final String FOREFOREGROUND_PATH = "foreforegroundPath";
    public static final String FOREGROUND_PATH = "foregroundPath";
    public static final String MASK_PATH = "maskPath";
    public static final String BACKGROUND_COLOR = "backgroundColor";
    public static final String FOREGROUND_COLOR = "foregroundColor";
    public static final String PHOTOARRAY = "photoArray";
    public static final String STICKERARRAY = "stickerArray";
    public static final String REFLECTION = "reflection";

    //new objects - tags
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";
    public static final String ROTATION = "rotation";
    public static final String ISMOVABLE = "isMovable";
    public static final String ISEDITABLE = "isEditable";

    //new objects - text
    public static final String TEXT = "text";
    public static final String DEFAULT_TEXT_FONT = "defaultTextFont";
    public static final String DEFAULT_TEXT_COLOR = "defaultTextColor";
    public static final String GRAVITY = "gravity";
    public static final String FONTFAMILY = "fontFamily";
    public static final String TEXTSIZE = "textSize";
    public static final String TEXTCOLOR = "textColor";
    public static final String BOLD = "bold";
    public static final String ITALIC = "italic";
    public static final String LINESPACING_EXTRA = "lineSpacingExtra";
    public static final String LINESPACING_MULTIPLIER = "lineSpacingMultiplier";

    //new objects - stroke
    public static final String STROKE_WIDTH = "strokeWidth";
    public static final String STROKE_COLOR = "strokeColor";

    //new objects
    public static final String RECT = "rect";
    public static final String INNER_RECT = "innerRect";
    public static final String BACKGROUND_RECT = "backgroundRect";
    public static final String FOREGROUND_RECT = "foregroundRect";
}
