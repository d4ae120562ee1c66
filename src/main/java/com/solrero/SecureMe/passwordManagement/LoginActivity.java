/*
 * Gates the app behind the master password. The typed text is hashed with SHA512, hex-encoded and
 * compared with the "hashed password" entry that LoginFirstTime writes to the private "pref"
 * preferences, and a match puts the plain text into CryptoService.password and finishes the
 * screen. Each failure raises a counter kept in "pref"; when a nonzero limit from the default
 * preferences is reached, the database table and the files under .SecureMe/p are wiped and, with a
 * front camera, a photo is taken. The photo path runs takePicture, then the asynchronous
 * jpegCallback, then processTakenPic, which serializes the shot and releases the camera.
 */
package com.solrero.SecureMe.passwordManagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrero.SecureMe.CryptoService;
import com.solrero.SecureMe.Utilities;
import com.solrero.SecureMe.breakAttempts.BreakAttemptsWrapper;
import com.solrero.SecureMe.databaseProvider.DatabaseAdapter;
import com.solrero.SecureMe.lite.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginActivity extends Activity {

	/**
	 * Private "pref" file shared with LoginFirstTime: password hash, hint, isKeySet flag and the
	 * failure counter.
	 */
	private SharedPreferences sharedPref;
	/**
	 * Default preferences, read here only for the passLimitToWipeoutData option, which is stored
	 * as a string.
	 */
	private SharedPreferences settings;
	/**
	 * Consecutive wrong attempts, reloaded in onCreate and saved after every check so it survives
	 * a new instance of this screen.
	 */
	private int wrongPasswordCounter;
	private TextView viewPasswordHint;
	private CryptoService cryptoService;
	private LoginActivity self;
	private Button btnLogin;
	private EditText txtPassword;
	private DatabaseAdapter dbAdapter;
	/**
	 * Front camera opened by takePicture; it stays open until processTakenPic or the failure
	 * branch of takePicture releases it.
	 */
	private Camera camera;
	Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
		@Override
		public void onError(int error, Camera camera) {
			Log.i("", "Camera error: " + error);
		}
	};
	/**
	 * Receives the JPEG bytes once the shot completes, after takePicture has already returned.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (data != null) {
				processTakenPic(data, camera);
			}

		}
	};	

	/**
	 * Sends the user to the home screen instead of calling super, so Back cannot close the login
	 * and reveal the activity beneath it.
	 */
	@Override
	public void onBackPressed() {
		Intent a = new Intent(Intent.ACTION_MAIN);
		a.addCategory(Intent.CATEGORY_HOME);
		a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(a);
	}
	protected void showSmallAdd(){
		AdView mAdView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		sharedPref = getSharedPreferences("pref", MODE_PRIVATE);
		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		dbAdapter = new DatabaseAdapter(this);
		wrongPasswordCounter = sharedPref.getInt("wrongPasswordCounter", 0);
		// On a first run the setup screen is launched on top, but this screen is still built and
		// stays underneath it.
		if (!isKeySet()) {
			startActivity(new Intent(self, LoginFirstTime.class));
		}
		setContentView(R.layout.login);
		// Ads are loaded only when running as the lite package.
		if(getPackageName().equals("com.solrero.SecureMe.lite")){
			showSmallAdd();
		}
		if (btnLogin == null) {
			btnLogin = (Button) findViewById(R.id.btnLogin);
		}
		if (txtPassword == null) {
			txtPassword = (EditText) findViewById(R.id.txtPassword);
		}
		if (viewPasswordHint == null) {
			viewPasswordHint = (TextView) findViewById(R.id.viewPasswordHint);
		}
		viewPasswordHint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// "notset" is the default when no hint was ever saved, and "" is what
				// LoginFirstTime stores for an empty hint field.
				if (getHint().equals("notset") || getHint().equals("")) {
					showAlert(getString(R.string.password_hint_not_set));
				} else {
					showAlert(getHint());
				}
			}

			private void showAlert(String message) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						LoginActivity.this);

				alert.setTitle(R.string.login_first_hint);
				alert.setMessage(message);

				alert.setPositiveButton(R.string.alert_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});

				alert.show();
			}
		});
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isPasswordMatch()) {
					saveTempPassword();
					txtPassword.setText("");
					// Finishing uncovers whatever activity launched the login; the field is
					// cleared first so the text is not left in the view.
					finish();
				} else {
					Toast.makeText(self, R.string.toast_key_incorrect,
							Toast.LENGTH_SHORT).show();
				}
			}

			private void saveTempPassword() {
				CryptoService.password = txtPassword.getText().toString();
			}
		});

	}

	/**
	 * Checks the entry, updates the failure counter and may trigger the wipe. For example, with a
	 * limit of "3", failures one and two are only counted; the third equals the limit, so the
	 * counter resets to 0, data is wiped and a photo is attempted.
	 */
	private boolean isPasswordMatch() {
		boolean result = false;
		String storedPass = getStoredPassword();
		String hashedPass = null;
		try {
			// If hashing throws, hashedPass stays null and the comparison below fails, which
			// counts as a wrong attempt.
			hashedPass = Utilities.byteToHex(hashPassword(txtPassword.getText().toString()).getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (storedPass.equals(hashedPass)) {
			result = true;
			wrongPasswordCounter = 0;
		} else {
			// A limit of "0", the default, turns counting and wiping off entirely.
			if (Integer.parseInt(settings.getString("passLimitToWipeoutData", "0")) != 0) {
				wrongPasswordCounter++;
				if (Integer.parseInt(settings.getString(
						"passLimitToWipeoutData", "0")) == wrongPasswordCounter) {
					wrongPasswordCounter = 0;
					wipeoutData();
					boolean frontCam = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
					if (frontCam) {
						takePicture();
					}
				}
			}
		}
		// kept in the preferences, so that a new LoginActivity goes on counting
		sharedPref.edit().putInt("wrongPasswordCounter", wrongPasswordCounter).commit();
		return result;
	}
	/**
	 * Scans cameras in index order and stops at the first front-facing one that opens; one that
	 * throws is logged and the scan continues, and null comes back when none opens.
	 */
	private Camera openFrontFacingCameraGingerbread() {
		int cameraCount = 0;
		Camera cam = null;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraCount = Camera.getNumberOfCameras();
		for (int camIdx = 0; cam == null && camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					cam = Camera.open(camIdx);
				} catch (RuntimeException e) {
					Log.e("", "Camera failed to open: " + e.getLocalizedMessage());
					Utilities.appendLog(e);
				}
			}
		}
		return cam;
	}	
	public void takePicture() {
		try{
			camera = openFrontFacingCameraGingerbread();
			camera.setErrorCallback(errorCallback);
			// A SurfaceView made in code and never added to the layout only serves as the preview
			// target; the preview must be started before takePicture.
			SurfaceView view = new SurfaceView(this);
			camera.setPreviewDisplay(view.getHolder());
			camera.startPreview();
			camera.takePicture(null, null, jpegCallback);
		}
		catch(Exception e){
			Utilities.appendLog(e);
			if (camera != null)
				camera.release();
		}
	}

	private void processTakenPic(byte[] data, Camera camera){
		String timeStamp = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(new Date());
		// The record holds the photo bytes, the time and the wrong password still in the field;
		// the array's hashCode becomes its file name.
		BreakAttemptsWrapper breakAttemptsWrapper = new BreakAttemptsWrapper(data.hashCode(), data, timeStamp, txtPassword.getText().toString());
		File dir = new File(Environment.getExternalStorageDirectory() + "/.SecureMe/b");
		File pictureFile = new File(dir, String.valueOf(breakAttemptsWrapper.getHashCode()));
		try {

			if (!dir.exists()) {
				dir.mkdirs();
			}
			pictureFile.createNewFile();
			try (FileOutputStream outStream = new FileOutputStream(pictureFile);
					ObjectOutputStream oos = new ObjectOutputStream( outStream)) {
				oos.writeObject(breakAttemptsWrapper);
				oos.flush();
			}
		} catch (Exception e) {
			Utilities.appendLog(e);
		} finally {
			// Releases the camera whether or not the write succeeded, ending the session that
			// takePicture opened.
			camera.release();
		}

	}
	private void wipeoutData() {
		dbAdapter.clearTable();
		String pathToSDCardFolder = Environment.getExternalStorageDirectory()+"/.SecureMe/";
		File fullPicDir = new File(pathToSDCardFolder + "p");
		// listFiles returns null when the folder is missing, which deleteFiles tolerates; only
		// direct entries are deleted.
		File[] files = fullPicDir.listFiles();
		deleteFiles(files);

	}

	private void deleteFiles(File[] files) {
		if (files != null) {
			for (File f : files) {
				f.delete();
			} 
		} 
	}

	private String getStoredPassword() {

		String storedPass = sharedPref.getString("hashed password", "notset");
		return storedPass;

	}

	private boolean isKeySet() {
		return sharedPref.getBoolean("isKeySet", false);
	}

	private String getHint() {

		return sharedPref.getString("password hint", "notset");

	}

	/**
	 * Must produce exactly what LoginFirstTime's copy produces, or a correct password never equals
	 * the stored hash.
	 */
	private String hashPassword(String password) {
		String s;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA512");
			byte[] message = password.getBytes();
			byte[] digestedMsg = md.digest(message);
			s = new String(digestedMsg);
		} catch (NoSuchAlgorithmException e) {
			Utilities.appendLog(e);
			s = null;
		}
		return s;
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		int keyCode = event.getKeyCode();
		// Enter fires the login on key release only; key-down events and every other key go to the
		// default dispatch.
		if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction()== KeyEvent.ACTION_UP){
			btnLogin.performClick();
		}
		else{
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
}
