/*
 * Holds the constants the effect editors share: image size limits, handler message and command
 * codes, activity request codes, intent extra keys, editor mode and touch-mode codes, and tables
 * of resource ids. Several tables are parallel arrays that must keep the same length and order,
 * such as the steam, lens flare and droste view and selection ids. Some fields are public static
 * but not final, such as DEBUG, the image sizes, animation times, stroke and frame sizes, the app
 * colours and UI_SETTINGS, so any class can reassign them and every later reader sees the change.
 * getGifTempFolder is the single method and only builds a path from a Context.
 */
package com.teltario.camerafx;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;

import com.teltario.camerafx.object.BlendingParams;

import java.io.File;

public class FxConstants {

	/**
	 * True on every build whose Build.TYPE is anything other than "user", for example "eng"; it is
	 * not final, so code may still reassign it.
	 */
	public static boolean DEBUG = ! Build.TYPE.equalsIgnoreCase("user");
	public static final boolean DEBUG_ON_UI = false;
	/**
	 * Read once, when UI_SETTINGS is initialised below; being true, it selects UI_SETTING_PROJECT.
	 */
	public static final boolean USE_PROJECT_UI_SETTING = true;

	public final static String FXFOLDER = "PhotoEffects";
	
	//for monkey test
	public final static String FXDEFAULTFOLDER = "AsusDemoPictures";
	public final static String FXMONKEYFOLDER = "MonkeyTest";
	/**
	 * Built once, when the class loads, from the external storage root and the standard Pictures
	 * folder name; creating the File object does not create the directory.
	 */
	public final static File FXPICTUREFOLDER = new File(
	        Environment.getExternalStorageDirectory(),
	        Environment.DIRECTORY_PICTURES);
	/** Demo photos shipped in assets/AsusDemoPictures and copied to FXPICTUREFOLDER/FXDEFAULTFOLDER. */
	public final static String[] FXDEMOIMAGES = {"fx_demo_1.png", "fx_demo_2.png"};
	
	
    /**
     * Name of the private SharedPreferences file; CameraEffectEntry opens it and reads the two
     * keys below, both defaulting to true.
     */
    public final static String SHAREPRE = "fx_settings";
    public final static String KEY_FIRSTTIME = "firsttime";
    public final static String KEY_SHOWAGAIN = "showagain";

    /**
     * Working sizes for the editors; they are not final, so a reassignment is seen by every later
     * reader.
     */
    public static float IMAGE_MASK_SIZE = 540;
    public static float IMAGE_PREVIEW_SIZE = 1280;
    /**
     * 1280 * 0.5625 = 720; unlike IMAGE_PREVIEW_SIZE, this size is final.
     */
    public final static float IMAGE_PREVIEW_SIZE_LOWEND = 1280 * 0.5625f;
    public static int IMAGE_SAVE_SIZE = 2048;


    /*==========commands for specific goal===============*/
    public final static int COMMAND_ROTATE = 301;
    /**
     * Sub-codes that go with COMMAND_ROTATE, numbered 0 to 2.
     */
    public final static int ROTATE_FREE = 0;
    public final static int ROTATE_LEFT = 1;
    public final static int ROTATE_RIGHT = 2;

    public final static int COMMAND_FLIP = 302;
    
    public final static int COMMAND_CROP = 303;

    public final static int CROP_RATIO_FREE = 1;
    /**
     * ORIGINAL is 0 and FREE is 1, so the crop codes cover 0 to 5 but are not declared in numeric
     * order.
     */
    public final static int CROP_RATIO_ORIGINAL = 0;
    public final static int CROP_RATIO_11 = 2;
    public final static int CROP_RATIO_34 = 3;
    public final static int CROP_RATIO_43 = 4;
    public final static int CROP_RATIO_169 = 5;
    /*==========end commands===============*/
	
	//messages
    public final static int MSG_LOADIMAGE_DONE = 100;
    public final static int MSG_SAVEDONE = 201;
    public final static int MSG_APPLY_EXTRA_EFFECT = 101;
    public final static int MSG_PROCESSEXCEPTION = 501;

    /**
     * These three reuse 301 to 303, the same numbers as COMMAND_ROTATE, COMMAND_FLIP and
     * COMMAND_CROP.
     */
    public final static int MSG_REACH_BOUNDS = 301;
    public final static int MSG_SAVECANCEL = 302;
    public final static int MSG_SAVENOSPACE = 303;
    
