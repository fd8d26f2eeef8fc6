/*
 * Shows collage templates as grids in a ViewPager and, once one is tapped, opens a photo picker
 * for that template's image count, then starts TemplateActivity with the chosen photos. In FX mode
 * there is one page and the picked photo first goes through an FX activity; otherwise there are
 * three pages: festival, normal and birthday. Each page's fragment builds its grid adapter on an
 * AsyncTask kept in mAdapterResumeTasks by tab type, and that task is cancelled when the view or
 * the activity is destroyed. The picked template index, FX name, pre-FX photo and tab are saved
 * and restored across recreation. onPause stops thumbnail drawing and evicts the adapter cache,
 * and onResume turns drawing back on and rebinds the visible grid cells.
 */
package com.teltario.collage.template;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.R;
import com.teltario.collage.ui.BitmapRecycledProtectedImageViewForTemplatePicker;
import com.teltario.collage.util.AsyncTaskUtil;
import com.teltario.collage.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateMultiPickerActivity extends FragmentActivity {
	public static final String EXTRA_FX = "EXTRA_FX";
	/**
	 * The value equals the "INTENT_TEMPLATE_INDEX" key written into the TemplateActivity intent,
	 * and it also keys the template index in the saved-state bundle.
	 */
	public static final String EXTRA_TEMPLATE_INDEX = "INTENT_TEMPLATE_INDEX";
	public static final String EXTRA_PHOTO_BEFORE_FX = "EXTRA_PHOTO_BEFORE_FX";
	public static final String EXTRA_SELECTED_TAB = "EXTRA_SELECTED_TAB";
	/**
	 * Request code for the FX step; the photo picker uses request code 100, and onActivityResult
	 * branches on these two codes.
	 */
	public static final int REQUEST_FX = 291;
	
	private ViewPager mViewPager;
	/**
	 * Set only when an FX-mode grid item is tapped; when it is non-empty, a picker result goes
	 * through the FX activity instead of straight to TemplateActivity.
	 */
	private String mSelectedTemplateFX;
	private int mSelectedTemplateIndex;
	/**
	 * First picked photo, kept so it can be sent with the FX result or preselected when the FX
	 * step does not return RESULT_OK.
	 */
	private String mPhotoPathBeforeFX;
	private int mSelectedTab;
	/**
	 * Orientation and smallest width read in onCreate, compared in onConfigurationChanged.
	 */
	private int mOldOrientation;
	private int mOldSmallestScreenWidthDp;
	
	//////////// Observe Fragment /////////////
	private static final String GRDIVIEW_ADAPTER_TAG = "GRDIVIEW_ADAPTER_TAG";
	/**
	 * Pending adapter tasks keyed by tab type. onCreateView cancels any earlier task for a type
	 * before storing the new one, so at most one per type is kept, and a finished task removes its
	 * own entry.
	 */
	private SparseArray<AdapterResumeTask> mAdapterResumeTasks = new SparseArray<AdapterResumeTask>();
	
	// Maps a grid position to the template index among all templates with the same image count.
	private int transferPositionToIndex(int gridIndex, TemplateMultiPickerAdapter adapter) {
		// Templates with one image count are numbered festival first, then normal, then birthday,
		// and each branch adds the sizes of the groups before the grid's own group to its rank
		// inside that group. Example: with 2 festival and 4 normal 3-image templates, a birthday
		// cell preceded by one other 3-image cell gets 2 + 4 + 1 = 7.
		int retVal = 0;
		
		if(adapter.mIsFx) {
			int postion = gridIndex;
			// FX entries store their index among non-festival templates; adding the festival count
			// for the same image count (0 if none) moves it past the festival group.
			retVal = adapter.mFXTemplateIndexWithoutFestivals.get(postion);
			int imageCount = adapter.mTemplateImageCount.get(postion);
			retVal += adapter.mImageCountToFestivalTemplateCount.get(imageCount, 0);
		} else if(adapter.mIsFestival) {
			int imgCount = adapter.mTemplateImageCount.get(gridIndex);
			// Counting earlier positions with the same image count gives the rank, e.g. counts
			// [2,3,2] at position 2 give 1.
			while(--gridIndex >= 0) {
				if(adapter.mTemplateImageCount.get(gridIndex) == imgCount) {
					retVal += 1;
				}
			}
		} else if(adapter.mIsBirthday) {
			int imgCount = adapter.mTemplateImageCount.get(gridIndex);
			// The grid is found by the tag set in MagazineFragment.onCreateView. A page with no
			// view now returns null, and a grid whose task has not finished has no adapter, so
			// both cases fall back to computing the count.
			GridView gView = (GridView) mViewPager.findViewWithTag(GRDIVIEW_ADAPTER_TAG + 0);
			TemplateMultiPickerAdapter adp = null;

			if(gView != null)
				adp = (TemplateMultiPickerAdapter) gView.getAdapter();
			
			if(adp != null) {
				for(int i = adp.mTemplateImageCount.size(); --i >= 0;) {
					if(adp.mTemplateImageCount.get(i) == imgCount) {
						retVal += 1;
					}
				}
			} else {
				// Fallback: the festival group's size is the length of the festival template list
				// for this image count.
				retVal = FestivalTemplatesUtils.getFestivalTemplatesWithCurrentOnTop(this, imgCount).length;
			}
			
			gView = (GridView) mViewPager.findViewWithTag(GRDIVIEW_ADAPTER_TAG + 1);
			adp = null;

			if(gView != null)
				adp = (TemplateMultiPickerAdapter) gView.getAdapter();
			
			if(adp != null) {
				for(int i = adp.mTemplateImageCount.size(); --i >= 0;) {
					if(adp.mTemplateImageCount.get(i) == imgCount) {
						retVal += 1;
					}
				}
			} else {
				// Without the normal tab's adapter, normal templates are counted from the asset
				// JSON for this image count: entries with no "birthday" key and an empty
				// "festival" value. A read error is only logged and keeps what was counted so far.
				String templateFilePath = TemplateJSONParser.getTemplatesFilePath(imgCount);
				JSONArray templates = TemplateJSONParser.readAssetFile(getAssets(), templateFilePath);
				
				if(templates != null) {
					try {
						int len = templates.length();
						for(int i = 0; i < len; ++i) {
							JSONObject templateObj = templates.getJSONObject(i);
							
							String festivalFilePath = templateObj.getString("festival");
							
							if(!templateObj.has("birthday") && 
									(festivalFilePath == null || festivalFilePath.length() == 0)) {
								++retVal;
							}
						}
					} catch(Exception e) {
						Log.d("TEST", e.toString(), e);	
					}
				}
			}
			
			// Own rank inside the birthday group, added after the festival and normal counts.
			while(--gridIndex >= 0) {
				if(adapter.mTemplateImageCount.get(gridIndex) == imgCount) {
					retVal += 1;
				}
			}
		} else {
			// Normal tab: festival group size from tab 0, then the rank among earlier cells with
			// the same image count.
			int imgCount = adapter.mTemplateImageCount.get(gridIndex);
			GridView gView = (GridView) mViewPager.findViewWithTag(GRDIVIEW_ADAPTER_TAG + 0);
			TemplateMultiPickerAdapter adp = null;

			if(gView != null)
				adp = (TemplateMultiPickerAdapter) gView.getAdapter();
			
			if(adp != null) {
				for(int i = adp.mTemplateImageCount.size(); --i >= 0;) {
					if(adp.mTemplateImageCount.get(i) == imgCount) {
						retVal += 1;
					}
				}
			} else {
				retVal = FestivalTemplatesUtils.getFestivalTemplatesWithCurrentOnTop(this, imgCount).length;
			}
			
			while(--gridIndex >= 0) {
				if(adapter.mTemplateImageCount.get(gridIndex) == imgCount) {
					retVal += 1;
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Handles taps on one page's grid; the grid is passed in because the index math needs that
	 * page's adapter.
	 */
	private final class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		private GridView gridView;
		
		public MyOnItemClickListener(GridView gridView) {
			this.gridView = gridView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TemplateMultiPickerAdapter adapter = (TemplateMultiPickerAdapter) this.gridView.getAdapter();
			if(adapter != null) {
				
				// The index and FX name are stored in fields because the picker result only reads
				// these fields, not the tapped cell.
				mSelectedTemplateIndex = transferPositionToIndex(position, adapter);
				
				if(adapter.mIsFx)
					mSelectedTemplateFX = adapter.mTemplateFX.get(position);

				int imgCount = adapter.mTemplateImageCount.get(position);
				// A template with no images opens no picker.
				if(imgCount > 0) {
					Intent i = Utils.getBasePickerIntent(TemplateMultiPickerActivity.this, imgCount);
					startActivityForResult(i, 100);
				}
			}
		}
	}

	/**
	 * One pager page: its TAB_TYPE argument picks the adapter kind and forms the grid's tag.
	 */
	public static final class MagazineFragment extends Fragment {
		public static final String TAB_TYPE = "TAB_TYPE";
		private GridView gridView;
		private int type;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			TemplateMultiPickerActivity activity = (TemplateMultiPickerActivity) getActivity();
			View rootView = inflater.inflate(
					R.layout.magazine_picker, container, false);
			
			// Missing argument falls back to TAB_NORMAL; the FX pager always passes 0.
			type = getArguments().getInt(TAB_TYPE, TAB_NORMAL);
			gridView = (GridView) rootView.findViewById(R.id.picker_magazine_container);
			// This tag lets transferPositionToIndex and onResume find the grid by tab type through
			// the pager.
			gridView.setTag(GRDIVIEW_ADAPTER_TAG + type);
			
			gridView.setNumColumns(getResources().getInteger(R.integer.magazine_picker_grid_column));
			gridView.setOnItemClickListener(activity.new MyOnItemClickListener(gridView));

			boolean useFX = activity.getIntent().getBooleanExtra(EXTRA_FX, false);
			AdapterResumeTask adapterResumeTask = activity.new AdapterResumeTask(useFX, type, gridView);
			// A recreated view for the same type cancels the earlier build so its late adapter is
			// never set on a stale grid.
			AdapterResumeTask oldTask = activity.mAdapterResumeTasks.get(type);
			if(oldTask != null) {
				oldTask.cancel(true);
			}
			activity.mAdapterResumeTasks.put(type, adapterResumeTask);
			AsyncTaskUtil.executeInParallel(adapterResumeTask);
			
			return rootView;
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			TemplateMultiPickerActivity activity = (TemplateMultiPickerActivity) getActivity();
			// Cancels a build still running for this view and destroys the adapter already set,
			// since the grid that would hold it is gone.
			AdapterResumeTask oldTask = activity.mAdapterResumeTasks.get(type);
			if(oldTask != null) {
				oldTask.cancel(true);
			}
			
			activity.mAdapterResumeTasks.remove(type);
			
			TemplateMultiPickerAdapter adapter = (TemplateMultiPickerAdapter) this.gridView.getAdapter();
			if(adapter != null) {
				adapter.destroy();
			}
			
			gridView = null;
		}
	}
	
	/**
	 * Single page of type 0; the task sets the festival flag only when FX is off, so this page
	 * builds an FX adapter.
	 */
	private final class FxPagerAdapter extends FragmentStatePagerAdapter {
		public FxPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = new MagazineFragment();
			Bundle args = new Bundle();
			args.putInt(MagazineFragment.TAB_TYPE, i);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(R.string.modern);
		}
	}

	/**
	 * Page positions equal the TAB_ constants, so the position passed as TAB_TYPE is also the tab
	 * type.
	 */
	private final class MagazinePagerAdapter extends FragmentStatePagerAdapter {
		public MagazinePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = new MagazineFragment();
			Bundle args = new Bundle();
			args.putInt(MagazineFragment.TAB_TYPE, i);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return NUM_OF_TABS;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String retVal = "";
			switch (position) {
			case TAB_FESTIVAL:
				retVal = getString(R.string.special_days);
				break;
			case TAB_NORMAL:
				retVal = getString(R.string.modern);
				break;
			case TAB_BIRTHDAY:
				retVal = getString(R.string.birthday);
				break;
			}
			return retVal;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Picker result: "FilePath" holds the picked paths.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			if (data != null) {
				String[] all_path = data
						.getStringArrayExtra("FilePath");
				
				if(mSelectedTemplateFX == null || mSelectedTemplateFX.length() <= 0) {
					// Without an FX name, only paths whose files still exist are passed to
					// TemplateActivity.
					ArrayList<String> fileList = new ArrayList<String>();

					for (String path : all_path) {
						File file = new File(path);
						if (file.exists()) {
							fileList.add(path);
						}

					}

					Intent i = new Intent();
					i.putExtra("INTENT_TEMPLATE_INDEX",
							mSelectedTemplateIndex);
					// Passes on the picker's "MaxLimit", or 7 when it did not set one.
					i.putExtra("MaxLimit", data.getIntExtra(
							"MaxLimit", 7));
					i.setClass(TemplateMultiPickerActivity.this.getApplicationContext(),
							TemplateActivity.class);
					i.putStringArrayListExtra("CollageStringPathArray", fileList);
					startActivity(i);
				} else {
					if(all_path != null && all_path.length > 0) {
						// With an FX name, only the first picked photo goes to the FX activity.
						mPhotoPathBeforeFX = all_path[0];
						
						// Start FX activity here.
						Utils.startFxActivityForResult(TemplateMultiPickerActivity.this,
								mSelectedTemplateFX, mPhotoPathBeforeFX, null);
					}
				}
			}
		} else if(requestCode == REQUEST_FX) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					ArrayList<String> fileList = new ArrayList<String>();
					// The FX result is a content URI, turned into a file path for
					// TemplateActivity.
					fileList.add(Utils.getMediaItemPathFromProvider(this,
							data.getData().toString()));
					
					Intent i = new Intent();
					i.putExtra("INTENT_TEMPLATE_INDEX",
							mSelectedTemplateIndex);
					i.putExtra("MaxLimit", 1);
					// FX extras are added only when this activity was started in FX mode.
					if(getIntent().getBooleanExtra(EXTRA_FX, false)) {
						i.putExtra(EXTRA_FX, mSelectedTemplateFX);
						i.putExtra(EXTRA_PHOTO_BEFORE_FX, mPhotoPathBeforeFX);
					}
					i.setClass(TemplateMultiPickerActivity.this.getApplicationContext(),
							TemplateActivity.class);
					i.putStringArrayListExtra("CollageStringPathArray", fileList);
					startActivity(i);
				}
			} else {
				// Start MutliPicker for 1 photo.
				Intent i = Utils.getBasePickerIntent(TemplateMultiPickerActivity.this, 1);
				ArrayList<String> photoPath = new ArrayList<String>(1);
				photoPath.add(mPhotoPathBeforeFX);
				i.putStringArrayListExtra("FilePath", photoPath);
				startActivityForResult(i, 100);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// mOldOrientation is the orientation at creation. A change of orientation or of smallest
		// width since then recreates the activity.
		if((mOldSmallestScreenWidthDp != newConfig.smallestScreenWidthDp) ||
				(mOldOrientation != newConfig.orientation)) {
			recreate();
			return;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Configuration c = getResources().getConfiguration();
		// Baseline for onConfigurationChanged; a recreated activity reads it again.
		mOldOrientation = c.orientation;
		mOldSmallestScreenWidthDp = c.smallestScreenWidthDp;
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.magazine_picker_container);
		Resources res = getResources();
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(res.getText(R.string.select_a_template));
			
		boolean useFX = getIntent().getBooleanExtra(EXTRA_FX, false);
		
		mViewPager = (ViewPager) findViewById(R.id.magazine_pager);
		// FX mode has one page, so the tab strip is hidden and tab 0 selected.
		if(useFX) {
			mViewPager.setAdapter(new FxPagerAdapter(getSupportFragmentManager()));
			mViewPager.setCurrentItem(0);
			mSelectedTab = 0;
			
			findViewById(R.id.magazine_picker_tabstrip).setVisibility(View.GONE);
		} else {
			final int selectedTextColor = res.getColor(R.color.asus_collage_theme_color);
			
			mViewPager.setAdapter(new MagazinePagerAdapter(getSupportFragmentManager()));
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				
				@Override
				public void onPageSelected(int position) {
					// Child 1 of the strip is treated as the current page's title and gets the
					// theme color; every other text child is gray.
					mSelectedTab = position;
					
					PagerTabStrip strip = (PagerTabStrip) findViewById(R.id.magazine_picker_tabstrip);
					
					int cnt = strip.getChildCount();
					TextView v = null;
					
					for(int i = 0; i < cnt; ++i) {
						View child = strip.getChildAt(i);
						
						if(child instanceof TextView) {
							v = (TextView) child;
							
							if(i == 1) {
								v.setTextColor(selectedTextColor);
							} else {
								v.setTextColor(Color.GRAY);
							}
						}
					}
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {}
			});
			
			Calendar calendar = Calendar.getInstance();
			// Calendar.MONTH counts from 0, so 1 is added to get 1-12 for the festival check.
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int year = calendar.get(Calendar.YEAR);
			// Opens on the festival tab when a festival falls on today, else on the normal tab.
			if(FestivalTemplatesUtils.anyFestivalNow(TemplateMultiPickerActivity.this,
					month, day, year)) {
				mViewPager.setCurrentItem(TAB_FESTIVAL);
				mSelectedTab = TAB_FESTIVAL;
			} else {
				mViewPager.setCurrentItem(TAB_NORMAL);
				mSelectedTab = TAB_NORMAL;
			}
			
			// Current tab strip
			PagerTabStrip strip = (PagerTabStrip) findViewById(R.id.magazine_picker_tabstrip);
			strip.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					res.getDimension(R.dimen.magazine_picker_tab_textsize_sp));
			strip.setTabIndicatorColor(res.getColor(R.color.asus_collage_theme_color));
			strip.setGravity(Gravity.CENTER);
			strip.setBackgroundColor(res.getColor(R.color.asus_collage_background));
			strip.setDrawFullUnderline(true);
	
			// Same coloring as onPageSelected, applied once for the starting page.
			int cnt = strip.getChildCount();
			TextView v = null;
			
			for(int i = 0; i < cnt; ++i) {
				View child = strip.getChildAt(i);
				
				if(child instanceof TextView) {
					v = (TextView) child;
					
					if(i == 1) {
						v.setTextColor(selectedTextColor);
					} else {
						v.setTextColor(Color.GRAY);
					}
				}
			}
		}
		
		// Saved state overrides the starting tab chosen above and restores the pending selection.
		if(savedInstanceState != null) {
			mSelectedTemplateIndex = savedInstanceState.getInt(
					TemplateMultiPickerActivity.EXTRA_TEMPLATE_INDEX);
			mSelectedTemplateFX = savedInstanceState.getString(
					TemplateMultiPickerActivity.EXTRA_FX);
			mPhotoPathBeforeFX = savedInstanceState.getString(
					TemplateMultiPickerActivity.EXTRA_PHOTO_BEFORE_FX);
			mSelectedTab = savedInstanceState.getInt(EXTRA_SELECTED_TAB);
			mViewPager.setCurrentItem(mSelectedTab);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// sShouldDraw is cleared in onPause; when it is already true, nothing here runs.
		if(BitmapRecycledProtectedImageViewForTemplatePicker.sShouldDraw == false) {
			BitmapRecycledProtectedImageViewForTemplatePicker.sShouldDraw = true;
			final int pageCount = mViewPager.getChildCount();
			final int currentItem = mViewPager.getCurrentItem();
			
			// Pager child 0 is skipped. The current page's grid is rebound first so it repaints at
			// once.
			for(int i = 1; i < pageCount; ++i) {
				GridView gView = (GridView) mViewPager
						.getChildAt(i).findViewById(R.id.picker_magazine_container);
				
				if((GRDIVIEW_ADAPTER_TAG + currentItem).equals(gView.getTag())) {
					int cnt = gView.getChildCount();
					TemplateMultiPickerAdapter adp = 
							(TemplateMultiPickerAdapter)gView.getAdapter();
					View child;
					for(int j = 0; j < cnt; ++j) {
						child = gView.getChildAt(j);
						// Each visible cell's tag is used as its adapter position; getView refills
						// the cell in place.
						adp.getView((Integer)child.getTag(), child, null);
					}
					
					break;
				}
			}
			
			mViewPager.invalidate();
			
			Handler h = new Handler();
			// The other pages' grids are rebound in a posted Runnable, after the current page.
			h.post(new Runnable() {
				@Override
				public void run() {
					for(int i = 1; i < pageCount; ++i) {
						GridView gView = (GridView) mViewPager
								.getChildAt(i).findViewById(R.id.picker_magazine_container);
						
						if((GRDIVIEW_ADAPTER_TAG + currentItem).equals(gView.getTag())) {
							continue;
						}
						
						int cnt = gView.getChildCount();
						TemplateMultiPickerAdapter adp = 
								(TemplateMultiPickerAdapter)gView.getAdapter();
						View child;
						for(int j = 0; j < cnt; ++j) {
							child = gView.getChildAt(j);
							adp.getView((Integer)child.getTag(), child, null);
						}
					}
				}
			});
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AsusTracker.sendView(getApplicationContext(), this.getLocalClassName());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops template thumbnails from drawing and evicts the adapter cache while the activity
		// is not in front; onResume undoes the flag.
		BitmapRecycledProtectedImageViewForTemplatePicker.sShouldDraw = false;
		TemplateMultiPickerAdapter.evictAll();
		System.gc();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancels each pending adapter build so none sets an adapter after destruction.
		int size = mAdapterResumeTasks.size();
		for(int i = 0; i < size; ++i) {
			AdapterResumeTask task = mAdapterResumeTasks.valueAt(i);
			if(task != null) {
				task.cancel(true);
			}
		}
		mAdapterResumeTasks.clear();
		System.gc();
	}
	
	/**
	 * Builds a page's adapter off the main thread and sets it on that page's grid when done.
	 */
	private final class AdapterResumeTask extends AsyncTask<Void, Void, TemplateMultiPickerAdapter> {
		private boolean useFX;
		private int pagerIndex;
		private GridView gridView;
		
		public AdapterResumeTask(boolean useFX, int pagerIndex, GridView gridView) {
			this.useFX = useFX;
			this.pagerIndex = pagerIndex;
			this.gridView = gridView;
		}
		
		@Override
		protected TemplateMultiPickerAdapter doInBackground(Void... params) {
			TemplateMultiPickerAdapter adp = null;
			
			if(!isCancelled()) {
				// The festival and birthday flags are set only outside FX mode and only for their
				// own tab.
				adp = new TemplateMultiPickerAdapter(
						TemplateMultiPickerActivity.this, this.useFX,
						(this.useFX == false && this.pagerIndex == TAB_FESTIVAL),
						(this.useFX == false && this.pagerIndex == TAB_BIRTHDAY));
				// resume() runs here, in the background, before the adapter reaches the grid.
				adp.resume();
			}
			
			return adp;
		}
		
		@Override
		protected void onPostExecute(TemplateMultiPickerAdapter result) {
			gridView.setAdapter(result);
			// Removes its own entry; a cancelled task is removed by onDestroyView or onDestroy
			// instead.
			mAdapterResumeTasks.remove(this.pagerIndex);
			this.gridView = null;
		}
		
		@Override
		protected void onCancelled(TemplateMultiPickerAdapter result) {
			// An adapter built before cancellation is never set, so it is destroyed here.
			if(result != null) {
				result.destroy();
			}
			this.gridView = null;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys match those read back in onCreate.
		outState.putInt(TemplateMultiPickerActivity.EXTRA_TEMPLATE_INDEX, mSelectedTemplateIndex);
		outState.putString(TemplateMultiPickerActivity.EXTRA_FX, mSelectedTemplateFX);
		outState.putString(TemplateMultiPickerActivity.EXTRA_PHOTO_BEFORE_FX, mPhotoPathBeforeFX);
		outState.putInt(EXTRA_SELECTED_TAB, mSelectedTab);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The action-bar home button behaves like Back.
		case android.R.id.home:
			onBackPressed();
			break;
		}
		// Returns true for every item, including ids with no case.
		return true;
	}
	
	//////////////// Observe Fragment end ///////////////

	private static final int NUM_OF_TABS = 3;
	/**
	 * Page positions, also used as fragment tab types and grid-tag suffixes.
	 */
	private static final int TAB_FESTIVAL = 0;
	private static final int TAB_NORMAL = 1;
	private static final int TAB_BIRTHDAY = 2;

	private boolean mSwipeRefreshEnabled = true;

	/**
	 * Pulling the list down may refresh it only while the list is scrolled to its top.
	 */
	public void setSwipeRefreshEnabled(boolean enabled) {
		mSwipeRefreshEnabled = enabled;
	}
}
