/*
 * Abstract service whose subclasses supply the two tables through the getters; the protected
 * constructor limits construction to subclasses and this package.
 */
package com.lanlazo.sdk.transfer.manager.base;

import com.lanlazo.sdk.transfer.database.ReceivedKeysTable;
import com.lanlazo.sdk.transfer.database.RecentDeviceTable;

/**
 * Service that supplies the received-keys and recent-device tables. PushProbe locates it through
 * findInstance.
 */
public abstract class StorageService extends ServiceBase {
	protected StorageService() { }
	public abstract ReceivedKeysTable getReceivedKeysTable();
	public abstract RecentDeviceTable getDeviceTable();
}