    public final static int MSG_STOP_CROP = 102;
    public final static int MSG_STOP_ROTATION = 103;
    public final static int MSG_EFFECT_ASSIGN_ROTATION = 104;
    public final static int MSG_EFFECT_ADJUST_ROTATION = 105;

    public final static int MSG_SET_PROGRESS = 110;
    public final static int MSG_START_SELECTED_POINT = 106;
    public final static int MSG_END_SELECTED_POINT = 107;
    public final static int MSG_STOP_PAINT = 108;
    public final static int MSG_MONKEY = 109;
    public final static int MSG_DROSTE_SIZE_CHANGED = 111;
    public final static int MSG_REFRESH_FLOATINGPREVIEW = 112;
    public final static int MSG_DROSTE_PLAYER = 113;
    public final static int MSG_COLORLAB_STARTED = 114;

    public final static String TAKEPHOTO = "take_photo";
    /**
     * Request codes for startActivityForResult; CameraEffectEntry tells its results apart by
     * REQUEST_IMAGE_PICKER, REQUEST_SHOW_TUTORIAL and REQUEST_IMAGE_EDIT, so these values must
     * stay distinct.
     */
    public final static int REQUEST_IMAGE_CAPTURE = 1;
    public final static int REQUEST_LOCAL_IMAGE_PICKER = 2;
    public final static int REQUEST_IMAGE_PICKER = 3;
    public final static int REQUEST_SHOW_TUTORIAL = 4;
    public final static int REQUEST_IMAGE_EDIT = 5;

    /**
     * CameraEffectEntry always sends this extra as false, and sends EXTRA_IMAGE_ID as either a
     * media id or an empty string.
     */
    public final static String EXTRA_LAUNCHBYME = "launchbymyself";
    public final static String EXTRA_SHOWTOTURIAL = "showtoturial";
    public final static String EXTRA_IMAGE_ID = "imageid";
    public final static String EXTRA_PREVIEW = "previewuri";

    public final static int MODE_NONE = 0;
    /**
     * The two negative modes sit below MODE_NONE (0), while the editing modes count up from 1 to
     * 8.
     */
    public final static int MODE_EXIT = -1;
    public final static int MODE_PREVIEW = -2;
    public final static int MODE_EDIT = 1;
    public final static int MODE_ROTATE = 2;
    public final static int MODE_CROP = 3;
    public final static int MODE_SELECTAREA = 4;
    public static final int MODE_SELECTCOLOR = 5;
    public static final int MODE_SELECTTILTSHIFT = 6;
    public final static int MODE_SELECTSUNLIGHT = 7;
    public static final int MODE_SELECTLENSFLARECENTER = 8;

    public final static int SHAPE_CIRCLE = 1;
    public final static int SHAPE_RECTANGLE = 2;
    public final static int BASEGAUSSIANBLUR = 1;
    public final static int GAUSSIANBLUR = 3;
    /**
     * The default mask threshold is 1000 of a maximum 4000, a quarter of the range.
     */
    public final static int MASKDEFAULTTHREADHOLD = 1000;
    public final static int MAXTHREADHOLD = 4000;
    public final static int ZOOMOFFSET = 50;

    /**
     * Combine cases are 0 to 3, with -1 meaning none.
     */
    public final static int COMBINE_CASE_NONE = -1;
    public final static int COMBINE_CASE_COLORLAB = 0;
    public final static int COMBINE_CASE_STEAM = 1;
    public final static int COMBINE_CASE_PIXELIZATION = 2;
	public final static int COMBINE_CASE_LENS_FLARE = 3;

    public static final int STEAM_REPLACE = 1;
    public static final int STEAM_RENEW = 0;
    /**
     * Animation durations; not final, so a change at run time reaches every reader.
     */
    public static long ANIMATION_TIME = 200;
    public static long ANIMATION_TIME_SCALE = 100;

    public static final int STATE_NONE = 0;
    public static final int STATE_SELECT = 1;
    public static final int STATE_EDIT = 2;

    /**
     * Stroke sizes range from 10 to 48; both bounds are mutable statics.
     */
    public static int MAXSTORKESIZE = 48;
    public static int MINSTORKESIZE = 10;

    /**
     * Both colours share the RGB values 255, 136, 20 and differ only in alpha, 255 against 200.
     */
    public static int APPCOLOR = Color.argb(255, 255, 136, 20);
    public static int APPCOLORALPHA = Color.argb(200, 255, 136, 20);
    /**
     * Packs alpha 0x5f into the top byte with zero red, green and blue, giving a see-through black
     * in the ARGB layout that Color uses.
     */
    public static int SHADOWCOLOR = (0x5f << 24) | (0x000000);
    

