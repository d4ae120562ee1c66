/* Stand-in for Google Play licensing's AESObfuscator; the licence server can't be had here. */
package com.google.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
