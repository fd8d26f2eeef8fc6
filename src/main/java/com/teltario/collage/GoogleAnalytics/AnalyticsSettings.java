/*
 * Looks up a Settings.System field by reflection and uses the key it holds to read and watch one
 * system setting. get resolves the key. getEnableAsusAnalytics reads that setting as an integer,
 * and registerContentObserver and unregisterContentObserver attach or detach a ContentObserver for
 * it. All four methods catch every exception, so a failure reads as disabled or does nothing.
 */
package com.teltario.collage.GoogleAnalytics;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;

public class AnalyticsSettings {

    public static boolean getEnableAsusAnalytics(Context context){
    	boolean enable = false;		
    	try{
    		// A missing setting defaults to 0, so it reads as disabled; any value other than 1 is
    		// disabled too.
    		enable = Settings.System.getInt(context.getContentResolver(), get("ASUS_ANALYTICS") , 0) == 1;
    	}catch(Exception e){
    		enable = false;
    	}
    	return enable;
    }
    
    
    public static void registerContentObserver(Context context, ContentObserver observer){
    	try{
    		// get returns an empty string only when the field exists but holds null; that case is
    		// logged and registration is skipped.
    		if(get("ASUS_ANALYTICS").equals("")){
    			Log.w("AsusTracker", "NoregisterContentObserver");
    		}else{
				// notifyForDescendants is false, so only changes to this exact setting URI reach
				// the observer.
				context.getContentResolver().registerContentObserver(Settings.System
							.getUriFor(get("ASUS_ANALYTICS")), false, observer);
    		}
    	}catch(Exception e){
    		
    	}
    }
    
    public static void unregisterContentObserver(Context context, ContentObserver observer){
    	try{
    		if(get("ASUS_ANALYTICS").equals("")){
    			Log.w("AsusTracker", "NOunregisterContentObserver");
    		}else{
				// Detaching needs no key: the resolver removes the observer from whatever URI it
				// was registered on.
				context.getContentResolver().unregisterContentObserver(observer);
    		}
    	}catch(Exception e){
    		
    	}
    	
    }
    
    // Reads a field of Settings.System by reflection; devices without it keep the default.
    public static String get(String key){
    	String devices_ID = "NONE_ASUS_DEVICE";
    	try{
    		Class systemClass = Class.forName("android.provider.Settings$System");
    		Field field = systemClass.getDeclaredField(key);
    		field.setAccessible(true) ;
    		// The static field is read with a null instance; a non-String value makes the cast
    		// throw, and the catch keeps the default.
    		devices_ID =  (String) field.get(null);
    		if(devices_ID == null)
    			devices_ID = "";
    	}catch(Exception e){
    		
    	}
    	
    	return devices_ID;
    }
}
