/*
 * Shows a palette of colour ints as swatches in an adapter-backed list or grid. getView paints
 * each cell with its colour and sizes it as a square: the inside dimension when it is the current
 * selection, the outside dimension otherwise. The list is held by reference, so addColor changes
 * the caller's list. setCurrentSelect only stores the index, which takes effect at the next
 * getView.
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

public class ColorAdapter extends BaseAdapter {
	private List<Integer> items;
	private LayoutInflater mInflater;
	/**
	 * -1 matches no position, so no swatch is enlarged until an index is set.
	 */
	private int currentSelect = -1;
	Context mContext;

	public ColorAdapter(Context context, List<Integer> setColorList) {
		mInflater = LayoutInflater.from(context);
		this.items = setColorList;
		this.mContext = context;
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

	/**
	 * Compares by Integer equality, so a given ARGB value is found no matter how it was added.
	 */
	public boolean isColorExist(Integer color) {
		return items.contains(color);
	}

	private class ViewHolder {
		View colorview;
		View colorview_background;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.color_cell, parent, false);
			holder = new ViewHolder();
			holder.colorview_background = convertView
					.findViewById(R.id.colorview_background);
			holder.colorview = convertView.findViewById(R.id.colorview);
			// The holder kept as the tag lets a recycled cell skip the view lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		int color = items.get(position);

		holder.colorview.setBackgroundColor(color);

		// Fresh params are set on every call, so a recycled cell that was selected goes back to
		// the outside size.
		if (position == currentSelect) {
			holder.colorview.setLayoutParams(new RelativeLayout.LayoutParams(
					mContext.getResources().getDimensionPixelSize(
							com.teltario.collage.R.dimen.collage_photo_colorbtn_inside_width),
					mContext.getResources().getDimensionPixelSize(
							com.teltario.collage.R.dimen.collage_photo_colorbtn_inside_width)));
			((RelativeLayout.LayoutParams) holder.colorview.getLayoutParams())
					.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {
			holder.colorview.setLayoutParams(new RelativeLayout.LayoutParams(
					mContext.getResources().getDimensionPixelSize(
							com.teltario.collage.R.dimen.collage_photo_colorbtn_outside_width),
					mContext.getResources().getDimensionPixelSize(
							com.teltario.collage.R.dimen.collage_photo_colorbtn_outside_width)));
			((RelativeLayout.LayoutParams) holder.colorview.getLayoutParams())
					.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		return convertView;
	}

}
