/*
 * Lets the user choose a cloud service to add, and returns the choice to the caller as an int
 * extra under SELECT_CLOUD_SERVICE with RESULT_OK. Drive is always offered; Facebook is offered
 * only while no Facebook account is linked. Choosing Facebook finishes at once. Choosing Drive
 * opens the Google account picker, limited to accounts that are not yet linked, and the picked
 * name is saved through Tool before the activity finishes. onResume syncs the account center and
 * rebuilds the list when the number of linked accounts has changed.
 */
package com.teltario.mediapicker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.mediapicker.CloudAccountCenter.PickerAccount;
import com.teltario.mediapicker.FolderView.CloudType;
import com.google.android.gms.common.AccountPicker;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.ArrayList;
import java.util.List;

public class CloudListActivity extends Activity {

	public static final String SELECT_CLOUD_SERVICE = "selected_cloud_service";
	ListView listView;
	CloudItemAdapter adapter;				
	/**
	 * Request code that pairs the account picker launch with its handling in onActivityResult.
	 */
	private final static int DRIVE_REQUEST_ACCOUNT_PICKER = 800;
	/**
	 * Created only when Drive is tapped, so it can be null when the result arrives, hence the null
	 * check below.
	 */
	private GoogleAccountCredential mCredential; 

	@SuppressWarnings("deprecation")
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case DRIVE_REQUEST_ACCOUNT_PICKER:
                // A cancelled or failed pick is handled as back navigation rather than returning a
                // Drive result.
                if (resultCode == RESULT_OK) {
                	String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                	// Without an account name the activity stays open and sets no result.
                	if (accountName != null) {
                		Tool.saveUserAccount(this, accountName);
                		if(mCredential != null) {	                		
                			mCredential.setSelectedAccountName(accountName);
                		}
                		Intent intent = new Intent();
                    	Bundle extraBundle = new Bundle();
                    	// Only the service type goes back to the caller; the chosen account name
                    	// is passed on through Tool.saveUserAccount.
                    	extraBundle.putInt(SELECT_CLOUD_SERVICE, CloudType.Drive.value());
                    	intent.putExtras(extraBundle);
                		setResult(RESULT_OK, intent);
                		finish();
                	}                    	
                } else {
                	onBackPressed();
                }
                break;
            default:
                break;
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_list);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActionBar().setTitle(getResources().getText(R.string.add_cloud_title));
        getActionBar().setDisplayHomeAsUpEnabled(true);
	    getActionBar().setDisplayShowHomeEnabled(false);
        setTitle(R.string.select_photos);
        
        listView = (ListView) this.findViewById(R.id.cloud_list);
        
        ArrayList<String> items = new ArrayList<String>();
        items.add("Drive");

        // The context has to be set so that the account list is loaded before getFBIndex reads it.
        CloudAccountCenter.defaultChenter().setContext(this);
        // -1 means no Facebook account is linked, so Facebook is offered as a choice.
        if(CloudAccountCenter.defaultChenter().getFBIndex() == -1) {
        	items.add("Facebook");
        }        
        adapter = new CloudItemAdapter(this, R.layout.cloud_service_item, items);          
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
        	Bundle extraBundle = new Bundle();
			// Positions rely on Drive being added first and Facebook second; when Facebook is
			// hidden, only position 0 exists.
			if(position == 0) {
				ArrayList<String> scopes = new ArrayList<String>();
				// Requests access to the user's Drive files and to the app's own Drive data
				// folder.
				scopes.add("https://www.googleapis.com/auth/drive");
				scopes.add("https://www.googleapis.com/auth/drive.appdata");
				mCredential = GoogleAccountCredential.usingOAuth2(CloudListActivity.this, scopes);
				
				ArrayList<Account> allowableAccounts = new ArrayList<Account>();
				Account[] accounts = mCredential.getAllAccounts();
				
				// Google accounts that are already linked, compared by name without case, are left
				// out of the picker.
				for (Account account : accounts) {
					if (!CloudAccountCenter.defaultChenter().isGoogleAccountInList(account.name)) 
						allowableAccounts.add(account);
				}
				
				// Passes no preselected account, restricts the picker to the filtered accounts of
				// type "com.google", and always prompts the user, even when only one account is
				// available.
				Intent googleAccount = AccountPicker.newChooseAccountIntent(null,
						allowableAccounts, new String[] { "com.google" }, true,
						null, null, null, null);
				startActivityForResult(googleAccount, DRIVE_REQUEST_ACCOUNT_PICKER);
			}
			else if(position == 1) {
				extraBundle.putInt(SELECT_CLOUD_SERVICE, CloudType.Facebook.value());
				intent.putExtras(extraBundle);
	    		setResult(RESULT_OK, intent);
	    		finish();
			}
		}
	};
	
	private class CloudItemAdapter extends ArrayAdapter<String> {
		
		private List<String> items;
	    private int resource;
	    
		public CloudItemAdapter(Context context, int resource,
				List<String> objects) {
			super(context, resource, objects);
			
			this.items = objects;
			this.resource = resource;
		}
		
		public void setItems(List<String> items) {
			this.items = items;
			this.notifyDataSetChanged();
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        
			String cloudName = items.get(position);

			LinearLayout cloudItem;
	        // New rows wrap the inflated layout in a LinearLayout, so casting a recycled view back
	        // to LinearLayout holds for the rows this adapter creates.
	        if (convertView == null) {
	        	cloudItem = new LinearLayout(getContext());
		          LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		          li.inflate(resource, cloudItem, true);
	          } 
	        else {
	        	cloudItem = (LinearLayout) convertView;
	          }
	        
	        ImageView cloudIcon = (ImageView) cloudItem.findViewById(R.id.cloud_icon);
			TextView cloudTitle = (TextView) cloudItem.findViewById(R.id.cloud_name_label);
			
			// Icon and title are chosen by the label's text, ignoring case; any other label leaves
			// the row as inflated.
			if(cloudName.equalsIgnoreCase("Facebook")) {
				cloudTitle.setText(cloudName);
				cloudIcon.setImageResource(R.drawable.facebook_icon);
			} else if (cloudName.equalsIgnoreCase("Drive")) {
				cloudTitle.setText(cloudName);
				cloudIcon.setImageResource(R.drawable.drive_icon);
			}
	        		
	        return cloudItem;
	    } 
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action bar's up arrow behaves like the back button.
        case android.R.id.home:
                onBackPressed();
                return true;
        default:
                return super.onOptionsItemSelected(item);
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The whole sync is skipped when Tool.isCNSku() returns true.
		if ( !Tool.isCNSku() ) {
			CloudAccountCenter.defaultChenter().setContext(this);
			// The old count is read before syncAccounts replaces the center's list. The sync drops
			// accounts no longer on the device and saves the result, so a change in count means
			// the offered services may differ. For example, if the Facebook entry was dropped,
			// Facebook is offered again.
			int oldCount = CloudAccountCenter.defaultChenter().getAccountList().size();
			ArrayList<PickerAccount> accounts = CloudAccountCenter.defaultChenter().syncAccounts();
			int newCount = accounts.size();
			if (oldCount != newCount) {
				ArrayList<String> items = new ArrayList<String>();
		        items.add("Drive");
		        CloudAccountCenter.defaultChenter().setContext(this);
		        if(CloudAccountCenter.defaultChenter().getFBIndex() == -1) {
		        	items.add("Facebook");
		        }
		        // A new adapter is built instead of changing the old one, and it is attached only
		        // if the list view exists.
		        adapter = new CloudItemAdapter(this, R.layout.cloud_service_item, items);
		        
		        if (listView != null) {
		        	listView.setAdapter(adapter);
		        }
			}
		}
	}
}
