/*
 * Receives files shared through a link-sharing key from a separate share server. fetchKeyInfo
 * loads saved credentials from the "link_sharing" preferences. When no auth key is stored, it asks
 * the main API whether the key is link sharing. It registers a cloud user when no share server is
 * known, and then sets downloadPrefix. The inner transfer state makes sure an access token exists,
 * refreshing it or registering again as needed, and then fetches the content list. Credentials are
 * outer-class fields shared by these steps and are saved to preferences when the server hands them
 * out.
 */
package com.lanlazo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lanlazo.sdk.common.request.TransferRequest;
import com.lanlazo.device.JsonSerializable;
import com.lanlazo.transfer.http.ParallelBatchTransfer;
import com.lanlazo.util.HashUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LinkSharingDownloadTask extends ReceiveTask {	
	final class LinkSharingTransferState extends TransferRequest {
		public LinkSharingTransferState(Context context, String key) {
			super(context, key);
			this.linkSharing = true;
		}

		@Override
		public final void fetchContents(String mode, String key, JsonSerializable jsonObject) throws IOException, JSONException {
			JSONObject response;
			if (mode == null)
				mode = "transfer";
			this.mode = mode;
			
			if (mode.equals("transfer") || mode.equals("query")) {
				int tries = 0;
				
				while (tries < 2) {
					tries++;
					
					// When the token is missing, the stored refresh token is used if both it and
					// the uid exist; otherwise the user is registered afresh, which also yields an
					// access token.
					if (cloudUid == null || accessToken == null) {
						if (cloudUid == null || refreshToken == null) {
							registerCloudUser();
						} else {
							// The share server authenticates by these headers, so the API key is
							// cleared from the client first.
							client.apiKey = null;
							client.setHeader("Authorization", authKey);
							client.setHeader("Uid", cloudUid);
							client.setHeader("Refresh-Token", refreshToken);
							
							try {
								URL url = new URL(new URL(shareServer), "/authorization");
								response = client.request(url, new JSONObject(), new JsonSerializable[0]);
								accessToken = response.optString("access_token", null);
								
								// Saved so that fetchKeyInfo in a later task loads it and the
								// check above skips the refresh.
								SharedPreferences.Editor prefEdit = LinkSharingDownloadTask.this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
								prefEdit.putString(PREF_ACCESS_TOKEN, accessToken);
								prefEdit.commit();
							} catch (IOException e) {
								// A 400 clears the uid and refresh token in memory only, so a
								// later pass registers a new user.
								if (client.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
									// drop the stored credentials
									cloudUid = null;
									refreshToken = null;
								} else {
									throw e;
								}
							}							
						}
					}
					
					apiKey = null;
					setHeader("Authorization", authKey);
					setHeader("Uid", cloudUid);
					setHeader("Access-Token", accessToken);

					try {
						// Upper-casing with the English locale keeps the path the same under every
						// device locale; a Turkish locale, for instance, would change how "i" is
						// cased.
						URL url = new URL(new URL(downloadPrefix), LinkSharingDownloadTask.this.key.toUpperCase(Locale.ENGLISH));
						response = request(url, null);
						
						// Reset first so that a reply without contents leaves null instead of an
						// old list; a transfer object is made only when a list arrives.
						contents = null;
						if (!response.isNull("contents")) {
							JSONArray array = response.getJSONArray("contents");
							contents = new ContentItem[array.length()];
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = (JSONObject) array.get(i);
								// Size falls back to -1 when the entry has none.
								contents[i] = new ContentItem(object.getString("name"), object.getString("original"), object.optLong("size", -1), -1L, 0L);
							}
							this.transfer = new ParallelBatchTransfer(LinkSharingDownloadTask.this.context);
						}
						
						// This rcode switches mode to "wrong_key" whether or not contents came
						// back.
						if ("4000201016".equals(response.optString("rcode", null))) {
							this.mode = "wrong_key";
						}
					} catch (IOException e) {
						accessToken = null;
						if (statusCode != HttpURLConnection.HTTP_BAD_REQUEST) {
							throw e;
						}
						continue;
					}
					
					break;
				}
				return;
			}
		}
	}


	/**
	 * Preference names for the stored credentials, which persist from one task to the next.
	 */
	private static final String PREF_NAME = "link_sharing";
	private static final String PREF_AUTH_KEY = "auth_key";
	private static final String PREF_DEVICE_ID = "device_id";
	private static final String PREF_REFRESH_TOKEN = "refresh_token";
	private static final String PREF_ACCESS_TOKEN = "access_token";
	private static final String PREF_CLOUD_UID = "samsung_uid";
	private static final String PREF_SHARE_SERVER = "share_server";

	private static final int ERROR_NO_LINKSHARING_KEY = 532;
	
	private String authKey;
	private String refreshToken;
	private String accessToken;
	private String cloudUid;
	private String shareServer;

    /**
     * Returns null when the advertising ID cannot be read; any exception is only logged.
     */
    private static String getAdvertisingId(final Context context) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String id = null;
        if (adInfo != null) {
            id = adInfo.getId();
        }
        return id;
    }
	
    /**
     * Registers with the cloud service using the task's auth key and takes the uid, refresh token
     * and access token from the reply. The share server comes from the first "urls" entry, with
     * https and port 443 as defaults; without urls, shareServer keeps its old value. All four
     * values are then committed to preferences.
     */
    private void registerCloudUser() throws IOException, JSONException {
        client.apiKey = null;
        client.setHeader("Authorization", authKey);

        JSONObject request = new JSONObject();
        JSONObject item = new JSONObject();
        item.put("ext_uid", HashUtils.md5(getAdvertisingId(context)));
        item.put("ext_did", deviceInfo.profileName);
        item.put("ext_dvc_type", 1);
        item.put("ext_os_type", 1);
        request.put("ext_user_info", item);

        item = new JSONObject();
        item.put("pv", "0.0.1");
        item.put("vc", "001");
        request.put("pkg", item);

        JSONObject openService = client.request(new URL(cloudUrl, "/register"), request, new JsonSerializable[0]);
        cloudUid = openService.optString("uid", null);
        refreshToken = openService.optString("refresh_token", null);
        accessToken = openService.optString("access_token", null);

        JSONArray urls = openService.optJSONArray("urls");
        if (urls != null && urls.length() > 0) {
            JSONObject apiUrl = urls.getJSONObject(0);
            String scheme = apiUrl.optString("scheme", "https");
            String address = apiUrl.optString("address", "partner.cloud-service.example"); // hostname
            int port = apiUrl.optInt("port", 443);
            shareServer = scheme + "://" + address + ":" + Integer.toString(port);
        }

        SharedPreferences.Editor prefEdit = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        prefEdit.putString(PREF_CLOUD_UID, cloudUid);
        prefEdit.putString(PREF_REFRESH_TOKEN, refreshToken);
        prefEdit.putString(PREF_ACCESS_TOKEN, accessToken);
        prefEdit.putString(PREF_SHARE_SERVER, shareServer);
        prefEdit.commit();
    }

	
	public LinkSharingDownloadTask(Context context, String key) {		
		super(context, key);
		resumeEnabled = false;
	}
	
	public LinkSharingDownloadTask(Context context, String key, Uri saveUri) {
		super(context, key, saveUri);
		resumeEnabled = false;
	}
	
	@Override
	protected final TransferRequest createState(String key) {
		return new LinkSharingTransferState(context, key);
	}
	
	@Override
	protected final void fetchKeyInfo() throws TaskException, IOException, JSONException {		
		// load saved Link Sharing credentials
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		authKey = pref.getString(PREF_AUTH_KEY, null);
		deviceId = pref.getString(PREF_DEVICE_ID, null);
		shareServer = pref.getString(PREF_SHARE_SERVER, null);
		
		refreshToken = pref.getString(PREF_REFRESH_TOKEN, null);
		accessToken = pref.getString(PREF_ACCESS_TOKEN, null);
		cloudUid = pref.getString(PREF_CLOUD_UID, null);
		
		// The lookup runs only when no auth key is stored, so the auth key and device id saved for
		// the first link-sharing key are reused for later keys.
		if (authKey == null) {
			// Check key if it is Link Sharing
			try {
				// Spaces become %20 instead of URLEncoder's '+', because the value goes in a path.
				URL apiUrl = new URL(baseUrl, "key/search/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));

				JSONObject object = client.request(apiUrl, null, new JsonSerializable[0]);
				boolean linkSharing = object.optBoolean("is_link_sharing", false);
				if (!linkSharing) {
					throw new TaskException(ERROR_NO_LINKSHARING_KEY);
				}

				authKey = object.optString("authz_key", null);
				deviceId = object.optString("device_id", null);
				saveAuthKey(context, authKey, deviceId);
			} catch (IOException e) {
				// A 404 for the key is reported the same way as a false is_link_sharing flag.
				if (client.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new TaskException(ERROR_NO_LINKSHARING_KEY);
				} else {
					throw e;
				}
			}
		}
		
		// Registration sends authKey, so it has to come after the lookup above.
		if (shareServer == null) {
            registerCloudUser();
		}
		// Each download URL is this prefix followed by the upper-cased key.
		downloadPrefix = shareServer + "/download/";
	}

	/**
	 * Static, so it can be called without a task; it writes under the same names fetchKeyInfo
	 * reads.
	 */
	static void saveAuthKey(Context context, String authKey, String deviceId) {
		SharedPreferences.Editor prefEdit = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		prefEdit.putString(PREF_AUTH_KEY, authKey);
		prefEdit.putString(PREF_DEVICE_ID, deviceId);
		prefEdit.commit();
	}

	@Override
	public final void initClient(Observer observer) {
		super.initClient(observer);
		// Set again after the parent's setup, so resume stays off for link-sharing downloads.
		resumeEnabled = false;
	}

	@Override
	protected final String getTaskName() {
		return "download_linksharing";
	}
}
