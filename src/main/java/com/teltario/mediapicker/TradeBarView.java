/*
 * Shows the photos picked so far as a horizontal row of thumbnail views, together with a next
 * button, an optional cancel button, a limit message and a count. addCandidate creates a
 * CandiadateView in candidatePool and records its ID in imageIDList and candidateMap, and the
 * removal methods shrink that state again. The views report clears and selection changes back
 * through CandiadateViewListener, and this class passes button clicks, clears and an emptied list
 * on to a TradeBarViewListener. Whether the buttons are enabled follows whether imageIDList is
 * empty. While a thumbnail is selected, the next addCandidate overwrites that thumbnail instead of
 * adding a new one.
 */
package com.teltario.mediapicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class TradeBarView extends LinearLayout implements CandiadateView.CandiadateViewListener {
	/**
	 * Holds one entry per distinct ID. imageIDList may repeat an ID, and the entry here is dropped
	 * only when the last occurrence leaves the list.
	 */
	private HashMap<String, String> candidateMap = null;	// key:image ID, value:thumbnail url
	private LinearLayout candidatePool = null;
	private Button nextButton = null;
	private ImageButton cancelButton = null;
	private TextView msgTextView = null, countTextView = null;
	/**
	 * IDs in the order they were added, duplicates allowed. Its size is the number shown in
	 * countTextView and decides whether the buttons are enabled. A replacement through
	 * selectedView appends the new ID at the end while the view keeps its place, so this order can
	 * differ from the pool's view order.
	 */
	private ArrayList<String> imageIDList = null;
	private TradeBarViewListener listener = null;
	/**
	 * Upper bound on the number of thumbnail views in the pool, checked in addCandidate.
	 * setMaxCount replaces it and refreshes the message.
	 */
	private int max_photo_count = Tool.getMAXPhotoCount();
	/**
	 * The thumbnail currently marked selected, or null. While it is set, addCandidate overwrites
	 * this view's data instead of adding a view.
	 */
	private CandiadateView selectedView = null;
	private Handler mHandler;
	/**
	 * Alpha for disabled buttons; enabled buttons use 1.0.
	 */
	private float disableAlpha = 0.4f;
	private HorizontalScrollView scrollView = null;
	
	
	/**
	 * Posted with a 300 ms delay after each added thumbnail, so the scroll runs once the new child
	 * is laid out and brings it into view at the right end.
	 */
	private Runnable scrollToRightTask = new Runnable() {
		@Override
		public void run() {
			try {
				scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	public TradeBarView(Context context) {
		super(context);
		init();
	}

	public TradeBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TradeBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setShowupViewListener(final TradeBarViewListener l) {
		listener = l;
	}
	
	public void setMaxCount(int count) {
		max_photo_count = count;
		setMessageText();
	}
	
	/**
	 * Runs from every constructor. It inflates the layout into this view and creates the list
	 * before setMessageText reads imageIDList.size(). The layout must supply the pool, the next
	 * button, the message text, the scroll view and the count text; the cancel button may be
	 * absent and is null-checked everywhere. Both buttons start disabled and dimmed until the
	 * first candidate arrives.
	 */
	private void init() {
		inflate(this.getContext(), R.layout.view_tradebar, this);
		candidatePool = (LinearLayout)this.findViewById(R.id.showup_pool);
		nextButton = (Button)this.findViewById(R.id.showup_button);
		msgTextView = (TextView)this.findViewById(R.id.showup_text);
		nextButton.setOnClickListener(nextButtonOnClickListener);
		nextButton.setEnabled(false);
		nextButton.setAlpha(disableAlpha);
		scrollView = (HorizontalScrollView)this.findViewById(R.id.showup_scrollview);
		candidateMap = new HashMap<String, String>();
		imageIDList = new ArrayList<String>();
		countTextView = (TextView)this.findViewById(R.id.count);
		cancelButton = (ImageButton)this.findViewById(R.id.cancel_button);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(cancelButtonOnClickListener);
			cancelButton.setEnabled(false);
			cancelButton.setAlpha(disableAlpha);
		}
		nextButton.setTextColor(getContext().getResources().getColor(R.color.disable_button_text));
		setMessageText();
		
		mHandler = new Handler();
	}
	
	private void setMessageText() {
		// Formats the current limit into the string resource, and shows the list size as the
		// count, with a repeated ID counted each time.
		String msg = getContext().getString(R.string.max_to_photos, Integer.valueOf(max_photo_count));
		msgTextView.setText(msg);
		countTextView.setText(String.valueOf(imageIDList.size()));
	}
	
	/* Attempt to add an item to the candidate pool. Return false if it is failed. */
	public boolean addCandidate(final String id, final String thumburl, final String sourceUrl, final String accountName, final String albumId) {
		boolean added = false;
		
		// With a selected thumbnail, the new photo replaces it in place: the old ID loses one
		// occurrence, the view reloads, and the new ID is appended. No capacity check is made and
		// the buttons are left as they are.
		if (selectedView != null) {
			String oldId = selectedView.getImageID();
			imageIDList.remove(oldId);
			if (imageIDList.indexOf(oldId)==-1) {
				candidateMap.remove(oldId);
			}
			
			selectedView.loadData(id, thumburl, sourceUrl, accountName, albumId);
			selectedView.setSelected(false);
			imageIDList.add(id);
			candidateMap.put(id, thumburl);
			added = true;
		}else {
			if (cancelButton != null) {
				cancelButton.setEnabled(true);
				cancelButton.setAlpha(1.0f);
			}
			nextButton.setTextColor(getContext().getResources().getColor(R.color.enable_button_text));
			nextButton.setEnabled(true);
			nextButton.setAlpha(1.0f);
			
			// Capacity counts candidate views in the pool, not imageIDList entries. With a limit
			// of 3 and three views, a fourth add falls to the else branch.
			if (getThumbnailList().size()<max_photo_count) {
				CandiadateView candidate = new CandiadateView(this.getContext());
				candidate.loadData(id, thumburl, sourceUrl, accountName, albumId);
				candidatePool.addView(candidate);
				candidate.setCandiadateViewlistener(this);
				imageIDList.add(id);
				candidateMap.put(id, thumburl);
				setMessageText();
				
				mHandler.postDelayed(scrollToRightTask, 300);	// scroll to right side when adding a new thumbnail.
			
				added = true;
			}else {	// It is going to exceed the max count
				// In this mode a full pool is emptied and the new photo becomes its only entry.
				// With a limit of 1, for example, the old photo is cleared and true is returned.
				// Otherwise the photo is refused and the method returns false.
				if (Tool.getIsFX()) {	// Replace old item with the new item.
					removeAllCandidate();
					CandiadateView candidate = new CandiadateView(this.getContext());
					candidate.loadData(id, thumburl, sourceUrl, accountName, albumId);
					candidatePool.addView(candidate);
					candidate.setCandiadateViewlistener(this);
					imageIDList.add(id);
					candidateMap.put(id, thumburl);
					nextButton.setEnabled(true);
					nextButton.setAlpha(1.0f);
					setMessageText();
					
					mHandler.postDelayed(scrollToRightTask, 300);	// scroll to right side when adding a new thumbnail.
					
					if (cancelButton!=null) {
						cancelButton.setEnabled(true);
						cancelButton.setAlpha(1.0f);
					}
					
					added = true;
				}		
			}
			
		}// end else
		
		
		return added;
		
	}
	
	/* Smoothly scroll to the right side. */
	private void scrollToRight() {
		Thread scrollThread = new Thread() {
			@Override
			public void run() {
				try {
					sleep(300);
					scrollView.fullScroll(scrollView.FOCUS_RIGHT);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		scrollThread.start();
	}
	
	
	public int getMaxPhotoCount() {
		return max_photo_count;
	}
	
	/* Get the map of candidate list. The key of the map is the imageID. */
	public HashMap<String, String> getCandidateInfo() {
		// Returns the live map itself, so a caller that changes it changes this view's state.
		return candidateMap;
	}
	
	/**
	 * Thumbnail URLs of the pool's candidate views in on-screen order; other child views are
	 * ignored.
	 */
	public ArrayList<String> getThumbnailList() {
		ArrayList<String> thumbnailList = new ArrayList<String>();
		
		for (int i=0 ; i<candidatePool.getChildCount(); i++) {
			View view = candidatePool.getChildAt(i);
			if (view instanceof CandiadateView) {
				CandiadateView candidate = (CandiadateView)view;
				thumbnailList.add(candidate.getThumbnailUrl());
			}
		}//end for
		
		return thumbnailList;
	}
	
	public ArrayList<String> getIDList() {
		// Returns the live list, including any repeated IDs.
		return imageIDList;
	}
	
	/**
	 * Uses the same view order as getThumbnailList, so index i in both lists refers to the same
	 * thumbnail.
	 */
	public ArrayList<String> getSourceList() {
		ArrayList<String> sourceList = new ArrayList<String>();
		
		for (int i=0 ; i<candidatePool.getChildCount(); i++) {
			View view = candidatePool.getChildAt(i);
			if (view instanceof CandiadateView) {
				CandiadateView candidate = (CandiadateView)view;
				sourceList.add(candidate.getSourceUrl());
			}
		}//end for
		
		return sourceList;
	}
	
	public ArrayList<CandiadateView> getCandidateList() {
		ArrayList<CandiadateView> candidateList = new ArrayList<CandiadateView>();
		
		for (int i=0 ; i<candidatePool.getChildCount(); i++) {
			View view = candidatePool.getChildAt(i);
			if (view instanceof CandiadateView) {
				CandiadateView candidate = (CandiadateView)view;
				candidateList.add(candidate);
			}
		}//end for
		
		return candidateList;
	}
	
	/* 
	 * Remove a candidate from the pool, BUT the candidate can not be removed if the source of candidate is the shared photo. 
	 * If the image is a camera photo, this photo will not be removed from the pool when user change tree every time.
	 * */
	public void removeCandidate(final String id, final String thumbnailUrl) {
		// Only one occurrence of the ID leaves the list. The map entry goes only once no
		// occurrence remains.
		imageIDList.remove(id);
		if (imageIDList.indexOf(id)==-1) {
			candidateMap.remove(id);
		}
		
		// An empty list disables and dims both buttons and restores the disabled text color.
		if (imageIDList.size()==0) {
			if (cancelButton!= null) {
				cancelButton.setEnabled(false);
				cancelButton.setAlpha(disableAlpha);
			}
			nextButton.setTextColor(getContext().getResources().getColor(R.color.disable_button_text));
			nextButton.setEnabled(false);
			nextButton.setAlpha(disableAlpha);
		}
		
		if (selectedView != null) {
			// The selection is matched by thumbnail URL, ignoring case, not by ID.
			if (selectedView.getThumbnailUrl().equalsIgnoreCase(thumbnailUrl)) {
				selectedView = null;
			}
		}
		
		if (!Tool.getAllowMultiSelect()) {	// Remove the image despite it is local or shared. Because there is only one photo can be selected.
			for (int i=0 ; i<candidatePool.getChildCount(); i++) {
				View view = candidatePool.getChildAt(i);
				if (view instanceof CandiadateView) {
					CandiadateView candidate = (CandiadateView)view;
					if (candidate.getImageID().equalsIgnoreCase(id)) {
						candidatePool.removeView(candidate);
						candidatePool.invalidate();
						scrollView.invalidate();
						// Steps back because removeView shifts the later children down one index.
						i--;
					}
				}
			}// end for
		}else {
			// Only remove a local image whose file no longer exists.
			for (int i=0 ; i<candidatePool.getChildCount(); i++) {
				View view = candidatePool.getChildAt(i);
				if (view instanceof CandiadateView) {
					CandiadateView candidate = (CandiadateView)view;
					String path = candidate.getThumbnailUrl();
					if (!path.startsWith("http") && id.equalsIgnoreCase(candidate.getImageID())) {	//  This is a local photo.
						File f = new File(path);
						if (!f.exists()) {	// Keep the photo while its file still exists.
							candidatePool.removeView(candidate);
							candidatePool.invalidate();
							scrollView.invalidate();
						}
					}// end if
				}// end if
			}// end for
		}
		
		// Updates the shown count from the list after the removal.
		setMessageText();
	}
	
	/* Force to remove a candidate from the pool. */
	public void forceRemoveCandidate(final String id, final String path) {
		// Every view with this ID is removed below, so every occurrence leaves the list too.
		imageIDList.removeAll(Collections.singleton(id));
		// After removeAll this check always passes, so the map entry is always dropped.
		if (imageIDList.indexOf(id)==-1) {
			candidateMap.remove(id);
		}
		
		if (imageIDList.size()==0) {
			if (cancelButton!= null) {
				cancelButton.setEnabled(false);
				cancelButton.setAlpha(disableAlpha);
			}
			nextButton.setTextColor(getContext().getResources().getColor(R.color.disable_button_text));
			nextButton.setEnabled(false);
			nextButton.setAlpha(disableAlpha);
		}
		
		if (selectedView != null) {
			if (selectedView.getThumbnailUrl().equalsIgnoreCase(path)) {
				selectedView = null;
			}
		}
		
		// remove candidate
		for (int i=0 ; i<candidatePool.getChildCount(); i++) {
			View view = candidatePool.getChildAt(i);
			if (view instanceof CandiadateView) {
				CandiadateView candidate = (CandiadateView)view;
				if (candidate.getImageID().equalsIgnoreCase(id)) {
					candidatePool.removeView(candidate);
					candidatePool.invalidate();
					scrollView.invalidate();
					i--;
				}
			}
		}// end for
		
		setMessageText();
	}
	
	/**
	 * Puts the bar back in its starting state: no selection, no views, an empty list and map,
	 * disabled buttons, and a count of 0.
	 */
	public void removeAllCandidate() {
		selectedView = null;
		candidatePool.removeAllViews();
		imageIDList.clear();
		candidateMap.clear();
		
		if (cancelButton != null) {
			cancelButton.setEnabled(false);
			cancelButton.setAlpha(disableAlpha);
		}
		nextButton.setTextColor(getContext().getResources().getColor(R.color.disable_button_text));
		nextButton.setEnabled(false);
		nextButton.setAlpha(disableAlpha);
		setMessageText();
	}
	
	
	/*----------------------- button listeners -----------------------*/
	private OnClickListener nextButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.nextButtonDidClicked();
			}// end if
		}
	};
	
	private OnClickListener cancelButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no listener set, a cancel click does nothing, not even clearing the pool.
			if (listener != null) {
				removeAllCandidate();
				listener.cancelButtonDidClicked();
			}// end if
		}
	};

	
	/**
	 * The order of listener calls depends on the mode. In multi-select the listener hears of the
	 * clear before the removal. In single-select it hears after the removal and after
	 * noCandidateInPool. noCandidateInPool fires only when the ID list becomes empty, which in
	 * multi-select can happen while views remain in the pool.
	 */
	@Override
	public void clearButtonDidClicked(CandiadateView view) {
		if (Tool.getAllowMultiSelect() && listener != null) {				
			listener.candidateViewClearButtonDidClicked(view);
		}
		
		removeCandidate(view.getImageID(), view.getThumbnailUrl());
		
		if (imageIDList.size()==0 && listener != null) {
			listener.noCandidateInPool();
		}
		
		if (!Tool.getAllowMultiSelect() && listener != null) {				
			listener.candidateViewClearButtonDidClicked(view);
		}
		
		
	}

	/**
	 * Keeps at most one thumbnail selected. Selecting a view deselects every other candidate. A
	 * deselect clears selectedView only when it is the recorded view, so a deselect from another
	 * view leaves the selection alone.
	 */
	@Override
	public void selectedStatusChange(boolean selected, CandiadateView v) {
		if (selected) {
			selectedView = v;
			for (int i=0 ; i<candidatePool.getChildCount(); i++) {
				View view = candidatePool.getChildAt(i);
				if (view instanceof CandiadateView) {
					CandiadateView candidate = (CandiadateView)view;
					if (!candidate.equals(v)) {
						candidate.setSelected(false);
					}
				}
			}
		}else {
			if (selectedView != null && selectedView.equals(v)) {
				selectedView = null;
			}
		}
	}
	
	/* Delete the wrong data in the list and refresh. */
	public void refresh() {
		// Each pass removes local candidates whose file is gone. forceRemoveCandidate changes the
		// pool during the loop, so a later view can be skipped. dataChange triggers another full
		// pass, and each removal takes at least the view being checked, so the passes stop once no
		// file is missing. Any exception schedules a retry after 1 second on a new Handler.
		boolean dataChange = false;
		try {
			for (int i=0 ; i<candidatePool.getChildCount(); i++) {
				View view = candidatePool.getChildAt(i);
				if (view instanceof CandiadateView) {
					CandiadateView candidate = (CandiadateView)view;
					String path = candidate.getThumbnailUrl();
					if (!path.startsWith("http")) {
						
						if (!new File(path).exists()) {	// File does not exist anymore.
							dataChange = true;
							// The candidate's image ID and its path are passed; every view with
							// that image ID is dropped.
							forceRemoveCandidate(candidate.getImageID(), path);
						}
						
					}// end if
				}// end if
			}// end for
		}catch(Exception e) {
			e.printStackTrace();
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			    public void run() {
			    	Tool.log("Refresh candidate control error");
					refresh();
			    }
			}, 1000);
		}
		
		if (dataChange) {
			refresh();	// Check again in case there is more than one file be removed.
		}
		
	}
	
	/**
	 * Toggles only the enabled state. Alpha and text color stay as addCandidate or the removal
	 * methods left them.
	 */
	public void disableButtons() {
		if (nextButton != null) {
			nextButton.setEnabled(false);
		}
		
		if (cancelButton != null) {
			cancelButton.setEnabled(false);
		}
	}
	
	public void enableButtons() {
		if (nextButton != null) {
			nextButton.setEnabled(true);
		}
		
		if (cancelButton != null) {
			cancelButton.setEnabled(true);
		}
	}
	
	
	/**
	 * Callbacks to the owner: button clicks, a cleared thumbnail, the ID list becoming empty, and
	 * a bucket ID lookup for a local source URL that updateAllCandidate uses.
	 */
	public interface TradeBarViewListener {
		
		public void nextButtonDidClicked();
		public void cancelButtonDidClicked();
		public void candidateViewClearButtonDidClicked(CandiadateView view);
		public void noCandidateInPool();
		public String getCandidateBucketID(final String sourceUrl);
	}
	
	/**
	 * Distinct album IDs of the pool's views in order of first appearance. For example, views in
	 * albums A, B, A give [A, B].
	 */
	public ArrayList<String> getAlbumIdList() {
		ArrayList<String> albumList = new ArrayList<String>();
		for (int i=0 ; i<candidatePool.getChildCount(); i++) {
			View view = candidatePool.getChildAt(i);
			if (view instanceof CandiadateView) {
				CandiadateView candidate = (CandiadateView)view;
				String id = candidate.getAlbumId();
				if (!albumList.contains(id)) {
					albumList.add(id);
				}
			}
		}//end for
		
		return albumList;
	}
	
	/**
	 * Sets the target album only for candidates whose album ID is empty and whose source does not
	 * start with "http", using the ID the listener returns. Without a listener nothing changes.
	 */
	public void updateAllCandidate() {
		for (int i=0 ; i<candidatePool.getChildCount(); i++) {
			View view = candidatePool.getChildAt(i);
			if (view instanceof CandiadateView) {
				CandiadateView candidate = (CandiadateView)view;
				if (candidate.getAlbumId().equals("")) {
					if (!candidate.getSourceUrl().startsWith("http")) {
						// It is local photo.
						if (listener != null) {
							candidate.setTargetAlbumID(listener.getCandidateBucketID(candidate.getSourceUrl()));
						}
					}
				}
			}
		}//end for
	}
	
	/**
	 * Asks every candidate view in the pool to refresh itself. The pool's views and the ID list
	 * and map stay unchanged.
	 */
	public void reloadCandidateImages() {
		for (int i=0 ; i<candidatePool.getChildCount(); i++) {
			View view = candidatePool.getChildAt(i);
			if (view instanceof CandiadateView) {
				CandiadateView candidate = (CandiadateView)view;
				candidate.refresh();
			}
		}//end for
	}
	
}
