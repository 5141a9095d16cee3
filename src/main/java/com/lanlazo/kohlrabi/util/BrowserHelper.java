/*
 * Routes links out of the app. It shows the default-app sheet, opens the home URL through the
 * system, and asks the package manager which activity would handle that URL. From that answer it
 * tells whether one fixed browser package is the default, or which package the user chose. The
 * singleton only carries the sheet's finished flag.
 */
package com.lanlazo.kohlrabi.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lanlazo.kohlrabi.record.sheet.DefaultAppSheet;
import com.lanlazo.kohlrabi.setting.EmptyBrowserActivity;

public final class BrowserHelper {
	// Singleton
	private static BrowserHelper instance = null;
    public boolean finished = false;
	
	private BrowserHelper() {
	}
	
	// static method
	public static BrowserHelper getInstance() {
		if (instance == null) {
			instance = new BrowserHelper();
		}
        return instance;
	}

    public final void launchTask(Context context, String url) {// 설정창 띄우기
        DefaultAppSheet sheet = new DefaultAppSheet(context, url);
        sheet.listener = new DefaultAppSheet.Callback() {
            @Override
            public final void onConfirmed() {
                finished = true;
            }
        };
        sheet.show();
    }

    // Opens the home URL while EmptyBrowserActivity is temporarily enabled
    public static void openQuickLink(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context, EmptyBrowserActivity.class);
        // Enabled before startActivity so the component exists while the system resolves this
        // intent, then returned to its manifest default right after. DONT_KILL_APP keeps the
        // running process alive across both changes.
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(AppSettings.getHomeUrl()));
        // NEW_TASK lets a non-Activity context start the intent. CLEAR_TOP with SINGLE_TOP reuses
        // an existing top instance of the target instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

        // restore EmptyBrowserActivity to its default state
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }

    public static ResolveInfo resolveQuickLinkBrowser(Context context) {
        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(AppSettings.getHomeUrl()));

        // MATCH_DEFAULT_ONLY limits matches to activities in CATEGORY_DEFAULT. With several
        // handlers and no default chosen, the system returns its chooser activity here.
        return pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    public static boolean isFlipBrowserDefault(Context context){
    	boolean b = false;
    	ResolveInfo info = resolveQuickLinkBrowser(context);
    	if(info != null){
			String packageName = info.activityInfo.packageName;
			// True only when the resolved handler belongs to this exact package; a null result or
			// any other package leaves it false.
			if (packageName != null && packageName.equals("com.lanlazo.android.flipbrowser"))
				b = true;
    	}
    	
    	return b;
    }
    
    public static String getDefaultBrowserPackage(Context context){
    	ResolveInfo info = resolveQuickLinkBrowser(context);
    	if(info != null){
			String packageName = info.activityInfo.packageName;
			String launcherName = info.activityInfo.name;
			// ResolverActivity means no default browser is set
			if (packageName != null && !launcherName.contains("ResolverActivity"))
				return packageName;
    	}
    	
    	return null;
    }
    
}
