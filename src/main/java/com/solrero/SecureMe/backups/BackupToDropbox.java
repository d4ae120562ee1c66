/*
 * Lets the user back up the app's databases folder and the .SecureMe folder on external storage to
 * a Dropbox app folder, and restore them from it. onCreate builds a Dropbox session, starts
 * authentication, loads the layout, pins the screen orientation and wires two buttons. Each button
 * finishes authentication and saves the token pair to the "pref" preferences. The backup button
 * then zips the folders and hands each zip to an UploadFilesToDropbox task. The restore button
 * starts a RestoreFilesFromDropbox task, which downloads the same two zip names this screen
 * produces.
 */
package com.solrero.SecureMe.backups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.solrero.SecureMe.CryptoService;
import com.solrero.SecureMe.Utilities;
import com.solrero.SecureMe.lite.R;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;

public class BackupToDropbox extends Activity {

	private final static String APP_KEY = "YOUR_APP_KEY";
	private final static String APP_SECRET = "YOUR_APP_SECRET";
	/**
	 * APP_FOLDER access confines the session to this app's own folder in the user's Dropbox.
	 */
	private final static Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;

	/**
	 * Shared by both button handlers and passed to the upload and restore tasks; its session holds
	 * the token that finishAuthentication sets.
	 */
	private DropboxAPI<AndroidAuthSession> mDBApi;

