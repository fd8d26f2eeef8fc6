/*
 * Keeps one process-wide adapter for the font list, built by the first getInstance call that has
 * lists and dropped by clear. getView shows each font's name and the selected floating view's text
 * in that font, and tints the row at currentSelect. Lookups between typefaces and names rely on
 * both lists sharing positions. setActivity must be called when another activity shows the list,
 * because inflation, colours and the sample text all come from the stored activity.
 */
package com.teltario.collage.floatingview;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltario.collage.app.AbstractCollageActivity;
import com.teltario.collage.R;

import java.util.List;

public class FontAdapter extends BaseAdapter {

	/**
	 * Static, so it outlives any single activity; clear releases it along with its lists.
	 */
	private static FontAdapter sInstance;
	private LayoutInflater mInflater;
	private int currentSelect = -1;
	private List<Typeface> typefaceList;
	private List<String> typefaceNameList;

	private AbstractCollageActivity mActivity;

	private FontAdapter(AbstractCollageActivity activity,
			List<Typeface> setTypefaceList,
			List<String> setTypefaceNameList) {
		mActivity = null;
		if (mActivity == null) {
			mActivity = activity;
		}

		mInflater = LayoutInflater.from(activity);
		this.typefaceList = setTypefaceList;
		this.typefaceNameList = setTypefaceNameList;
	}

	public static synchronized FontAdapter getInstance(
			AbstractCollageActivity activity, List<Typeface> setTypefaceList,
			List<String> setTypefaceNameList) {
		// Later calls return the existing instance and ignore their arguments.
		if (sInstance == null) {
			sInstance = new FontAdapter(activity, setTypefaceList,
					setTypefaceNameList);
		}
		return sInstance;
	}

	public static synchronized FontAdapter getInstance() {
		// Returns null before the first build and after clear.
		return sInstance;
	}

	public static synchronized void clear() {
		if (sInstance != null) {
			sInstance.mInflater = null;
			// The lists are held by reference, so the lists the caller supplied are emptied too.
			sInstance.typefaceList.clear();
			sInstance.typefaceNameList.clear();
			sInstance = null;
		}
	}

	/**
	 * Rebinds the shared adapter to the activity now showing it, with that activity's inflater.
	 */
	public void setActivity(AbstractCollageActivity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
	}

	public static void update() {
		if (sInstance != null) {
			// Invalidated rather than changed, so the list view drops its current rows.
			sInstance.notifyDataSetInvalidated();
		}
	}

	@Override
	public int getCount() {
		return typefaceList.size();
	}

	@Override
	public Object getItem(int position) {
		return typefaceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setCurrentSelect(int index) {
		currentSelect = index;
	}

	public Typeface getTypeface(int index) {
		return typefaceList.get(index);
	}

	public Typeface getTypeface(String typefaceName) {
		int index = typefaceNameList.indexOf(typefaceName);
		// An unknown name gives null instead of an exception.
		return (index >= 0) ? typefaceList.get(index) : null;
	}

	public String getTypefaceName(int index) {
		return typefaceNameList.get(index);
	}

	public String getTypefaceName(Typeface typeface) {
		// The typeface must be in the list; if it is not, indexOf gives -1 and the name lookup
		// throws.
		return typefaceNameList.get(typefaceList.indexOf(typeface));
	}

	public int getPosition(Typeface typeface) {
		return typefaceList.indexOf(typeface);
	}

	private class ViewHolder {

		TextView fontName;
		TextView content;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the root layout params from the cell layout are not
			// applied.
			convertView = mInflater.inflate(R.layout.font_cell, null);
			holder = new ViewHolder();
			holder.fontName = (TextView) convertView.findViewById(R.id.fontname);
			holder.content = (TextView) convertView.findViewById(R.id.content);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Typeface typeface = typefaceList.get(position);
		String typefaceName = typefaceNameList.get(position);

		FloatingView fv = mActivity.getCurrentSelectedFloatingView();

		// Starts empty so rows still show the font name when no floating view is selected.
		String text_content = "";
		if (fv != null) {
			text_content += fv.getTextView().getText().toString();
		}
		holder.fontName.setText(typefaceName);
		holder.fontName.setTypeface(typeface);
		holder.content.setText(text_content);
		holder.content.setTypeface(typeface);

		// The selected font uses text_font_p in both text views; every other row uses text_font_n.
		if (position == currentSelect) {
			holder.fontName.setTextColor(mActivity.getResources().getColor(
					R.color.text_font_p));
			holder.content.setTextColor(mActivity.getResources().getColor(
					R.color.text_font_p));
		} else {
			holder.fontName.setTextColor(mActivity.getResources().getColor(
					R.color.text_font_n));
			holder.content.setTextColor(mActivity.getResources().getColor(
					R.color.text_font_n));
		}
		return convertView;
	}

}
