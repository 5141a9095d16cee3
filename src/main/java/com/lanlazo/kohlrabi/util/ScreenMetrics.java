/*
 * Caches the display size and status bar height for the app, storing the size in portrait terms so
 * width and height can be read in either orientation. updateMetrics must run before the size
 * getters return non-zero values; dpToPx runs it itself while density is still zero.
 */
package com.lanlazo.kohlrabi.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.lanlazo.kohlrabi.main.MainApplication;

public final class ScreenMetrics {
	// Singleton
	private static ScreenMetrics instance = null;
	
	// Variables
	public DisplayMetrics metrics;
	public int statusBarHeight;
	private int portraitWidth;
	private int portraitHeight;
	
	private ScreenMetrics() {
		metrics = new DisplayMetrics();
		statusBarHeight = 0;
	}
	
	// static method
	public static ScreenMetrics getInstance() {
		if (instance == null) {
			instance = new ScreenMetrics();
		}
        return instance;
	}
	
    public static int getActionBarHeight() {
    	int[] attrs = {android.R.attr.actionBarSize};
    	TypedValue tv = new TypedValue();
    	TypedArray array = MainApplication.getInstance().obtainStyledAttributes(tv.data, attrs);
    	// Returns -1 when the theme has no actionBarSize value. recycle() gives the TypedArray
    	// back to the pool once the value is read.
    	int actionBarHeight = array.getDimensionPixelSize(0, -1);
    	array.recycle();
    	return actionBarHeight;
    }
    
	public final void updateMetrics() {
		WindowManager wm = (WindowManager) MainApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		Context context = MainApplication.getInstance();
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, so the height then stays 0.
        statusBarHeight = (resourceId > 0) ? context.getResources().getDimensionPixelSize(resourceId) : 0;
        
        // save portrait metrics
        int orientation = MainApplication.getInstance().getResources().getConfiguration().orientation;
        // A display that reports no size yet leaves the metrics the resources were set up with.
        if (isZero(metrics.widthPixels) || isZero(metrics.heightPixels))
            metrics.setTo(context.getResources().getDisplayMetrics());
        
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
        	portraitWidth = metrics.widthPixels;
        	portraitHeight = metrics.heightPixels;
        }
        else {
        	// Not portrait, so the sides swap: a 1920x1080 landscape reading stores portraitWidth
        	// 1080 and portraitHeight 1920.
        	portraitWidth = metrics.heightPixels;
        	portraitHeight = metrics.widthPixels;
        }
	}
	
	public final int getContentTopOffset() {
		return getActionBarHeight() + statusBarHeight;
	}
	
	public final int getScreenWidth() {
        int orientation = MainApplication.getInstance().getResources().getConfiguration().orientation;
        // Swaps back for the current orientation: with the values above, landscape returns 1920
        // and portrait returns 1080.
        if (Configuration.ORIENTATION_PORTRAIT == orientation)
        	return portraitWidth;
        else
        	return portraitHeight;
	}
	
	public final int getScreenHeight() {
        int orientation = MainApplication.getInstance().getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_PORTRAIT == orientation)
        	return portraitHeight;
        else
        	return portraitWidth;
	}
	
	public final int dpToPx(int dp) {
		if(isZero(metrics.density))
            updateMetrics();
		// The cast truncates toward zero: at density 2.75, 16dp becomes 44px, but 10dp becomes 27
		// rather than 27.5.
		return (int)(dp * metrics.density);
	}
	public static boolean isZero(float decX) {
		return decX == 0.0f;
	}
}
