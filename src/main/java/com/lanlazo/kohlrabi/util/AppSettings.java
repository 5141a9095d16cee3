/*
 * Keeps app settings in the private SharedPreferences file "config", with typed get and put
 * helpers that each fetch the file through the application instance. Each put writes one key and
 * commits synchronously, so the value is on disk when the call returns. Quick link and redirect
 * URL arrays are stored as Gson JSON strings. Browser choices are stored as a package and activity
 * name pair that ActivityResolver turns back into a ResolveInfo. The coin position getters fall
 * back to defaults computed from CoinDimens and ScreenMetrics.
 */
package com.lanlazo.kohlrabi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.lanlazo.kohlrabi.coin.CoinDimens;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.webpage.quicklink.QuickLink;
import com.google.gson.Gson;

public final class AppSettings {
	// Object
	private static AppSettings instance = null;
	
	// Variables
	public final int BUTTON_ACTION_TYPE_CLOSE = 201;
	/**
	 * Instance fields rather than static ones, so they are reached through getInstance(). CLOSE
	 * (201) is what getBackButtonActionType returns when nothing is stored.
	 */
	public final int BUTTON_ACTION_TYPE_MINIMIZE = 202;
	
	// Private constructor
	private AppSettings() {
	}
	
	public static AppSettings getInstance() {
		if (instance == null)
			instance = new AppSettings();
        return instance;
	}
	
	// methods
    public static String getQuickLinkUrl() {
    	return "file:///android_asset/quicklink/quicklink.html";
    }
    
    public static QuickLink[] loadQuickLinks(String name) {
    	// Gson serializes null as the JSON text null, which parses back to a null array, so a name
    	// never saved yields null rather than an empty array.
    	String default_value = new Gson().toJson((Object) null);
				String jsonStr = getString(name, default_value);
				return new Gson().fromJson(jsonStr, QuickLink[].class);
    }
    
    public static void saveQuickLinks(String name, QuickLink[] array) {
    	String jsonStr = new Gson().toJson(array);
    	putString(name, jsonStr);
    }

		public static void putBoolean(String key, boolean b){
				Context c = MainApplication.getInstance();
				SharedPreferences.Editor e = c.getSharedPreferences("config", 0).edit();
				e.putBoolean(key, b);
				e.commit();
		}

		public static boolean getBoolean(String key, boolean default_value){
				Context c = MainApplication.getInstance();
				return c.getSharedPreferences("config", 0).getBoolean(key, default_value);
		}

    private static String getString(String key, String default_string){
    	Context c = MainApplication.getInstance();
    	return c.getSharedPreferences("config", 0).getString(key, default_string);
    }
    
    public static void putString(String key, String str){
    	Context c = MainApplication.getInstance();
    	SharedPreferences.Editor e = c.getSharedPreferences("config", 0).edit();
    	e.putString(key, str);
    	e.commit();
    }
    
    public static int getInt(String key, int default_value){
    	Context c = MainApplication.getInstance();
    	return c.getSharedPreferences("config", 0).getInt(key, default_value);
    }
    
    public static void putInt(String key, int val){
    	Context c = MainApplication.getInstance();
    	SharedPreferences.Editor e = c.getSharedPreferences("config", 0).edit();
    	e.putInt(key, val);
    	e.commit();
    }
    
    public static long getLong(String key, long default_value) {
    	Context c = MainApplication.getInstance();
    	SharedPreferences sp = c.getSharedPreferences("config", 0);
    	long result;
    	try {
    		result = sp.getLong(key, default_value);
    	}
    	catch(Exception e) {
    		// fall back to the default when the stored value can't be read as a long
    		result = default_value;
    	}
    	
    	return result;
    }
    
    public static void putLong(String key, long val) {
    	Context c = MainApplication.getInstance();
    	SharedPreferences.Editor e = c.getSharedPreferences("config", 0).edit();
    	e.putLong(key, val);
    	e.commit();
    }

    // for keyBackButton
    public static int getBackButtonActionType() {
    	return getInt("backButtonActionType", getInstance().BUTTON_ACTION_TYPE_CLOSE);
    }
    
    // for fallbackBrowser
    public static ResolveInfo getFallbackBrowserInfo() {
    	String p = getString("FallbackBrowserPackageName", null);
    	String a = getString("FallbackBrowserActivityName", null);
    	
    	// With no saved browser, both names are null and are passed on as they are; what comes
    	// back then is up to ActivityResolver.
    	return ActivityResolver.getInstance().findResolveInfo(p, a);
    }
    
    public static void saveFallbackBrowser(ResolveInfo newFallbackBrowser) {
    	// newFallbackBrowser and its activityInfo must be non-null, or this throws before either
    	// key is written.
    	String p = newFallbackBrowser.activityInfo.packageName;
    	String a = newFallbackBrowser.activityInfo.name;
    	
    	putString("FallbackBrowserPackageName", p);
    	putString("FallbackBrowserActivityName", a);
    }
    
    // for default URL
    public static String getHomeUrl(){
        return "http://home-page.example";
    }

    public static ResolveInfo getRightAppInfo() {
    	String p = getString("RightAppPackageName", null);
    	String a = getString("RightAppActivityName", null);
    	
    	return ActivityResolver.getInstance().findResolveInfo(p, a);
    }
    
    public static String getSendBroadcastAction() {
    	// Scoped by package name: a package a.b gives the action a.b.SEND_BROAD_CAST.
    	return MainApplication.getInstance().getPackageName() + ".SEND_BROAD_CAST";
    }
    
    // for redirectUrl
    public static String[] getRedirectUrls() {
    	String default_urls = new Gson().toJson((Object) null);
				String jsonStr = getString("RedirectUrl", default_urls);
				return new Gson().fromJson(jsonStr, String[].class);
    }
    
    public static void saveRedirectUrls(String[] array){
    	String jsonStr = new Gson().toJson(array);
    	putString("RedirectUrl", jsonStr);
    }

		public static int getLastCoinX() {
				CoinDimens coinDimens = CoinDimens.getInstance();
				int coinWidth = coinDimens.getCoinHeight();
				int spacing = coinDimens.getSpacing();
				// The default sits half a coin past the left edge plus spacing: a coin height of
				// 100 and a spacing of 10 give -50 + 10 = -40.
				return getInt("lastCoinPosX", - (coinWidth / 2) + spacing);
		}

		public static int getLastCoinY() {
				int coinWidth = CoinDimens.getInstance().getCoinHeight();
				int screenWidth = ScreenMetrics.getInstance().getScreenHeight();
				// The default centres the coin vertically: a screen height of 1920 and a coin
				// height of 100 give (1920 - 100) / 2 = 910.
				return getInt("lastCoinPosY", (screenWidth - coinWidth) / 2);
		}
}
