/*
 * Sends a banner's Bundle to a web view screen or a sticker detail screen, and classifies URLs as
 * http/https links or sticker detail links by case-insensitive prefix and substring tests. The
 * detail path derives a page id from the bundle's "url", writes it back into that same bundle,
 * then starts the activity for result.
 */
package com.teltario.collage.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

public class BannerUtils {
	public static void goWebView(Bundle b, Activity activity) {
		Intent intent = new Intent();
		intent.setClass(activity, WebViewActivity.class);
		intent.putExtras(b);
		activity.startActivity(intent);
	}

    @SuppressLint("DefaultLocale") 
	public static void goStickerDetailPage(Bundle b, Activity activity) {
		// A null bundle starts nothing; a missing url still opens the detail screen, with an empty
		// id.
		if (b != null) {
			String url = b.getString("url");
			String StickerDetailPageId = "";
			if (url != null) {
				// the id is whatever follows "detail" and one separator character
				String lowerUrl = url.toLowerCase();
				int detailIndex = lowerUrl.indexOf("detail".toLowerCase());
				int idStart = detailIndex + ("detail".length() + 1);
				// Without "detail" the id stays empty; a url ending in exactly "detail" fails the
				// length check.
				if (detailIndex >= 0 && idStart <= lowerUrl.length()) {
					StickerDetailPageId = lowerUrl.substring(idStart, lowerUrl.length());
				}
				Log.d("zxc", "id = " + StickerDetailPageId);
			}
			Intent intent = new Intent();
			intent.setClass(activity, StickerStoreDetailPageActivity.class);
			// This mutates the caller's bundle, not a copy.
			b.putString("StickerDetailPageId", StickerDetailPageId);
			intent.putExtras(b);
			activity.startActivityForResult(intent, 11);
		}
	}
    @SuppressLint("DefaultLocale") 
	public static boolean isExternalLink(String url) {
    	return 	(url.toLowerCase().startsWith("http://".toLowerCase()) 
	    		|| url.toLowerCase().startsWith("https://".toLowerCase()));
    }

	public static boolean isStickerUrl(String url, Activity activity) {
		Locale locale = Locale.getDefault();
		return (url.toLowerCase(locale).startsWith("collage://") 
			&& url.toLowerCase(locale).contains("sticker".toLowerCase(locale)) 
			&& url.toLowerCase(locale).contains("detail".toLowerCase(locale)));
	}
}
