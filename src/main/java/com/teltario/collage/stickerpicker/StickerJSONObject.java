/*
 * Decodes a sticker bitmap, reading from app assets when resType is "asset" and from a file path
 * when it is "download". Any other type, or an asset that fails to open, yields null.
 */
package com.teltario.collage.stickerpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class StickerJSONObject {

    public static Bitmap decode(Context context, String resType, String path, BitmapFactory.Options options) {
        if ("asset".equals(resType)) {
            try {
                InputStream ins = context.getAssets().open(path);
                // Options pass straight to BitmapFactory; with inJustDecodeBounds set, the result
                // is null and only the option fields are filled.
                Bitmap bitmap = BitmapFactory.decodeStream(ins, null, options);
                ins.close();
                return bitmap;
            } catch (IOException e) {
                // An asset read error is logged and falls through to the null return.
                Log.d("TEST", e.toString(), e);
            }
        } else if ("download".equals(resType)) {
            return BitmapFactory.decodeFile(path, options);
        }
        return null;
    }
}
