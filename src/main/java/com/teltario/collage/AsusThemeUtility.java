/*
 * Holds one theme constant, THEME_DIALOG_ALERT, set to 5.
 */
package com.teltario.collage;

public class AsusThemeUtility {
	
	public static final int THEME_DIALOG_ALERT = 5;

}
