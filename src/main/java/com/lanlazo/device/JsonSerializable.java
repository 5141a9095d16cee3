/*
 * Implementations add their own keys to a JSON object that the caller supplies and owns.
 */
package com.lanlazo.device;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part of a request body: it writes its own fields into the JSON object sent.
 */
public interface JsonSerializable {
	void writeJson(JSONObject out) throws JSONException;
}
