/*
 * Runs the photo picker screen. It shows a folder column and an image grid for local photos,
 * Facebook albums or Google Drive albums, picked from an action-bar list, plus a sliding trade bar
 * (TradeBarView) that holds the chosen candidates. Anonymous listener fields connect the parts:
 * the folder view reports folder clicks and type switches, the grid adapters report selection
 * toggles, and the Facebook and Drive data centers report async loads that drive the loading
 * dialog, the spinning refresh item and the no-items hint. Every selection path reads and writes
 * the shared candidate list in candidateControlView. Pressing next calls setResultAndFinish, which
 * returns local paths at once or first downloads cloud images through the bound
 * BitmapDownloadService, then hands the files on in goToNextActivity.
 */
package com.teltario.mediapicker;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.mediapicker.CloudAccountCenter.PickerAccount;
import com.teltario.mediapicker.FolderView.CloudType;
import com.teltario.mediapicker.drive.DriveAlbum;
import com.teltario.mediapicker.drive.DriveDataCenter;
import com.teltario.mediapicker.drive.DriveDataCenter.DriveDataCenterListenetr;
import com.teltario.mediapicker.drive.DriveGridAdapter;
import com.teltario.mediapicker.drive.DriveImage;
import com.teltario.mediapicker.facebook.FBAlbum;
import com.teltario.mediapicker.facebook.FBAlbum.FBAlbumListenetr;
import com.teltario.mediapicker.facebook.FBDataCenter;
import com.teltario.mediapicker.facebook.FBDataCenter.FBDataCenterListenetr;
import com.teltario.mediapicker.facebook.FBImage;
import com.teltario.mediapicker.facebook.FBImageGridAdapter;
import com.teltario.mediapicker.imageutil.BitmapDownloadService;
import com.teltario.mediapicker.imageutil.IServiceDownloader;
import com.teltario.mediapicker.imageutil.IServiceDownloaderCallback;
import com.teltario.mediapicker.imageutil.SmartImageView;
import com.teltario.collage.ui.slidinguppanel.SlidingUpPanelLayout;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class PickerActivity extends Activity {
	/**
	 * Intent extra keys read in onCreate: MAX_PHOTO_LIMIT (int, -1 means unset), ALLOW_MULTISELECT
	 * (boolean), FILE_PATH (paths to preselect) and APP_NAME. NEXT_INTENT is only tested for
	 * presence in goToNextActivity. FILE_PATH also names the string array of result paths written
	 * back into the outgoing extras.
	 */
	public static final String MAX_PHOTO_LIMIT = "MaxLimit";
	public static final String ALLOW_MULTISELECT = "AllowMultiSelect";
	public static final String FILE_PATH = "FilePath";
	public static final String APP_NAME = "AppName";
	public static final String NEXT_INTENT = "NextIntent";
	
	/**
	 * Keys of the bundle exchanged with DetailActivity. The thumbnail and source identify the
	 * image, and IS_IN_CANDIDATE carries its selection state both ways, so the result can be
	 * reconciled with the trade bar in onActivityResult.
	 */
	public static final String THUMBNAIL_PATH = "THUMBNAIL_DATA";
	public static final String SOURCE_PATH = "SOURCE_DATA";
	public static final String IS_IN_CANDIDATE = "IS_IN_CANDIDATE";
	
	/**
	 * Request codes passed to startActivityForResult. Each must stay distinct, because
	 * onActivityResult switches on them to decide how to read the returned Intent.
	 */
	private static final int DRIVE_REQUEST_ACCOUNT_PICKER = 100;
	private static final int DRIVE_REQUEST_AUTHORIZATION = 200;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST = 300;
	private static final int SHOW_DETAIL_REQUEST = 400;
	private static final int CLOUD_SERVICE_PICK = 500;

	/**
	 * Static, so it is shared by every instance of the activity. onActivityResult does not trust
	 * it, though: it reloads the path from Tool.restoreCapturePhotoPath before using it.
	 */
	private static String captureFilePath;
	private ProgressDialog ringProgressDialog;
	/**
	 * Static and set to false by cloudServicePick, so onResume skips its account resync while the
	 * cloud list activity is open. The delayed runnable in the CLOUD_SERVICE_PICK result sets it
	 * back to true.
	 */
	private static boolean needRefreshSpinner = true;
	/**
	 * Last real spinner position (0 is local photos, 1..n are accounts). selectSpinnerIndex never
	 * stores the trailing add-cloud entry here, so this value stays available to fall back to
	 * after a cloud pick.
	 */
	private static int actionBarSpinnerIndex = 0;

	private GoogleAccountCredential mCredential;
	private GridView gridView;
	private TradeBarView candidateControlView;
	private FolderControlView folderControlView;
	private TextView noItemText;
	private ActionBarSpinnerAdapter spinnerAdapter;

	private MenuItem refreshItem;
	private MenuItem cameraItem;
	private MenuItem addCloudItem;

	// drive
	private DriveGridAdapter driveGridAdapter;

	// facebook
	private FBImageGridAdapter fbImageGridAdapter;

	// local file
	private LocalImageAdapter localImageAdapter;

	/**
	 * Read inside the visible-item loop of gridViewScrollComplete, where true makes the loop
	 * return early. The boolean overload of gridViewScrollComplete sets it before each pass.
	 */
	private boolean gridViewLoading = false;
	private boolean refreshAnimating = false;
	/**
	 * When true, onCreateOptionsMenu hides the refresh item. It is true for the local and initial
	 * folder types and false for cloud accounts.
	 */
	private boolean hideMenuState = true;
	/**
	 * Holds the launching Intent's extras. goToNextActivity later reuses it as the outgoing
	 * extras, so every key the caller passed in travels on with the result.
	 */
	private Bundle extraBundle = null;

	private int currentOrientation = 0;
	private Toast toast = null;

	private IServiceDownloader downloadService;
	private ProgressDialog processDialog;
	/**
	 * Last position reported by the download callback. Together with downloadCountDelta it sets
	 * the horizontal progress bar, and onSaveInstanceState saves it so a restarted download
	 * resumes showing the same progress.
	 */
	private int downloadPosition = 0;
	/**
	 * Count of cloud sources already present on disk when setResultAndFinish ran. These need no
	 * download but still count toward the progress total.
	 */
	private int downloadCountDelta = 0;
	/**
	 * Mirrors whether showNoDataHint last hid the grid. The loading dialog's cancel handler reads
	 * it to decide whether to show the loading text in place of the grid.
	 */
	private boolean hideUIFlag = false;

	private String isSpinnerSelected = "";
	private String isFacebookSelected = "";
	private String isDriveSelected = "";

	/**
	 * cotent_size and selectedFolderID remember the Drive album last loaded into the grid.
	 * cloudFolderDidClicked skips a reload when both match. selectSpinnerIndex resets them so the
	 * first click after a source switch always loads.
	 */
	private int cotent_size = 0;
	private String selectedFolderID = "";
	/**
	 * While false, selectSpinnerIndex only refreshes the menu and does not switch sources. It is
	 * cleared before spinnerAdapter.setAccounts, which can fire a navigation callback, and set
	 * back to true afterwards, directly or in a delayed runnable.
	 */
	private boolean spinnerWork = true;

	/**
	 * Drives image loading from scroll state. A touch scroll collapses the trade bar without
	 * scrolling back, and reaching idle loads only the items now on screen instead of every row
	 * passed during the fling.
	 */
	private AbsListView.OnScrollListener gridViewScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				closeTradeBarPanel(false);
			} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				gridViewLoading = true;
				gridViewScrollComplete(false);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	/**
	 * Callbacks from FolderControlView. This is where folder selection turns into grid content and
	 * where select-all and unselect-all act on the candidate list for the current source.
	 */
	private FolderControlView.FolderControlViewListener folderControlViewListener = new FolderControlView.FolderControlViewListener() {
		@Override
		public void localFolderDidClicked(ArrayList<String> paths, String folderName) {
			// Pending image loads for the previous folder are cancelled first, so they do not fill
			// recycled cells with stale images.
			SmartImageView.cancelAllTasks();
			showNoDataHint(false, false);
			// An empty folder keeps the existing adapter with an empty list, shows the no-items
			// text and disables sliding. bringChildToFront keeps the text above the grid in its
			// parent.
			if (paths.size() == 0) {
				showNoDataHint(true, false);
				localImageAdapter.setImageData(paths);
				gridView.setAdapter(localImageAdapter);
				if (slidingUpPanelLayout != null) {
					slidingUpPanelLayout.setSlidingEnabled(false);
					noItemText.getParent().bringChildToFront(noItemText);
				}
			} else {
				showNoDataHint(false, false);
				if (slidingUpPanelLayout != null)
					slidingUpPanelLayout.setSlidingEnabled(true);
				if (slidingUpPanelLayout != null)
					slidingUpPanelLayout.setSlidingEnabled(true);
				
				// Each non-empty local folder gets a fresh adapter, which is then re-registered
				// with imageAdapterListener. Without that call, selection toggles from the grid
				// would never reach the trade bar.
				localImageAdapter = new LocalImageAdapter(PickerActivity.this);
				localImageAdapter.setLocalImageAdapterListener(imageAdapterListener);
				localImageAdapter.setImageData(paths);
				gridView.setAdapter(localImageAdapter);
				
				// Visible children exist only after layout, so loading waits for one global layout
				// pass. The listener removes itself so it runs once. This no-argument overload
				// keeps the current gridViewLoading value.
				gridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                    	gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        gridViewScrollComplete();
                    }
                });
			}
		}
		@Override
		public void localFolderDidLongClicked(String folderName) {
			showErrorToast(folderName);
		}
		@Override
		public void imageDataChanged() {
			candidateControlView.refresh();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					candidateControlView.refresh();
				}
			}, 1000);
		}
		@Override
		public boolean canSelectAll() {
			
			// Select-all runs only when the trade bar has room and the current folder is not
			// already fully selected. For each source it shows the first grid item and tries at
			// most getMaxPhotoCount() + 1 items in order. For example, a limit of 3 on a 10-image
			// folder tries 4, and the loop stops with the limit toast as soon as addCandidate
			// refuses one. Returns true when a select-all pass ran.
			if (candidateControlView.getThumbnailList().size() < candidateControlView.getMaxPhotoCount()
					&& !isAllSelected() ){
				
				if (folderControlView.getCurrentCloudType() == CloudType.None) {
					gridView.setAdapter(localImageAdapter);
					gridView.setSelection(0);
					gridViewScrollComplete(false);
					
					// Select all
					int count = 0;
					// count is the smaller of the limit plus one and the adapter size. With a
					// limit of 5 and 3 items, all 3 are tried. With a limit of 5 and 20 items, 6
					// are tried.
					if (candidateControlView.getMaxPhotoCount() + 1 < localImageAdapter.getCount()) {
						count = candidateControlView.getMaxPhotoCount() + 1;
					} else {
						count = localImageAdapter.getCount();
					}

					for (int i = 0; i < count; i++) {
						String path = (String) localImageAdapter.getItem(i);
						// Local items are matched on path through the thumbnail list, because
						// local candidates use the path as id, thumbnail and source alike.
						if (!candidateControlView.getThumbnailList().contains(path)) {
							if(!candidateControlView.addCandidate(path, path, path, null, folderControlView.getSelectedFolder().getAlbumId())){
								showErrorToast(null);
								break;
							}
						}
					}
					localImageAdapter.notifyDataSetChanged();
					
					// Visible cells are reloaded after the next layout, because
					// notifyDataSetChanged rebuilds them and the first pass above ran on the old
					// views.
					gridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							gridViewScrollComplete(false);
						}
					});
					expandTradeBarPanel();
					return true;
					
				} else if (folderControlView.getCurrentCloudType() == CloudType.Facebook) {
					gridView.setAdapter(fbImageGridAdapter);
					gridView.setSelection(0);
					gridViewScrollComplete(false);
					// Select all
					int count = 0;
					if (candidateControlView.getMaxPhotoCount() + 1 < fbImageGridAdapter.getCount()) {
						count = candidateControlView.getMaxPhotoCount() + 1;
					} else {
						count = fbImageGridAdapter.getCount();
					}
					for (int i = 0; i < count; i++) {
						FBImage image = (FBImage) fbImageGridAdapter.getItem(i);
						// Cloud items are matched on image id, not thumbnail, so an image already
						// chosen is not added twice.
						if (!candidateControlView.getIDList().contains(image.getId())) {
							if(!candidateControlView.addCandidate(image.getId(), image.getThumbnailUrl(), image.getSourceUrl(), null, folderControlView.getSelectedFolder().getAlbumId())){
								showErrorToast(null);
								break;
							}
						}
					}
					fbImageGridAdapter.notifyDataSetChanged();
					
					gridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							gridViewScrollComplete(false);
						}
					});
					expandTradeBarPanel();
					return true;
					
				} else if (folderControlView.getCurrentCloudType() == CloudType.Drive) {
					gridView.setAdapter(driveGridAdapter);
					gridView.setSelection(0);
					gridViewScrollComplete(false);
					// Select all
					int count = 0;
					if (candidateControlView.getMaxPhotoCount() + 1 < driveGridAdapter.getCount()) {
						count = candidateControlView.getMaxPhotoCount() + 1;
					} else {
						count = driveGridAdapter.getCount();
					}
					Tool.log("Count " + count);
					for (int i = 0; i < count; i++) {
						DriveImage image = (DriveImage) driveGridAdapter.getItem(i);
						if (!candidateControlView.getIDList().contains(image.getId())) {
							// Drive candidates carry the stored account name, so the download step
							// knows which account to use. Local and Facebook candidates pass null.
							if(!candidateControlView.addCandidate(image.getId(), image.getThumbnailUrl(), image.getSourceUrl(), Tool.restoreUserAccount(PickerActivity.this), folderControlView.getSelectedFolder().getAlbumId())){
								showErrorToast(null);
								break;
							}
						}
					}
					driveGridAdapter.notifyDataSetChanged();
					
					gridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							gridViewScrollComplete(false);
						}
					});
					expandTradeBarPanel();
					return true;
				}
			} else if (!isAllSelected()){
				showErrorToast(null);
			}
			
			return false;
		}
		@Override
		public void unSelectAll() {
			if (folderControlView.getCurrentCloudType() == CloudType.None) {
				gridView.setAdapter(localImageAdapter);
				gridView.setSelection(0);
				gridViewScrollComplete(false);
				if (folderControlView.getSelectedFolder() != null) {
					// Iterates over a copy, so forceRemoveCandidate can change the candidate list
					// without disturbing the loop.
					ArrayList<String> pathes = new ArrayList<String>(candidateControlView.getThumbnailList());
					for (String path : pathes) {
						File file = new File(path);
						String folderPath = file.getParentFile().getAbsolutePath();
						// A local candidate belongs to the folder when its file's parent directory
						// equals the folder's local path, compared case-insensitively. For
						// example, /sdcard/DCIM/Camera/a.jpg matches a folder path of
						// /sdcard/dcim/camera.
						if (folderPath.equalsIgnoreCase(folderControlView.getSelectedFolder().getLocalPath())) {
							candidateControlView.forceRemoveCandidate(path, path);
						}
					}
				}
				localImageAdapter.notifyDataSetChanged();
				gridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						gridViewScrollComplete(false);
					}
				});
				if (candidateControlView.getThumbnailList().size() == 0) {
					closeTradeBarPanel(false);
				}
				
			} else if (folderControlView.getCurrentCloudType() == CloudType.Facebook) {
				gridView.setAdapter(fbImageGridAdapter);
				gridView.setSelection(0);
				gridViewScrollComplete(false);
				if (folderControlView.getSelectedFolder() != null) {
					ArrayList<String> ids = new ArrayList<String>(candidateControlView.getIDList());
					for (String id : ids) {
						// Cloud candidates are matched by asking the adapter whether it holds the
						// id, so only images of the album now shown are removed.
						if (fbImageGridAdapter.containsImageID(id)) {
							candidateControlView.forceRemoveCandidate(id, "");
						}
					}
				}
                gridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                    	gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    	gridViewScrollComplete(false);
                    }
                });
                if (candidateControlView.getThumbnailList().size() == 0) {
					closeTradeBarPanel(false);
				}
                
			} else if (folderControlView.getCurrentCloudType() == CloudType.Drive) {
				gridView.setAdapter(driveGridAdapter);
				gridView.setSelection(0);
				gridViewScrollComplete(false);
				if (folderControlView.getSelectedFolder() != null) {
					ArrayList<String> ids = new ArrayList<String>(candidateControlView.getIDList());
					for (String id : ids) {
						if (driveGridAdapter.containsImageID(id)) {
							candidateControlView.forceRemoveCandidate(id, "");
						}
					}
				}
                gridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                    	gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    	gridViewScrollComplete(false);
                    }
                });
                if (candidateControlView.getThumbnailList().size() == 0) {
					closeTradeBarPanel(false);
				}
			}
		}
		@Override
		public ArrayList<String> getThumblist() {
			return candidateControlView.getThumbnailList();
		}
		@Override
		public void cloudFolderDidClicked(FolderView v) {
			// Switches the grid to a cloud album. Sliding is re-enabled and a network-status check
			// runs first. Facebook albums load from cache or asynchronously. Drive albums are set
			// directly from the album already fetched.
			SmartImageView.cancelAllTasks();
			showNoDataHint(false, false);
			if (slidingUpPanelLayout != null)
				slidingUpPanelLayout.setSlidingEnabled(true);
			Tool.checknetworkStatus(PickerActivity.this, true);
			if (v.getCloudType() == CloudType.Facebook) {
				FBAlbum album = v.getFBAlbum();
				if (album != null) {
					if (fbImageGridAdapter == null) {
						fbImageGridAdapter = new FBImageGridAdapter(PickerActivity.this);
					}
					fbImageGridAdapter.setFBImageGridAdapterListener(imageAdapterListener);
					// When no cached copy can be restored, an async fetch starts, and
					// fbAlbumListenetr later fills the adapter. The album is only set now if it
					// already holds images, so an empty album never replaces what the grid shows.
					if (!FBAlbum.restoreCacheFBalbum(album)) {
						album.getImages(fbAlbumListenetr);
					}
					if (album.getImages().size() > 0)
						fbImageGridAdapter.setFBAlbum(album);
					gridView.setAdapter(fbImageGridAdapter);
					getActionBar().setDisplayHomeAsUpEnabled(true);
					gridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							gridViewScrollComplete(false);
						}
					});
					// Recorded so the Drive branch's duplicate check and later callbacks know
					// which album is current.
					selectedFolderID = v.getAlbumId();
				}
			} else if (v.getCloudType() == CloudType.Drive) {
				SmartImageView.cancelAllTasks();
				// Skips the rebuild when the same Drive album is clicked again with an unchanged
				// image count. A different album id or a changed count reloads it.
				if (!((cotent_size == v.getDriveAlbum().getImages().size())
						&& selectedFolderID.equalsIgnoreCase(v.getAlbumId()))) {

					cotent_size = v.getDriveAlbum().getImages().size();
					selectedFolderID = v.getAlbumId();
					if (driveGridAdapter == null) {
						driveGridAdapter = new DriveGridAdapter(PickerActivity.this);
					}
					driveGridAdapter.setGridAdapterListener(imageAdapterListener);
					gridView.setAdapter(driveGridAdapter);
					driveGridAdapter.setImageData(v.getDriveAlbum());
					gridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							gridViewScrollComplete(false);
						}
					});
				}
			}
		}
		@Override
		public void changeFolderType(CloudType fromType, CloudType toType) {
			// Called when the folder view moves between sources. The grid is emptied first, so the
			// old source's images are not shown while the new one loads. Local shows the hint with
			// its text hidden until folders arrive. Facebook and Drive start only when the network
			// check passes.
			SmartImageView.cancelAllTasks();
			if (localImageAdapter != null) {
				localImageAdapter.setImageData(new ArrayList<String>());
				gridView.setAdapter(localImageAdapter);
			}

			if (toType == CloudType.None) {
				showNoDataHint(true, true);
			} else if (toType == CloudType.Facebook) {
				if (Tool.checknetworkStatus(PickerActivity.this, true)) {
					updateFacebookData();
				}
			} else if (toType == CloudType.Drive) {
				if (Tool.checknetworkStatus(PickerActivity.this, true)) {
					String account = Tool.restoreUserAccount(PickerActivity.this);
					// If this account's data center is already loading, only the loading UI is
					// shown, and the running load reports back through its own listener.
					DriveDataCenter center = DriveDataCenter.getDriveManager(account);
					if (center != null && center.getIsLoading()) {
						showNoDataHint(true, true);
						showLoadingDialog();
						rotateRefreshButton();
					} else {
						if (center != null) {
							center.setContext(PickerActivity.this);
						}
						// A new credential is built with the Drive scopes on every switch. When an
						// account was saved, a token is fetched in the background and the data
						// center's update starts at the same time. With no saved account nothing
						// is fetched.
						ArrayList<String> scopes = new ArrayList<String>();
						scopes.add("https://www.googleapis.com/auth/drive");
						scopes.add("https://www.googleapis.com/auth/drive.appdata");
						mCredential = GoogleAccountCredential.usingOAuth2(PickerActivity.this, scopes);
						if (account != null) {
							showNoDataHint(true, true);
							mCredential.setSelectedAccountName(account);
							getAndUseAuthTokenInAsyncTask();
							if (center != null){
								center.updateData(PickerActivity.this, driveDataListener);
							}
						}
					}
				}
			}
		}
		@Override
		public void imageDataChangedNotNeedRefresh() {
			candidateControlView.refresh();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					candidateControlView.refresh();
				}
			}, 1000);
		}
		@Override
		public boolean canRefresh() {
			// Refresh is refused while the download service reports a download in progress. If
			// that call throws RemoteException, refresh is allowed.
			if (downloadService != null) {
				try {
					if (downloadService.isDownloading())
						return false;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		@Override
		public ArrayList<String> getCheckedAlbumList() {
			return candidateControlView.getAlbumIdList();
		}
		@Override
		public void localFolderUIReady() {
			// Refresh candidate and folder box
			candidateControlView.updateAllCandidate();
			folderControlView.refreshFolderCheckboxWithAlbumIDs(candidateControlView.getAlbumIdList());
		}
		@Override
		public void notifyClearUI() {
			if (localImageAdapter == null) {
				localImageAdapter = new LocalImageAdapter(PickerActivity.this);
				localImageAdapter.setLocalImageAdapterListener(imageAdapterListener);
			}
			if (gridView != null) {
				localImageAdapter.setImageData(new ArrayList<String>());
				gridView.setAdapter(localImageAdapter);
			}
		}
	};
	/**
	 * Shared by all three grid adapters. This is how a cell's select, detail and lookup actions
	 * reach the trade bar.
	 */
	private ImageAdapterListener imageAdapterListener = new ImageAdapterListener() {

		@Override
		public void imageDidClicked(String url) {
		}
		@Override
		public ArrayList<String> candidateList() {
			return candidateControlView.getThumbnailList();
		}
		@Override
		public boolean selectedButtonSelected(boolean selected,String imageID, String thumbnailID, String sourceID) {
			// Expands the trade bar, then adds or removes the image. On add, a refused candidate
			// shows the limit toast and returns false, so the cell can stay unselected. On
			// removal, folder checkboxes are recomputed, and an empty bar collapses and clears
			// them. Returns whether the selection was accepted.
			boolean canSelect = true;
			expandTradeBarPanel();
			if (selected) {
				int size = candidateControlView.getThumbnailList().size();
				String driveAccount = null;
				// A source URL starting with the prefix tested here is treated as a Drive image
				// and tagged with the stored account.
				if (sourceID.startsWith("https://doc")) {
					driveAccount = Tool.restoreUserAccount(PickerActivity.this);
				}
				canSelect = candidateControlView.addCandidate(imageID, thumbnailID, sourceID, driveAccount, folderControlView.getSelectedFolder().getAlbumId());
				
				if (!canSelect){
					showErrorToast(null);
				} else{
					// When the add succeeded but the thumbnail list did not grow, every existing
					// adapter is redrawn, so all cells show the current selection.
					if (size == candidateControlView.getThumbnailList().size()) {
						if (localImageAdapter != null) {
							localImageAdapter.notifyDataSetChanged();
						}
						if (fbImageGridAdapter != null) {
							fbImageGridAdapter.notifyDataSetChanged();
						}
						if (driveGridAdapter != null) {
							driveGridAdapter.notifyDataSetChanged();
						}
					}
					folderControlView.forceCheck();
				}
				
			} else {
				candidateControlView.removeCandidate(imageID, thumbnailID);
				folderControlView.refreshFolderCheckboxWithAlbumIDs(candidateControlView.getAlbumIdList());
				if(candidateControlView.getThumbnailList().size() == 0){
					closeTradeBarPanel(false);
					folderControlView.clearCheckbox();
				}
			}
			return canSelect;
		}
		@Override
		public void showDetailButtonDidClicked(String thumbnail, String source) {
			// Opens DetailActivity for one image and says whether its thumbnail is already a
			// candidate. The SHOW_DETAIL_REQUEST branch of onActivityResult applies the user's
			// change when the detail screen returns.
			Intent intent = new Intent();
	        intent.setClass(PickerActivity.this,DetailActivity.class);                
	        Bundle bundle = new Bundle();
	        bundle.putString(THUMBNAIL_PATH, thumbnail);
	        
	        boolean is_in_candidate = false;
	        if(candidateControlView.getThumbnailList().contains(thumbnail)){
	        	is_in_candidate = true;
	        }
	        
	        bundle.putString(SOURCE_PATH, source);
	        bundle.putBoolean(IS_IN_CANDIDATE, is_in_candidate);
	        intent.putExtras(bundle);			
			
	        startActivityForResult(intent, SHOW_DETAIL_REQUEST);			
		}
		@Override
		public ArrayList<String> candidateIDList() {
			return candidateControlView.getIDList();
		}
	};

	/**
	 * Callbacks from the trade bar. Next finishes the pick, clearing a candidate redraws the
	 * matching grid cell, and cancel or an empty pool collapses the bar and clears the folder
	 * checks.
	 */
	private TradeBarView.TradeBarViewListener candidateControlViewListener = new TradeBarView.TradeBarViewListener() {

		@Override
		public void nextButtonDidClicked() {
			if (candidateControlView.getSourceList().size() == 0) {
				showErrorToast("Must select at least 1 pic!");
			} else {
				setResultAndFinish();
			}
		}

		@Override
		public void candidateViewClearButtonDidClicked(CandiadateView view) {
			// Only the visible cell for the cleared image is updated, and the folder checkboxes
			// are recomputed from the remaining candidates.
			refreshVisibleGridItem(view);
			folderControlView.refreshFolderCheckboxWithAlbumIDs(candidateControlView.getAlbumIdList());
		}

		@Override
		public void cancelButtonDidClicked() {
			// Cancel redraws every existing adapter, so no grid cell still looks selected.
			closeTradeBarPanel(false);
			folderControlView.clearCheckbox();
			if (localImageAdapter != null) {
				localImageAdapter.notifyDataSetChanged();
			}
			if (fbImageGridAdapter != null) {
				fbImageGridAdapter.notifyDataSetChanged();
			}
			if (driveGridAdapter != null) {
				driveGridAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void noCandidateInPool() {
			closeTradeBarPanel(false);
			folderControlView.clearCheckbox();
		}
		@Override
		public String getCandidateBucketID(String localPath) {
			if (folderControlView != null) {
				return folderControlView.getBucketIDWithPath(localPath);
			}
			return "";
		}

	};
	/**
	 * needScrollBack is consumed by onPanelCollapsed and then set back to true.
	 * closeTradeBarPanel(false) sets it to false, so that one collapse does not scroll the grid
	 * back.
	 */
	private boolean needScrollBack = true;
	private boolean needScrollUp = true;
	private SlidingUpPanelLayout slidingUpPanelLayout;
	/**
	 * Keeps the grid's last row reachable while the trade bar is expanded, by adding and removing
	 * bottom padding as the panel opens and closes.
	 */
	private SlidingUpPanelLayout.PanelSlideListener panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {

		@Override
		public void onPanelSlide(View panel, float slideOffset) {
		}

		@Override
		public void onPanelHidden(View panel) {
		}

		@Override
		public void onPanelExpanded(View panel) {
			// The padding is the trade bar height minus its message strip height. For example, 120
			// px minus 40 px adds 80 px below the grid.
			final int offset = getResources().getDimensionPixelSize(R.dimen.tradebar_height)
					- getResources().getDimensionPixelSize(R.dimen.tradebar_message_height);
			gridView.setPadding(gridView.getPaddingLeft(), 0, gridView.getPaddingRight(), offset);
			gridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					try {
						if (gridView.getAdapter() != null
								&& gridView.getLastVisiblePosition() == gridView.getAdapter().getCount() - 1) {
							gridView.smoothScrollBy(offset, 500);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onPanelCollapsed(View panel) {
			final int offset = getResources().getDimensionPixelSize(R.dimen.tradebar_height)
					- getResources().getDimensionPixelSize(R.dimen.tradebar_message_height);
			// Padding is dropped, and unless needScrollBack was cleared the grid scrolls back down
			// by the same offset. This happens only when the last item is not already on screen.
			gridView.setPadding(gridView.getPaddingLeft(), 0, gridView.getPaddingRight(), 0);

			gridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					try {
						if (gridView.getAdapter() != null && gridView.getLastVisiblePosition() != gridView.getAdapter().getCount() - 1) {
							if (needScrollBack) {
								gridView.smoothScrollBy(-offset, 500);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					needScrollBack = true;
				}
			});
		}

		@Override
		public void onPanelAnchored(View panel) {
		}
	};

	/**
	 * Results of loading the Facebook album list. Start shows the loading UI. An empty or null
	 * result rechecks the network and shows the no-items text. A non-empty result fills the folder
	 * column and reloads visible cells.
	 */
	private FBDataCenterListenetr fbDataCenterListener = new FBDataCenterListenetr() {
		@Override
		public void startUpdatingAlbumsData() {
			showNoDataHint(true, true);
			showLoadingDialog();
			rotateRefreshButton();
		}

		@Override
		public void getAlbumsData(ArrayList<FBAlbum> result) {
			hideLoadingDialog();
			if (result == null || result.size() == 0) {
				Tool.checknetworkStatus(PickerActivity.this, true);
				showNoDataHint(true, false);
			} else {
				showNoDataHint(false, false);
				folderControlView.setFBAlbums(result);
				gridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						gridViewScrollComplete(false);
					}
				});
			}
		}

		@Override
		public void updatingAlbumsDataFail() {
			hideLoadingDialog();
			stopRotateRefreshButton();
			// Failure and login-failure hints are shown only if Facebook is still the current
			// source, so a late callback cannot blank another source's grid.
			if (folderControlView != null && folderControlView.getCurrentCloudType() == CloudType.Facebook) {
				showNoDataHint(true, false);
			}
		}

		@Override
		public void facebookLoginFail() {
			if (folderControlView != null && folderControlView.getCurrentCloudType() == CloudType.Facebook) {
				showNoDataHint(true, false);
			}
		}
	};

	/**
	 * Results of loading the images of one Facebook album. Start clears the grid to an empty
	 * album, and success fills it.
	 */
	private FBAlbumListenetr fbAlbumListenetr = new FBAlbumListenetr() {
		@Override
		public void startQueryImageData(String albumId, String albumName) {
			showLoadingDialog();
			rotateRefreshButton();
			if (gridView != null) {
				fbImageGridAdapter.setFBAlbum(new FBAlbum());
			}
		}
		@Override
		public void getImages(FBAlbum album) {
			hideLoadingDialog();
			stopRotateRefreshButton();
			if (folderControlView != null && folderControlView.getCurrentCloudType() == CloudType.Facebook) {
				String selectFolderId = folderControlView.getSelectedFolder().getAlbumId();
				// The result is applied and cached only when its album is still the selected
				// folder. Otherwise the user has moved on and the data is dropped.
				if (selectFolderId.equalsIgnoreCase(album.getId())) {
					fbImageGridAdapter.setFBAlbum(album);
					FBAlbum.cacheFBalbum(album);
					gridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							gridViewScrollComplete(false);
						}
					});
				}
			}
		}
		@Override
		public void getImagesFail() {
			hideLoadingDialog();
			stopRotateRefreshButton();
			// On failure the loading UI stops and the adapter is cleared, leaving an empty grid.
			fbImageGridAdapter.clear();
		}
	};

	/**
	 * Results from DriveDataCenter. Callbacks that carry an account act only when it matches the
	 * stored account, ignoring case. The others act only while Drive is the current source.
	 */
	private DriveDataCenterListenetr driveDataListener = new DriveDataCenterListenetr() {

		@Override
		public void startUpdatingImageData(String account) {
			String restoreAccount = Tool.restoreUserAccount(PickerActivity.this);
			if (restoreAccount != null && restoreAccount.equalsIgnoreCase(account)) {
				showNoDataHint(true, true);
				showLoadingDialog();
				rotateRefreshButton();
			}
		}
		@Override
		public void googleAuthError(String account) {
			String restoreAccount = Tool.restoreUserAccount(PickerActivity.this);
			if (restoreAccount != null && restoreAccount.equalsIgnoreCase(account)) {
				// Posted with runOnUiThread, so this callback can arrive on any thread. It tears
				// down the Drive UI only if Drive is still the current source.
				PickerActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (folderControlView != null && folderControlView.getCurrentCloudType() == CloudType.Drive) {
							hideLoadingDialog();
							stopRotateRefreshButton();
							showNoDataHint(true, false);
							folderControlView.clearUI();
						}
					}
				});
			}

		}
		@Override
		public void getNewImageData(List<HashMap<String, String>> result) {
			if (folderControlView != null && folderControlView.getCurrentCloudType() == CloudType.Drive) {
				showNoDataHint(false, true);
				hideLoadingDialog();
				stopRotateRefreshButton();
			}
		}
		@Override
		public void getNewImageFail(String account) {
			if (folderControlView != null && folderControlView.getCurrentCloudType() == CloudType.Drive) {
				hideLoadingDialog();
				stopRotateRefreshButton();
				// The no-items hint is shown one second later, and only when the network check
				// passes. With no network, the check handles its own feedback.
				if (Tool.checknetworkStatus(PickerActivity.this, true)) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							showNoDataHint(true, false);	
						}
					}, 1000);
					
				}
			}
		}
		@Override
		public void getAlbumData(ArrayList<DriveAlbum> albums, String account) {
			String restoreAccount = Tool.restoreUserAccount(PickerActivity.this);
			if (restoreAccount != null && restoreAccount.equalsIgnoreCase(account)) {
				if (folderControlView != null && folderControlView.getCurrentCloudType() == CloudType.Drive) {
					// An empty album list clears the folder UI and shows the hint. A non-empty one
					// goes to getDriveImageData. The refresh spin stops only once the data center
					// reports it is no longer loading.
					if (albums.size() == 0) {
						showNoDataHint(true, false);
						folderControlView.clearUI();
					} else {
						showNoDataHint(false, false);
						getDriveImageData(albums);
					}
					hideLoadingDialog();
					if (!DriveDataCenter.getDriveManager(account).getIsLoading()) {
						stopRotateRefreshButton();
					}
				}
			}
		}
		@Override
		public void albumDataUpdateFinished(String account) {
			if (folderControlView != null && folderControlView.getCurrentCloudType() == CloudType.Drive) {
				stopRotateRefreshButton();
			}
		}
	};

	/**
	 * Connection to BitmapDownloadService. It is bound by setResultAndFinish only when no service
	 * proxy exists yet.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Tool.log("BitmapDownloadService onServiceConnected");
			// Wraps the binder as the AIDL interface and registers the progress callback with the
			// notification strings. It then calls setResultAndFinish again, and this second pass
			// starts the download through the now non-null proxy.
			downloadService = IServiceDownloader.Stub.asInterface(service);
			try {
				downloadService.registerCallback(downloaderCallback, getResources().getString(R.string.picture_download), 
						getResources().getString(R.string.download_in_progress));
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// Start download now
			setResultAndFinish();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Tool.log("BitmapDownloadService onServiceDisconnected");
		}
	};

	/**
	 * What values for progressHandler. MSG_STARTDOWNLOAD shows the dialog and MSG_PROGRESS
	 * advances it.
	 */
	private static final int MSG_STARTDOWNLOAD = 1;
	private static final int MSG_PROGRESS = 2;
	private static final int MSG_FINISH = 3;

	/**
	 * Receives download progress over AIDL, on a binder thread rather than the main thread, so UI
	 * updates go through progressHandler.
	 */
	private IServiceDownloaderCallback.Stub downloaderCallback = new IServiceDownloaderCallback.Stub() {
		@Override
		public void progress(int position, int total) throws RemoteException {
			Message msg = new Message();
			// Position 0 means the download has just started, so the dialog is shown. Any later
			// position only moves the bar.
			downloadPosition = position;
			if (position == 0) {
				msg.what = MSG_STARTDOWNLOAD;
			} else {
				msg.what = MSG_PROGRESS;
			}
			progressHandler.sendMessage(msg);
		}
		@Override
		public void finishDownload(String[] pathes) throws RemoteException {
			// MSG_FINISH is sent before the result is handed on.
			Message msg = new Message();
			msg.what = MSG_FINISH;
			progressHandler.sendMessage(msg);
			// Every picked photo failed to download: nothing is handed on.
			if (pathes.length == 0) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			// The returned paths are forwarded as the pick result.
			goToNextActivity(pathes);
		}
	};

	/**
	 * Created on the main thread, so it applies download progress to processDialog there. Progress
	 * is the service position plus the files that were already on disk.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_STARTDOWNLOAD) {
				if (processDialog != null)
					processDialog.show();
			} else if (msg.what == MSG_PROGRESS) {
				if (processDialog != null) {
					// Example: 2 files to download and 1 already cached gives a max of 3. When
					// position 1 arrives, the bar shows 2.
					processDialog.setProgress(downloadPosition + downloadCountDelta);
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// One branch per request code. Drive account and authorization results resume Drive
		// loading. A capture adds the new photo. A detail result syncs the selection. A
		// cloud-service pick adds an account and re-selects the spinner.
		switch (requestCode) {
		case DRIVE_REQUEST_ACCOUNT_PICKER:
			// Null data means the account picker was dismissed, so the Drive loading UI stops and
			// the hint is shown.
			if (data == null) {
				hideLoadingDialog();
				stopRotateRefreshButton();
				showNoDataHint(true, false);
				break;
			}
			// The chosen account is saved, set on the credential, and a token is requested off the
			// main thread.
			String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			if (accountName != null) {
				Tool.saveUserAccount(this, accountName);
				mCredential.setSelectedAccountName(accountName);
				getAndUseAuthTokenInAsyncTask();
			}
			break;
		case DRIVE_REQUEST_AUTHORIZATION:
			// After authorization is granted, the account is saved and a forced update of its data
			// center starts one second later. The loading UI is shown right away. Any exception
			// inside the delayed work is only printed.
			if (resultCode == RESULT_OK) {
				final String driveAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				showLoadingDialog();
				rotateRefreshButton();

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							Tool.saveUserAccount(PickerActivity.this, driveAccount);
							DriveDataCenter center = DriveDataCenter.getDriveManager(driveAccount);
							if (center != null){
								center.forceUpdateData(PickerActivity.this, driveDataListener);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 1000);

			}
			break;
		case CAPTURE_IMAGE_ACTIVITY_REQUEST:
			// The capture path is read back from Tool, and the folder view is told that a photo
			// was added.
			if (resultCode == RESULT_OK) {
				captureFilePath = Tool.restoreCapturePhotoPath(this);
				if (folderControlView != null) {
					folderControlView.notifyAddPhoto();
				}
				// Only a file that exists is scanned into the media store and added as a
				// candidate. The candidate is added right away, without waiting for the scan to
				// finish.
				File f = new File(captureFilePath);
				if (f.exists()) {
					// Update to gallery
					MediaScannerConnection.scanFile(this,
							new String[] { f.getAbsolutePath() }, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
									// Get Orientation information
									try {
										// The EXIF orientation tag becomes degrees (rotate 90, 180
										// or 270). Any other value, including normal, stays 0.
										int orientation = 0;
										int exifOrientation = (new ExifInterface(path)).getAttributeInt(
												ExifInterface.TAG_ORIENTATION,
												ExifInterface.ORIENTATION_NORMAL);
										switch (exifOrientation) {
										case ExifInterface.ORIENTATION_ROTATE_90:
											orientation = 90;
											break;
										case ExifInterface.ORIENTATION_ROTATE_180:
											orientation = 180;
											break;
										case ExifInterface.ORIENTATION_ROTATE_270:
											orientation = 270;
											break;
										}
										// Only a rotated photo is written back to the media
										// store's orientation column for the scanned URI.
										// Unrotated ones leave the row unchanged.
										if (orientation != 0){
											ContentValues cv = new ContentValues();
											cv.put(ImageColumns.ORIENTATION, orientation);
											getContentResolver().update(uri, cv, null, null);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						);
						// A captured photo uses its path as id, thumbnail and source, with an
						// empty album id, like the preselected files in onCreate.
						candidateControlView.addCandidate(captureFilePath, captureFilePath, captureFilePath, null, "");
						expandTradeBarPanel();
					}
				}
				break;
				case SHOW_DETAIL_REQUEST:
					// Syncs the choice made in DetailActivity: adds the image if it was marked and
					// is missing, or removes it if it was unmarked and is present. All adapters
					// are then redrawn.
					if (resultCode == RESULT_OK) {
						String thumbnailString = data.getStringExtra(THUMBNAIL_PATH);
						String sourceString = data.getStringExtra(SOURCE_PATH);
						boolean is_in_candidate = data.getBooleanExtra(PickerActivity.IS_IN_CANDIDATE, false);
						// A re-added image gets an empty id, the Drive account when its source has
						// the Drive prefix, and the bucket id found for its source path.
						if(is_in_candidate){
							if(!candidateControlView.getThumbnailList().contains(thumbnailString)){
								String driveAccount = null;
								if (sourceString.startsWith("https://doc")) {
									driveAccount = Tool.restoreUserAccount(PickerActivity.this);
								}
								String folderId = "";
								if(folderControlView != null){
									folderId = folderControlView.getBucketIDWithPath(sourceString);
								}
								candidateControlView.addCandidate("", thumbnailString, sourceString, driveAccount, folderId);
							}
						}else{
							if(candidateControlView.getThumbnailList().contains(thumbnailString)){
								candidateControlView.removeCandidate(thumbnailString, thumbnailString);
							}						
						}
						if (localImageAdapter != null) {
							localImageAdapter.notifyDataSetChanged();
						}
						if (fbImageGridAdapter != null) {
							fbImageGridAdapter.notifyDataSetChanged();
						}
						if (driveGridAdapter != null) {
							driveGridAdapter.notifyDataSetChanged();
						}									
					}								
					break;
			// Handles the return from CloudListActivity. spinner_index is the list position to
			// select afterwards, and -1 falls back to actionBarSpinnerIndex.
			case CLOUD_SERVICE_PICK: {
				int spinner_index = 0;
				if(resultCode == RESULT_OK){
					// -1 means no service was chosen. Otherwise the id is turned into a CloudType
					// and an account for it is added to CloudAccountCenter.
					int cloud_id = data.getIntExtra("selected_cloud_service", -1);
					if(cloud_id != -1){
						CloudAccountCenter.defaultChenter().setContext(this);
						CloudType type = CloudType.valusOf(cloud_id);
						if(type == CloudType.Drive){
							if (mCredential == null) {
								ArrayList<String> scopes = new ArrayList<String>();
								scopes.add("https://www.googleapis.com/auth/drive");
								scopes.add("https://www.googleapis.com/auth/drive.appdata");
								mCredential = GoogleAccountCredential.usingOAuth2(this, scopes);
							}							
							String name = Tool.restoreUserAccount(this);
							mCredential.setSelectedAccountName(name);
							ArrayList<PickerAccount> accounts = CloudAccountCenter.defaultChenter().addAccount(name, CloudType.Drive);
							if(spinnerAdapter != null){
								// If the new account's position matches the current selection, the
								// accounts are just replaced. Otherwise spinnerWork is cleared
								// first, so the navigation callback from setAccounts does not
								// switch sources before the delayed selection below.
								spinner_index = CloudAccountCenter.defaultChenter().getIndexOfDriveAccount(name);
								if(spinner_index == actionBarSpinnerIndex){
									spinnerAdapter.setAccounts(accounts);
								}else{
									spinnerWork = false;
									spinnerAdapter.setAccounts(accounts);
								}
							}
						}else if(type == CloudType.Facebook){
							// Facebook accounts are added under a fixed placeholder name, and
							// their position comes from getFBIndex.
							ArrayList<PickerAccount> accounts = CloudAccountCenter.defaultChenter().addAccount("facebook_name", CloudType.Facebook);
							if (spinnerAdapter != null) {
								spinner_index = CloudAccountCenter.defaultChenter().getFBIndex();
								if (spinner_index == actionBarSpinnerIndex) {
									spinnerAdapter.setAccounts(accounts);
								} else {
									spinnerWork = false;
									spinnerAdapter.setAccounts(accounts);
								}
							}
						}
					}
				}else if(spinnerAdapter != null){
					// On cancel the account list is reloaded and the previous position is
					// re-selected, with switching suppressed until the delayed runnable.
					CloudAccountCenter.defaultChenter().setContext(PickerActivity.this);
					spinnerWork = false;
					spinnerAdapter.setAccounts(CloudAccountCenter.defaultChenter().getAccountList());
					spinner_index = actionBarSpinnerIndex;
				}
					
				// After one second, if switching was suppressed, it is re-enabled and the chosen
				// position is selected, which runs selectSpinnerIndex for real. needRefreshSpinner
				// is set back either way, so onResume can resync accounts again.
				final int switch_index = spinner_index;
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {		
						if (!spinnerWork) {
							spinnerWork = true;
							if (switch_index == -1) {
								getActionBar().setSelectedNavigationItem(actionBarSpinnerIndex);
							} else {
								getActionBar().setSelectedNavigationItem(switch_index);
							}
						}
						needRefreshSpinner = true;
					}
				}, 1000);
				break;
			}
		}
	}

	/**
	 * Builds the screen. It sets fullscreen, primes the account list, records total RAM and the
	 * screen metrics in Tool, and wires the grid, trade bar and folder views to their listeners.
	 * It then reads the launch extras and sets up the action-bar list, whose first selection loads
	 * the initial source.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.activity_picker);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		CloudAccountCenter.defaultChenter().setContext(this);	
		CloudAccountCenter.defaultChenter().getAccountList();
		
		// Init and get total memory
		ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		MemoryInfo memInfo = new MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		// MemoryInfo.totalMem, the device's total RAM in bytes, is stored in Tool.
		long totalMemory = memInfo.totalMem;
		Tool.setTotalMemory(totalMemory);

		gridView = (GridView) findViewById(R.id.gridView);
        gridView.setClipToPadding(false);
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	        	// The real column width is known only after the first layout. It is stored as the
	        	// grid item size, then visible cells are loaded.
	        	int size = gridView.getColumnWidth();
	        	gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	            gridView.setClipToPadding(false);
	            Tool.setGridItemSize(size);
                gridViewScrollComplete(false);
	        }
	    });
		gridView.setOnScrollListener(gridViewScrollListener);

		candidateControlView = (TradeBarView) findViewById(R.id.showup);
		candidateControlView.setShowupViewListener(candidateControlViewListener);

		folderControlView = (FolderControlView) findViewById(R.id.folder_control);
		folderControlView.setFolderControlViewListener(folderControlViewListener);

		noItemText = (TextView) findViewById(R.id.no_Item_Text);

		// Get init value
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			extraBundle = bundle;

			// The multi-select default comes from Tool, so a caller without the extra keeps the
			// current setting.
			boolean allowMultiSelect = bundle.getBoolean(ALLOW_MULTISELECT, Tool.getAllowMultiSelect());
			Tool.setAllowMultiSelect(allowMultiSelect);

			// A limit of -1 (extra absent) leaves the trade bar's default limit alone.
			// Tool.setIsFX becomes true only for a limit of exactly 1 with multi-select off. For
			// example, 1 with multi-select on gives false.
			int max_count = bundle.getInt(MAX_PHOTO_LIMIT, -1);
			if (max_count != -1) {
				
				if(max_count == 1 && !allowMultiSelect){
				    Tool.setIsFX(true);
				}
				else{
					Tool.setIsFX(false);
				}
				
				Tool.setMAXPhotoCount(max_count);
				candidateControlView.setMaxCount(max_count);
			}

			if (bundle.containsKey(APP_NAME)) {
				String appName = bundle.getString(APP_NAME, Tool.getAppName());
				Tool.setAppName(appName);
			}

			// Preselected paths become candidates only when they are non-null and the file exists.
			// Each uses the path for id, thumbnail and source, with an empty album id.
			if (bundle.containsKey(FILE_PATH)) {
				ArrayList<String> file_path = bundle.getStringArrayList(FILE_PATH);
				for (String path : file_path) {
					if (path != null) {
						File imageFile = new File(path);
						if (imageFile.exists()) {
							String albumId = "";
							candidateControlView.addCandidate(path, path, path, null, albumId);
						}
					}
				}
			}
		}

		slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		if (slidingUpPanelLayout != null) {
			slidingUpPanelLayout.setPanelSlideListener(panelSlideListener);
		}

		// Setup displayMetrics
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Tool.setDisplayMetrics(dm);

		// Check if user already make spinner selection before
		isSpinnerSelected = SharedPrefUtils.getSpinnerSelected(this);
		isFacebookSelected = SharedPrefUtils.getFacebookSelected(this);
		isDriveSelected = SharedPrefUtils.getDriveSelected(this);

		setupActionBarSpinner();

		if (localImageAdapter == null) {
			localImageAdapter = new LocalImageAdapter(this);
			localImageAdapter.setLocalImageAdapterListener(imageAdapterListener);
		}
	}
	
	/**
	 * Saves the candidates as five parallel lists, one entry per candidate at the same index. The
	 * lists are empty when the bar is empty. It also marks whether a download was running and at
	 * which position.
	 */
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		ArrayList<String> thumbList = new ArrayList<String>();
		ArrayList<String> srcList = new ArrayList<String>();
		ArrayList<String> albumIdList = new ArrayList<String>();
		ArrayList<String> accountList = new ArrayList<String>();
		ArrayList<String> idList = new ArrayList<String>();
		
		// Candidate UI
		if (candidateControlView != null) {
			// Check is there any candidate
			if (candidateControlView.getThumbnailList().size() > 0) {
				for (CandiadateView candidate : candidateControlView.getCandidateList()) {
					thumbList.add(candidate.getThumbnailUrl());
					srcList.add(candidate.getSourceUrl());
					albumIdList.add(candidate.getAlbumId());
					accountList.add(candidate.getAccount());
					idList.add(candidate.getImageID());
				}
			}
		}
		
		state.putStringArrayList("thumbList", thumbList);
		state.putStringArrayList("srcList", srcList);
		state.putStringArrayList("albumIdList", albumIdList);
		state.putStringArrayList("accountList", accountList);
		state.putStringArrayList("idList", idList);
		
		// Only a running download is recorded. onRestoreInstanceState then calls
		// setResultAndFinish again to resume it.
		if (downloadService != null) {
			try {
				if (downloadService.isDownloading()) {
					state.putBoolean("RestoreDownload", true);
					state.putInt("DownloadPosition", downloadPosition);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Rebuilds all views, replaces the trade bar's candidates with the saved ones, and restarts a
	 * saved download, with the trade bar buttons disabled, from the saved position.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		ArrayList<String> thumbList = savedInstanceState.getStringArrayList("thumbList");
		ArrayList<String> srcList = savedInstanceState.getStringArrayList("srcList");
		ArrayList<String> albumIdList = savedInstanceState.getStringArrayList("albumIdList");
		ArrayList<String> accountList = savedInstanceState.getStringArrayList("accountList");
		ArrayList<String> idList = savedInstanceState.getStringArrayList("idList");
		
		// setupAllViews runs before the restore, so the candidates go into the newly created trade
		// bar.
		setupAllViews();

		if (candidateControlView != null) {
			candidateControlView.removeAllCandidate();
			// Check is there any candidate before restore
			if (thumbList.size() > 0 && srcList.size() > 0 && albumIdList.size() > 0 && accountList.size() > 0) {
				// Restore runs only if the thumbnail, source, album id and account lists are all
				// non-empty. Each index is one addCandidate call. An exception stops the loop and
				// is only printed, keeping the candidates added so far.
				try {
					for (int i = 0; i < thumbList.size(); i++) {
						String thumburl = thumbList.get(i);
						String sourceUrl = srcList.get(i);
						String albumId = albumIdList.get(i);
						String accountName = accountList.get(i);
						String id = idList.get(i);
						candidateControlView.addCandidate(id, thumburl, sourceUrl, accountName, albumId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// downloadPosition is restored even without a download, defaulting to 0.
		boolean restoreDownload = savedInstanceState.getBoolean("RestoreDownload", false);
		downloadPosition = savedInstanceState.getInt("DownloadPosition", 0);
		if (restoreDownload) {
			if (candidateControlView != null) {
				candidateControlView.disableButtons();
			}
			setResultAndFinish();
		}
	}

	/**
	 * Outside the Tool.isCNSku() build, and while no cloud pick is open, accounts are resynced
	 * with CloudAccountCenter. A changed count resets the spinner to local photos at position 0.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!Tool.isCNSku() && needRefreshSpinner) {
			int oldSize = CloudAccountCenter.defaultChenter().getAccountList().size();
			ArrayList<PickerAccount> accounts = CloudAccountCenter.defaultChenter().syncAccounts();
			int size = accounts.size();
			// spinnerWork is cleared around setAccounts and set back to true before position 0 is
			// selected, so the selection switches sources. With no adapter it stays false until
			// another path sets it back.
			if(oldSize != size){
				spinnerWork = false;
				if(spinnerAdapter != null){
					spinnerAdapter.setAccounts(accounts);
					spinnerWork = true;
					getActionBar().setSelectedNavigationItem(0);
				}
			}
		}
	}

	/**
	 * Tears down the folder hint, the progress and loading dialogs, and Drive and image network
	 * work, and clears caches where Tool finds it needed. The download service is unbound and
	 * stopped only if this activity had connected to it.
	 */
	@Override
	protected void onDestroy() {
		if (folderControlView != null) {
			folderControlView.destoryHint();
		}
		if (processDialog != null) {
			if (processDialog.isShowing()) {
				processDialog.dismiss();
			}
			processDialog = null;
		}
		hideLoadingDialog();
		stopAllNetworkUpdate();
		Tool.clearCacheIfNecessary(this);
		if (downloadService != null) {
			unbindService(conn);
			Intent intent = new Intent(this, BitmapDownloadService.class);
			stopService(intent);
		}
		Tool.notifyFinishPicker();
		super.onDestroy();
	}

	/**
	 * The current orientation is saved on each pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		currentOrientation = getResources().getConfiguration().orientation;
	}

	@Override
	public void onLowMemory() {
		Tool.log("Picker onLowMemory()");
		SmartImageView.cancelAllTasks();
		super.onLowMemory();
	}

	/**
	 * Pending image loads are cancelled when the UI is hidden. The version check guards the
	 * TRIM_MEMORY_UI_HIDDEN level.
	 */
	@Override
	public void onTrimMemory(int level) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && level == TRIM_MEMORY_UI_HIDDEN) {
			SmartImageView.cancelAllTasks();
		}
		super.onTrimMemory(level);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Home goes back. Camera captures if the bar has room or Tool.getIsFX() is true. Refresh
	 * reloads the current source once its folders are ready. Add-cloud selects the trailing
	 * spinner entry. The home and camera branches return true without the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;

		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.menu_camera) {
			// In Tool.getIsFX() mode the full-bar check is skipped, so a new capture is always
			// allowed.
			if (candidateControlView.getThumbnailList().size() >= candidateControlView.getMaxPhotoCount() && !Tool.getIsFX()) {
				showErrorToast(null);
			} else {
				doCapture();
			}
		} else {
			if (item.getItemId() == R.id.menu_refresh) {
				if (folderControlView != null && folderControlView.isUIReady()) {
					forceRefreshFolders();
				}
			} else if (item.getItemId() == R.id.menu_add_cloud){
				// The add-cloud entry sits after local photos and the n accounts, at position n +
				// 1. With 2 accounts that is 3, and selecting it makes selectSpinnerIndex open the
				// cloud list. Exceptions from setSelectedNavigationItem are printed.
				int index = CloudAccountCenter.defaultChenter().getAccountList().size() + 1;
				try{
				    getActionBar().setSelectedNavigationItem(index);
				}catch(Exception e){
				    e.printStackTrace();
				}			
			}
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	// Utility
	private void showNoDataHint(boolean show_or_not,boolean hideText) {
		// Shows the empty or loading state, or restores the content. Showing it disables the
		// sliding panel and hides the grid and folder column. hideText keeps the no-items text
		// invisible while data may still arrive. hideUIFlag records the result for the loading
		// dialog's cancel handler.
		if (show_or_not) {
			if (slidingUpPanelLayout != null) {
				slidingUpPanelLayout.setEnabled(false);
			}
			if(!hideText){
				noItemText.setVisibility(View.VISIBLE);
			}else{
				noItemText.setVisibility(View.INVISIBLE);
			}			

			noItemText.setText(R.string.no_items);
			gridView.setVisibility(View.INVISIBLE);
			folderControlView.setVisibility(View.INVISIBLE);

			hideUIFlag = true;
			
		} else {
			if (slidingUpPanelLayout != null) {
				slidingUpPanelLayout.setEnabled(true);
			}
			noItemText.setVisibility(View.INVISIBLE);
			gridView.setVisibility(View.VISIBLE);
			folderControlView.setVisibility(View.VISIBLE);
			
			hideUIFlag = false;
		}
	}

	/**
	 * True when every item of the current source's adapter is in the candidate thumbnail list, and
	 * also true for an empty adapter. For cloud sources a null item counts as not selected.
	 */
	private boolean isAllSelected() {
		
		if (folderControlView.getCurrentCloudType() == CloudType.None) {
			for (int i = 0; i < localImageAdapter.getCount(); i++) {
				String path = (String) localImageAdapter.getItem(i);
				if(!candidateControlView.getThumbnailList().contains(path)){
					return false;
				}
			}			
		}else if(folderControlView.getCurrentCloudType() == CloudType.Facebook){
			for (int i = 0; i < fbImageGridAdapter.getCount(); i++) {
				FBImage image = (FBImage) fbImageGridAdapter.getItem(i);
				if(image != null){
					if(!candidateControlView.getThumbnailList().contains(image.getThumbnailUrl())){
						return false;
					}
				}else{
					return false;
				}				
			}
		}else if(folderControlView.getCurrentCloudType() == CloudType.Drive){
			for (int i = 0; i < driveGridAdapter.getCount(); i++) {
				DriveImage image = (DriveImage) driveGridAdapter.getItem(i);
				if(image != null){
					if(!candidateControlView.getThumbnailList().contains(image.getThumbnailUrl())){
						return false;
					}
				}else{
					return false;
				}
			}
		}				
		return true;
	}
	
	/**
	 * Picks the menu layout. With Tool.getIsFX() or multi-select, the camera menu is used.
	 * Otherwise the Tool.isCNSku() build gets a menu without camera or cloud items, and any other
	 * build gets one without camera but with add-cloud. The refresh item is shown only for a cloud
	 * source.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Cloud sources show refresh. None and Init hide it. Before folderControlView exists, the
		// last value is kept.
		if (folderControlView != null) {
			if (folderControlView.getCurrentCloudType() != CloudType.None && 
				folderControlView.getCurrentCloudType() != CloudType.Init) {
				hideMenuState = false;
			} else {
				hideMenuState = true;
			}
		}

		if (Tool.getIsFX() || Tool.getAllowMultiSelect()) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main_picker, menu);
			
			cameraItem = menu.findItem(R.id.menu_camera);
			cameraItem.setVisible(true);
			
			refreshItem = menu.findItem(R.id.menu_refresh);
			if (hideMenuState) {
				refreshItem.setVisible(false);
			} else {
				refreshItem.setVisible(true);
			}
		} else {			
			MenuInflater inflater = getMenuInflater();
			if(Tool.isCNSku()){
				inflater.inflate(R.menu.main_picker_nocamera_nocloud, menu);
			}else{
				inflater.inflate(R.menu.main_picker_nocamera, menu);
				
				refreshItem = menu.findItem(R.id.menu_refresh);
				if (hideMenuState) {
					refreshItem.setVisible(false);
				} else {
					refreshItem.setVisible(true);
				}
				
				addCloudItem = menu.findItem(R.id.menu_add_cloud);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Rebuilds the whole layout for the new configuration instead of letting the activity restart.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setupAllViews();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Recreates the layout and rebinds the views, moving the current candidates and the spinner
	 * selection into the new views. Used by configuration changes and state restore.
	 */
	private void setupAllViews() {

		// -1 means no selection is restored. In the Tool.isCNSku() build there is no list
		// navigation, so the folder view just refreshes.
		int restoreSpinnerIndex = -1;
		if (!Tool.isCNSku()) {
			restoreSpinnerIndex = getActionBar().getSelectedNavigationIndex();
		}

		SmartImageView.cancelAllTasks();
		if (folderControlView != null) {
			folderControlView.destoryHint();
		}

		// Backup data
		ArrayList<CandiadateView> candidateList = new ArrayList<CandiadateView>();
		// The old candidates are kept before setContentView replaces the trade bar, then added to
		// the new one.
		if (candidateControlView != null && candidateControlView.getThumbnailList().size() > 0) {
			candidateList = candidateControlView.getCandidateList();
		}

		// Setup displayMetrics
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		Tool.setDisplayMetrics(dm);

		// recreate view
		setContentView(R.layout.activity_picker);

		// Grid item size is computed, not measured: screen width minus 26 dp of padding minus the
		// folder column width, divided by the column count. For example, 1080 px at density 3
		// gives 78 px of padding; with a 300 px folder column and 3 columns that is
		// (1080-78-300)/3 = 234 px.
		gridView = (GridView) findViewById(R.id.gridView);
	    gridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	        	int columns = getResources().getInteger(R.integer.gridColumns);
	            int panding =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,26,getResources().getDisplayMetrics());
	            DisplayMetrics displayMetrics = Tool.getDisplayMetrics();
	            int displayWidth = displayMetrics.widthPixels;
	            int folderWidth = getResources().getDimensionPixelSize(R.dimen.folder_control_width);
	            int size =  (displayWidth - panding - folderWidth)/columns;
	        	gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	            gridView.setClipToPadding(false);
	            Tool.setGridItemSize(size);
	            gridView.invalidateViews();
	            gridViewScrollComplete(false);
	        }
	    });
		gridView.setOnScrollListener(gridViewScrollListener);

		candidateControlView = (TradeBarView) findViewById(R.id.showup);
		candidateControlView.setShowupViewListener(candidateControlViewListener);

		if (candidateList.size() > 0) {
			try {
				for (CandiadateView candidate : candidateList) {
					String path = candidate.getSourceUrl();
					// Cloud candidates (source starting with http) are always kept. Local ones
					// only when their file still exists. An exception stops the loop and is only
					// printed.
					if (path.startsWith("http") || (!path.startsWith("http") && new File(path).exists())) {
						candidateControlView.addCandidate(candidate.getImageID(), candidate.getThumbnailUrl(), path, candidate.getAccount(), candidate.getAlbumId());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		folderControlView = (FolderControlView) findViewById(R.id.folder_control);
		folderControlView.setFolderControlViewListener(folderControlViewListener);

		// Re-selecting the saved position reloads that source's folders into the new folder view.
		if (restoreSpinnerIndex >= 0) {
			selectSpinnerIndex(restoreSpinnerIndex);
		} else {
			folderControlView.refresh();
		}

		noItemText = (TextView) findViewById(R.id.no_Item_Text);

		slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		if (slidingUpPanelLayout != null) {
			slidingUpPanelLayout.setPanelSlideListener(panelSlideListener);
		}
	}

	/**
	 * Starts the camera with its output at a new random-UUID .jpeg under the public DCIM/Camera
	 * directory. The path is also stored in Tool, where the result handler reads it back.
	 */
	private void doCapture() {
		SmartImageView.cancelAllTasks();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		captureFilePath = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Camera"
				+ File.separator + UUID.randomUUID().toString() + ".jpeg";
		Tool.storeCapturePhotoPath(this, captureFilePath);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(captureFilePath)));
		startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST);
	}
	/**
	 * Stores the add-cloud choice in shared preferences and pauses onResume's account resync until
	 * the CLOUD_SERVICE_PICK result is handled.
	 */
	private void cloudServicePick(){
		SharedPrefUtils.storeAddCloudSelected(this, "true");
		needRefreshSpinner = false;
		Intent intent = new Intent(PickerActivity.this, CloudListActivity.class);		
		startActivityForResult(intent, CLOUD_SERVICE_PICK);
	}

	/**
	 * A null message becomes the select-at-most text with the trade bar's limit, or a plain
	 * fallback if the string resource fails. Only one toast shows at a time: it is cancelled after
	 * one second, and any message sent before then is dropped.
	 */
	private void showErrorToast(String msg) {
		if (msg == null) {
			int max = candidateControlView.getMaxPhotoCount();
			try {
				msg = getString(R.string.select_at_most_photos, max);
			} catch (Exception e) {
				Tool.log(e.toString());
				msg = "Select at most " + max + " photos";
			}
		}

		if (toast == null) {
			toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			toast.show();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					toast.cancel();
					toast = null;
				}
			}, 1000);
		}
	}

	/**
	 * Finishes the pick. It returns at once while a download is running. Otherwise local sources
	 * pass through unchanged, cloud sources map to their local cache paths, and the method either
	 * hands everything on now or downloads the missing cloud files first.
	 */
	private void setResultAndFinish() {
		if (downloadService != null) {
			try {
				if (downloadService.isDownloading()) {
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		ArrayList<String> downloadList = new ArrayList<String>();
		ArrayList<String> pathes = candidateControlView.getSourceList();
		ArrayList<String> pathes_edit = new ArrayList<String>();

		// Example: sources a.jpg, http-A (cached) and http-B (not cached) give downloadCountDelta
		// 1, downloadList [http-B] and pathes_edit [a.jpg, cacheA, cacheB]. A repeated uncached
		// http source is queued only once.
		downloadCountDelta = 0;

		for (int i=0;i< pathes.size(); i++) {
			String path = pathes.get(i);
			if (path.startsWith("http") && !downloadList.contains(path)) {
				String imagepath = BitmapDownloadService.getCloudImagePath(path);
				if (new File(imagepath).exists()) {
					downloadCountDelta++;
				} else {
					downloadList.add(path);
				}
				pathes_edit.add(imagepath);
			}else{
				pathes_edit.add(path);
			}
		}
		
		// Force stop drive update
		ArrayList<PickerAccount> accounts = CloudAccountCenter.defaultChenter().getAccountList();
		// Drive updates for every Drive account are stopped before downloading.
		if (accounts != null) {
			for (PickerAccount acc : accounts) {
				if (acc.getCloudType() == CloudType.Drive.value()) {
					DriveDataCenter.getDriveManager(acc.getAccountName()).forceStopTask();
				}
			}
		}
		
		// Nothing is done when downloads are needed but the network check fails. The user stays on
		// the picker.
		if (downloadList.size() > 0) {
			if (Tool.checknetworkStatus(this, true)) {
				if (folderControlView != null){
					folderControlView.notifyDownloadCloudPhotos();
				}
				
				// Show progress dialog
				processDialog = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);	
				processDialog.setMessage(getResources().getString(R.string.download_in_progress));			
				processDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// The dialog is created here but shown only when the service reports position 0.
				// Its max counts cached files too, so the bar starts at the resume position plus
				// the cached files.
				processDialog.setMax(downloadList.size() + downloadCountDelta);
				processDialog.setProgress(downloadPosition + downloadCountDelta);
				processDialog.setCancelable(false);

				stopAllNetworkUpdate();

				// Bind to the service
				if (downloadService != null) {
					// With a connected service, the full candidate source list is sent. Otherwise
					// the service is bound, and onServiceConnected calls this method again to
					// reach this branch.
					try {
						downloadService.startDownload(candidateControlView.getSourceList());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					Intent serviceIntent = new Intent(this, BitmapDownloadService.class);
					bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
				}
			}
		} else {
			// When no download is needed, the mapped paths are returned right away.
			String[] path_array = new String[pathes_edit.size()];
			for(int i=0;i<pathes_edit.size();i++){
				path_array[i] = pathes_edit.get(i);
			}
			goToNextActivity(path_array);
		}
	}
	/**
	 * Stops image loads and forces every Drive account's data center to stop, so no network work
	 * continues while the picker hands off.
	 */
	private void stopAllNetworkUpdate(){
		SmartImageView.cancelAllTasks();
		// Stop all network update before switch to next Activity
		
		ArrayList<PickerAccount> accounts = CloudAccountCenter.defaultChenter().getAccountList();
		if (accounts != null) {
			for(PickerAccount acc : accounts){
				if(acc.getCloudType() == CloudType.Drive.value()){
					DriveDataCenter.getDriveManager(acc.getAccountName()).forceStopTask();
				}
			}
		}
	}
	/**
	 * Loads metadata for the image cell of each visible grid position, and first cancels pending
	 * loads without garbage collection. It then reloads folder and candidate thumbnails.
	 */
	private void gridViewScrollComplete() {
		int firstPosition = gridView.getFirstVisiblePosition();
		int lastPosition = gridView.getLastVisiblePosition();
		
		SmartImageView.cancelAllTasksButNotGC();
		for (int i = firstPosition; i <= lastPosition; i++) {
			// Returns early when gridViewLoading is true. The folder and candidate reloads below
			// are then skipped as well.
			if (gridViewLoading){
				return;
			}				

            SquareImageView imageView = null;            
            // getChildAt takes the index among visible children, so the position is offset by the
            // first visible one. A cell's SquareImageView is found by scanning its children.
            FrameLayout gridItem = (FrameLayout) gridView.getChildAt(i-firstPosition);
            if(gridItem != null){        	    	        		
        		for (int j=0; j<gridItem.getChildCount(); j++){
        			View view = gridItem.getChildAt(j);
					if(view instanceof SquareImageView){
						imageView = (SquareImageView) view;
					}             			
        		}        		
        	}      

			if (imageView != null) {
				imageView.stopLoading();
				imageView.loadImageMetaData();
			}
		}

		if (folderControlView != null) {
			folderControlView.reloadFolderImages();
		}

		// Reload candidate images
		if (candidateControlView != null) {
			candidateControlView.reloadCandidateImages();
		}
	}

	/**
	 * Sets gridViewLoading, then runs the loader. Passing false lets the full pass run.
	 */
	private void gridViewScrollComplete(boolean loading) {
		gridViewLoading = loading;
		gridViewScrollComplete();
	}
	
	/**
	 * Finds the visible cell showing the cleared candidate's image id and sets its selection
	 * button, without a callback, to that id's count in the candidate id list minus one. For
	 * example, an id listed twice gives 1. Stops at the first match. Off-screen cells update when
	 * they are next bound.
	 */
	private void refreshVisibleGridItem(CandiadateView view){
		int firstPosition = gridView.getFirstVisiblePosition();
		int lastPosition = gridView.getLastVisiblePosition();
		for (int i = firstPosition; i <= lastPosition; i++) {			
			SquareImageView imageView = null;
            SelectedButton selectedButton = null;
            
            FrameLayout gridItem = (FrameLayout) gridView.getChildAt(i-firstPosition);
            if(gridItem != null){        	    	        		
        		for (int j=0; j<gridItem.getChildCount(); j++){
        			View imageBoxView = gridItem.getChildAt(j);
					if(imageBoxView instanceof SquareImageView){
						imageView = (SquareImageView) imageBoxView;
					}else if(imageBoxView instanceof SelectedButton){
						selectedButton = (SelectedButton) imageBoxView;
					}    			
        		}        		
        	}
            
			if (imageView != null && selectedButton != null){
				if(imageView.getCloudImageID().equalsIgnoreCase(view.getImageID())){					
					int selectCount = Collections.frequency(candidateControlView.getIDList(), imageView.getCloudImageID());
					selectedButton.setSelectedWithNotCallBack(selectCount-1);
					break;
				}			
			}					
		}
	}

	/**
	 * Collapses the trade bar. scrollBack sets needScrollBack for the collapse listener. Without a
	 * sliding layout, nothing changes.
	 */
	private void closeTradeBarPanel(boolean scrollBack) {
		if (slidingUpPanelLayout != null) {
			slidingUpPanelLayout.collapsePanel();
			needScrollBack = scrollBack;
		}
	}
	private void expandTradeBarPanel() {
		if (slidingUpPanelLayout != null) {
			slidingUpPanelLayout.expandPanel();
		}
	}

	/**
	 * Creates the Drive adapter on first use and registers the shared image listener, then passes
	 * the albums to the folder column.
	 */
	private void getDriveImageData(ArrayList<DriveAlbum> albums) {
		if (driveGridAdapter == null) {
			driveGridAdapter = new DriveGridAdapter(this);
			driveGridAdapter.setGridAdapterListener(imageAdapterListener);
		}
		if (folderControlView != null) {
			folderControlView.setDriveAlbums(albums);
		}
	}
	/**
	 * Blocks on GoogleAuthUtil.getToken, so it must run off the main thread, as
	 * getAndUseAuthTokenInAsyncTask does. A token is saved through Tool. A Play services problem
	 * shows the error dialog on the UI thread, and a recoverable auth error launches its consent
	 * intent under DRIVE_REQUEST_AUTHORIZATION. Other failures are only logged.
	 */
	void getAndUseAuthTokenBlocking() {
		try {
			final String token = GoogleAuthUtil.getToken(this, Tool.restoreUserAccount(this),
					"oauth2:https://www.googleapis.com/auth/drive");
			Tool.saveAccessToken(this, token);
		} catch (final GooglePlayServicesAvailabilityException playEx) {
			playEx.getLocalizedMessage();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Dialog alert = GooglePlayServicesUtil.getErrorDialog(playEx.getConnectionStatusCode(),
							PickerActivity.this, DRIVE_REQUEST_AUTHORIZATION);
					alert.show();
				}
			});
		} catch (final UserRecoverableAuthException userAuthEx) {
			userAuthEx.getLocalizedMessage();
			Tool.log(userAuthEx.getLocalizedMessage());
			startActivityForResult(userAuthEx.getIntent(), DRIVE_REQUEST_AUTHORIZATION);
		} catch (IOException transientEx) {
			transientEx.getLocalizedMessage();
			Tool.log(transientEx.getLocalizedMessage());
		} catch (GoogleAuthException authEx) {
			authEx.getLocalizedMessage();
			Tool.log(authEx.getLocalizedMessage());
		}
	}
	/**
	 * Runs the blocking token fetch in an AsyncTask. Nothing runs afterwards.
	 */
	void getAndUseAuthTokenInAsyncTask() {
	
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				getAndUseAuthTokenBlocking();
				return null;
			}
			@Override
			protected void onPostExecute(Void data) {
			
			}
		};
		task.execute((Void) null);
	}
	
	/**
	 * Action-bar list handler. Position 0 is local photos, 1..n are accounts, and n + 1 opens the
	 * cloud list. With 2 accounts: 1 and 2 select those accounts, and 3 opens the list. While
	 * spinnerWork is false, it only refreshes the menu.
	 */
	private void selectSpinnerIndex(int position) {
		stopRotateRefreshButton();

		SharedPrefUtils.storeSpinnerSelected(this, "true");
		hideMenuState = true;

		CloudAccountCenter.defaultChenter().setContext(this);
		ArrayList<PickerAccount> accounts = CloudAccountCenter.defaultChenter().getAccountList();
		// The add-cloud position is never stored, so actionBarSpinnerIndex keeps pointing at a
		// real source.
		if (position != accounts.size() + 1) {
			actionBarSpinnerIndex = position;
		}
		
		if (!spinnerWork) {
			invalidateOptionsMenu();
		} else {
			cotent_size = 0;
			selectedFolderID = "";
			
			CloudType type = CloudType.Init;
			// Choosing a Drive account saves it as the current user account, which the Drive
			// callbacks and token fetch read back. The Init type, used for the add-cloud entry,
			// does not switch the folder view.
			if (position == 0) {		
				type = CloudType.None;					
			} else if (position == accounts.size() + 1) {
				type = CloudType.Init;
				cloudServicePick();				
			} else{
				hideMenuState = false;	
				
				PickerAccount account = accounts.get(position-1);
				if (account.getCloudType() == CloudType.Drive.value()) {
					Tool.saveUserAccount(this, account.getAccountName());
					type = CloudType.Drive;
				} else if (account.getCloudType() == CloudType.Facebook.value()) {
					type = CloudType.Facebook;
				}
			}
			if (folderControlView != null && type != CloudType.Init) {
				folderControlView.switchToCloudType(type);
			}
			invalidateOptionsMenu();
		}
	}
	/**
	 * In the Tool.isCNSku() build, a titled action bar with up navigation is used. Elsewhere the
	 * bar uses list navigation with ActionBarSpinnerAdapter and navigationListener, plus a custom
	 * view for the MICROFILM app style and a transparent icon.
	 */
	private void setupActionBarSpinner() {
		if(Tool.isCNSku()){
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowHomeEnabled(false);
			setTitle(R.string.select_photos);
		}else{
			String[] ss = { getResources().getString(R.string.my_photo), getResources().getString(R.string.facebook), "Google Drive" };

			spinnerAdapter = new ActionBarSpinnerAdapter(this,"MySpinner");

			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			getActionBar().setListNavigationCallbacks(spinnerAdapter, navigationListener);
			ActionBar actionBar = getActionBar();
			// In the MICROFILM style, a custom left-aligned view is shown with its extra_new image
			// hidden.
			if (Tool.getAppStyle() == Tool.MICROFILM_STYLE) {
				ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.MATCH_PARENT, Gravity.LEFT);
				View view = LayoutInflater.from(this).inflate(R.layout.picker_actionbar_layout, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.extra_new);
				imageView.setVisibility(View.GONE);
				actionBar.setCustomView(view, params);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				actionBar.setDisplayShowCustomEnabled(true);
			}
			spinnerAdapter.notifyDataSetChanged();				
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowHomeEnabled(true);
			getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		}				
	}

	/**
	 * Forwards every spinner selection to selectSpinnerIndex, including ones fired by setAccounts
	 * and setSelectedNavigationItem.
	 */
	private ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {		
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			selectSpinnerIndex(itemPosition);
			return true;
		}
	};

	/**
	 * With NEXT_INTENT present, the files are forwarded to the activity named by the ClassName and
	 * ActivityName extras instead of returned. The target must exist and be exported, otherwise
	 * the result is RESULT_CANCELED. When either name is missing, the result is also
	 * RESULT_CANCELED.
	 */
	private void goToNextActivity(String[] pathes) {
		// Without NEXT_INTENT, the paths go back to the caller as RESULT_OK. When it is present,
		// this activity starts the named component itself and finishes without setting a result.
		if (extraBundle != null && extraBundle.containsKey(NEXT_INTENT)) {
			Tool.log("Finish download and have next intent, size " + pathes.length);
			String next = extraBundle.getString("ActivityName", null);
			String className = extraBundle.getString("ClassName", null);
			Intent data = new Intent();
			if (className != null && next != null) {
				// The component is checked through the PackageManager before launching.
				if (!isExportedActivity(new ComponentName(className, next))) {
					Tool.log("Next activity is not available: " + className + "/" + next);
					setResult(RESULT_CANCELED);
					finish();
					return;
				}
				data.setClassName(className, next);
			} else {
				Tool.log("Next activity name is missing");
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			// The launch extras are reused, so the caller's keys pass through, with FILE_PATH
			// replaced by a string array of the final local paths.
			extraBundle.putStringArray(FILE_PATH, pathes);
			data.putExtras(extraBundle);
			startActivity(data);
			finish();
		} else {
			Tool.log("Finish download with no next intent, size " + pathes.length);
			Intent data = new Intent();
			if (extraBundle == null) {
				extraBundle = new Bundle();
			}
			extraBundle.putStringArray(FILE_PATH, pathes);
			data.putExtras(extraBundle);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Looks the component up with no flags. A missing component gives false, and so does one that
	 * is not exported.
	 */
	private boolean isExportedActivity(ComponentName component) {
		try {
			ActivityInfo info = getPackageManager().getActivityInfo(component, 0);
			return info != null && info.exported;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Loads Facebook data. It hides the grid, registers the data listener and checks availability
	 * when online, then shows any cached albums at once. Fresh results arrive later through
	 * fbDataCenterListener.
	 */
	private void updateFacebookData() {
		showNoDataHint(true, true);
		SmartImageView.cancelAllTasks();
		if (Tool.checknetworkStatus(PickerActivity.this, false)) {
			// Check is facebook available and get login
			FBDataCenter.defaultChenter().setFBDataCenterListenetr(fbDataCenterListener);
			FBDataCenter.defaultChenter().isFBAvailable(PickerActivity.this);
		}

		// With no cached albums, the no-items text appears only when offline. Online, the hint
		// stays text-free until the listener reports.
		ArrayList<FBAlbum> albums = FBDataCenter.defaultChenter().getAlbumList();
		if (albums != null && albums.size() > 0) {
			folderControlView.setFBAlbums(albums);
		} else {
			if (!Tool.checknetworkStatus(PickerActivity.this, true)) {
				showNoDataHint(true, false);
			}
		}
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				gridViewScrollComplete(false);
			}
		});
	}

	/**
	 * Shows at most one non-dimming, cancelable loading dialog. A second call while one is showing
	 * does nothing.
	 */
	private void showLoadingDialog() {
		if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
			return;
		}
		ringProgressDialog = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		ringProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		ringProgressDialog.setCancelable(true);
		ringProgressDialog.setMessage(getResources().getText(R.string.cloud_loading));
		// Cancelling it while the content is hidden shows the loading text in the grid's place, so
		// the screen is not left blank.
		ringProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(hideUIFlag && noItemText != null){
					noItemText.setVisibility(View.VISIBLE);
					noItemText.setText(R.string.cloud_loading);
				}
			}
		});

		ringProgressDialog.show();
	}

	/**
	 * Dismisses and drops the loading dialog. Returns true only if one was showing.
	 */
	private boolean hideLoadingDialog() {
		// Hide progress dialog
		boolean hide = false;
		if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
			ringProgressDialog.dismiss();
			ringProgressDialog = null;
			hide = true;
		}
		return hide;
	}

	/**
	 * Starts an endlessly rotating action view on the refresh item, after a 100 ms delay.
	 * refreshAnimating stops a second start. With no refresh item the flag is still set, and
	 * stopRotateRefreshButton only clears it.
	 */
	private void rotateRefreshButton() {
		Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
        	@Override
        	public void run() {
        		if (!refreshAnimating) {
        			if (refreshItem != null) {
        				LayoutInflater m_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        				ImageView iv = (ImageView)m_inflater.inflate(R.layout.iv_refresh, null);
        				Animation rotation = AnimationUtils.loadAnimation(PickerActivity.this, R.anim.rotate_refresh);
        				rotation.setRepeatCount(Animation.INFINITE);
        				iv.startAnimation(rotation);
        				refreshItem.setActionView(iv);
        			}
        			refreshAnimating = true;
        		}
        	}
        }, 100);
	}

	/**
	 * Clears the animation and action view, then resets the flag. Does nothing when no spin was
	 * started.
	 */
	private void stopRotateRefreshButton() {
		if (refreshAnimating) {
			if (refreshItem != null) {
				View view = refreshItem.getActionView();
				if (view != null) {
					view.clearAnimation();
					refreshItem.setActionView(null);
				}
			}
			refreshAnimating = false;
		}
	}

	/**
	 * Menu refresh. Local data reloads the folders behind a loading dialog. Facebook saves the
	 * check state, clears caches and forces an update. Drive forces its data center to update
	 * unless it is already loading, which shows a Loading toast. Both cloud branches need a
	 * working network.
	 */
	private void forceRefreshFolders() {
		SmartImageView.cancelAllTasks();
		if (folderControlView != null) {
			if (folderControlView.getCurrentCloudType() == CloudType.None) {
				if (localImageAdapter != null) {
					localImageAdapter.setImageData(new ArrayList<String>());
				}
				showLoadingDialog();
				folderControlView.refresh();
			} else if (folderControlView.getCurrentCloudType() == CloudType.Facebook) {
				if (Tool.checknetworkStatus(this, true)) {
					// Folder check states are stored before the caches are cleared, ahead of the
					// update.
					folderControlView.storeCheckstate();
					Tool.clearCacheIfNecessary(this);
					FBAlbum.clearCache(this);
					SmartImageView.cancelAllTasks();
					if (fbImageGridAdapter != null) {
						fbImageGridAdapter.setFBAlbum(new FBAlbum());
						fbImageGridAdapter.notifyDataSetChanged();
					}
					// Read facebook album data
					FBDataCenter.defaultChenter().setFBDataCenterListenetr(fbDataCenterListener);
					FBDataCenter.defaultChenter().isFBAvailable(this);
					FBDataCenter.defaultChenter().forceUpdateData();
				}
			} else if (folderControlView.getCurrentCloudType() == CloudType.Drive) {
				String account = Tool.restoreUserAccount(this);
				DriveDataCenter driveCenter = DriveDataCenter.getDriveManager(account);
				if (driveCenter != null) {
					driveCenter.setContext(this);
				}
				if (driveCenter != null && driveCenter.getIsLoading()) {
					showErrorToast("Loading...");
				} else if (Tool.checknetworkStatus(this, true)) {
					if (driveCenter != null)
						driveCenter.forceUpdateData(PickerActivity.this, driveDataListener);
				}
			}
		}
	}
}