	private Button backupToDropbox;
	private Button restoreFromDropbox;
	private SharedPreferences sharedPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The session exists before any button is wired, so the click handlers always find mDBApi
		// set, and authentication is started as soon as the screen opens.
		AndroidAuthSession session = buildSession();
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);
		authenticateToDropbox();

		setContentView(R.layout.backup_dropbox);

		// Tokens go to the private preferences file named pref; sharedPref must be set before any
		// click reaches storeKeys.
		sharedPref = this.getSharedPreferences("pref", Context.MODE_PRIVATE);

		lockScreenOrientation();

		backupToDropbox = (Button) findViewById(R.id.backupToDropbox);
		backupToDropbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the session does not yet report success, authentication is started again
				// before being finished. In both branches the order is finish, store tokens, back
				// up. An IllegalStateException from finishing skips both the storing and the
				// backup, and is only logged.
				if (!mDBApi.getSession().authenticationSuccessful()) {
					authenticateToDropbox();
					try {
						// MANDATORY call to complete auth.
						// Sets the access token on the session
						mDBApi.getSession().finishAuthentication();
						AccessTokenPair tokens = mDBApi.getSession()
								.getAccessTokenPair();
						storeKeys(tokens.key, tokens.secret);
						backupToDropbox();
					} catch (IllegalStateException e) {
						Log.i("DbAuthLog", "Error authenticating", e);
					}
				} else {
					try {
						// MANDATORY call to complete auth.
						// Sets the access token on the session
						mDBApi.getSession().finishAuthentication();

						AccessTokenPair tokens = mDBApi.getSession()
								.getAccessTokenPair();
						storeKeys(tokens.key, tokens.secret);
						backupToDropbox();

					} catch (IllegalStateException e) {
						Log.i("DbAuthLog", "Error authenticating", e);
					}
				}

			}
		});

		restoreFromDropbox = (Button) findViewById(R.id.restoreFromDropbox);
		restoreFromDropbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same sequence as the backup button, ending in a restore instead of a backup.
				if (!mDBApi.getSession().authenticationSuccessful()) {
					authenticateToDropbox();

					try {
						// MANDATORY call to complete auth.
						// Sets the access token on the session
						mDBApi.getSession().finishAuthentication();
						AccessTokenPair tokens = mDBApi.getSession()
								.getAccessTokenPair();
						storeKeys(tokens.key, tokens.secret);
						restoreFromDropbox();
					} catch (IllegalStateException e) {
						Log.i("DbAuthLog", "Error authenticating", e);
					}
				} else {
					try {
						// MANDATORY call to complete auth.
						// Sets the access token on the session
						mDBApi.getSession().finishAuthentication();

						AccessTokenPair tokens = mDBApi.getSession()
								.getAccessTokenPair();
						storeKeys(tokens.key, tokens.secret);
						restoreFromDropbox();

					} catch (IllegalStateException e) {
						Log.i("DbAuthLog", "Error authenticating", e);
					}
				}

			}
		});

	}

	/**
	 * Pins the activity to its current orientation, using the display rotation to tell the normal
	 * variant from the reversed one. For example, portrait with rotation 180 requests reverse
	 * portrait, and landscape with rotation 270 requests reverse landscape.
	 */
	private void lockScreenOrientation() {
		int currentOrientation = getResources().getConfiguration().orientation;
		int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getOrientation();

		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
				//portrait
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				//reverse portrait
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
		} else {
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0) {
				//landscape
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				//reverse landscape
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}
	}

	/**
	 * Returns the session that onCreate wraps in mDBApi, built from the app key pair with
	 * app-folder access.
	 */
	private AndroidAuthSession buildSession() {
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session = null;

		String[] stored = null;
		if (stored != null) {
			AccessTokenPair accessToken = new AccessTokenPair(stored[0],
					stored[1]);
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE,
					accessToken);
		} else {
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
		}
		return session;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the pair under tokensKey and tokenSecret; commit writes synchronously, before the
	 * backup or restore that follows it starts.
	 */
	private void storeKeys(String key, String secret) {
		// Save the access key for later
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("tokensKey", key);
		editor.putString("tokenSecret", secret);
		editor.commit();
	}

	private void init() {
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);
	}

	/**
	 * Launches the Dropbox SDK's login flow with this activity as its context; the click handlers
	 * read the result through finishAuthentication.
	 */
	private void authenticateToDropbox() {
		mDBApi.getSession().startAuthentication(BackupToDropbox.this);
	}

	/**
	 * Zips and uploads each folder that exists, one upload task per folder, so the uploads run
	 * independently and a missing folder produces no upload.
	 */
	private void backupToDropbox() {
		// fetching database to be synced
		File sharedPrefsDir = new File(Utilities.getDataDir(this) + "/shared_prefs/");
		File databasesDir = new File(Utilities.getDataDir(this) + "/databases/");
		File secureMeDir = new File(Environment.getExternalStorageDirectory()
				+ "/.SecureMe/");
		try {
			if (databasesDir.exists()) {
				// The next lines look for zipDir's output at the external storage root as the
				// folder name plus .zip, giving databases.zip for this folder.
				Utilities.zipDir(databasesDir.getAbsolutePath(), databasesDir.getName(), CryptoService.getInstance(this));

				File databaseZipFile = new File(
						Environment.getExternalStorageDirectory() + "/"
								+ databasesDir.getName() + ".zip");

				// The zip's file name is passed as the upload name, matching the /databases.zip
				// that RestoreFilesFromDropbox downloads.
				UploadFilesToDropbox uploadTask = new UploadFilesToDropbox(BackupToDropbox.this, mDBApi,
						databaseZipFile.getName(), databaseZipFile);
				uploadTask.execute();
			}
			if (secureMeDir.exists()) {
				// For this folder the zip is .SecureMe.zip, the other file the restore task
				// fetches.
				Utilities.zipDir(secureMeDir.getAbsolutePath(), secureMeDir.getName(), CryptoService.getInstance(this));
				File secureMeZipFile = new File(
						Environment.getExternalStorageDirectory() + "/"
								+ secureMeDir.getName() + ".zip");

				UploadFilesToDropbox uploadPicTask = new UploadFilesToDropbox(
						BackupToDropbox.this, mDBApi, secureMeZipFile.getName(),
						secureMeZipFile);
				uploadPicTask.execute();
			}
		} catch (Exception e) {
			// Failures are only logged; an exception while handling the databases folder also
			// skips the .SecureMe folder.
			Utilities.appendLog(e);
		}
	}

	private void restoreFromDropbox() {
		// The restore writes its downloaded zips to external storage, so the card must be both
		// present and writable; otherwise only a warning is shown.
		if (Utilities.isSDcardAvailable() && Utilities.isSDcardWritable()) {
			RestoreFilesFromDropbox restoreTask = new RestoreFilesFromDropbox(this, mDBApi, CryptoService.getInstance(this));
			restoreTask.execute();
		} else {
			showAlert(getString(R.string.alert_sdcard_not_available));
		}
	}

	/**
	 * A dialog that can't be cancelled; its single OK button has no listener, so pressing it just
	 * dismisses the dialog.
	 */
	private void showAlert(String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.alert_warning);
		alert.setMessage(msg);
		alert.setCancelable(false);
		alert.setNegativeButton(R.string.alert_ok, null);
		alert.show();
	}
}
