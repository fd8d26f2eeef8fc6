/*
 * Adapts share items to rows that show each app's icon and label, and reuses row views through a
 * holder kept in the view tag.
 */
package com.teltario.collage.share;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.collage.R;

import java.util.ArrayList;

public class ShareListAdapter  extends ArrayAdapter<ShareItem> {

	Activity mContext;
	ArrayList<ShareItem> mShareItemList;
	
	public ShareListAdapter(Activity context, ArrayList<ShareItem> shareItemList){
		// The built-in layout only satisfies the superclass constructor; getView inflates its own
		// row layout.
		super(context, android.R.layout.simple_expandable_list_item_1, shareItemList);
		mContext = context;
		mShareItemList = shareItemList;
	}
		
	@Override
	public View getView(int position, View view, ViewGroup parent){
		
		ViewHolder viewHolder;
		View rowView = view;
        
        // A row is inflated only when there is no view to recycle; the holder caches both child
        // views so recycled rows skip findViewById.
        if(rowView == null){
        	viewHolder = new ViewHolder();
        	LayoutInflater inflator = mContext.getLayoutInflater();
        	rowView = inflator.inflate(R.layout.single_share_item, null, true);
        	viewHolder.iv = (ImageView) rowView.findViewById(R.id.share_item_icon);
        	viewHolder.tv = (TextView) rowView.findViewById(R.id.share_item_title);
        	rowView.setTag(viewHolder);
        }
        else{
        	viewHolder = (ViewHolder) rowView.getTag();
        }
        // Reads from the list passed in, so rows follow the caller's order and any later change to
        // that list.
        viewHolder.iv.setImageDrawable(mShareItemList.get(position).icon);
        viewHolder.tv.setText(mShareItemList.get(position).appName);
        return rowView;
	}
	
	static class ViewHolder{
		
		ImageView iv; 
		TextView  tv;
	}
}
