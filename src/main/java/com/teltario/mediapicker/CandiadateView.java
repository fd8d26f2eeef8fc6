/*
 * Shows one picked image as a square tile, with a border that is visible while the tile is
 * selected and two buttons that remove it. loadData stores the image's id, URLs, account and
 * album, then starts loading the thumbnail. Five seconds later it calls refresh, which loads the
 * thumbnail again if its completion callback has not fired yet. Selection changes and removal are
 * reported to an optional listener. clear notifies that listener first and then detaches the tile
 * from its parent.
 */
package com.teltario.mediapicker;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.teltario.mediapicker.imageutil.SmartImageTask;

public class CandiadateView extends RelativeLayout {
	private SquareImageView2 imageView = null;
	private ImageButton clearButton = null;
	private View borderView;
	private ImageButton invisibleView;
	/**
	 * Optional; while it is null, selection changes and removals are not reported.
	 */
	private CandiadateViewListener listener = null;
	
	private String thumbnailUrl = null;
	private String sourceurl = null;
	private String accountName = null;
	private boolean selected = false;
	private String targetAlbumId = "";
	private String imageId = null;
	
	/**
	 * Set by the thumbnail load's completion callback and read by refresh to decide whether
	 * another load is needed.
	 */
	private boolean isImageReady = false;
	
	public interface CandiadateViewListener {
		void selectedStatusChange(boolean isSelected, CandiadateView candiadateView);
		void clearButtonDidClicked(CandiadateView candiadateView);
	}
	
	public CandiadateView(Context context) {
		super(context);
		init();
	}
	
	public CandiadateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void setCandiadateViewlistener(CandiadateViewListener candiadateListener) {
		listener = candiadateListener;
	}
	
	public void loadData(String imageID, String thumbnail, String sourceurl, String accountName, String albumID ) {
		imageId = imageID;
		thumbnailUrl = thumbnail;
		this.sourceurl = sourceurl;
		this.accountName = accountName;
		targetAlbumId = albumID;
		imageView.setImageUrl(thumbnailUrl, Integer.valueOf(R.drawable.asus_gallery_photoicon_broken_cameraroll), Integer.valueOf(R.drawable.abc_ab_solid_light_holo), new SmartImageTask.OnCompleteListener() {
			@Override
            public void onComplete() {
				isImageReady = true;
            }
		});
		
		// Retry loading the thumbnail if it is still not ready after 5 seconds
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	refresh();
		    }
		}, 5000);
	}
	
	public void refresh() {
		// The retry is skipped once a load has completed, or when there is no URL to load.
		if( isImageReady == false && thumbnailUrl != null && imageView != null ) {
			imageView.setImageUrl(thumbnailUrl, Integer.valueOf(R.drawable.asus_gallery_photoicon_broken_cameraroll), Integer.valueOf(R.drawable.abc_ab_solid_light_holo), new SmartImageTask.OnCompleteListener() {
				@Override
	            public void onComplete() {
					isImageReady = true;
	            }
			});
		}
	}
	
	public void setTargetAlbumID(String albumID) {
		targetAlbumId = albumID;
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public String getImageID() {
		return imageId;
	}
	
	/**
	 * The account is added as an extra query parameter joined with "&"; for example "x?id=1" with
	 * account "a" gives "x?id=1&drive_account=a". An empty or null account returns the URL
	 * unchanged.
	 */
	public String getSourceUrl() {
		if (accountName != null && !accountName.equalsIgnoreCase(""))
			return sourceurl + "&drive_account=" + accountName;
		else 
			return sourceurl;
	}
	
	public String getAlbumId() {
		return targetAlbumId;
	}
	
	/**
	 * Both null and empty account names come back as "", so callers never receive null.
	 */
	public String getAccount() {
		if (accountName != null && !accountName.equalsIgnoreCase(""))
			return accountName;
		else
			return "";
	}
	
	@Override
	public boolean isSelected() {
		return selected;
	}
	
	@Override
	public void setSelected(boolean select) {
		selected = select;
		if (selected) {
			borderView.setVisibility(View.VISIBLE);
		}else{
			borderView.setVisibility(View.INVISIBLE);
		}
		
		if (listener != null)
			listener.selectedStatusChange(selected, this);
	}
	
	/**
	 * The listener runs before the view is removed, so it can still read this tile's data and its
	 * parent.
	 */
	public void clear() {
		if (listener != null)
			listener.clearButtonDidClicked(this);		
		ViewGroup group = (ViewGroup)getParent();
		if (group != null) {
			group.removeView(this);
			group.invalidate();
		}
	}
	
	/**
	 * inflate attaches the layout to this view, so the lookups below search the tile's own
	 * children.
	 */
	private void init() {
		inflate(getContext(), R.layout.view_cnadidate, this);
		borderView = this.findViewById(R.id.candidate_border);
		borderView.setVisibility(View.INVISIBLE);
		imageView = (SquareImageView2) this.findViewById(R.id.candidate_image);		
		imageView.setSquareImageListener(imageViewListener);
		clearButton = (ImageButton) this.findViewById(R.id.candidate_button);
		clearButton.setOnClickListener(clearButtonOnClickListener);
		invisibleView = (ImageButton)this.findViewById(R.id.invisible_view);
		// The invisible button reacts to taps with the same removal as the visible clear button.
		invisibleView.setOnClickListener(clearButtonOnClickListener);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height argument is used for both dimensions, which makes the tile's width follow its
		// height.
		setMeasuredDimension(heightMeasureSpec, heightMeasureSpec);
	}
	
	private View.OnClickListener clearButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {			
			clear();
		}
	};
	
	/**
	 * Taps on the image itself are handled with no action, so only the buttons react.
	 */
	private SquareImageView2.SquareImage2Listener imageViewListener = new SquareImageView2.SquareImage2Listener(){
		@Override
		public void onSquareImageClicked(SquareImageView2 view) {
		}
	};
}
