/* Stand-in for Google Play licensing's ServerManagedPolicy; the licence server can't be had here. */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
