/*
 * Holds a version string in a public static field, shared by all callers.
 */
package com.lanlazo.common.core.device;

public final class DeviceConfig {
	public static String version;
}
