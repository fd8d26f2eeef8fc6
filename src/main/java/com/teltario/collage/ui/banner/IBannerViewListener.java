/*
 * Receives the real index of a tapped banner, after the modulo mapping.
 */
package com.teltario.collage.ui.banner;

public interface IBannerViewListener {
    public void onBannerClicked(int pos);
}
