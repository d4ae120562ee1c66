/* Stand-in for the Dropbox Android SDK 1.x Session. */
package com.dropbox.client2.session;

public interface Session {
	enum AccessType {
		APP_FOLDER
	}
}
