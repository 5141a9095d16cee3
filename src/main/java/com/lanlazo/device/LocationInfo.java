/*
 * Takes the most recent cached fix among the enabled providers, without asking for a new one, and
 * wraps it so writeJson can nest latitude, longitude, accuracy and time under a "location" key.
 * Instances come only from getLastKnown, which never wraps null, so location is always set.
 */
package com.lanlazo.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest last known location of any provider; used to find nearby devices.
 */
public final class LocationInfo implements JsonSerializable {
	private final Location location;

	private LocationInfo(Location location) {
		this.location = location;
	}

	/**
	 * Null without a location permission, a location service or any known fix.
	 */
	public static LocationInfo getLastKnown(Context context) {
		// Either coarse or fine permission is enough; null is returned only when both are denied.
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return null;
		Location best = null;
		try {
			// getProviders(true) lists enabled providers only. A provider with no cached fix is
			// skipped, and on equal times the fix seen first is kept.
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
			}
		} catch (SecurityException e) {
			// A SecurityException from the location manager is handled the same way as a missing
			// permission.
			return null;
		}
		return best == null ? null : new LocationInfo(best);
	}

	@Override
	public void writeJson(JSONObject out) throws JSONException {
		JSONObject loc = new JSONObject();
		loc.put("latitude", location.getLatitude());
		loc.put("longitude", location.getLongitude());
		loc.put("accuracy", (double) location.getAccuracy());
		loc.put("time", location.getTime());
		out.put("location", loc);
	}
}