    public static final boolean FIX_STROKE_SEEKBAR_SIZE = true;

    public static final boolean LIMITSAVESIZE = true;
    public static final int RESOLUTIONLEVEL = 1280;
    public static final boolean USEALPHA = false;
    public static final boolean CYCLESTEAMIMAGE = true;

    public static final int ZOOMDEFAULTTHREADHOLD = 50;
    public static final int MAXZOOMRANGE = 100;

    /**
     * A literal rather than a generated resource id; STEAMIMAGES fills all five steam slots with
     * it.
     */
    public static final int STEAMWATERRID = 12345;

    /**
     * STEAMVIEWID, STEAMSELECTIONS and STEAMIMAGES are parallel by index with five entries each,
     * so a new steam slot needs an entry in all three.
     */
    public static final int[] STEAMVIEWID = new int[]{
        R.id.steamimage1, R.id.steamimage2, R.id.steamimage3, R.id.steamimage4, R.id.steamimage5
    };
    public static final int[] STEAMSELECTIONS = new int[]{
        R.id.steamselect1, R.id.steamselect2, R.id.steamselect3, R.id.steamselect4, R.id.steamselect5
    };
    public static final int[] STEAMIMAGES = new int[]{
        STEAMWATERRID, STEAMWATERRID, STEAMWATERRID, STEAMWATERRID, STEAMWATERRID
    };
    /**
     * The lens flare view ids and selection ids are parallel by index, three of each.
     */
    public static final int[] LENSFLAREVIEWID = new int[]{
        R.id.lensflareimage1, R.id.lensflareimage2, R.id.lensflareimage3
    };
    public static final int[] LENSFLARESELECTIONS = new int[]{
        R.id.lensflareselect1, R.id.lensflareselect2, R.id.lensflareselect3
    };

    /**
     * Each UI setting array is indexed by the ENABLE_* and USE_* constants below, then by the
     * editor's own indexes 6 (pixelization mask button), 7 (one switch button for the colour and
     * mask modes) and 8 (shake to change effect), so it needs nine entries in that order.
     */
    public static final boolean []UI_SETTING_PROJECT = new boolean[]{
        false,
        true,
        false,
        false,
        true,
        true,
        false,
        false,
        false
    };
    /**
     * Differs from UI_SETTING_PROJECT only at indexes 2 and 3, where it turns on
     * ENABLE_ADJUST_STROKE_INDEX and ENABLE_WATER_DROP_INDEX.
     */
    public static final boolean []UI_SETTING_LOCAL = new boolean[]{
        false,
        true,
        true,
        true,
        true,
        true,
        false,
        false,
        false
    };
    /**
     * Refers to the chosen array itself, not a copy, so writing UI_SETTINGS[i] also changes
     * UI_SETTING_PROJECT; the field is not final and can be pointed at another array.
     */
    public static  boolean []UI_SETTINGS = USE_PROJECT_UI_SETTING ? UI_SETTING_PROJECT : UI_SETTING_LOCAL;
    /**
     * Index names into UI_SETTINGS; for example, UI_SETTINGS[ENABLE_WATER_DROP_INDEX] reads
     * UI_SETTING_PROJECT[3], which is false.
     */
    public static final int ENABLE_MULTIPLE_COLOR_INDEX = 0;
    public static final int ENABLE_COLORLAB_COLOR_INDEX = 1;
    public static final int ENABLE_ADJUST_STROKE_INDEX = 2;
    public static final int ENABLE_WATER_DROP_INDEX = 3;
    public static final int ENABLE_DROSTE_ANIMATION_INDEX = 4;
    public static final int USE_DROSTE_CONTROL_INDEX = 5;

    /**
     * Droste zoom runs from 0 to 100 and starts at its minimum, 0.
     */
    public static final int MINDROSTEZOOM = 0;
    public static final int MAXDROSTEZOOM = 100;
    public static final int DEFAULTDROSTEZOOM = MINDROSTEZOOM;

    /**
     * Sub-option types run from 1 to 7 but are not declared in numeric order; ZOOM is 1 and
     * THREADHOLD is 2.
     */
    public static final int SUBOPTION_TYPE_THREADHOLD = 2;
    public static final int SUBOPTION_TYPE_ZOOM = 1;
    public static final int SUBOPTION_TYPE_ROTATE = 3;
    public static final int SUBOPTION_TYPE_ERASERSTROKE = 4;
	public static final int SUBOPTION_TYPE_SPREADSTROKE =  5;
    public static final int SUBOPTION_TYPE_DROSTESIZE =  6;
    public static final int SUBOPTION_TYPE_DROSTEZOOME = 7;


