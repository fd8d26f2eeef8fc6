/*
 * Creates text and sticker floating views either from raw input (a string, or a sticker directory
 * and id) or from a saved CollageFloatingViewInfo, optionally with extra width. Sticker creation
 * can fail with IOException, and getFloatingViewIdStart exposes an AtomicInteger counter.
 */
package com.teltario.collage.util;

import com.teltario.collage.app.CollageFloatingViewInfo;
import com.teltario.collage.floatingview.FloatingView;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public interface FloatingViewBuilder {
	FloatingView newText(String text);
	FloatingView newSticker(String stickerDirectory, int id) throws IOException;
	FloatingView newTextByInfo(CollageFloatingViewInfo info);
	FloatingView newTextByInfo(CollageFloatingViewInfo info, float extraExpandWidthDPI);
	FloatingView newStickerByInfo(CollageFloatingViewInfo info) throws IOException;
	FloatingView newStickerByInfo(CollageFloatingViewInfo info, float extraExpandWidthDPI) throws IOException;
	AtomicInteger getFloatingViewIdStart();
}
