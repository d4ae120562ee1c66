/*
 * Stand-in for the Dropbox Android SDK 1.x DropboxAPI (its server can't be had here). The app
 * folder is a local folder, named by the system property "dropbox.appFolder" (default:
 * <java.io.tmpdir>/dropbox): uploads store the bytes there and downloads read them back.
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

	public interface UploadRequest {
		void upload() throws DropboxException;

		void abort();
	}

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	private static File appFile(String path) {
		return new File(System.getProperty("dropbox.appFolder",
				System.getProperty("java.io.tmpdir") + "/dropbox"), path);
	}

	private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener,
			boolean[] aborted) throws IOException {
		byte[] buf = new byte[8192];
		long done = 0;
		int n;
		while (!aborted[0] && (n = in.read(buf)) >= 0) {
			out.write(buf, 0, n);
			done += n;
			// Progress is reported after every buffer of up to 8192 bytes and progressInterval is
			// never consulted, unlike the SDK, which reports at most once per interval.
			if (listener != null)
				listener.onProgress(done, total);
		}
		if (aborted[0])
			throw new IOException("aborted");
	}

	/** A download; closing it from another thread aborts copyStreamToOutput. */
	public static class DropboxInputStream extends FilterInputStream {
		private final long length;
		private final boolean[] aborted = new boolean[1];

		DropboxInputStream(InputStream in, long length) {
			super(in);
			this.length = length;
		}

		public void copyStreamToOutput(OutputStream os, ProgressListener listener) throws DropboxException {
			try (InputStream file = in) {
				copy(file, os, length, listener, aborted);
			} catch (IOException e) {
				throw new DropboxException(e);
			}
		}

		@Override
		public void close() {
			aborted[0] = true;
		}
	}

	/**
	 * rev is ignored, so the current local file is always read, unlike the SDK, which fetches the
	 * given revision.
	 */
	public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
		File file = appFile(path);
		try {
			return new DropboxInputStream(new FileInputStream(file), file.length());
		} catch (FileNotFoundException e) {
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, e);
		}
	}

	public UploadRequest putFileOverwriteRequest(final String path, final InputStream is,
			final long length, final ProgressListener listener) {
		final boolean[] aborted = new boolean[1];
		return new UploadRequest() {
			@Override
			public void upload() throws DropboxException {
				File file = appFile(path);
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					copy(is, out, length, listener, aborted);
				} catch (IOException e) {
					file.delete();
					throw new DropboxException(e);
				}
			}

			@Override
			public void abort() {
				aborted[0] = true;
			}
		};
	}
}
