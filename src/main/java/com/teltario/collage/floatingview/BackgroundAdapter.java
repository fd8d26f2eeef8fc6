/*
 * Shows square swatches from a list of ints that are either colour values or drawable resource
 * ids, depending on the view type. getView reuses cells through a holder kept as the view tag and
 * paints each swatch according to the type. The cell at currentSelect is sized from the inside
 * dimension and every other cell from the outside one. setCurrentSelect, setData and addColor only
 * change state, so the caller has to trigger the redraw.
 */
package com.teltario.collage.floatingview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.teltario.collage.R;

import java.util.List;

public class BackgroundAdapter extends BaseAdapter {
	private List<Integer> items;
	private LayoutInflater mInflater;
	/**
	 * -1 matches no position, so no cell is highlighted until setCurrentSelect is called.
	 */
	private int currentSelect = -1;
	Context mContext;
	private int mType;

	public BackgroundAdapter(Context context, List<Integer> backgroundList,
			int viewType) {
		mInflater = LayoutInflater.from(context);
		this.items = backgroundList;
		this.mContext = context;
		mType = viewType;
	}

	/**
	 * A null list is ignored. Otherwise the current list is emptied before the reference is
	 * replaced, so the list object passed in earlier ends up empty.
	 */
	public void setData(List<Integer> backgroundList, int viewType) {
		if (backgroundList == null)
			return;
		items.clear();
		items = backgroundList;
		mType = viewType;
	}

	public int getType() {
		return mType;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setCurrentSelect(int index) {
		currentSelect = index;
	}

	public void addColor(Integer color) {
		items.add(color);
	}

	public boolean isColorExist(Integer color) {
		return items.contains(color);
	}

	private class ViewHolder {
		View backgroundview;
		View colorview_background;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating against the parent without attaching gives the cell the parent's layout
			// params. The holder stored as the tag lets recycled cells skip findViewById.
			convertView = mInflater.inflate(R.layout.color_cell, parent, false);
			holder = new ViewHolder();
			holder.colorview_background = convertView
					.findViewById(R.id.colorview_background);
			holder.backgroundview = convertView.findViewById(R.id.colorview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A type other than the two handled below skips painting, so a recycled cell keeps
		// whatever background it already had.
		int item = items.get(position);

		// type 1: items are colors, type 2: items are drawable resources
		switch (mType) {
		case 1:
			holder.backgroundview.setBackgroundColor(item);
			break;
		case 2:
			holder.backgroundview.setBackgroundResource(item);
			break;
		}

		if (position == currentSelect) {
			// Both sides use the same dimension, so the swatch is square and centred in its
			// RelativeLayout cell. The selected cell gets the inside size.
			holder.backgroundview
					.setLayoutParams(new RelativeLayout.LayoutParams(
							mContext.getResources()
									.getDimensionPixelSize(
											com.teltario.collage.R.dimen.collage_photo_colorbtn_inside_width),
							mContext.getResources()
									.getDimensionPixelSize(
											com.teltario.collage.R.dimen.collage_photo_colorbtn_inside_width)));
			((RelativeLayout.LayoutParams) holder.backgroundview
					.getLayoutParams())
					.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Only the first cell toggles its extra background view: it is shown when that cell is
			// selected and hidden otherwise.
			if (position == 0) {
				holder.colorview_background.setVisibility(View.VISIBLE);
			}
		} else {
			holder.backgroundview
					.setLayoutParams(new RelativeLayout.LayoutParams(
							mContext.getResources()
									.getDimensionPixelSize(
											com.teltario.collage.R.dimen.collage_photo_colorbtn_outside_width),
							mContext.getResources()
									.getDimensionPixelSize(
											com.teltario.collage.R.dimen.collage_photo_colorbtn_outside_width)));
			((RelativeLayout.LayoutParams) holder.backgroundview
					.getLayoutParams())
					.addRule(RelativeLayout.CENTER_IN_PARENT);
			if (position == 0) {
				holder.colorview_background.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}

}
