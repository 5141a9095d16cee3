/*
 * Holds KeyInfo, a plain field-by-field copy of a key's description that SessionKeyTask fills from
 * the server reply.
 */
package com.lanlazo.common.core;

public final class Keys {
	/**
	 * A key someone sent to this device, as the server describes it. Times are in seconds.
	 */
	public static class KeyInfo {
		public String key;
		public int sentAt;
		public int expireAt;
		public int fileCount;
		public long fileSize;
		public String comment;
		public byte[] thumbnail;
		public String deviceId;
		public String deviceName;
		public String profileName;
		public String osType;
	}
}
