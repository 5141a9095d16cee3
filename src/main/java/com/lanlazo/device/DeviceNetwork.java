/*
 * Builds a snapshot of connectivity once, in fromContext, and writes it as a network object into a
 * JSON request body; TransferModes takes one per run and passes it to each session request.
 */
package com.lanlazo.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's network as the server sees it: the connection type and the local IPv4 addresses,
 * so peers on the same network can find each other.
 */
public final class DeviceNetwork implements JsonSerializable {
	private final String type;
	private final List<String> addresses;

	private DeviceNetwork(String type, List<String> addresses) {
		this.type = type;
		this.addresses = addresses;
	}

	public static DeviceNetwork fromContext(Context context) {
		String type = "none";
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		if (info != null && info.isConnected()) {
			// Connected but not Wi-Fi counts as mobile, whatever the actual type; not connected
			// stays none.
			type = info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
		}
		List<String> addresses = new ArrayList<String>();
		try {
			// getNetworkInterfaces can return null when there are none, which makes
			// Collections.list throw the NullPointerException caught below.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Down and loopback interfaces are skipped, and only IPv4 addresses are kept.
				if (!ni.isUp() || ni.isLoopback()) continue;
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) addresses.add(address.getHostAddress());
				}
			}
		} catch (SocketException | NullPointerException e) {
			// no interfaces readable: the list stays empty
		}
		return new DeviceNetwork(type, addresses);
	}

	@Override
	public void writeJson(JSONObject out) throws JSONException {
		JSONObject network = new JSONObject();
		network.put("type", type);
		network.put("addresses", new JSONArray(addresses));
		// Example output with no connection and no usable interface:
		// {"network":{"type":"none","addresses":[]}}.
		out.put("network", network);
	}
}
