/*
 * A callback that holds a CoinManager, a WebView transport and a private-mode flag; its onReady
 * passes the transport to addCoin and then clears CoinManager.transitioning.
 */
package com.lanlazo.kohlrabi.coin;

import android.webkit.WebView;

public final class AttachTransport implements CoinManager.Callback {
	final CoinManager manager;
	final WebView.WebViewTransport transport;
	final boolean privateMode;
	
	public AttachTransport(CoinManager manager, WebView.WebViewTransport transport, boolean privateMode) {
		super();
		this.manager = manager;
		this.transport = transport;
		this.privateMode = privateMode;
	}
	
	@Override
	public final void onReady() {
		manager.addCoin(transport, privateMode);
		CoinManager.transitioning = false;
	}
}
