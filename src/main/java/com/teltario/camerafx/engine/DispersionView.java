package com.teltario.camerafx.engine;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * The transfer modes the dispersion modes draw with.
 */
class DispersionView {
    static final PorterDuffXfermode DST_OUT = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    static final PorterDuffXfermode DST_IN = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
}
