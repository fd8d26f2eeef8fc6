/*
 * Shows the device's image folders, or Facebook or Drive albums, as a scrolling column of
 * FolderView cards with an animated indicator beside the selected card. For local photos,
 * queryImages runs a MediaStore query and hands the cursor to LoadingLocalImageTask, which groups
 * image paths by bucket ID off the UI thread and orders the buckets; onPostExecute then rebuilds
 * the cards through updateFolderControlUI. A MediaContentObserver on the cursor batches change
 * bursts into one rescan. The last selected album per source is kept in the "FolderControl"
 * preferences and is reselected once layout finishes. The owner learns of clicks, source changes
 * and readiness through FolderControlViewListener.
 */
package com.teltario.mediapicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.teltario.mediapicker.FolderView.CloudType;
import com.teltario.mediapicker.FolderView.FolderViewListener;
import com.teltario.mediapicker.drive.DriveAlbum;
import com.teltario.mediapicker.facebook.FBAlbum;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class FolderControlView extends LinearLayout implements FolderViewListener {
    /**
     * Callbacks to the owning screen; every call site checks that the listener is set first.
     */
    public static interface FolderControlViewListener {
        public boolean canSelectAll(); // 判断是否可以全选

        public void unSelectAll(); // 取消所有选择

        /**
         * Receives the bucket's paths in the order the scan added them (newest first) and its
         * folder name; gets an empty list and an empty name when there is nothing to show.
         */
        public void localFolderDidClicked(ArrayList<String> image, String folderName);

        public void localFolderDidLongClicked(String folderName);

        public void cloudFolderDidClicked(FolderView folderView);

        /**
         * Returning false makes queryImages do nothing, not even a cancel of a running scan.
         */
        public boolean canRefresh();

        public void changeFolderType(CloudType oldType, CloudType newType); // 切换资料来源

        public void imageDataChanged();

        /**
         * Called by queryImages in place of a scan whenever the current type is not the local one.
         */
        public void imageDataChangedNotNeedRefresh();

        public void notifyClearUI();

        public void localFolderUIReady();

        /**
         * Read after every card rebuild so the card checkboxes match the owner's selection.
         */
        public ArrayList<String> getCheckedAlbumList();

        public ArrayList<String> getThumblist();
    }

    /**
     * Card that was clicked last; the indicator animates from its position, and detectCheck and
     * forceCheck act on it, so those need a click first.
     */
    private FolderView selectedFoler;
    private View indexView;
    private LinearLayout folderPool;
    private ScrollView folderScrollView;
    private String cameraPath;
    private String downloadPath;
    private String downloadBucketID;
    private Context context;
    /**
     * Each list is non-empty once the scan has added to it, because a bucket is stored only
     * together with its first path.
     */
    private HashMap<String, ArrayList<String>> localImageMap = new HashMap<String, ArrayList<String>>(); // <bucketID, 档案路径>
    private HashMap<String, String> folderMap = new HashMap<String, String>(); // <bucketID, 资料夹名>
    /**
     * Bucket IDs in display order: first-seen order during the scan, then replaced by the sorted
     * list.
     */
    private ArrayList<String> folderArray = new ArrayList<String>();
    private LoadingLocalImageTask loadingLocalImageTask;
    /**
     * Holds references to the three collections above under fixed keys, so later changes to those
     * same instances show through it.
     */
    private ConcurrentHashMap<String, Object> imageDataCache;

    private FolderControlViewListener listener;
    private Cursor cursor;
    /**
     * Album IDs saved by storeCheckstate and used up by restoreCheckState.
     */
    private ArrayList<String> checkList = new ArrayList<String>();

    /**
     * Count of pending debounce runnables from MediaContentObserver; a rescan runs only when it
     * returns to zero.
     */
    private int query_count = 0;

    private MediaContentObserver mediaContentObserver;

    private String[] category = {"My Photo", "Facebook"};

    /**
     * Source shown now; Init until a switch, None for local photos, and queryImages scans only in
     * the None state.
     */
    private CloudType currentType = CloudType.Init;
    /**
     * True when the local data must be rescanned before it is shown again; cleared after each
     * finished scan.
     */
    private boolean photoChanges = false;

    /**
     * False from the start of a card rebuild until its layout callback has run.
     */
    private boolean isUIReady = true;

    public FolderControlView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public FolderControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public FolderControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    // 加入资料前清空资料夹资料
    private void clearAllFolder() {
        // Only clears the collections; the cards are removed just below.
        this.localImageMap.clear();
        this.folderMap.clear();

         if (folderPool != null && folderPool.getChildCount() > 0) {
		 	folderPool.removeViews(0, folderPool.getChildCount());
		 }
         this.folderArray.removeAll(folderArray);

    }

    // 呼叫执行续执行LoadingLocalImageTask
    private void queryImages() {
    	// A listener that refuses refreshes blocks the whole query, so no cancel or reset happens
    	// either.
    	if(this.listener != null && !this.listener.canRefresh())
    		return ;

        if (currentType != CloudType.None && listener != null) {
            listener.imageDataChangedNotNeedRefresh();
            return;
        }

        // A running scan is cancelled and not waited for; its onCancelled clears the task
        // reference and calls this method again, which then gets past this check and starts a new
        // scan.
        try {
            //关闭上次未完成的Task动作
            if (loadingLocalImageTask != null && loadingLocalImageTask.getStatus() != AsyncTask.Status.FINISHED) {
                // The scan restarts from onCancelled once the running task has stopped.
                loadingLocalImageTask.cancel(true);
                return;
            }

            //照片清空，各项载入资料进行初始化
            clearAllFolder(); //清空资料夹资料

            if (cursor != null) {
                cursor.close();
                cursor.unregisterContentObserver(mediaContentObserver); //删除内容变更事件
            }
            cursor = null;
            // Newest images come first through the DATE_ADDED DESC order, so each bucket's first
            // path, used as its cover, is its latest image.
            final String[] projection = new String[] {
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.ImageColumns.BUCKET_ID
            };
            // 所有数据的资料库
            cursor = context.getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                            MediaStore.Images.Media.DATE_ADDED + " DESC");

            // Changes to the queried images arrive at MediaContentObserver, which debounces them
            // into a later call of this method.
            cursor.registerContentObserver(new MediaContentObserver()); //設定内容变更事件
            loadingLocalImageTask = null;
            loadingLocalImageTask = new LoadingLocalImageTask();
            loadingLocalImageTask.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * FolderControlView's reflash.
     */
    public void refresh() {
        // Forces the local type and resets the debounce count, so the scan runs now instead of
        // waiting for the check in queryImages.
        Tool.log("Refresh");
        query_count = 0;
        currentType = CloudType.None;
        queryImages();
    }

    /**
     * reload images in folder without reload the image folder.
     */
    public void reloadFolderImages() {
        // Refreshes the existing cards without a new MediaStore query.
        for (int i = 0; i < folderPool.getChildCount(); i++) {
            View card = folderPool.getChildAt(i);
            if (card instanceof FolderView) {
                FolderView item = (FolderView) card;
                item.refresh();
            }
        }
    }

    /**
     * Inflates the layout and seeds the cache with empty collections; photoChanges starts true so
     * the first switch to local photos runs a scan.
     */
    private void init() {
        inflate(getContext(), R.layout.view_folder_control, this);

        clearLocalImageData();
        this.imageDataCache = new ConcurrentHashMap<String, Object>();

        this.folderPool = (LinearLayout) findViewById(R.id.folder_pool);
        this.folderScrollView = (ScrollView) findViewById(R.id.folder_scrollview);
        this.indexView = findViewById(R.id.folder_index);

        folderScrollView.setVerticalScrollBarEnabled(false);
        folderScrollView.setHorizontalScrollBarEnabled(false);

        // Full Camera path, compared case-insensitively with each image's folder path during the
        // scan to find the camera bucket.
        this.cameraPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                + File.separator + "Camera";
        this.downloadPath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath();
        this.photoChanges = true;

        if (this.indexView != null) {
            // Keeps the indicator drawn over the cards.
            indexView.getParent().bringChildToFront(indexView);
        }

        // China sku先以 local folder 为预设值
        if (Tool.isCNSku()) {
            this.currentType = CloudType.None;
            this.queryImages();
        }

    }

    public void switchToCloudType(CloudType type) {
        // Selecting the type already shown does nothing, except for Drive, which always passes
        // through and notifies the listener again.
        if (currentType == type && currentType != CloudType.Drive)
            return;
        CloudType oldType = currentType;
        currentType = type;
        if (folderScrollView != null) {
            folderScrollView.scrollTo(0, 0);
        }
        // Local photos are rescanned only when a change was seen; otherwise the last scan's folder
        // order is redrawn from memory.
        if (type == CloudType.None) {
            if (photoChanges) {
                this.queryImages();
            } else {
                this.updateFolderControlUI(folderArray);
            }
        } else {
            // Cloud types only empty the column here; the cards come later through setFBAlbums or
            // setDriveAlbums.
            if (folderPool != null && folderPool.getChildCount() > 0) {
                if (folderScrollView != null)
                    folderScrollView.scrollTo(0, 0);
				folderPool.removeViews(0, folderPool.getChildCount());
            }
        }
        if (listener != null) {
            listener.changeFolderType(oldType, type);
        }
    }

    public void setFolderControlViewListener(FolderControlViewListener listener) {
        this.listener = listener;
    }

    //判断档案是否太大
    private boolean isSizeTooBig(long sizeByte) {
        // Divides by 1000 squared and truncates, so 52,000,000 bytes gives 52 and is too big,
        // while 50,999,999 gives 50 and is kept; sizes under 1000 bytes are never too big.
        if (sizeByte >= 1000) {
            int sizeMB = (int) (sizeByte / (Math.pow(1000, 2)));
            if (sizeMB > 50) {
                return true;
            }
        }
        return false;
    }

    // 列出所有资料夹缩图
    private void updateFolderControlUI(final List<String> array){
    	// A null result still tells the listener to show an empty folder, and leaves isUIReady
    	// untouched.
    	if(array == null){
			if(listener != null)
				listener.localFolderDidClicked(new ArrayList<String>(), "");
			return;
    	}

    	isUIReady = false;
       	// An empty result clears the image view but the method goes on, so the layout callback
       	// still runs and sets isUIReady back to true.
       	if(listener != null && array.size() == 0)
           listener.localFolderDidClicked(new ArrayList<String>(), "");

       	if(folderPool != null && folderPool.getChildCount() > 0)
       		folderPool.removeViews(0, folderPool.getChildCount());

		for(String key : array){
			if(key == null)
				continue;

   	     	final ArrayList<String> files = localImageMap.get(key);
   	     	// Buckets with no paths get no card.
   	     	if(files == null || files.size() == 0)
   	     		continue;

   	     	// The first path is the newest image, because of the query order, and serves as the
   	     	// cover.
   	     	String file = files.get(0);
   	     	FolderView fv = new FolderView(getContext());
            fv.setFolderViewListener(this);
            fv.setName(folderMap.get(key));
            fv.setAlbumId(key);
            fv.setImage(file);
            fv.setCount(files.size());

    		folderPool.addView(fv);
		}

		// Card heights are only known after layout, so selection and scrolling wait for the next
		// global layout; the listener is removed inside so it runs only once.
		folderPool.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 读取上次列表视图位置
                SharedPreferences preferences = context.getSharedPreferences("FolderControl", Context.MODE_PRIVATE);
                String lastID = preferences.getString("lastLocalID", "");
                int selectIndex = 0;
                View selectView = null;
                if(!lastID.equalsIgnoreCase("")){
                	// An ID that is no longer among the folders falls back to the first card.
                	selectIndex = folderArray.indexOf(lastID);
                	if(selectIndex == -1)
                		selectIndex = 0;

                	selectView = folderPool.getChildAt(selectIndex);
                }else{
                	selectIndex = 0;
                	selectView = folderPool.getChildAt(0);
                }

                if(selectView instanceof FolderView){
                	FolderView fv = (FolderView) selectView;
                	fv.setSelected(true, true);
                }

                indexView.getParent().bringChildToFront(indexView);
                if (listener != null) {
                    listener.imageDataChanged();
                }


                // Removed before the listener calls that follow, so they cannot trigger another
                // pass of this callback.
                folderPool.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if(listener != null){
	                ArrayList<String> checkedList = listener.getCheckedAlbumList();
                    if(checkedList != null && checkedList.size() > 0)
                        refreshFolderCheckboxWithAlbumIDs(checkedList);

                }

                // Centres roughly on the selected card: with 200-pixel cards and index 3 this
                // scrolls to 600 - 100 = 500.
                if(folderScrollView != null && selectView != null)
                    folderScrollView.scrollTo(0, (selectView.getHeight() * selectIndex) - selectView.getHeight() / 2);

                isUIReady = true;

                // Sent only after isUIReady is set, so the owner sees the view as ready.
                if(listener != null)
                	listener.localFolderUIReady();
            }
        });
    }

    // 点击叶图资料夹的行为
    @Override
    public void folderViewDidClicked(FolderView view) {
        // Handles a tap on any card: moves the indicator, notifies the listener by source type,
        // deselects the other cards and saves the tapped album ID for reselection.
        view.refresh(); // 刷新

        // 指示条动画
        if (indexView != null) {
            // The indicator sits a third of the way down a card; fiy is that point on the previous
            // card (0 when none) and tiy the same point on the tapped one.
            final int margin = view.getHeight() / 3;
            int fiy = selectedFoler == null ? 0 : selectedFoler.getTop() + selectedFoler.getHeight() / 3;
            int tiy = view.getTop() + margin;
            // On the first tap the tapped card may not be laid out yet, so a one-shot layout
            // listener starts a second animation from 0 to the card's final position.
            if (selectedFoler == null) {
                selectedFoler = view;
                selectedFoler.getViewTreeObserver().addOnGlobalLayoutListener(
                        new OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
                                        selectedFoler.getTop() + selectedFoler.getHeight() / 3);
                                anim.setDuration(500);
                                anim.setFillAfter(true);
                                indexView.startAnimation(anim);
                                selectedFoler.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                        });
            }
            TranslateAnimation anim2 = new TranslateAnimation(0, 0, fiy, tiy);
            anim2.setDuration(500);
            anim2.setFillAfter(true);
            indexView.startAnimation(anim2);
        }
        selectedFoler = view;
        // 通知listener
        if (listener != null) {
            if (view.getCloudType() == CloudType.None) {
            	String key = view.getAlbumId();
            	String folderName = folderMap.get(key);
            	ArrayList<String> pathsList = localImageMap.get(key);
            	// A bucket that has vanished since the cards were built is reported as an empty
            	// list instead of null.
            	if(pathsList == null)
            		pathsList = new ArrayList<String>();

                listener.localFolderDidClicked(pathsList, folderName);
            } else {
                listener.cloudFolderDidClicked(view);

            }
        }
        // 不选择其他叶图资料夹
        for (int i = 0; i < folderPool.getChildCount(); i++) {
            View child = folderPool.getChildAt(i);
            if (child instanceof FolderView) {
                FolderView folderView = (FolderView) child;
                // Cards are matched by album ID ignoring case; the tapped card keeps whatever
                // selection it set itself.
                if (!folderView.getAlbumId().equalsIgnoreCase(view.getAlbumId())) {
                    folderView.setSelected(false, false);
                }
            }
        }
        // 纪录上次选择位置
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "FolderControl", Context.MODE_PRIVATE);
        // Each source keeps its own last ID; Drive's key includes the account from
        // Tool.restoreUserAccount, so each account remembers its own album.
        if(view.getCloudType() == CloudType.None ){
        	sharedPreferences.edit().putString("lastLocalID", view.getAlbumId()).commit();
    	} else if(view.getCloudType() == CloudType.Facebook){
    		sharedPreferences.edit().putString("lastFacebookID", view.getAlbumId()).commit();
    	} else if(view.getCloudType() == CloudType.Drive){
			String key = "lastDriveID_" + Tool.restoreUserAccount(this.getContext());
    		sharedPreferences.edit().putString(key, view.getAlbumId()).commit();
    	}

    }

    @Override
    public void folderViewDidLongClicked(FolderView view) {
        if (listener != null) {
            // Passes the card's display name, not its bucket ID.
            listener.localFolderDidLongClicked(view.getName());
        }
    }

    // 判断是否可以全选
    @Override
    public boolean canSelectAll() {
        if (listener != null) {
            return listener.canSelectAll();
        }
        return false;
    }

    // 通知listener取消所有选择
    @Override
    public void unSelectAll() {
        if (listener != null) {
            listener.unSelectAll();
        }
    }

    // 把所有资料夹minicheckbox取消勾选
    public void clearCheckbox() {
        for (int i = 0; i < folderPool.getChildCount(); i++) {
            View child = folderPool.getChildAt(i);
            if (child instanceof FolderView) {
                FolderView folderView = (FolderView) child;
                folderView.uncheck();
            }
        }
    }

    // 勾选全选叶图中的minicheckbox
    public void detectCheck(ArrayList<String> checkedList) {
        // Checks the selected card only when every path of its bucket is in checkedList; a bucket
        // with no stored list cannot be used here, so this suits local cards only.
        String albumId = selectedFoler.getAlbumId();
        ArrayList<String> list = localImageMap.get(albumId);
        for (String path : list) {
            if (!checkedList.contains(path))
                return;
        }
        selectedFoler.check();
    }

    // 强制勾选目前资料夹的minicheckbox
    public void forceCheck() {
        selectedFoler.check();
    }

    public FolderView getSelectedFolder() {
        return selectedFoler;
    }

    /**
     * Sets each card's checkbox to whether its album ID is in the list, so cards missing from it
     * are unchecked.
     */
    public void refreshFolderCheckboxWithAlbumIDs(ArrayList<String> checkedAlbumID) {	
		for (int i = 0; i < folderPool.getChildCount(); i++) {
	        View child = folderPool.getChildAt(i);
	        if (child instanceof FolderView) {
	            FolderView folderView = (FolderView) child;
	            String id = folderView.getAlbumId();
	            if(checkedAlbumID.contains(id))
	                folderView.check();
	            else
	                folderView.uncheck();
	        }
	    }
    }

    /**
     * Null or empty input leaves the current cards in place and isUIReady unchanged.
     */
    public void setFBAlbums(ArrayList<FBAlbum> albums) {
        if (albums == null || albums.size() == 0)
            return;

        isUIReady = false;
        if (folderPool != null && folderPool.getChildCount() > 0) {
            if (folderScrollView != null)
                folderScrollView.scrollTo(0, 0);
			folderPool.removeViews(0, folderPool.getChildCount());
		}

		int selectIndex = 0;
        try {
            // Every Facebook card gets its type set before the listener, so taps on it go to
            // cloudFolderDidClicked.
            for(FBAlbum album : albums){
            	FolderView fv = new FolderView(getContext());
            	fv.setCloudType(CloudType.Facebook);
                fv.setFolderViewListener(this);
                fv.setName(album.getName());
                fv.setImage(album.getCoverPhotoUrl());
                fv.setFBAlbum(album);
                fv.setCount(album.getCount());
                folderPool.addView(fv);
            }

            SharedPreferences preferences = context.getSharedPreferences("FolderControl", Context.MODE_PRIVATE);
            String lastID = preferences.getString("lastFacebookID", "");
			// Looks up the saved Facebook album by ID ignoring case; no match keeps index 0.
			for (int i = 0, length = albums.size(); i < length; i++) {
				FBAlbum album = albums.get(i);
				if (album.getId().equalsIgnoreCase(lastID)) {
					selectIndex = i;
					break;
				}
			}

        } catch (Exception e) {
            selectIndex = 0;
            e.printStackTrace();
        }

        final int index = selectIndex;
        // Same one-shot layout step as the local list, using the index worked out above.
        folderPool.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View child = folderPool.getChildAt(index);
                if(child instanceof FolderView){
                	FolderView view = (FolderView) child;
                    view.setSelected(true, true);
                    if(folderScrollView != null && view != null)
                    	folderScrollView.scrollTo(0, (view.getHeight() * index) - view.getHeight() / 2);
                }

                indexView.getParent().bringChildToFront(indexView);
                folderPool.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (listener != null) {
                    ArrayList<String> checkedList = listener.getCheckedAlbumList();
                    if(checkedList != null && checkedList.size() > 0)
                        refreshFolderCheckboxWithAlbumIDs(checkedList);

                }

                // 读取先前勾选的状态
                restoreCheckState();
                isUIReady = true;
            }
        });
    }


    /**
     * Same flow as setFBAlbums, but cards are of the Drive type and the saved selection is read
     * from the key for the current account.
     */
    public void setDriveAlbums(ArrayList<DriveAlbum> albums) {
        if (albums == null || albums.size() == 0)
            return;

        isUIReady = false;
        if (folderPool != null && folderPool.getChildCount() > 0) {
            if (folderScrollView != null)
                folderScrollView.scrollTo(0, 0);
			folderPool.removeViews(0, folderPool.getChildCount());
		}

		int selectIndex = 0;
        try {
            for(DriveAlbum album : albums){
            	FolderView fv = new FolderView(getContext());
            	fv.setCloudType(CloudType.Drive);
                fv.setFolderViewListener(this);
                fv.setName(album.getName());
                fv.setImage(album.getCoverPhotoUrl());
				fv.setDriveAlbum(album);
                fv.setCount(album.getCount());
                folderPool.addView(fv);
            }

            SharedPreferences preferences = context.getSharedPreferences("FolderControl", Context.MODE_PRIVATE);
			String key = "lastDriveID_" + Tool.restoreUserAccount(this.getContext());
			String lastID = preferences.getString(key, "");
			for (int i = 0, length = albums.size(); i < length; i++) {
				DriveAlbum album = albums.get(i);
				if (album.getId().equalsIgnoreCase(lastID)) {
					selectIndex = i;
					break;
				}
			}

        } catch (Exception e) {
            selectIndex = 0;
            e.printStackTrace();
        }

        final int index = selectIndex;
        folderPool.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View child = folderPool.getChildAt(index);
                if(child instanceof FolderView){
                	FolderView view = (FolderView) child;
                    view.setSelected(true, true);
                    if(folderScrollView != null && view != null)
                    	folderScrollView.scrollTo(0, (view.getHeight() * index) - view.getHeight() / 2);
                }

                indexView.getParent().bringChildToFront(indexView);
                folderPool.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (listener != null) {
	                ArrayList<String> checkedList = listener.getCheckedAlbumList();
                    if(checkedList != null && checkedList.size() > 0)
                        refreshFolderCheckboxWithAlbumIDs(checkedList);

                }

                // 读取先前勾选的状态
                restoreCheckState();
                isUIReady = true;
            }
        });
    }


    /**
     * Empties the column and marks the view ready again after the next layout, when the empty
     * state is drawn.
     */
    public void clearUI() {
        if (folderPool != null && folderPool.getChildCount() > 0) {
            folderPool.removeViews(0, folderPool.getChildCount());
        }

        if(listener != null)
            listener.notifyClearUI();

        folderPool.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                folderPool.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                isUIReady = true;
            }
        });
    }

    public boolean isUIReady(){
    	return isUIReady;
    }

    /**
     * An empty saved ID makes the next local list select its first card, which is the first bucket
     * in display order.
     */
    public void notifyAddPhoto() {
        SharedPreferences preferences = context.getSharedPreferences("FolderControl", Context.MODE_PRIVATE);
        preferences.edit().putString("lastLocalID", "").commit();
    }

    // 当Cloud Album载入失败后，切换回Local Photo时,重读所有照片
    public void CloudAlbumLoadFail() {
        queryImages();
    }

    public CloudType getCurrentCloudType() {
        return currentType;
    }

    /**
     * Closes the cursor and drops the folder data; the cache also gets the new empty collections.
     */
    public void destoryHint() {
        if (cursor != null) {
            cursor.close();
        }
        cursor = null;
        clearLocalImageData();
    }

    // 记忆体资料储存
    private void saveLocalImageData() {
        if (imageDataCache != null) {
            imageDataCache.put("localImageMap", localImageMap);
            imageDataCache.put("folderMap", folderMap);
            imageDataCache.put("folderArray", folderArray);
        }
    }

    // 记忆体资料读取
    @SuppressWarnings("unchecked")
    private boolean restoreLocalImageData() {
        // Replaces the fields with whatever the cache holds; a missing key makes the field null,
        // and the result is true only when all three are present and non-empty.
        if (imageDataCache != null) {
            localImageMap = (HashMap<String, ArrayList<String>>) imageDataCache.get("localImageMap");
            folderMap = (HashMap<String, String>) imageDataCache.get("folderMap");
            folderArray = (ArrayList<String>) imageDataCache.get("folderArray");
        }

        return (localImageMap != null && folderMap != null && folderArray != null
                && localImageMap.size() > 0 && folderMap.size() > 0 && folderArray.size() > 0);
    }

    // 读取先前储存的照片数量
    private int getPreviousImageCount() {
        // Returns -1 when no count has been saved.
        return context.getSharedPreferences("FolderControl", Context.MODE_PRIVATE)
                .getInt("imageCount", -1);
    }

    private void clearLocalImageData() {
        // New instances, so the old collections can no longer be reached through these fields.
        localImageMap = new HashMap<String, ArrayList<String>>();
        folderMap = new HashMap<String, String>();
        folderArray = new ArrayList<String>();
        saveLocalImageData();
    }

    // 路径最后一段的名称
    private String fildeName(String tag) {
        if (tag == null)
            return "";

        int index = tag.lastIndexOf("/");
        if ( index == -1)
            return "";

        return tag.substring(index + 1);
    }

    // 档案路径(去掉档名)
    private String removeFileName(String tag) {
        if(tag == null)
            return "";

        String temp = tag;
        if (tag != null && tag.length() > 0) {
            int index = tag.lastIndexOf("/");
            if (index != -1) {
                temp = tag.substring(0, index);
            }else{
                temp = "";
            }
        }

        return temp;
    }

    // 存放勾选的资料夹状态，之后由restoreCheckState读取
    public void storeCheckstate() {
        // Appends IDs without clearing first, so a second call before restoreCheckState can add
        // duplicates; membership checks are not affected.
        for (int i = 0; i < folderPool.getChildCount(); i++) {
            View child = folderPool.getChildAt(i);
            if (child instanceof FolderView) {
                FolderView view = (FolderView) child;
                if (view.getChecked())
                    checkList.add(view.getAlbumId());
            }
        }
    }

    // 恢复先前勾选的状态
    public void restoreCheckState() {
        for (int i = 0; i < folderPool.getChildCount(); i++) {
            View child = folderPool.getChildAt(i);
            if (child instanceof FolderView) {
                FolderView view = (FolderView) child;
                if (checkList.contains(view.getAlbumId()))
                    view.check();
            }
        }
        // Cleared after use, so each saved state is applied only once.
        checkList.clear();
    }

    public String getBucketIDWithPath(String pathToFind) {
        String result = "";
        try {
	        // Returns the first bucket whose list holds the exact path; "" when none does or when
	        // the map changes during the loop.
	        for (Entry<String, ArrayList<String>> e : this.localImageMap.entrySet()) {
	            String bucketID = e.getKey();
	            ArrayList<String> pathList = e.getValue();
	            if (pathList.contains(pathToFind)) {
	                result = bucketID;
	                return result;
	            }
	        }
        }catch(Exception e){

        }
        return result;
    }

    public void notifyDownloadCloudPhotos() {
    	// Stays null until a scan has seen an image directly in the public Download directory.
    	if(this.downloadBucketID == null)
    		return;

    	SharedPreferences preferences = this.getContext().getSharedPreferences("FolderControl", Context.MODE_PRIVATE);
        preferences.edit().putString("lastLocalID", this.downloadBucketID).commit();
    }

    /**
     * Groups the open cursor's rows into the shared maps on a background thread, then returns the
     * display order of bucket IDs.
     */
    private class LoadingLocalImageTask extends AsyncTask<Void, Void, List<String>> {
        @Override
        protected List<String> doInBackground(Void... params) {
            String cameraFolderName = null;
            // An empty or missing cursor skips grouping, leaving the folder list empty, so the
            // empty list is returned.
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                if(isCancelled())
                    return null;

                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int buckedColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
                int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                try {

                    do {
                        // Checked before each row so that a cancelled task stops early.
                        // The cursor may also be closed from the UI thread, which the next
                        // check catches.
                        if(isCancelled())
                            return null;

                    	// The cursor may be closed from the UI thread while this loop runs.
                    	if(cursor == null || cursor.isClosed())
                    		return null;

                        // Rows are skipped when the path or bucket column is missing from the
                        // result.
                        if (dataColumn != -1 && buckedColumn != -1) {
                            String data = cursor.getString(dataColumn);
                            String bucketID = cursor.getString(buckedColumn);
                            long size = cursor.getLong(sizeColumn);

                            //档案太大,就跳过
                            if(isSizeTooBig(size))
                                continue;

                            if (data != null && bucketID != null) {
                            	String folderPath = removeFileName(data);
                            	String folderName = fildeName(folderPath);

                                // 记录Camera资料夹的bucketID
                                if (cameraFolderName == null && cameraPath != null && cameraPath.equalsIgnoreCase(folderPath)) {
                                    cameraFolderName = bucketID;
                                }

                                // The Download bucket is found the same way as the camera bucket,
                                // by a case-insensitive match of the full folder path; only the
                                // first match counts.
                                if(downloadBucketID == null && downloadPath != null && downloadPath.equalsIgnoreCase(folderPath))
                                	downloadBucketID = bucketID;

                                ArrayList<String> files = localImageMap.get(bucketID);
                                if (files == null) {
                                    files = new ArrayList<String>();
                                }

                                // A path seen twice is added once; bucket order is first
                                // appearance, which with the DATE_ADDED order is most recent
                                // first.
                                if (!files.contains(data)) {
                                    files.add(data);
                                    localImageMap.put(bucketID, files);
                                    folderMap.put(bucketID, folderName);
                                    if (!folderArray.contains(bucketID)) {
                                        folderArray.add(bucketID);
                                    }
                                }

                            }
                        }
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // 照Camera -> camera -> dcim -> 其他(按照资料夹名排序)排列
            if (folderArray.size() == 0)
                return folderArray;

            // 如果当mediaprovider有Camera这个bucketid,则将其放在第一个
            int cursorXY = 0;
            try {

                if (cameraFolderName != null) {
                    // Example: [Screenshots, Camera-path bucket, Download, DCIM] becomes
                    // [Camera-path, Screenshots, Download, DCIM] here.
                    Collections.swap(folderArray, folderArray.indexOf(cameraFolderName), 0);
                    cursorXY = 1;
                }

                // 将camera资料夹移到前面
                for (int i = cursorXY; i < folderArray.size(); i++) {
                    String id = folderArray.get(i);
                    String name = folderMap.get(id);
                    if (id == null || name == null)
                        continue;
                    if (name.equalsIgnoreCase("camera")) {
                        Collections.swap(folderArray, folderArray.indexOf(id), cursorXY);
                        cursorXY += 1;
                    }
                }
                // 将dcim资料夹移到前面
                for (int i = cursorXY; i < folderArray.size(); i++) {
                    String id = folderArray.get(i);
                    String name = folderMap.get(id);
                    if (name.equalsIgnoreCase("dcim")) {
                        Collections.swap(folderArray, folderArray.indexOf(id), cursorXY);
                        cursorXY += 1;
                    }
                }
                // 其余资料夹按照资料夹名排序
                ArrayList<String> topList = new ArrayList<String>();
                ArrayList<String> bottomList = new ArrayList<String>();
                for (int i = 0; i < folderArray.size(); i++) {
                    if (i < cursorXY) {
                        topList.add(folderArray.get(i));
                    } else {
                        bottomList.add(folderArray.get(i));
                    }
                }
				// Sorts the part after cursorXY by folder name ignoring case; buckets without a
				// name come first.
				Collections.sort(bottomList, new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        String v1 = folderMap.get(s1);
                        String v2 = folderMap.get(s2);
                        if (v1 == null && v2 == null)
                            return 0;
                        else if (v1 == null && v2 != null)
                            return -1;
                        else if (v1 != null && v2 == null)
                            return 1;

                        return (v1.compareToIgnoreCase(v2));
                    }
                });
                topList.addAll(bottomList);

                // The field now points to a new list, so the cache entry keeps the older list
                // object.
                folderArray = topList;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return folderArray;
        }

        @Override
        protected void onPostExecute( List<String> array) {
            updateFolderControlUI(array);
            // Cleared after the cards are rebuilt, so a later switch back to local photos redraws
            // from memory.
            photoChanges = false;
        }

        @Override
        protected void onCancelled() {
            // Only the task still held in the field restarts the scan; an older cancelled task
            // does nothing.
            if (loadingLocalImageTask == this) {
                loadingLocalImageTask = null;
                queryImages();
            }
        }
    }

    /**
     * Debounces change events from the cursor: each event raises query_count and posts a
     * one-second runnable that lowers it, so only the runnable that brings it to zero starts a
     * rescan.
     */
    private class MediaContentObserver extends ContentObserver {

        public MediaContentObserver(Handler handler) {
            super(handler);
        }

        public MediaContentObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // A count at or below zero restarts at 1, so a count left over from refresh cannot
            // delay the first rescan.
            if (query_count <= 0)
                query_count = 1;
            else
                query_count++;

            Handler handler = new Handler();
            // Example: changes at 0, 0.3 and 0.6 seconds set the count to 3; the runnables at 1.0,
            // 1.3 and 1.6 seconds lower it to 2, 1 and 0, so one rescan runs at 1.6 seconds.
            handler.postDelayed(new Runnable() {
                public void run() {
                    query_count--;
                    if (query_count == 0) {
                        // Marks the data stale before queryImages, so a later switch to local
                        // photos rescans even when this call is skipped because a cloud source is
                        // showing.
                        photoChanges = true;
                        queryImages();
                    }
                }
            }, 1000);
        }

    }

}
