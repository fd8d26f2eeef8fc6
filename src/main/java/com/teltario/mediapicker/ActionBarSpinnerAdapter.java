/*
 * Feeds an action bar spinner whose rows are a fixed "local photos" entry at position 0, one row
 * per linked cloud account at positions 1 to n, and a fixed "add cloud" entry at position n+1.
 * Every method maps a position to one of these three cases, and account rows read the account list
 * at position minus one. getView fills the collapsed row and reuses convertView. getDropDownView
 * always inflates a new row, using a two-line layout for Drive accounts. The list starts empty or
 * comes from the shared CloudAccountCenter, and setAccounts swaps it and redraws.
 */
package com.teltario.mediapicker;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.mediapicker.CloudAccountCenter.PickerAccount;
import com.teltario.mediapicker.FolderView.CloudType;

import java.util.ArrayList;

public class ActionBarSpinnerAdapter extends BaseAdapter {
	
	private Activity activity;
	private ArrayList<PickerAccount> accounts;
	private String title;
	private LayoutInflater inflater;
	private String[] spinners;
	
	/**
	 * This constructor starts with an empty account list, so the spinner shows only the two fixed
	 * rows until setAccounts is called.
	 */
	public ActionBarSpinnerAdapter(Activity context, String title, String[] listItems) {
		super();
		activity = context;
		this.title = title;
		spinners = listItems;
		accounts = new ArrayList<PickerAccount>();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}	
	
	public ActionBarSpinnerAdapter(Activity context, String title) {
		super();
		activity = context;
		this.title = title;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The context must be set before reading the list, because setContext reloads the saved
		// accounts when the cached list is empty. The list returned is the center's own object, so
		// accounts the center later adds to it also appear here, until the center replaces that
		// list.
		CloudAccountCenter.defaultChenter().setContext(activity);
		accounts = CloudAccountCenter.defaultChenter().getAccountList();
	}

	@Override
	public int getCount() {
		// Two fixed rows plus one per account; with 3 accounts the count is 5 and the "add new"
		// row sits at position 4.
		return accounts.size() + 2;
	}

	@Override
	public Object getItem(int position) {
		// Returns a type tag for the row, not the account object itself.
		if (position == 0)
			return "local";
		else if (position == accounts.size()+1)
			return "add new";
		else
			return "cloud";
	}

	@Override
	public long getItemId(int position) {
		long id = 0;
		if (position == 0) {
			id = "local".hashCode();
		} else if (position == accounts.size()+1) {
			id = "add new".hashCode();
		} else {
			PickerAccount account = accounts.get(position-1);
			id = account.hashCode();
		}
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView subTitleText = null;
		View rowView = convertView;
		
		// Recycled rows are reused as they are, and only the text and icon are overwritten below.
		if(rowView == null)
			rowView = inflater.inflate(R.layout.actionbar_spinner, null);
		
		subTitleText = (TextView) rowView.findViewById(R.id.label_spinner_subtitle);
		ImageView icon = (ImageView)rowView.findViewById(R.id.spinner_icon);
		
		if (position == 0) {
			subTitleText.setText(activity.getResources().getString(R.string.my_photo));
			// The icon is optional in this layout, so it is only set when the view exists.
			if (icon != null) {
				icon.setImageResource(R.drawable.asus_ic_my_picture);
			}
		} else if (position == accounts.size()+1) {
			subTitleText.setText(activity.getResources().getString(R.string.add_cloud_title));
			if (icon != null) {
				icon.setImageResource(R.drawable.asus_w_microfilm_ic_cloud);
			}
		} else {
			PickerAccount account = accounts.get(position-1);
			// Only Drive and Facebook types set text here; any other cloud type leaves the row as
			// inflated or recycled.
			if(account.getCloudType() == CloudType.Drive.value()) {
				subTitleText.setText(account.getAccountName());
				if (icon != null) {
					icon.setImageResource(R.drawable.drive_icon);
				}
			} else if(account.getCloudType() == CloudType.Facebook.value()) {
				subTitleText.setText("Facebook");
				if (icon != null) {
					icon.setImageResource(R.drawable.facebook_icon);
				}
			}
		}
		
		return rowView;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView titleText = null;
		TextView subTitleText = null;
		// convertView is ignored because rows may need any of three different layouts, so each
		// call inflates a fresh row.
		View rowView = null;		
		ImageView icon = null;
		if (position == 0) {	
			rowView = inflater.inflate(R.layout.actionbar_spinner_dropdown, null);
			titleText = (TextView) rowView.findViewById(R.id.label_spinner_dropdown);
			icon = (ImageView)rowView.findViewById(R.id.dropdown_icon);
			titleText.setText(activity.getResources().getString(R.string.my_photo));
			icon.setImageResource(R.drawable.asus_ic_my_picture);
		} else if (position == accounts.size()+1) {			
			rowView = inflater.inflate(R.layout.actionbar_spinner_dropdown, null);
			titleText = (TextView) rowView.findViewById(R.id.label_spinner_dropdown);
			icon = (ImageView)rowView.findViewById(R.id.dropdown_icon);
			icon.setImageResource(R.drawable.asus_w_microfilm_ic_cloud);
			// The divider is hidden on the "add cloud" row, which is always the last entry.
			View divider = rowView.findViewById(R.id.dropdown_line);
			titleText.setText(activity.getResources().getString(R.string.add_cloud_title));
			if (divider != null) {
				divider.setVisibility(View.GONE);
			}
		} else {
			PickerAccount account = accounts.get(position-1);
			if(account.getCloudType() == CloudType.Drive.value()) {
				// Drive rows use the two-line layout so that the account name can show under the
				// service name.
				rowView = inflater.inflate(R.layout.actionbar_spinner_dropdown_twoline, null);
				titleText = (TextView) rowView.findViewById(R.id.label_spinner_dropdown);
				subTitleText = (TextView) rowView.findViewById(R.id.label_subtitle_spinner_dropdown);
				icon = (ImageView)rowView.findViewById(R.id.dropdown_icon);
				icon.setImageResource(R.drawable.drive_icon);
				titleText.setText("Drive");
				subTitleText.setText(account.getAccountName());
			} else if(account.getCloudType() == CloudType.Facebook.value()) {
				rowView = inflater.inflate(R.layout.actionbar_spinner_dropdown, null);
				titleText = (TextView) rowView.findViewById(R.id.label_spinner_dropdown);
				icon = (ImageView)rowView.findViewById(R.id.dropdown_icon);
				icon.setImageResource(R.drawable.facebook_icon);
				titleText.setText("Facebook");
			}
		}
		return rowView;
	}	
	
	/**
	 * The adapter keeps the caller's list object, and notifyDataSetChanged makes the spinner
	 * recount and redraw its rows.
	 */
	public void setAccounts(ArrayList<PickerAccount> _accounts) {
		this.accounts = _accounts;
		notifyDataSetChanged();
	}
}
