/* Stand-in for the Dropbox Android SDK 1.x DropboxException. */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(Throwable cause) {
		super(cause);
	}
}
