package com.lanlazo.sdk.common.client;

import com.lanlazo.sdk.common.request.JsonClient;

/**
 * The client each ApiTask talks to the API server with.
 */
public class TransferSession extends JsonClient {
	public void cancel() {
		close();
	}
}
