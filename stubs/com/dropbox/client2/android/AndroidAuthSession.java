/*
 * Stand-in for the Dropbox Android SDK 1.x AndroidAuthSession: Dropbox's sign-in can't be had here,
 * so authentication succeeds once it has been started.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {
	private final AppKeyPair appKeyPair;
	private AccessTokenPair accessTokenPair;
	private boolean started;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		this.appKeyPair = appKeyPair;
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		this(appKeyPair, type);
		this.accessTokenPair = accessTokenPair;
	}

	public void startAuthentication(Context context) {
		started = true;
	}

	public boolean authenticationSuccessful() {
		return started;
	}

	public String finishAuthentication() throws IllegalStateException {
		if (!started)
			throw new IllegalStateException("Authentication was not started");
		// The token is built from the app key and secret, unlike the SDK, where it comes from
		// Dropbox's sign-in.
		accessTokenPair = new AccessTokenPair(appKeyPair.key, appKeyPair.secret);
		return accessTokenPair.key;
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}
}
