package com.lanlazo.kohlrabi.webpage.download;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.widget.Toast;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;
import com.lanlazo.sdk.transfer.TransferSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Page downloads. Save goes through the system DownloadManager; Send (image 501, video 502)
 * downloads on a worker thread with the progress shown on the page, then offers the file to the
 * transfer SDK's send dialog. Only one send download runs at a time.
 */
public final class DownloadHelper {
	private static DownloadHelper instance = null;

	/** True while a send download shows progress; Back sets it false to cancel. */
	public boolean downloading = false;
	/** The page that started the running send download. */
	public WebPageRoot sendingPage = null;
	/** False while a send download is running, so no second one can start. */
	public boolean ready = true;

	private DownloadHelper() { }

	public static DownloadHelper getInstance() {
		if (instance == null) {
			instance = new DownloadHelper();
		}
		return instance;
	}

	public static boolean checkStoragePermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return MainApplication.getInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Queues the url with the system DownloadManager into the public Downloads folder, with a
	 * notification while running and when done.
	 */
	public static void enqueueDownload(String url, String fileName) {
		Context context = MainApplication.getInstance();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(fileName);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}

	/**
	 * Writes the payload of a "data:image/...;base64," uri to the public Downloads folder.
	 */
	public void saveBase64Image(String dataUri, String fileName) {
		Context context = MainApplication.getInstance();
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
		try {
			byte[] data = Base64.decode(dataUri.substring(dataUri.indexOf(',') + 1), Base64.DEFAULT);
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (Exception e) {
			Toast.makeText(context, StringResources.getInstance().getString(R.string.toast_download_failed), Toast.LENGTH_SHORT).show();
			return;
		}
		scanFile(file.getPath());
		Toast.makeText(context, StringResources.getInstance().getString(R.string.toast_download_saved, fileName), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Downloads url to the public Pictures (image) or Movies (video) folder, showing the percent on
	 * page, then opens the send dialog for the file. Clearing downloading stops it and deletes the
	 * partial file.
	 */
	public void startDownload(final WebPageRoot page, final int kind, final String url, final String fileName) {
		if (!ready) {
			return;
		}
		ready = false;
		downloading = true;
		sendingPage = page;
		page.setProgressPercent(0);
		page.setProgressVisible(true, true);
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				File dir = Environment.getExternalStoragePublicDirectory(kind == 501 ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
				final File file = new File(dir, fileName);
				boolean done = false;
				try {
					dir.mkdirs();
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					long total = connection.getContentLength();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					long received = 0;
					int lastPercent = 0;
					int n;
					while (downloading && (n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						received += n;
						if (total > 0) {
							final int percent = (int) (received * 100 / total);
							if (percent != lastPercent) {
								lastPercent = percent;
								handler.post(new Runnable() {
									@Override
									public void run() {
										page.setProgressPercent(percent);
									}
								});
							}
						}
					}
					out.close();
					in.close();
					connection.disconnect();
					done = downloading;
				} catch (Exception e) {
					done = false;
				}
				if (!done) {
					file.delete();
				}
				final boolean completed = done;
				final boolean cancelled = !downloading;
				handler.post(new Runnable() {
					@Override
					public void run() {
						page.setProgressVisible(false, false);
						downloading = false;
						sendingPage = null;
						ready = true;
						if (completed) {
							scanFile(file.getPath());
							Context context = page.webView != null ? page.webView.getContext() : MainApplication.getInstance();
							TransferSdk.showDialog(context, new Uri[] { Uri.fromFile(file) }, null, null);
						} else if (!cancelled) {
							Toast.makeText(MainApplication.getInstance(), StringResources.getInstance().getString(R.string.toast_download_failed), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	public void scanFile(String path) {
		MediaScannerConnection.scanFile(MainApplication.getInstance(), new String[] { path }, null, null);
	}
}
