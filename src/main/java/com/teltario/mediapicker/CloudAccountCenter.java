/*
 * Keeps one process-wide list of linked cloud accounts, holding Drive accounts by name and at most
 * one Facebook entry, and stores it as JSON in shared preferences. Loading restores the saved list
 * and keeps only entries that still match an account on the device; syncAccounts also writes the
 * filtered list back. addAccount skips duplicates, appends, sorts by cloud type and saves on a
 * background thread, then tells the listener on the main thread. setContext must come first,
 * because without a context the list stays empty and nothing is read or saved. The index helpers
 * return positions plus one, matching spinner rows where row 0 is the local entry.
 */
package com.teltario.mediapicker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.teltario.mediapicker.FolderView.CloudType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CloudAccountCenter {
	/**
	 * Created eagerly when the class loads, so its constructor always runs without a context.
	 */
	static CloudAccountCenter accountCenter = new CloudAccountCenter();
	private Context context = null;
	/**
	 * The same list object is handed out by getAccountList, so callers see later additions until a
	 * reload replaces it.
	 */
	private ArrayList<PickerAccount> availableAccounts = null;  
	
	public interface CloudAccountCenterListenetr {
		void accountSaveFinished();
	}
	private CloudAccountCenterListenetr listener = null;
	
	private CloudAccountCenter() {
		// The context is still null here, so this always produces an empty list.
		availableAccounts = getAccountList(false);
	}
	
	public void setContext(Context _context) {
		context = _context;
		// The list is reloaded only when it is empty; a non-empty list is kept even when a new
		// context arrives.
		if (availableAccounts == null || availableAccounts.size() <=0)
			availableAccounts = getAccountList(false);
	}
	
	public static CloudAccountCenter defaultChenter() {
		return accountCenter;
	}
	
	public ArrayList<PickerAccount> getAccountList() {
		return availableAccounts;
	}
	
	public ArrayList<PickerAccount> syncAccounts() {
		return getAccountList(true);
	}
	
	public void setCloudAccountCenterListenetr(CloudAccountCenterListenetr l) {
		listener = l;
	}
	
	/**
	 * restoreBack set to true writes the filtered list back to storage, dropping saved entries
	 * whose device account is gone.
	 */
	private ArrayList<PickerAccount> getAccountList(boolean restoreBack) {
		ArrayList<PickerAccount> _availableAccounts = new ArrayList<PickerAccount>();
		if (context != null) {
			// keep only the saved accounts that still exist on the device
			AccountManager accountManager = AccountManager.get(context);
			Account[] accountList = accountManager.getAccounts();
			ArrayList<PickerAccount> restoreAccount = restoreAccount();

			if (restoreAccount != null && restoreAccount.size() > 0) {
				for (PickerAccount account : restoreAccount) {
					
					boolean isMatch = false;
					// A Facebook entry matches any device account of the Facebook login type,
					// whatever its name. A Drive entry needs a Google account with the same name,
					// compared without case.
					if (account.cloudType == CloudType.Facebook
							.value()) {
						for(Account accountInSystem : accountList) {
							if (accountInSystem.type
									.equalsIgnoreCase("com.facebook.auth.login"))
								isMatch = true;
						}
					} else if (account.cloudType == CloudType.Drive.value()) {
						for(Account accountInSystem : accountList) {
							if (accountInSystem.type
									.equalsIgnoreCase("com.google")
									&& accountInSystem.name
											.equalsIgnoreCase(account.getAccountName())) {
								isMatch = true;
							}
						}
					}
					
					if (isMatch)
						_availableAccounts.add(account);
				}
			}
			if(restoreBack)
				saveAccounts(_availableAccounts);
		} 
		// The field is replaced even without a context, which leaves an empty list; callers
		// holding the old list keep their old copy.
		availableAccounts = _availableAccounts;
		
		return availableAccounts;
	}
	
	public ArrayList<PickerAccount> addAccount(String accountName, CloudType type) {
		// Facebook is deduplicated by type alone and Drive by type plus name, ignoring case. Other
		// types are always added. On a duplicate, the list is returned unchanged and nothing is
		// saved.
		if (type == CloudType.Facebook) {
			for (PickerAccount account : availableAccounts) {
				if (account.getCloudType() == type.value())
					return availableAccounts;
			}
		} else if (type == CloudType.Drive) {
			for (PickerAccount account : availableAccounts) {
				if (account.getCloudType() == type.value() && account.getAccountName().equalsIgnoreCase(accountName) )
					return availableAccounts;
			}
		}
		
		PickerAccount account = new PickerAccount();
		account.setAcountName(accountName);
		account.setCloudType(type.value());
		availableAccounts.add(account);
		
		// rearrange the order
		Collections.sort(availableAccounts, new Comparator<PickerAccount>() {
            @Override
            public int compare(PickerAccount a1, PickerAccount a2) {
        		return Integer.valueOf(a2.getCloudType()).compareTo(a1.getCloudType());
            }
        });
		saveAccounts(availableAccounts);
		
		return availableAccounts;
	}
	
	private void saveAccounts(final ArrayList<PickerAccount> savedAccount) {
		
		if (context != null) {
			// The list is copied so that the background thread serializes the accounts as they
			// were at this call, even if the shared list changes later.
			final ArrayList<PickerAccount> snapshot = new ArrayList<PickerAccount>(savedAccount);
			new Thread(new Runnable(){
				@Override
				public void run() {
					SharedPreferences share = context.getSharedPreferences(
							"PickerAccountCenter", Context.MODE_PRIVATE);
					
					Type targetType = new TypeToken<ArrayList<PickerAccount>>(){}.getType();
					Gson gson = new Gson();
					String json = gson.toJson(snapshot, targetType);
					
			        if (json != null) {
			            // commit writes synchronously, which is acceptable here because this runs
			            // on a worker thread.
			            share.edit().putString("Accounts", json).commit();
			            // The listener is read once into a local, so the posted callback uses the
			            // listener that was set when the save finished.
			            final CloudAccountCenterListenetr l = listener;
			            if (l != null) {
			            	new Handler(Looper.getMainLooper()).post(new Runnable() {
			            		@Override
			            		public void run() {
			            			l.accountSaveFinished();
			            		}
			            	});
			            }
			        }
				}
			}).start();
			
		}
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<PickerAccount> restoreAccount() {
		ArrayList<PickerAccount> availableAccounts = new ArrayList<PickerAccount>();
		if (context != null) {
			SharedPreferences share = context.getSharedPreferences(
					"PickerAccountCenter", Context.MODE_PRIVATE);
			String accounts = share.getString("Accounts", null);
			
			if (accounts != null) {
				try {
					Gson gson = new Gson();
					Type targetType = new TypeToken<ArrayList<PickerAccount>>(){}.getType();
					// Gson can return null for JSON that holds a null value, which is replaced by
					// an empty list. Malformed JSON throws, and the empty list created above is
					// kept.
					availableAccounts = gson.fromJson(accounts, targetType);
					if (availableAccounts == null)
						availableAccounts = new ArrayList<PickerAccount>();
				} catch(Exception e) {
				}
			}
		} 
		return availableAccounts;
	}
	
	
	/**
	 * Gson serializes these two private fields by their names, so renaming them would stop saved
	 * accounts from being restored.
	 */
	public static class PickerAccount {
		private String accountName;
		private int cloudType;
		public void setCloudType(int type) {
			this.cloudType = type;
		}
		public void setAcountName(String name) {
			this.accountName = name;
		}
		public int getCloudType() {
			return cloudType;
		}
		public String getAccountName() {
			return accountName;
		}
	}

	/**
	 * Returns a 1-based position, or -1 when no Facebook account is linked; for example [Drive a,
	 * Facebook] gives 2.
	 */
	public int getFBIndex() {
        for (int i = 0; i < availableAccounts.size(); i++ ) {
        	PickerAccount account = availableAccounts.get(i);
        	if(account.getCloudType() == CloudType.Facebook.value()) {
        		return i+1;
        	}
        }
        return -1;
	}
	
	/**
	 * Scans from the end, and the remaining count is itself the 1-based position of the last Drive
	 * entry; for example [Facebook, Drive a, Drive b] gives 3. Returns -1 when there is no Drive
	 * entry.
	 */
	public int getLastDriveIndex() {
		int count = availableAccounts.size();
		while(count > 0) {
			PickerAccount account = availableAccounts.get(count-1);
			if(account.getCloudType() == CloudType.Drive.value()) {
        		return count;
        	}
			count--;
		}
        return -1;
	}
	
	
	/**
	 * Matches Drive entries by name without case and returns the 1-based position, or -1 when
	 * there is no match.
	 */
	public int getIndexOfDriveAccount(String name) {
		for (int index = 0; index < availableAccounts.size(); index++ ) {
        	PickerAccount account = availableAccounts.get(index);
        	if(account.getCloudType() == CloudType.Drive.value()
        			&& account.getAccountName().equalsIgnoreCase(name)) {
        		return index+1;
        	}
        }
	    return -1; 
	}
	
	public boolean isGoogleAccountInList(String name) {
		if (availableAccounts != null) {		
			for(PickerAccount account : availableAccounts) {
				if(account.getCloudType() == CloudType.Drive.value()
	        			&& account.getAccountName().equalsIgnoreCase(name))
					return true;
			}		
		}
		return false;
	}
}
