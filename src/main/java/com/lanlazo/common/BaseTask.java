/*
 * Base for the server tasks: run() clears the error code, puts the device key and name on the
 * shared client, runs the subclass's execute() through runRetry, maps whatever it throws to an
 * error code and always posts one finished state. setConfig, reached through initClient, fills
 * deviceInfo and the server URLs that execute() and the headers use, so it has to come before
 * run(). Results are read through getResult, which defers to getExtra, the one method subclasses
 * override to expose values. cancel() calls onStop so a subclass can break off work already in
 * flight.
 */
package com.lanlazo.common;

import android.content.Context;

import com.lanlazo.sdk.common.request.JsonClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * An ApiTask whose work is execute(): run() retries it (see runRetry), turns its failure into an
 * error state and always ends with a finished state: 257 success, 258 cancelled, 259 error.
 */
public abstract class BaseTask extends ApiTask {
	/**
	 * Who this device is; the device key goes to the servers in the X-Device-Key header.
	 */
	public interface Config extends ApiTask.Observer {
		String getDeviceName();
		String getDeviceKey();
	}

	public interface Options extends Config {
	}

	public interface Session extends Options {
	}

	/**
	 * Points the tasks at other servers: the API base (ending in "api/v1/") and the link-sharing
	 * cloud. The push server comes from PushListenerTask.PushConfig.
	 */
	public interface ServerConfig extends ApiTask.Observer {
		String getApiUrl();
		String getCloudUrl();
	}

	protected ApiTask.SessionStore sessionCache;
	protected DeviceInfo deviceInfo = new DeviceInfo();
	protected URL cloudUrl;

	public BaseTask(Context context) {
		super(context);
		try {
			// Default link-sharing cloud until a ServerConfig replaces it in setConfig.
			cloudUrl = new URL("https://partner.cloud-service.example/");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	protected abstract void execute() throws TaskException, IOException, JSONException;

	@Override
	public void run() {
		// Cleared so a task that runs again does not start with the last run's error.
		errorCode = ERROR_NONE;
		// setConfig must already have run, or these headers carry DeviceInfo's initial values
		// instead of the configured key and name.
		setDeviceHeaders(client);
		try {
			runRetry(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					execute();
					return null;
				}
			});
		} catch (TaskException e) {
			fail(e.code);
		} catch (JSONException e) {
			fail(ERROR_SERVER_WRONG_PROTOCOL);
		} catch (IOException e) {
			// An I/O failure with HTTP 401 on the client means the API key was refused; any other
			// I/O failure counts as a network error.
			fail(getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ? ERROR_WRONG_API_KEY : ERROR_SERVER_NETWORK);
		} catch (Exception e) {
			e.printStackTrace();
			fail(ERROR_SERVER_WRONG_PROTOCOL);
		}
		// Cancel wins over error: a cancelled run ends with 258 even if execute() also failed.
		int result = STATE_FINISHED_SUCCESS;
		if (cancelled.get()) {
			result = STATE_FINISHED_CANCEL;
		} else if (errorCode != ERROR_NONE) {
			result = STATE_FINISHED_ERROR;
		}
		updateState(STATE_FINISHED, result, null);
	}

	// A failure caused by cancel() is no error: the task ends as cancelled.
	private void fail(int code) {
		if (!cancelled.get()) {
			updateState(STATE_ERROR, code, null);
		}
	}

	final void setDeviceHeaders(JsonClient c) {
		if (c != null) {
			c.setHeader("X-Device-Key", deviceInfo.deviceId);
			c.setHeader("X-Device-Name", deviceInfo.deviceName);
		}
	}

	/**
	 * Results and extras are one set of slots; subclasses override either name.
	 */
	public Object getExtra(int kind) {
		return null;
	}

	@Override
	public Object getResult(int type) {
		return getExtra(type);
	}

	public String getErrorName(int code) {
		return errorName(code);
	}

	/**
	 * Codes the base names are asked of getErrorName, and an unnamed code gives its number, so
	 * reportError can log every code.
	 */
	@Override
	public String stateName(int state) {
		String name = super.stateName(state);
		if (name == null) {
			name = getErrorName(state);
		}
		return name != null ? name : String.valueOf(state);
	}

	public String getErrorCategory(int code) {
		// Example: ERROR_SERVER_NETWORK gives SERVER_ERROR, while a subclass code such as 532
		// falls to TASK_ERROR.
		switch (code) {
		case ERROR_WRONG_API_KEY: return "API_KEY_ERROR";
		case ERROR_SERVER_WRONG_PROTOCOL:
		case ERROR_SERVER_NETWORK: return "SERVER_ERROR";
		default: return "TASK_ERROR";
		}
	}

	public boolean isCacheable() {
		return false;
	}

	public void setConfig(ApiTask.Observer config) {
		// Config and ServerConfig are checked separately, so an observer that implements both sets
		// the device and the servers.
		if (config instanceof Config) {
			deviceInfo.deviceId = ((Config) config).getDeviceKey();
			deviceInfo.deviceName = ((Config) config).getDeviceName();
			deviceInfo.profileName = deviceInfo.deviceName;
		}
		if (config instanceof ServerConfig) {
			try {
				baseUrl = new URL(((ServerConfig) config).getApiUrl());
				// Parsed after baseUrl: if only the cloud URL is malformed, baseUrl is already
				// replaced and cloudUrl keeps its old value.
				cloudUrl = new URL(((ServerConfig) config).getCloudUrl());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void initClient(ApiTask.Observer observer) {
		setConfig(observer);
	}

	protected int getStatusCode() {
		// 0 when there is no client, which run() treats as not 401.
		return client != null ? client.statusCode : 0;
	}

	public void onStop() {
	}

	@Override
	public void cancel() {
		super.cancel();
		onStop();
	}
}
