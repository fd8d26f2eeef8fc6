/*
 * Singleton registry that maps each FILTERTYPE to one Filter instance and sends apply and stop
 * requests to it. It also declares the native routines the filters call back into. getInstance
 * builds the registry lazily, and the static block loads the native library when the class is
 * first initialised, before any native method can run. The enum's static helpers turn a menu
 * position into a type or a string resource, and out-of-range positions fall back to DEFAULT.
 * recycle drops the registry, so the next getInstance call builds fresh filters.
 */
package com.teltario.collage.popmenu.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.teltario.collage.R;
import com.teltario.collage.popmenu.ui.PopMenu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PopMenuFilter {
	/**
	 * Has no entry for BACK; recycle() sets it to null.
	 */
	public HashMap<FILTERTYPE, Filter> mFilters = new HashMap<FILTERTYPE, Filter>();
	/**
	 * Volatile so the double-checked lock in getInstance never hands a partly built instance to
	 * another thread.
	 */
	private static volatile PopMenuFilter mInstance = null;
	public static PopMenuFilter getInstance() {
		if (mInstance == null) {
			// Locks on PopMenu's class object, not this class, so any other code that synchronises
			// on it shares the lock.
			synchronized (PopMenu.class) {
				if (mInstance == null) {
					mInstance = new PopMenuFilter();
				}
			}
		}
		return mInstance;
	}
	
	static {
        System.loadLibrary("jni_filter_show_collage");
    }

	/**
	 * Registers every type except BACK. Each FxFilter gets its ordinal minus one because DEFAULT
	 * takes ordinal 0, while the masks start at index 0 with PUNCH.
	 */
	public PopMenuFilter() {
		mFilters.put(FILTERTYPE.DEFAULT, new DefaultFilter());
		mFilters.put(FILTERTYPE.PUNCH, new FxFilter(FILTERTYPE.PUNCH.ordinal() - 1));
		mFilters.put(FILTERTYPE.VINTAGE, new FxFilter(FILTERTYPE.VINTAGE.ordinal() - 1));
		mFilters.put(FILTERTYPE.BW, new FxFilter(FILTERTYPE.BW.ordinal() - 1));
		mFilters.put(FILTERTYPE.BLEACH, new FxFilter(FILTERTYPE.BLEACH.ordinal() - 1));
		mFilters.put(FILTERTYPE.POLAROID, new FxFilter(FILTERTYPE.POLAROID.ordinal() - 1));
		mFilters.put(FILTERTYPE.BROWN, new FxFilter(FILTERTYPE.BROWN.ordinal() - 1));
		mFilters.put(FILTERTYPE.BLUE, new FxFilter(FILTERTYPE.BLUE.ordinal() - 1));
		mFilters.put(FILTERTYPE.SLATE, new FxFilter(FILTERTYPE.SLATE.ordinal() - 1));
		mFilters.put(FILTERTYPE.XRAY, new FxFilter(FILTERTYPE.XRAY.ordinal() - 1));
	
		mFilters.put(FILTERTYPE.SNOW, new SnowFilter());
		mFilters.put(FILTERTYPE.CAST, new CastFilter());
		mFilters.put(FILTERTYPE.CHARCOAL, new CharcoalFilter());
		mFilters.put(FILTERTYPE.COMIC, new ComicFilter());
		mFilters.put(FILTERTYPE.FREEZE, new FreezeFilter());
		mFilters.put(FILTERTYPE.POINTILLISM, new PointillismFilter());
		mFilters.put(FILTERTYPE.SKETCH, new SketchFilter());
		mFilters.put(FILTERTYPE.OILPAINT, new OilPaintFilter());
		mFilters.put(FILTERTYPE.RELIEF, new ReliefFilter());
	}	
	
	public enum FILTERTYPE {
		DEFAULT,
		PUNCH,
		VINTAGE,
		BW,
		BLEACH,
		POLAROID,
		BROWN,
		BLUE,
		SLATE,
		XRAY,
		SNOW,
		CAST,
		CHARCOAL,
		COMIC,
		FREEZE,
		POINTILLISM,
		SKETCH,
		OILPAINT,
		RELIEF,
		/**
		 * Not a filter: the 360 editor's filter grid uses it for its back item. Left out of
		 * getFilterCount(), so the collage menus never show it.
		 */
		BACK;
		
		/**
		 * Gives 19, the number of types up to RELIEF, which leaves out BACK at ordinal 19.
		 */
		public static int getFilterCount() {
			return (RELIEF.ordinal() + 1);
		}

		public static int getStringRes(int index) {
			int res;
			// The index is an ordinal; 0, BACK's 19 and any value outside 1..18 fall to the
			// default name.
			switch (index) {
			case 1:
				res = R.string.filter_punch;
				break;
			case 2:
				res = R.string.filter_vintage;
				break;
			case 3:
				res = R.string.filter_bw;
				break;
			case 4:
				res = R.string.filter_bleach;
				break;
			case 5:
				res = R.string.filter_polaroid;
				break;
			case 6:
				res = R.string.filter_brown;
				break;
			case 7:
				res = R.string.filter_blue;
				break;
			case 8:
				res = R.string.filter_slate;
				break;
			case 9:
				res = R.string.filter_x_ray;
				break;
			case 10:
				res = R.string.filter_snow;
				break;
			case 11:
				res = R.string.filter_cast;
				break;
			case 12:
				res = R.string.filter_charcoal;
				break;
			case 13:
				res = R.string.filter_comic;
				break;
			case 14:
				res = R.string.filter_freeze;
				break;
			case 15:
				res = R.string.filter_pointillism;
				break;
			case 16:
				res = R.string.filter_sketch;
				break;
			case 17:
				res = R.string.filter_oilpaint;
				break;
			case 18:
				res = R.string.filter_relief;
				break;
			default:
				res = R.string.filter_default;
				break;
			}
			return res;
		}
		
		/**
		 * This filter's name.
		 */
		public int getStringRes() {
			return getStringRes(ordinal());
		}

		public static FILTERTYPE getFilterType(int index) {
			FILTERTYPE type;
			// Reverses ordinal() for 1..18; anything else, including 19, gives DEFAULT, so BACK is
			// never returned.
			switch (index) {
			case 1:
				type = FILTERTYPE.PUNCH;
				break;
			case 2:
				type = FILTERTYPE.VINTAGE;
				break;
			case 3:
				type = FILTERTYPE.BW;
				break;
			case 4:
				type = FILTERTYPE.BLEACH;
				break;
			case 5:
				type = FILTERTYPE.POLAROID;
				break;
			case 6:
				type = FILTERTYPE.BROWN;
				break;
			case 7:
				type = FILTERTYPE.BLUE;
				break;
			case 8:
				type = FILTERTYPE.SLATE;
				break;
			case 9:
				type = FILTERTYPE.XRAY;
				break;
			case 10:
				type = FILTERTYPE.SNOW;
				break;
			case 11:
				type = FILTERTYPE.CAST;
				break;
			case 12:
				type = FILTERTYPE.CHARCOAL;
				break;
			case 13:
				type = FILTERTYPE.COMIC;
				break;
			case 14:
				type = FILTERTYPE.FREEZE;
				break;
			case 15:
				type = FILTERTYPE.POINTILLISM;
				break;
			case 16:
				type = FILTERTYPE.SKETCH;
				break;
			case 17:
				type = FILTERTYPE.OILPAINT;
				break;
			case 18:
				type = FILTERTYPE.RELIEF;
				break;
			default:
				type = FILTERTYPE.DEFAULT;
				break;
			}
			return type;
		}
	}

	public native void nativeApplyFilter(Bitmap source, int w, int h, Bitmap mask, int maskW, int maskH, 
			int start, int end);
	
	public native int[] nativeApplyFilterPixel(int[] src_pix, int w, int h, Bitmap  mask, int maskW, int maskH, 
			int start, int end);
	
	public native int[] oilPaintingFilter(int[] src_pix, int w, int h);
	
	public native int[] edgeDetectFilter(int[] src_pix, int w, int h);
	
	/**
	 * Throws NullPointerException for BACK, which has no registered filter, or after recycle() on
	 * this instance.
	 */
	public Bitmap applyFilter(Resources res, FILTERTYPE type, Bitmap b) {
		return mFilters.get(type).apply(res, b);
	}
	
	/**
	 * Same lookup as above, for a raw pixel array of w by h.
	 */
	public Bitmap applyFilter(Resources res, FILTERTYPE type, int[] src_pix, int w, int h) {
		return mFilters.get(type).apply(res, src_pix, w, h);
	}
	
	/**
	 * Some filters call back into this method from their own blockFilter, and their mBlock guard
	 * keeps the nested walk from recursing forever. HashMap order is unspecified, so filters are
	 * stopped in no set order.
	 */
	public void blockFilter() {
		Iterator<Map.Entry<FILTERTYPE, Filter>> it = mFilters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<FILTERTYPE, Filter> pairs = it.next();
            Filter filter = pairs.getValue();
            filter.blockFilter();
        }
	}

	public void blockFilter(FILTERTYPE type) {
		mFilters.get(type).blockFilter();
	}

	/**
	 * Old references to this instance are left with a null map; getInstance will build a new one.
	 */
	public void recycle() {
		mFilters.clear();
		mFilters = null;
		mInstance = null;
	}
}
