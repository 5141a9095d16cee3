/*
 * Listens for push notifications by long polling and turns each one into a state update with code
 * 110 and a detail code named in getErrorName. execute first drains the queued notifications once.
 * While listening, it then keeps opening a "sub" poll on pushClient and hands each reply to
 * handleNotification. That method either reports a device registration change or fetches the
 * queued list from "get". Both paths use pushClient and refresh its session cache before each
 * request. setConfig supplies the push URL and the device key header, and onStop closes the
 * client.
 */
package com.lanlazo.common;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.sdk.common.request.JsonClient;

public final class PushListenerTask extends BaseTask {
	public interface PushConfig extends Config {
		public String getPushUrl();
	}
	
	private String pushUrl = "https://api-push.transfer.example/push/v1/";
	/**
	 * Kept apart from the base client: it carries the device key header, its own per-poll timeout
	 * and the status code that getStatusCode reports.
	 */
	JsonClient pushClient = new JsonClient();
	private boolean listening = false;
	
	@Override
	public final String getErrorName(int errorCode) {
		String errorName = null;
		switch(errorCode) {
		case 110: errorName = "NOTIFICATION"; break;
		case 28161: errorName = "NOTIFICATION_RECEIVE_KEY"; break;
		case 28162: errorName = "NOTIFICATION_REQUEST_UPLOAD"; break;
		case 28163: errorName = "NOTIFICATION_REQUESTD_DOWNLOAD"; break;
		case 28164: errorName = "NOTIFICATION_RECEIVE_KEY_REALTIME"; break;
		case 28165: errorName = "NOTIFICATION_PEER_RECEIVE_COMPLETEED"; break;
		case 28166: errorName = "NOTIFICATION_MYDEVICE_STATE_CHANGED"; break;
		default: errorName = super.getErrorName(errorCode); break;
		}
		return errorName;
	}

	@Override
	public void setConfig(Observer config) {
		super.setConfig(config);
		if(config instanceof PushConfig) {
			this.pushUrl = ((PushConfig) config).getPushUrl();
			pushClient.setHeader("X-Device-Key", ((PushConfig) config).getDeviceKey());
		}
	}

	public final static class DeviceRegistration {
		public String deviceId;
		public boolean registered;
	}

	public final static class PeerReceiveEvent {
		String key;
		String peerDeviceId;
	}

	/**
	 * With a null argument only the queued list is fetched; a message whose action is
	 * register_mydevice or unregister_mydevice is reported at once and skips the fetch.
	 */
	private void handleNotification(JSONObject json) throws MalformedURLException, JSONException {
		String action = null;
		if(json != null) {
			action = json.optString("action", null);
			if(action != null) {
				if("register_mydevice".equals(action)) {
					DeviceRegistration deviceRegistration = new DeviceRegistration();
					deviceRegistration.deviceId = json.optString("device_id", null);
					deviceRegistration.registered = true;
					updateState(110, 28166, deviceRegistration);
					return;
				} else if("unregister_mydevice".equals(action)) {
					DeviceRegistration deviceRegistration = new DeviceRegistration();
					deviceRegistration.deviceId = json.optString("device_id", null);
					deviceRegistration.registered = false;
					updateState(110, 28166, deviceRegistration);
					return;
				}
			}
		}
		pushClient.setSessionCache(sessionCache);
		URL url = new URL(new URL(pushUrl), "get");
		JSONArray notificationList = null;
		try {
			notificationList = pushClient.requestArray(url, null);
		} catch(IOException e) {
			// A failed fetch ends the call with nothing reported.
			notificationList = null;
		}
		if(notificationList != null) {
			if(notificationList.length() == 0) return;
			int length = notificationList.length();
			for(int i=0; i<length; i++) {
				JSONObject notification = notificationList.optJSONObject(i);
				String key = notification.optString("key", null);
				String notificationAction = notification.optString("action", null);
				if("upload".equals(notificationAction)) {
					updateState(110, 28162, key);
				} else if("download".equals(notificationAction)) {
					updateState(110, 28163, key);
				} else if("peer_recv_completed".equals(notificationAction)) {
					PeerReceiveEvent peerReceiveEvent = new PeerReceiveEvent();
					peerReceiveEvent.key = key;
					peerReceiveEvent.peerDeviceId = notification.optString("peer_device_id", null);
					updateState(110, 28165, peerReceiveEvent);
				} else if("recv_key".equals(notificationAction)) {
					// A recv_key entry whose key matches the key in the push message that
					// triggered this fetch is reported as realtime (28164); entries from the
					// initial drain, or with another key, go out as 28161.
					if(json != null && key.equals(json.optString("key", null))) {
						updateState(110, 28164, key);
					} else {
						updateState(110, 28161, key);
					}
				}
			}
		}
	}

	@Override
	protected final void execute() throws IOException, JSONException {
		handleNotification(null);
		if(!listening) return;
		Random random = new Random();
		int retry = 0;
		while(!cancelled.get()) {
			boolean okay = true;
			pushClient.setSessionCache(sessionCache);
			// Each poll gets a random timeout of 60 to 89 seconds.
			pushClient.timeoutSeconds = random.nextInt(30) + 60;
			long pollStart = System.currentTimeMillis();
			URL url = new URL(new URL(pushUrl), "sub");
			try {
				JSONObject json = pushClient.request(url, null);
				handleNotification(json);
			} catch(IOException e) {
				okay = false;
				// retry counts consecutive failures and is reset to 0 after a successful poll, so
				// the fourth failure in a row rethrows; a 401 rethrows at once.
				retry++;
				int statusCode = pushClient.statusCode;
				if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					throw e;
				} else if(statusCode == 0 && cancelled.get()) {
					throw e;
				} else if(statusCode == 0 && System.currentTimeMillis() - pollStart >= 10 * 1000) {
					// A long poll that ran into a timeout is reopened at once
				} else if(retry > 3) {
					throw e;
				} else {
					// Backs off 5 to 14 seconds before the next attempt.
					waitSeconds(random.nextInt(10) + 5);
				}
				continue;
			} finally {
				// Runs after every poll, including the continue path, so each attempt opens a
				// fresh connection.
				pushClient.close();
			}
			if(okay) {
				retry = 0;
			}
		}
	}

	@Override
	protected final int getStatusCode() {
		return pushClient.statusCode;
	}

	@Override
	protected final String getTaskName() {
		return "task_push_listener";
	}

	@Override
	public final void onStop() {
		super.onStop();
		// The close runs on its own thread, so onStop returns without waiting for it; the polling
		// loop also stops once cancelled is set.
		new Thread(new Runnable() {
			@Override
			public final void run() {
				if(pushClient != null) {
					pushClient.close();
				}
			}
		}).start();
	}

	public PushListenerTask(Context context) {
		super(context);
	}
}
