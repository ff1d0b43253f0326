/*
 * Ties the push token to the user account on the app server and undoes that on sign-out.
 * Registration sends a PUT with the platform and token from a background thread, and stores the
 * token locally only if that call does not throw. Unregistration sends the same PUT with an empty
 * token on the caller's thread. It then wipes local state: the default preferences except the
 * rating flag, the image cache, a separate preferences file and two search-suggestion histories.
 */
package com.bridenia.mitmi.c2dm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;

import com.bridenia.lazylist.FileCache;
import com.bridenia.mitmi.Connection;

import java.util.HashMap;

/**
 * Utility class to manage push registration with the app server.
 */
public class DeviceRegistrar {

    public static final String STATUS_EXTRA = "Status";
    public static final int REGISTERED_STATUS = 1;
    public static final int AUTH_ERROR_STATUS = 2;
    public static final int UNREGISTERED_STATUS = 3;
    public static final int ERROR_STATUS = 4;
    /**
     * C2DMReceiver's constructor hands this to the base receiver.
     */
    public static final String SENDER_ID = "push-sender@mail.example";
    public static final String AUTH_PERMISSION_ACTION =
        "com.google.ctp.AUTH_PERMISSION";
    /**
     * Each method refills this from preferences before it builds the URL.
     */
    private static String userID = "";

    /**
     * Register the device token with the app server in a new thread
     *
     * @param context application's context.
     * @param deviceRegistrationID registration ID used to identify the device.
     *
     */
    public static void registerWithServer(final Context context, final String deviceRegistrationID) {
            
        // The work runs on a new thread, so the caller returns at once and any error is only
        // printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                	
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // With no stored user ID the path becomes user//push.
                    userID = prefs.getString("userID", "");
                    
                    HashMap<String, String> data = new HashMap<String, String>();
                    
                    data.put("platform", "ANDROID");
                    data.put("device_token", deviceRegistrationID);
                    
                    Connection.postMethod("https://api.server.example/AppServer/api/user/" + userID + "/push", data, "PUT", prefs );
                    
                    SharedPreferences settings = Prefs.get(context);
                    SharedPreferences.Editor editor = settings.edit();
                    
                    // The token is saved to the same default preferences that onUnregistered later
                    // reads, and only after postMethod returns.
                    editor.putString("deviceRegistrationID", deviceRegistrationID);
                    editor.commit();
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        
    }

    /**
     * Unregister the device from the app server and clear the local user data.
     * <p>
     * Called from {@link C2DMReceiver#onUnregistered(Context)}.
     */
    public static void unregisterWithServer(final Context context, final String deviceRegistrationID) {
                
        SharedPreferences settings = Prefs.get(context);
        
        SharedPreferences.Editor editor = settings.edit();
        
        userID = settings.getString("userID", "");
        
        HashMap<String, String> data = new HashMap<String, String>();
        
        data.put("platform", "ANDROID");
        // This is the same request as registration, but with an empty token.
        data.put("device_token", "" );
        
        try {
			// A failure is only printed, and the local wipe below still runs.
			Connection.postMethod("https://api.server.example/AppServer/api/user/" + userID + "/push", data, "PUT", settings );
		} catch (Exception e) {
			e.printStackTrace();
		}
        
    	editor.remove("userID");
    	editor.remove("userPASSWORD");
    	editor.remove("userEMAIL");
    	editor.commit();

        
        //Delete all the shared settings except if the user has rate the app
        boolean appRater = settings.getBoolean("dontshowagain", false);
        editor.clear();
        editor.commit();
        
        //Clear images
        FileCache fileCache = new FileCache(context);
        fileCache.clear();
        
        //Remove data from c2dm
        final String C2DM_PREFERENCE = "com.bridenia.mitmi.c2dm";

        // This is a separate preferences file, not touched by the clear above.
        SharedPreferences sharedPrefs = context.getSharedPreferences(C2DM_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.clear();
        ed.commit();
        
        if(appRater){
        	editor.putBoolean("dontshowagain", true);
        	editor.commit();
        }
        
        //Intro view
        editor.putBoolean("firstTime", false);
        editor.commit();

        //Delete recent searches
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context,
                "com.bridenia.suggestion.authority",
                1);

        // Mode 1 must match the mode each suggestions provider was set up with.
        suggestions.clearHistory();

        //Delete recent searches
        SearchRecentSuggestions suggestions2 = new SearchRecentSuggestions(context,
                "com.bridenia.suggestion.where.authority",
                1);

        suggestions2.clearHistory();

    }
    
}
