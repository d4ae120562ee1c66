/*
 * Downloads the two backup archives from Dropbox into the external storage root off the UI thread,
 * then unpacks them. The constructor shows a progress dialog, so the task is built on the UI
 * thread before execute runs. doInBackground streams .SecureMe.zip first and then databases.zip,
 * sending byte counts to onProgressUpdate, which shows them as a percentage of the current file.
 * On success, onPostExecute unzips both archives with the given CryptoService; on failure it shows
 * the stored error message.
 */
package com.solrero.SecureMe.backups;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.solrero.SecureMe.CryptoService;
import com.solrero.SecureMe.Utilities;
import com.solrero.SecureMe.lite.R;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RestoreFilesFromDropbox extends
		AsyncTask<Void, Long, Boolean> {

	private CryptoService encrypter;
	private DropboxAPI<?> mApi;
	/**
	 * Size of the file now downloading, reset by each progress callback, so the bar starts over
	 * for the second file.
	 */
	private long mFileLen;
	/**
	 * Written on the worker thread and read by the Cancel button on the UI thread; it holds
	 * whichever download is active.
	 */
	private DropboxAPI.DropboxInputStream mRequest;
	private Context mContext;
	private final ProgressDialog mDialog;
	private String mErrorMsg;

	public RestoreFilesFromDropbox(Context context,
			DropboxAPI<?> api, CryptoService crypt) {
		// We set the context this way so we don't accidentally leak activities
		mContext =  context.getApplicationContext();
		encrypter = crypt;
		mApi = api;

		// The dialog takes the caller's context, not mContext, because a dialog needs an activity
		// window.
		mDialog = new ProgressDialog(context);
		mDialog.setMax(100);
		mDialog.setMessage("Restoring ...");
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setProgress(0);
		mDialog.setCancelable(false);

		// Cancel closes the active stream, which breaks the copy running in doInBackground; before
		// the first download starts it does nothing.
		mDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.out.print("mRquest: " + String.valueOf(mRequest));
				if (mRequest != null) {
					mRequest.close();
				}
			}
		});

		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean restored = false;
		FileOutputStream photos = null;
		FileOutputStream db = null;
		try {
			File photosZipped = new File(Environment.getExternalStorageDirectory() +
					"/.SecureMe.zip");
			photos = new FileOutputStream(photosZipped);
			// The downloads run in order. If the first one fails, the second is never attempted,
			// but a backup made without the .SecureMe folder holds no .SecureMe.zip.
			try {
				mRequest = mApi.getFileStream("/.SecureMe.zip", null);
				mRequest.copyStreamToOutput(photos, new ProgressListener() {
					@Override
					public long progressInterval() {
						// Update the progress bar every half-second or so
						return 500;
					}

					@Override
					public void onProgress(long bytes, long total) {
						mFileLen = total;
						publishProgress(bytes);
					}
				});
			} catch (DropboxServerException e) {
				// Only a missing .SecureMe.zip is tolerated; any other server error is rethrown,
				// caught below as a DropboxException, and fails the whole restore.
				if (e.error != DropboxServerException._404_NOT_FOUND)
					throw e;
			}

			File databasesZipped = new File(Environment.getExternalStorageDirectory() +
					"/databases.zip");
			db = new FileOutputStream(databasesZipped);
			// This download has no 404 guard, so a missing databases.zip fails the restore.
			mRequest = mApi.getFileStream("/databases.zip", null);
			mRequest.copyStreamToOutput(db, new ProgressListener() {
				@Override
				public long progressInterval() {
					// Update the progress bar every half-second or so
					return 500;
				}

				@Override
				public void onProgress(long bytes, long total) {
					mFileLen = total;
					publishProgress(bytes);
				}
			});

			// Reached only when both copies finish without an exception.
			restored = true;
		} catch (DropboxException e) {
			// Unknown error
			mErrorMsg = "Something went wrong while downloading.";
			Log.e("DbExampleLog", "Something went wrong while downloading.");
		} catch (FileNotFoundException e) {
			mErrorMsg = "File not found.";
			Log.e("DbExampleLog", "File not found.");
		} finally {
			// Both streams are closed whatever happened; db is still null if the run failed before
			// its file was opened.
			if (db != null) {
				try {
					db.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (photos != null) {
				try {
					photos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return restored;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// Rounds to the nearest percent: 250 of 1000 bytes gives 25.0 + 0.5, cast to 25, and 996
		// of 1000 gives 100.1, cast to 100.
		int percent = (int) (100.0 * (double) progress[0] / mFileLen + 0.5);
		mDialog.setProgress(percent);
	}

	@Override
	protected void onPostExecute(Boolean restored) {
		if (restored) {
			// Databases unpack into the app data directory and the .SecureMe archive into external
			// storage, each found by the name it was downloaded under.
			Utilities.unzip("databases.zip", Utilities.getDataDir(mContext),
					encrypter);
			Utilities.unzip(".SecureMe.zip", Environment.getExternalStorageDirectory()
					.getAbsolutePath(), encrypter);
			mDialog.dismiss();
			showToast(mContext.getString(R.string.toast_backup_restored));
		} else {
			// Couldn't restore, so show the error
			mDialog.dismiss();
			// mErrorMsg is set only by the two catch blocks in doInBackground.
			showToast(mErrorMsg);
		}
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
		error.show();
	}
}
