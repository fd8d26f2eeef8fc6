/*
 * Holds one share target row and orders rows by pick count, highest first.
 */
package com.teltario.collage.share;

import android.graphics.drawable.Drawable;

import java.util.Comparator;

public class ShareItem implements Comparable<ShareItem>{

	public String appName;
	public Drawable icon;
	public String clsName;
	public String pkgName;
	public int accmulate;
	
	public ShareItem(String appName, Drawable icon, String clsName, String pkgName, int accmulate) {
		super();
		this.appName = appName;
		this.icon = icon;
		this.clsName = clsName;
		this.pkgName = pkgName;
		this.accmulate = accmulate;
	}
	
	@Override
	public int compareTo(ShareItem another) {
		
		return ShareItem.Comparators.ACCMULATE.compare(this, another);
	}
	
	public static class Comparators{
		
		public static Comparator<ShareItem> ACCMULATE = new Comparator<ShareItem>() {
			@Override
			public int compare(ShareItem lhs, ShareItem rhs) {
				// Right minus left gives descending order: for counts 3 and 7 this returns 7 - 3 =
				// 4, so the item with 7 sorts first.
				return rhs.accmulate - lhs.accmulate;
			}
		};
	}
}
