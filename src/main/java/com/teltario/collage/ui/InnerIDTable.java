/*
 * Fixed view ids shared across the UI code. The image ids of a template container are 10000 plus
 * the slot position, which is how GridTemplatesContainerLayout recovers the position from a
 * clicked view; the control button ids run consecutively from 123456 to 123462.
 */
package com.teltario.collage.ui;

public class InnerIDTable {
   
	public static final int WATERMARKVIEW_ID = 256104;
	
	public static final int START_FLOATINGVIEW_ID = 256105;
	
	public static final int TEMPLATECONTAINER_IMAGE_INITIAL_ID = 10000;
	
	public static final int TEMPLATECONTAINER_OVERLAY_INITIAL_ID = 1000;
	
	public static final int TEMPLATELAYOUT_START_IMAGEVIEW_ID = 10000;
	
	public static final int CONTROL_BTN_CANCEL_ID = 123456;
	
	public static final int CONTROL_BTN_ADJUST_ID = 123457;
	
	public static final int CONTROL_BTN_EDIT_ID = 123458;

	public static final int CONTROL_BTN_ADJUSTLEFT_ID = 123459;

	public static final int CONTROL_BTN_ADJUSTTOP_ID = 123460;

	public static final int CONTROL_BTN_ADJUSTRIGHT_ID = 123461;

	public static final int CONTROL_BTN_ADJUSTBOTTOM_ID = 123462;
	
}
