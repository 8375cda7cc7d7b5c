package com.zenrilin.watchapkassistant.adb.adblib;

public interface AdbBase64 extends com.tananaev.adblib.AdbBase64 {
	/**
	 * Returns a base64 encoded version of the given binary data.
	 *
	 * @param data The binary data to encode
	 * @return A string containing the base64 data
	 */
	public String encodeToString(byte[] data);
}
