/*
 * A Runnable holding a CoinManager, a WebView transport and a private-mode flag; each run calls
 * addCoin(transport, privateMode) on that manager again.
 */
package com.lanlazo.kohlrabi.coin;

import android.webkit.WebView;

public final class RetryTransportAdd implements Runnable {
	final CoinManager manager;
	final WebView.WebViewTransport transport;
	final boolean privateMode;
	
	public RetryTransportAdd(CoinManager manager, WebView.WebViewTransport transport, boolean privateMode) {
		super();
		this.manager = manager;
		this.transport = transport;
		this.privateMode = privateMode;
	}
	
	@Override
	public final void run() {
		manager.addCoin(transport, privateMode);
	}
}
