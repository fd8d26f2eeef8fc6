/*
 * Holds a controller rectangle plus a possibly larger rectangle it overlaps, the ids of
 * neighbouring images, a move side and merge state. isContains matches a rectangle that contains
 * this one or lies inside it, or one that intersects it with centres less than 5 units apart. When
 * the other rectangle encloses this one and has a larger area, it becomes the overlap rectangle.
 * setControllerRect resets both rectangles to the same bounds.
 */
package com.teltario.collage.ui;

import android.graphics.RectF;

import java.util.ArrayList;

public class ControllerRectInfo {
	public static int LEFT_RIGHT_MODE = 0;
	public static int TOP_BOTTOM_MODE = 1;

	RectF rect = new RectF();
	RectF bigRect = new RectF();
	public ArrayList<Integer> neighborImageIdList = new ArrayList<Integer> ();
	boolean isLeftRight = false;
	boolean isTopBottom = false;

	public boolean isOverlapping = false;
	public int moveSide = -1;
	
	public boolean isMerged;
	public int mergedParentId;

	public ControllerRectInfo() {
		if (neighborImageIdList.size() > 0) {
			for (int i=0; i<neighborImageIdList.size(); i++)
				neighborImageIdList.remove(i);				
		}
		isMerged = false;
		mergedParentId = -1;
	}

	public void setControllerRect (RectF r) {		
		rect.set(r);
		bigRect.set(r);
	}

	private void setOverlapBigRect(RectF bigR) {
		bigRect.set(bigR);
	}

	public RectF getOverlapBigRect() {
		return bigRect;
	}

	public void setImageId (int id) {
		neighborImageIdList.add(id);
	}

	public int getFirstNeighborImageId () {
		// Returns -1 when no id has been added.
		return neighborImageIdList.size()!=0 ? neighborImageIdList.get(0): -1;
	}

	public boolean isContains (RectF r) {
		boolean isContained = false;
		
		if (rect.contains(r) || r.contains(rect)) {
			isContained = true;
			if (r.contains(rect)) {
				if (rectArea(r) > rectArea(rect)) 
					setOverlapBigRect(r);					
			}			
		} else if (RectF.intersects(rect, r)) {
			float centerDis = getCenterDistance(rect, r);
			// For (0,0,10,10) and (2,0,12,10) the centres are (5,5) and (7,5), a distance of 2, so
			// they count as matching.
			if (centerDis < 5)
				isContained = true;
		} 
		
		return isContained;		
	}

	public void setMoveMode (int side) {
		moveSide = side;
		// Sides 0 and 2 set the left-right flag and every other value sets top-bottom. Neither
		// flag is ever cleared, so once both have been set getMoveMode reports LEFT_RIGHT_MODE.
		if (side == 0 || side == 2)
			isLeftRight = true;
		else 
			isTopBottom = true;
	}

	public int getMoveMode () {
		// Returns TOP_BOTTOM_MODE until a side of 0 or 2 has been set.
		return (isLeftRight?LEFT_RIGHT_MODE:TOP_BOTTOM_MODE);
	}
	
	public int getMoveSide () {
		return moveSide;
	}
	
	public boolean getMerged () {
		return isMerged;
	}
	
	public void setMerged (boolean merged) {
		isMerged = merged;
	}
	
	public void setMergedParentId (int id) {
		mergedParentId = id;
	}
	
	public int getMergedParentId () {
		return mergedParentId;
	}
	
	private float rectArea (RectF r) {
		float w = r.right - r.left;
		float h = r.bottom - r.top;
		return (w * h);
	}
	
	private float getCenterDistance (RectF a, RectF b) {
		float aX = a.left + (a.right-a.left)/2f;
		float aY = a.top + (a.bottom-a.top)/2f;
		float bX = b.left + (b.right-b.left)/2f;
		float bY = b.top + (b.bottom-b.top)/2f;
		// Euclidean distance between the two rectangle centres.
		return (float)Math.sqrt(Math.pow(bX-aX,2) + Math.pow(bY-aY,2)); 
	}
}
