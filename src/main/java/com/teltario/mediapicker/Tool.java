/*
 * Static helpers for a media picker: they keep picker state in the private "PickerData"
 * SharedPreferences file, hold process-wide settings in static fields, decode down-sampled
 * bitmaps, check connectivity and clear a disk cache. Every preference read and write opens that
 * same file by name, and every write uses commit, so it is stored synchronously. saveImageData
 * stamps "dataTimeStamp", which needUpdate later compares against one hour. One AlertDialog is
 * reused across connectivity checks until notifyFinishPicker drops it. setDisplayMetrics must run
 * before decodeSampledBitmapFromResource, which reads the stored metrics without a null check.
 */
package com.teltario.mediapicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class Tool {

	public static String TAG = "PhotoPicker";
	/**
	 * Only log() checks this flag; logHeap writes to the log whatever its value.
	 */
	public static boolean DEBUG = true;
	
	/**
	 * Stays null until setDisplayMetrics is called.
	 */
	private static DisplayMetrics displayMetrics = null;
	
	/**
	 * Raw column width in pixels; getColumnWidth returns it unchanged and getGridItemSize returns
	 * 80% of it.
	 */
	private static int gridImageSize = 100;
	public static boolean allowMultiSelect = false;
	public static boolean isFX = false;
	public static String appName = "Facebook";
	
	/**
	 * Codes returned by getAppStyle.
	 */
	public static int COLLAGE_STYLE = 1;
	public static int MICROFILM_STYLE = 2;
	
	/**
	 * Starts at Long.MAX_VALUE, so isSmallMemoryDevice is false until setTotalMemory stores a real
	 * value.
	 */
	public static long totalMemory = Long.MAX_VALUE;
	
	public static int NUMBER_OF_CORES = 4;
	public static int MAX_PHOTO_COUNT = 30;
	
	public static void setDisplayMetrics(DisplayMetrics dm){
		Tool.displayMetrics = dm;
	}
	
	public static DisplayMetrics getDisplayMetrics(){
		return Tool.displayMetrics;
	}
	
	/**
	 * Matches a bare extension, case-insensitively and without a leading dot: "JPG" gives true,
	 * ".jpg" gives false, and null gives false.
	 */
	public static boolean checkFileIsImage(String fileExtection){
		
		String[] imageExtections = {"png","jpg","jpeg"};
		
		boolean isImage = false;
		if ( fileExtection != null ){
			for (int i = 0 ; i < imageExtections.length ; i++){
				if (fileExtection.equalsIgnoreCase(imageExtections[i]) ){
					isImage = true;
					return isImage;
				}
			}
		}
		return isImage;
	}
	
	
	public static void saveImageData(Context context , List<HashMap<String,String>> data){
		Gson gson = new Gson();
		// Serializes using the list's runtime class.
		String jsonString = gson.toJson(data, data.getClass());
		SharedPreferences sharedPreferences = context.getSharedPreferences("PickerData", Context.MODE_PRIVATE);
		sharedPreferences.edit().putString("imageData", jsonString).commit();
		
		// Stamping here makes needUpdate report false for the next hour.
		Tool.saveDataUpdatedTime(context);
		
		log("Save image data");
	}
	
	public static  List<HashMap<String,String>> restoreImageData(Context context){
		
		List<HashMap<String,String>> data = null;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("PickerData", Context.MODE_PRIVATE);
		String jsonString = sharedPreferences.getString("imageData", "");
		
		// A missing key yields the "" default, so null is returned when nothing was saved, while a
		// saved empty list comes back as an empty list.
		if (jsonString.equalsIgnoreCase("")){
			data = null;
		}else{
			Gson gson = new Gson();
			// The anonymous TypeToken subclass keeps the full generic type, so Gson builds
			// HashMap<String,String> entries rather than its own default map type.
			Type stringStringMap = new TypeToken<List<HashMap<String, String>>>(){}.getType();
			data = gson.fromJson(jsonString, stringStringMap);
			
			log("Restore image data");
		}
		
		return data;
		
	}
	
	/**
	 * Checks only whether any string is stored; a saved empty list ("[]") counts as not empty.
	 */
	public static boolean isImageDataEmpty(Context context){
		boolean isEmpty = false;
		SharedPreferences sharedPreferences = context.getSharedPreferences("PickerData", Context.MODE_PRIVATE);
		String jsonString = sharedPreferences.getString("imageData", "");
		if (jsonString.equalsIgnoreCase("")){
			isEmpty = true;
		}
		return isEmpty;
	}
	
	public static void saveUserAccount(Context context , String account){
		SharedPreferences sharedPreferences = context.getSharedPreferences("PickerData", Context.MODE_PRIVATE);
		sharedPreferences.edit().putString("userAccount", account).commit();
	}
	
	public static String restoreUserAccount(Context context){
		String account = null;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("PickerData", Context.MODE_PRIVATE);
		account = sharedPreferences.getString("userAccount", "");
		
		// A stored empty account reads back as null, the same as a missing one.
		if ( account.equalsIgnoreCase("")){
			account = null;
		}
		
		return account;
		
	}
	
	/**
	 * Removes the key, while clearAccountData overwrites the token with ""; both read back as null
	 * through the restore methods.
	 */
	public static void clearUserAccount(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences("PickerData", Context.MODE_PRIVATE);
		sharedPreferences.edit().remove("userAccount").commit();
	}
	
	public static void saveAccessToken(Context context , String accessToken){
		SharedPreferences sharedPreferences = context.getSharedPreferences("PickerData", Context.MODE_PRIVATE);
		sharedPreferences.edit().putString("accessToken", accessToken).commit();
	}
	
	public static String restoreAccessToken(Context context){
		String accessToken = null;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("PickerData", Context.MODE_PRIVATE);
		accessToken = sharedPreferences.getString("accessToken", "");
		
		if ( accessToken.equalsIgnoreCase("")){
			accessToken = null;
		}
		
		return accessToken;
		
	}
	
	public static void clearAccountData(Context context){
		// Clear only accessToken , do not remove whole settings
		SharedPreferences sharedPreferences = context.getSharedPreferences("PickerData", Context.MODE_PRIVATE);
		sharedPreferences.edit().putString("accessToken", "").commit();
		
	}

	
	public static void saveDataUpdatedTime(Context context){
		long prevEventTime = System.currentTimeMillis();
		SharedPreferences sharedPreferences = context.getSharedPreferences("PickerData", Context.MODE_PRIVATE);
		sharedPreferences.edit().putLong("dataTimeStamp", prevEventTime).commit();
		
		Tool.log("Save timeStamp " + prevEventTime );
	}
	
	
	/**
	 * Returns the milliseconds since the last stamp; for example, a stamp of 1000 and a current
	 * time of 5000 give 4000. A missing stamp reads as 0 and returns Long.MAX_VALUE, so callers
	 * treat the data as stale.
	 */
	public static long getDataTimestampDifference(Context context , boolean update){
		
		long now = System.currentTimeMillis();
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("PickerData", Context.MODE_PRIVATE);
		long prev = sharedPreferences.getLong("dataTimeStamp", 0);
		
		// The new stamp is written after prev was read, so the value returned still measures the
		// old gap.
		if (update)
			sharedPreferences.edit().putLong("dataTimeStamp", now).commit();
		
		return (prev == 0)? Long.MAX_VALUE : (now - prev);
	}
	
	public static boolean needUpdate(Context context){
		
		long updateInterval = AlarmManager.INTERVAL_HOUR;
		
		long timedifference = getDataTimestampDifference(context,false);
		
		// The check is strictly greater than one hour (3,600,000 ms). A missing stamp gives
		// Long.MAX_VALUE and therefore true, and the stamp itself is never reset here.
		if ( timedifference > updateInterval){
			return true;
		}else{
			return false;
		}
	}
	
	
	
	public static void log(String msg){
		
		if (Tool.DEBUG){
			Log.d(TAG, msg);
		}
		
		
	}
	
	// For Decode bitmap
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,int reqHeight) {
		// A value of 1 means no down-sampling; null options return it unchanged.
		int inSampleSize = 1;
		
		if ( options == null )
			return inSampleSize;
		
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;

		// Example: a 4000x3000 image with a 360x360 request gives halves of 2000x1500. The loop
		// doubles the value to 2, 4 and 8 while 1500/n stays above 360, then stops at 187, so the
		// result is 8 and the decode is about 500x375.
		if (height > reqHeight || width > reqWidth) {

		final int halfHeight = height / 2;
		final int halfWidth = width / 2;

		// Calculate the largest inSampleSize value that is a power of 2 and keeps both
		// height and width larger than the requested height and width.
		while ((halfHeight / inSampleSize) > reqHeight&& (halfWidth / inSampleSize) > reqWidth) {
			inSampleSize *= 2;
		}
		}

		return inSampleSize;
	}

    public static Bitmap decodeFile(String path, BitmapFactory.Options opts) {
        return BitmapFactory.decodeFile(path, opts);
    }

    public static Bitmap decodeSampledBitmapFromResource(String strPath) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With only bounds requested, decodeFile fills outWidth and outHeight without allocating
        // pixels and returns null.
        options.inJustDecodeBounds = true;
        
        Bitmap bitmapResource = BitmapFactory.decodeFile(strPath, options);
        
        // Calculate inSampleSize
        options.inSampleSize = Tool.calculateInSampleSize(options, 
        												Tool.getDisplayMetrics().widthPixels/3, 
        												Tool.getDisplayMetrics().widthPixels/3);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // This second pass does the real decode and may still return null for a file that cannot
        // be decoded.
        bitmapResource = BitmapFactory.decodeFile(strPath, options);
        
		return bitmapResource;
    }
    
    /**
     * Builds a string of 0 to 9 characters with codes from 32 to 127, using a new Random on each
     * call.
     */
    public static String random(){
    
        Random generator = new Random();
        StringBuilder randomStringBuilder = new StringBuilder();
        int randomLength = generator.nextInt(10);
        char tempChar;
        for (int i = 0; i < randomLength; i++){
                tempChar = (char) (generator.nextInt(96) + 32);
                randomStringBuilder.append(tempChar);
        }
        return randomStringBuilder.toString();

}
    
    
    
    /**
     * Built with the first context that needed it and kept until notifyFinishPicker sets it back
     * to null.
     */
    private static AlertDialog networkDialog = null;
    /**
     * Returns the connectivity result whether or not a dialog is shown.
     */
    public static boolean checknetworkStatus(Context context , boolean showDialog){

	    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = false;
	    
	    if ( currentNetworkInfo != null && currentNetworkInfo.isConnected() ){
	    	isConnected = true;
	    }else{
	    	isConnected = false;
	    }
	        
	    if (showDialog && !isConnected ){
	    	if ( networkDialog == null){
	    		// On the first failure the dialog is built and shown at once; its button only
	    		// closes it.
	    		networkDialog = new AlertDialog.Builder(context)
		        .setMessage( context.getText(R.string.no_network_connection))
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                //Do nothing
		            }
		        }
		        )
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .show();
	    	}else if ( context instanceof Activity ){
	    		Activity activity = (Activity) context;
	    		// Reshows the dialog only through an Activity that is not finishing, and never
	    		// shows it twice at once.
	    		if ( !activity.isFinishing() && !networkDialog.isShowing()){
	    			networkDialog.show();
	    		}
	    	}
	    }
	    
	    return isConnected;	    
    }
    
    public static void setAllowMultiSelect(boolean allow){
    	Tool.allowMultiSelect = allow;
    }
    
    
    public static boolean getAllowMultiSelect(){
    	return Tool.allowMultiSelect;
    }
    
    public static void setIsFX(boolean yes){
    	Tool.isFX = yes;
    }
    
    
    public static boolean getIsFX(){
    	return Tool.isFX;
    }
    
    public static void setAppName(String name){
    	Tool.appName = name;
    }
    
    public static String getAppName(){
    	return Tool.appName;
    }
    
    public static void setGridItemSize(int size){
    	gridImageSize = size;
    }
    
    public static int  getGridItemSize(){
    	// Example: a size of 100 gives 80, truncated toward zero.
    	return (int) (gridImageSize*0.8);
    }
    
    public static int getColumnWidth(){
    	return gridImageSize;
    }
    

    public static int dpTopx(Context context , int dp){
    	Resources r = context.getResources();
    	// Example: 16 dp at density 2.0 gives 32 px, with the fraction dropped by the int cast.
    	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, r.getDisplayMetrics());
    }
    

	public static void clearCacheIfNecessary(Context context){
		
		long now = System.currentTimeMillis();
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("PickerData", Context.MODE_PRIVATE);
		long time = sharedPreferences.getLong("clearCacheTimeStamp", 0);
		
		// The first call only records the time, so no clear can happen until a later call.
		if ( time == 0 ){
			time = now;
			sharedPreferences.edit().putLong("clearCacheTimeStamp", now).commit();
		}
		
		long updateInterval = AlarmManager.INTERVAL_DAY;
	
		// Clears once more than a day has passed. The stamp is reset as soon as the clear starts,
		// not when it finishes, because clearCache runs asynchronously.
		if ( (now-time) > updateInterval ){
			Tool.clearCache(context);
			sharedPreferences.edit().putLong("clearCacheTimeStamp", now).commit();
		}
	}
	
	
	public static void clearCache(final Context context){
		// Deletion runs on a new thread so the caller is not blocked by file I/O.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Tool.log("Clear PhotoPicker cache");
				try{
					// Any exception, including a null external cache directory, is swallowed, so a
					// failed clear is silent.
					String diskCachePath = context.getExternalCacheDir().getAbsolutePath()+"/picker_image_cache/";
					File dir = new File(diskCachePath);
					if ( dir != null && dir.isDirectory()){
						Tool.deleteDir(dir);
						// The directory is recreated after deletion so the cache path exists
						// again.
						dir.mkdirs();
					}
				}catch(Exception e){
				}
			}
			
		});
		
		t.start();
		
	}
	
	/**
	 * Deletes depth-first and stops at the first child that fails, leaving the rest in place; a
	 * plain file is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it
	    return dir.delete();
	}
	
    @SuppressLint("UseValueOf")
	public static void logHeap() {
        // Dividing by 1048576 converts bytes to megabytes.
        final Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/new Double((1048576));
        final Double available = new Double(Debug.getNativeHeapSize())/1048576.0;
        final Double free = new Double(Debug.getNativeHeapFreeSize())/1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        Log.d(TAG, "debug. =================================");
        Log.d(TAG, "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
        // The Runtime values are divided as longs before being wrapped, so they print as whole
        // megabytes with ".00".
        Log.d(TAG, "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory()/1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory()/1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory()/1048576)) +"MB free)");
    }
    
    
	public static void storeCapturePhotoPath(Context context , String capturePath){
		SharedPreferences sharedPreferences = context.getSharedPreferences("PickerData", Context.MODE_PRIVATE);
		sharedPreferences.edit().putString("CapturePhotoPath", capturePath).commit();
	}
	
	public static String restoreCapturePhotoPath(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences("PickerData", Context.MODE_PRIVATE);
		// Returns "" when nothing is stored, unlike the account and token readers, which map "" to
		// null.
		return sharedPreferences.getString("CapturePhotoPath", "");
	}
    
	public static int getAppStyle(){
		
		// If allow multiselect or isFx=true , apply choose style
		if ( getAllowMultiSelect() )
			return COLLAGE_STYLE;
		else{
			if ( isFX){
				return COLLAGE_STYLE;
			}else{
				return MICROFILM_STYLE;
			}
		}
			
	}
	
	
	public static boolean isCNSku(){
		
		// AsusSystemProperties.get never returns null, so toLowerCase is safe here and the null
		// checks below always pass. The method returns true if either lowercased value starts with
		// either prefix.
		String sku = AsusSystemProperties.get("ro.build.asus.sku").toLowerCase();
		String productName = AsusSystemProperties.get("ro.product.name").toLowerCase();
		
		if ( sku != null && productName != null && 
				(sku.startsWith("cn") 
				|| sku.startsWith("cucc") 
				|| productName.startsWith("cn")
				|| productName.startsWith("cucc") )
				){
			return true;
		}else{
			return false;
		}
	}
	
	public static boolean isAsusDevice(){
		String sku = AsusSystemProperties.get("ro.build.asus.sku");
		// A missing property comes back as an empty string
		if ( sku != null && !sku.isEmpty() ){
			return true;
		}else{
			return false;
		}
	}
    
	
    public static void notifyFinishPicker(){
    	// Dismissing and dropping the dialog makes the next failed check build a new one with a
    	// fresh context.
    	if ( networkDialog != null && networkDialog.isShowing() ){
    		networkDialog.dismiss();
    	}
    	networkDialog = null;
    }
    
    
    // It is define set ram size
    public static void setTotalMemory(long totRam){
    	final long Kb = 1024;
    	final long Mb = Kb * 1024;
    	final long Gb = Mb * 1024;

    	double d = totRam / Gb;
    	// The raw value is stored unchanged; only isSmallMemoryDevice reads it.
    	Tool.totalMemory = totRam; 
    }
    
    public static boolean isSmallMemoryDevice(){
    	// True when the stored value is below 1,000,000,000.
    	return totalMemory < 1000000000;
    }
    
    
    /**
     * Reads platform system properties through reflection on
     * android.os.SystemProperties.get(String).
     */
    public static class AsusSystemProperties {
    	 
        public static String get(String key) {
            String prop = null;
    		try {
    			Class<?> clazz = Class.forName("android.os.SystemProperties");
    			Method method = clazz.getDeclaredMethod("get", String.class);
    			// The method is static, so it is invoked with a null receiver.
    			prop = (String)method.invoke(null, key);
    		} catch (Exception e) {
    		}
    		// Any failure, such as a missing class or denied access, ends here as "", so callers
    		// never receive null.
    		prop = (prop == null)?"":prop;
            return prop;
        }
    }
    
    
	public static void setNumberOfCore(int cores){
		// Stored without validation.
		NUMBER_OF_CORES = cores;
	}
	
	public static int getNumberOfCore(){
		return NUMBER_OF_CORES;
	}

	
	public static void setMAXPhotoCount(int count){
		// Stored without validation; the default is 30.
		MAX_PHOTO_COUNT = count;
	}
	
	public static int getMAXPhotoCount(){
		return MAX_PHOTO_COUNT;
	}
    
}
