/*
 * Pairs a Context with a new DeviceListModel so the generic ContentLoader machinery can load
 * device lists.
 */
package com.lanlazo.sdk.transfer.content;

import android.content.Context;

import com.lanlazo.sdk.transfer.content.base.ContentLoader;

/**
 * Device List Loader
 */
public final class DeviceListLoader extends ContentLoader<DeviceListModel> {

	public DeviceListLoader(Context context) {
		super(context, new DeviceListModel());
	}
}
