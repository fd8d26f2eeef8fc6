/*
 * Loads a picture-in-picture template from the app's assets and turns it into an
 * AnimationPIPObject. parseJson opens the asset for a numeric id and readFile pulls in all of its
 * bytes. parseMagazine then reads the root object's size, image paths and colors, and passes each
 * entry of the photo and sticker arrays to parseArrayMask or parseArrayStickerText. The KEY_
 * constants name the JSON fields these methods look up. Errors are printed rather than thrown, so
 * callers get null or partly filled results instead of exceptions.
 */
package com.teltario.camerafx.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;

import com.teltario.camerafx.object.AnimationPIPObject;
import com.teltario.camerafx.object.PipObjects.Mask;
import com.teltario.camerafx.object.PipObjects.StickerText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	/**
	 * Joined with the template id and the file name below, so id 7 gives the asset path
	 * pip_template/template_7/template on Android, where File.separator is a slash.
	 */
	public final String MAGAZINE_PREFIX = "pip_template/template_";
	public final String MAGAZINE_JSON = "template";
	
	public final String KEY_IMAGECOUNT = "imageCount";
	public final String KEY_RESTYPE = "resType";
	public final String KEY_USEFX = "useFX";
	public final String KEY_FESTIVAL = "festival";
	public final String KEY_WIDTH = "width";
	public final String KEY_HEIGHT = "height";
	
	public final String KEY_BACKGROUNDPATH = "backgroundPath";
	public final String KEY_BACKGROUNDCOLOR = "backgroundColor";

	public final String KEY_DEFAULTTEXTFONT = "defaultTextFont";
	public final String KEY_DEFAULTTEXTCOLOR = "defaultTextColor";

	public final String KEY_FOREGROUNDPATH = "foregroundPath";
	public final String KEY_FOREGROUNDCOLOR = "foregroundColor";
	public final String KEY_FOREFOREGROUNDPATH = "foreforegroundPath";
	public final String KEY_THUMBNAIL = "thumbnail";
	public final String KEY_WATERMARK = "watermark";
	
	/**
	 * Keys for each photo array entry; several share a string with a root key, which is fine
	 * because they are looked up on the entry object, not the root.
	 */
	public final String KEY_ARRAY_MASK = "photoArray";
	public final String KEY_MASK_BACKGROUNDRECT = "backgroundRect";
	public final String KEY_MASK_BACKGROUNDPATH = "backgroundPath";
	public final String KEY_MASK_MASKPATH = "maskPath";
	public final String KEY_MASK_FOREGROUNDPATH = "foregroundPath";
	public final String KEY_MASK_INNERRECT = "innerRect";
	public final String KEY_MASK_FOREGROUNDCOLOR = "foregroundColor";
	public final String KEY_MASK_BACKGROUNDCOLOR = "backgroundColor";
	public final String KEY_MASK_ROTATION = "rotation";
	
	public final String KEY_ARRAY_STICKERTEXT = "stickerArray";
	public final String KEY_TEXT = "text";
	public final String KEY_STICKERPATH = "Path";
	public final String KEY_TEXT_FONT = "fontFamily";
	public final String KEY_TEXT_SIZE = "textSize";
	public final String KEY_STICKERTEXT_RECT = "rect";
	public final String KEY_STICKERTEXT_ROTATION = "rotation";
	public final String KEY_TEXT_COLOR = "textColor";
	public final String KEY_TEXT_BACKGROUNDCOLOR = "backgroundColor";
	public final String KEY_TEXT_ITALIC = "italic";
	public final String KEY_TEXT_BOLD = "bold";
	public final String KEY_STICKERTEXT_GRAVITY = "gravity";
	public final String KEY_TEXT_ISMOVABLE = "isMovable";
	public final String KEY_TEXT_ISEDITABLE = "isEditable";
	public final String KEY_TEXT_LINESPACINGEXTRA = "lineSpacingExtra";
	public final String KEY_TEXT_LINESPACINGMULTIPIER = "lineSpacingMultiplier";
	public final String KEY_TEXT_STROKEWIDTH = "strokeWidth";
	public final String KEY_TEXT_STROKECOLOR = "strokeColor";
	
	/**
	 * Edge names shared by the mask's two rectangles and the sticker rectangle.
	 */
	public final String KEY_RECT_TOP = "top";
	public final String KEY_RECT_BOTTOM = "bottom";
	public final String KEY_RECT_LEFT = "left";
	public final String KEY_RECT_RIGHT = "right";
	
	private Context mContext = null;
	/**
	 * The context is kept only to reach its AssetManager in parseJson.
	 */
	public JsonParser(Context context) {
		mContext = context;
	}
	
	/**
	 * Returns null if the asset cannot be opened or read, or if its text is not a JSON object;
	 * once the root parses, parseMagazine's result comes back even if fields inside were missing.
	 */
	public AnimationPIPObject parseJson(int magazineId) {
		AssetManager assetManager = mContext.getAssets();
		String jsonFilePath = MAGAZINE_PREFIX + magazineId + File.separator + MAGAZINE_JSON;
		
		InputStream is = null;
		AnimationPIPObject animationPIPObject = null;
		
		try {
			// read json file
			is = assetManager.open(jsonFilePath);
			// The whole asset is buffered first because JSONObject needs the complete text; it is
			// decoded with the platform default charset, which is UTF-8 on Android.
			byte[] buffer = readFile(is);
			
			// parse json object
			JSONObject object = new JSONObject(new String(buffer, Charset.defaultCharset()));
			
			// parse magazine
			animationPIPObject = parseMagazine(object, magazineId);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the stream on success and after either caught error; a
			// failed close is only printed, so the parsed result is still returned.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return animationPIPObject;
	}

	private byte[] readFile(InputStream is) throws IOException {
		byte[] totalBuffer = new byte[0];
		byte[] buffer = new byte[5120];
		int pos = is.read(buffer);
		// read returns -1 at end of stream, which ends the loop; each pass allocates an array one
		// chunk longer and copies the old bytes plus the new chunk, so a 12000-byte asset grows 0,
		// 5120, 10240, 12000.
		while (pos > 0) {
			byte[] tempBuffer = new byte[totalBuffer.length + pos];
			System.arraycopy(totalBuffer, 0, tempBuffer, 0, totalBuffer.length);
			System.arraycopy(buffer, 0, tempBuffer, totalBuffer.length, pos);
			totalBuffer = tempBuffer;
			
			pos = is.read(buffer);
		}
		
		return totalBuffer;
	}
	
	/**
	 * Fields are filled in the order read; the first missing or mistyped key throws, and the catch
	 * returns the object as built so far, so later fields keep their defaults and only the masks
	 * and stickers added before the failure are present.
	 */
	private AnimationPIPObject parseMagazine(JSONObject object, int id) {
		AnimationPIPObject animationPIPObject = new AnimationPIPObject(id);
		
		try {
			animationPIPObject.mImageCount = object.getInt(KEY_IMAGECOUNT);
			animationPIPObject.mWidth = object.getInt(KEY_WIDTH);
			animationPIPObject.mHeight = object.getInt(KEY_HEIGHT);
			
			animationPIPObject.mBackgroundImagePath = object.getString(KEY_BACKGROUNDPATH);
			animationPIPObject.mBackgroundColor = object.getString(KEY_BACKGROUNDCOLOR);
			animationPIPObject.mForegroundImagePath = object.getString(KEY_FOREGROUNDPATH);
			animationPIPObject.mForegroundColor = object.getString(KEY_FOREGROUNDCOLOR);
			animationPIPObject.mForeForegroundImagePath = object.getString(KEY_FOREFOREGROUNDPATH);

			// array of mask
			JSONArray maskArray = object.getJSONArray(KEY_ARRAY_MASK);
			for(int i = 0; i < maskArray.length(); i++) {
				JSONObject maskObject = maskArray.getJSONObject(i);
				
				// parse array mask object
				Mask mask = parseArrayMask(maskObject);
				// parseArrayMask returns null for a malformed entry, and that null is still added,
				// so mMasks can hold null items; mStickerText below behaves the same way.
				animationPIPObject.mMasks.add(mask);
			}
			
			// array of sticker text
			JSONArray stickerArray = object.getJSONArray(KEY_ARRAY_STICKERTEXT);
			for (int i = 0; i < stickerArray.length(); i++) {
				JSONObject stickerObject = stickerArray.getJSONObject(i);
				
				// parse array sticker text object
				StickerText stickerText = parseArrayStickerText(stickerObject);
				animationPIPObject.mStickerText.add(stickerText);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return animationPIPObject;
	}

	/**
	 * Every key is required: any missing or unconvertible value makes the catch drop the partly
	 * filled mask and return null.
	 */
	private Mask parseArrayMask(JSONObject object) {
		Mask mask = new Mask();
		
		try {
			mask.mBackgroundImagePath = object.getString(KEY_MASK_BACKGROUNDPATH);
			mask.mMaskImagePath = object.getString(KEY_MASK_MASKPATH);
			mask.mForegroundImagePath = object.getString(KEY_MASK_FOREGROUNDPATH);
			mask.mForegroundColor = object.getString(KEY_MASK_FOREGROUNDCOLOR);
			mask.mBackgroundColor = object.getString(KEY_MASK_BACKGROUNDCOLOR);
			mask.mRotation = object.getDouble(KEY_MASK_ROTATION);
			JSONObject rectObject = object.getJSONObject(KEY_MASK_BACKGROUNDRECT);
			// Rect takes left, top, right and bottom in that order, so {left:10, top:20,
			// right:110, bottom:220} gives a rectangle 100 wide and 200 tall.
			Rect rect = new Rect(rectObject.getInt(KEY_RECT_LEFT), rectObject.getInt(KEY_RECT_TOP), rectObject.getInt(KEY_RECT_RIGHT), rectObject.getInt(KEY_RECT_BOTTOM));
			mask.mBackgroundRect = new Rect(rect);
			
			rectObject = object.getJSONObject(KEY_MASK_INNERRECT);
			rect = new Rect(rectObject.getInt(KEY_RECT_LEFT), rectObject.getInt(KEY_RECT_TOP), rectObject.getInt(KEY_RECT_RIGHT), rectObject.getInt(KEY_RECT_BOTTOM));
			mask.mInnerRect = new Rect(rect);
		} catch (JSONException e) {
			mask = null;
			
			e.printStackTrace();
		}
		
		return mask;
	}
	
	/**
	 * As with masks, every key is required, and any failure returns null instead of a partial
	 * sticker.
	 */
	private StickerText parseArrayStickerText(JSONObject object) {
		StickerText stickerText = new StickerText();
		
		try {
			stickerText.mText = object.getString(KEY_TEXT);
			stickerText.mPath = object.getString(KEY_STICKERPATH);
			stickerText.mTextFont = object.getString(KEY_TEXT_FONT);
			stickerText.mTextSize = object.getDouble(KEY_TEXT_SIZE);
			
			stickerText.mStickerTextRotation = object.getDouble(KEY_STICKERTEXT_ROTATION);
			stickerText.mTextColor = object.getString(KEY_TEXT_COLOR);
			stickerText.mBackgroundColor = object.getString(KEY_TEXT_BACKGROUNDCOLOR);
			// Flags are read as strings and compared to "true" ignoring case, so "TRUE" or a JSON
			// true gives true, while any other text, such as "1" or "yes", gives false.
			stickerText.mTextItalic = object.getString(KEY_TEXT_ITALIC).equalsIgnoreCase("true");
			stickerText.mTextBold = object.getString(KEY_TEXT_BOLD).equalsIgnoreCase("true");
			stickerText.mGravity = object.getString(KEY_STICKERTEXT_GRAVITY);
			stickerText.mIsMovable = object.getString(KEY_TEXT_ISMOVABLE).equalsIgnoreCase("true");
			stickerText.mIsEditable = object.getString(KEY_TEXT_ISEDITABLE).equalsIgnoreCase("true");
			stickerText.mLineSpacingExtra = object.getDouble(KEY_TEXT_LINESPACINGEXTRA);
			stickerText.mLineSpacingMultipiler = object.getDouble(KEY_TEXT_LINESPACINGMULTIPIER);
			stickerText.mStrokeWidth = object.getDouble(KEY_TEXT_STROKEWIDTH);
			stickerText.mStrokeColor = object.getDouble(KEY_TEXT_STROKECOLOR);
			JSONObject rectObject = object.getJSONObject(KEY_STICKERTEXT_RECT);
			Rect rect = new Rect(rectObject.getInt(KEY_RECT_LEFT), rectObject.getInt(KEY_RECT_TOP), rectObject.getInt(KEY_RECT_RIGHT), rectObject.getInt(KEY_RECT_BOTTOM));
			stickerText.mRect = new Rect(rect);
		} catch (JSONException e) {
			stickerText = null;
			
			e.printStackTrace();
		}
		
		return stickerText;
	}
}