    /**
     * TOUCHMODE_NONE is -1; the active touch modes are 0 to 5.
     */
    public static final int TOUCHMODE_NONE = -1;
    public static final int TOUCHMODE_ADJUST = 0;
    public static final int TOUCHMODE_ERASE = 1;
    public static final int TOUCHMODE_SPREAD = 2;
    public static final int TOUCHMODE_ACCENT = 3;
    public static final int TOUCHMODE_COLOR = 4;
    public static final int TOUCHMODE_GRAY = 5;
    public static final String GA_CATEGORY_UI = "UI";

    /**
     * CameraEffectEntry reads the effect name and save location from its caller, then hands the
     * editor the resolved effect id together with the same save location.
     */
    public static final String EXTRA_REQUEST_EFFECT = "request_camera_effect";
    public static final String EXTRA_REQUEST_EFFECT_ID = "request_camera_effect_id";
    public static final String EXTRA_REQUEST_SAVE_LOCATION = "request_save_location";

    public static final boolean ENABLE_LENS_FLARE_CENTER_MOVING = false;

    public static final int DEFAULT_STEAM_IMAGE = R.drawable.steam_01;
    public static final int DEFAULT_LENSFLARE_IMAGE = R.drawable.lensflare_01;
    public static final int DEFAULT_RAINBOW_IMAGE = R.drawable.rainbow1;
    public static final int DEFAULT_FIREWORK_TOP_RID = R.drawable.firework_double_01;
    public static final int DEFAULT_FIREWORK_Bottom_RID = R.drawable.firework_single_01;
    public static final int DEFAULT_ANIMFIREWORK_TOP_RID = R.drawable.ani_firework1;
    public static final int DEFAULT_ANIMFIREWORK_PREVIEW_RID = R.drawable.firework_set_01;

    /**
     * Frame sizes of photo in photo, in pixels; the editors set them from dp when they start.
     */
    public static int MAXFRAMESIZE = 30;
    public static int MINFRAMESIZE = 9;

    /**
     * Droste frame choices: the option views and their selection marks, parallel by index; the
     * index is the frame type handed to the droste engine.
     */
    public static final int[] DROSTEFRAMES = new int[]{
        R.id.drosteframe_none, R.id.drosteframe_white, R.id.drosteframe_black
    };
    public static final int[] DROSTEFRAMESELECTORS = new int[]{
        R.id.drosteframeselect1, R.id.drosteframeselect2, R.id.drosteframeselect3
    };

    /**
     * Ten sprites per lens flare set, one set for each entry of the lensflare_images array; the
     * last one is the center marker.
     */
    public static final int[][] LENSFLARE_RESOURCE = new int[][]{
        {R.drawable.flare_ring, R.drawable.flare_dot, R.drawable.flare_hexagon, R.drawable.flare_dot, R.drawable.flare_ring,
            R.drawable.flare_hexagon, R.drawable.flare_dot, R.drawable.flare_ring, R.drawable.flare_glow, R.drawable.flare_center},
        {R.drawable.flare_hexagon, R.drawable.flare_hexagon, R.drawable.flare_dot, R.drawable.flare_ring, R.drawable.flare_hexagon,
            R.drawable.flare_dot, R.drawable.flare_hexagon, R.drawable.flare_ring, R.drawable.flare_glow, R.drawable.flare_center},
        {R.drawable.flare_dot, R.drawable.flare_ring, R.drawable.flare_ring, R.drawable.flare_dot, R.drawable.flare_dot,
            R.drawable.flare_ring, R.drawable.flare_dot, R.drawable.flare_hexagon, R.drawable.flare_glow, R.drawable.flare_center}
    };

