/*
 * Uploads one file on a background thread while a horizontal progress dialog, shown from the
 * constructor, tracks it. doInBackground builds an overwrite request and keeps it in mRequest, so
 * that the dialog's Cancel button can abort it. Progress arrives at most every 500 ms through
 * publishProgress and is turned into a percentage. onPostExecute closes the dialog and toasts the
 * outcome.
 */
package com.solrero.SecureMe.backups;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.solrero.SecureMe.lite.R;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Uploads one backup zip to the app folder under "/" + its name, with a progress dialog that can
 * cancel it.
 */
public class UploadFilesToDropbox extends AsyncTask<Void, Long, Boolean> {

	private DropboxAPI<?> mApi;
	private String mPath;
	private File mFile;
	private long mFileLen;
	private DropboxAPI.UploadRequest mRequest;
	private Context mContext;
	private final ProgressDialog mDialog;

	public UploadFilesToDropbox(Context context, DropboxAPI<?> api, String path, File file) {
		// We set the context this way so we don't accidentally leak activities
		mContext = context.getApplicationContext();
		mApi = api;
		mPath = path;
		mFile = file;
		// The length is read once here, and both the request and the percentage use it.
		mFileLen = file.length();

		mDialog = new ProgressDialog(context);
		mDialog.setMax(100);
		mDialog.setMessage("Uploading " + file.getName());
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setProgress(0);
		mDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// mRequest is set only once doInBackground has built the request, so a Cancel tap
				// before that aborts nothing.
				if (mRequest != null) {
					mRequest.abort();
				}
			}
		});
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mFile);
			// The remote path is "/" + mPath, and an existing file there is overwritten.
			mRequest = mApi.putFileOverwriteRequest("/" + mPath, fis, mFileLen, new ProgressListener() {
				@Override
				public long progressInterval() {
					return 500;
				}

				@Override
				public void onProgress(long bytes, long total) {
					publishProgress(bytes);
				}
			});
			mRequest.upload();
			return true;
		} catch (DropboxException e) {
			Log.e("DbExampleLog", "Something went wrong while uploading.");
		} catch (FileNotFoundException e) {
			Log.e("DbExampleLog", "File not found.");
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached after a DropboxException or a missing file, so both show the error toast.
		return false;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// Rounds to the nearest percent. 250 of 1000 bytes gives 25.5, which becomes 25, and 999
		// of 1000 gives 100.4, which becomes 100.
		int percent = (int) (100.0 * (double) progress[0] / mFileLen + 0.5);
		mDialog.setProgress(percent);
	}

	@Override
	protected void onPostExecute(Boolean uploaded) {
		mDialog.dismiss();
		Toast.makeText(mContext, uploaded ? R.string.toast_backup_uploaded : R.string.toast_backup_error_occured,
				Toast.LENGTH_LONG).show();
	}
}
