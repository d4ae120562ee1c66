/* Stand-in for the Dropbox Android SDK 1.x DropboxServerException: an error answer, by its HTTP code. */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
	public static final int _404_NOT_FOUND = 404;

	public final int error;

	public DropboxServerException(int error, Throwable cause) {
		super(cause);
		this.error = error;
	}
}