    /**
     * Light painting: the painters offered (index handed to the controller's switchPainter), the
     * offsets of the multi-light painter's lights, and the colours, indexed by
     * [number of lights - 1][colour choice][light].
     */
    public static final int[] LIGHTPAINTING_SET = new int[]{0, 1, 2, 3, 4};
    /**
     * A single row of three offsets, 0, 0.5 and 1, each wrapped in its own one-element array.
     */
    public static final float[][][] LIGHTPAINTING_POINT_LOCS = new float[][][]{
        {{0f}, {0.5f}, {1f}}
    };
    /**
     * Three groups for one, two and three lights, with six colour choices each; for example,
     * LIGHTPAINTING_COLORS[1][0] holds the two colours of the first choice for two lights.
     */
    public static final int[][][] LIGHTPAINTING_COLORS = new int[][][]{
        {{0xFFFFFFFF}, {0xFFFFD740}, {0xFFFF5252}, {0xFF40C4FF}, {0xFF69F0AE}, {0xFFE040FB}},
        {{0xFFFFFFFF, 0xFFFFD740}, {0xFFFFD740, 0xFFFF5252}, {0xFFFF5252, 0xFF40C4FF}, {0xFF40C4FF, 0xFF69F0AE},
            {0xFF69F0AE, 0xFFE040FB}, {0xFFE040FB, 0xFFFFFFFF}},
        {{0xFFFF5252, 0xFFFFD740, 0xFF69F0AE}, {0xFFFFD740, 0xFF69F0AE, 0xFF40C4FF}, {0xFF69F0AE, 0xFF40C4FF, 0xFFE040FB},
            {0xFF40C4FF, 0xFFE040FB, 0xFFFF5252}, {0xFFE040FB, 0xFFFF5252, 0xFFFFD740}, {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF}}
    };

    /**
     * Motion blur colour filters: the parabola factors for red, green and blue (-2 to 2).
     */
    public static final float[][] MOTION_BLUR_FILTER_PARAMS = new float[][]{
        {0f, 0f, 0f}, {0.6f, 0.2f, -0.4f}, {-0.4f, 0.2f, 0.6f}, {0.5f, 0.5f, -0.5f}, {-0.3f, -0.3f, -0.3f}
    };

    /** Old photo styles offered, by the controller's style index. */
    public static final int[] OLDPHOTO_STYLES = new int[]{0, 1, 2, 3, 4};

    /**
     * Double exposure: blending modes (see AsusFxEngine.blendingImages), masks (index 0 is no
     * mask), backgrounds by menu type, and the preview samples.
     */
    public static final int BLENDING_MODE_NORMAL = 0;
    public static final int BLENDING_MODE_SCREEN = 1;
    public static final int BLENDING_MODE_MULTIPLY = 2;
    public static final int BLENDING_MODE_OVERLAY = 3;
    public static final int BLENDING_MODE_LIGHTEN = 4;
    /**
     * Menu order differs from the mode numbers: BLENDING_MODES[0] is SCREEN (1) and
     * BLENDING_MODES[1] is NORMAL (0).
     */
    public static final int[] BLENDING_MODES = new int[]{
        BLENDING_MODE_SCREEN, BLENDING_MODE_NORMAL, BLENDING_MODE_MULTIPLY, BLENDING_MODE_OVERLAY, BLENDING_MODE_LIGHTEN
    };
    public static final int[] BLENDING_MASK_IDS = new int[]{
        0, R.drawable.dispersion_mask1, R.drawable.dispersion_mask2
    };
    /**
     * Two menu types of three backgrounds each; for example, BLENDING_BG_IDS[1][2] is
     * blending_bg_06.
     */
    public static final int[][] BLENDING_BG_IDS = new int[][]{
        {R.drawable.blending_bg_01, R.drawable.blending_bg_02, R.drawable.blending_bg_03},
        {R.drawable.blending_bg_04, R.drawable.blending_bg_05, R.drawable.blending_bg_06}
    };
    /**
     * Five presets that use each mode once, but not in BLENDING_MODES order; index 1 is MULTIPLY
     * here and NORMAL there.
     */
    public static final BlendingParams[] BLENDING_DEFAULT_PARAMS = new BlendingParams[]{
        new BlendingParams(BLENDING_MODE_SCREEN, 0, 100),
        new BlendingParams(BLENDING_MODE_MULTIPLY, 0, 80),
        new BlendingParams(BLENDING_MODE_OVERLAY, 1, 100),
        new BlendingParams(BLENDING_MODE_LIGHTEN, 2, 100),
        new BlendingParams(BLENDING_MODE_NORMAL, 1, 60)
    };

    /** Folder where the animated effects write their frames before encoding. */
    public static File getGifTempFolder(Context context) {
        // Returns a new File for gif_frames under the app's cache directory on each call; it does
        // not create the folder, and the system may clear the cache directory.
        return new File(context.getCacheDir(), "gif_frames");
    }
}
