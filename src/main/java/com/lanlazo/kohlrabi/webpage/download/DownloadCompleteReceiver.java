package com.lanlazo.kohlrabi.webpage.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.webpage.WebPageRack;

/**
 * Registered by MainApplication for DownloadManager.ACTION_DOWNLOAD_COMPLETE. A download that
 * finished successfully is offered in the rack's "open file" bar while the overlay is running.
 */
public final class DownloadCompleteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
		if (cursor == null) {
			return;
		}
		String localUri = null;
		String mimeType = null;
		if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
			localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			mimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
		}
		cursor.close();
		// The rack lives in the overlay service, so the bar is shown only while that runs.
		if (localUri != null && ServiceViewManager.getInstance() != null) {
			WebPageRack.getInstance().showSnackbar(localUri, mimeType);
		}
	}
}
