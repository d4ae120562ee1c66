/*
 * Runs the first-time setup. The user picks a master password, an optional second key and a hint,
 * and a live label rates the password's strength. On save, both keys are hashed with SHA512,
 * hex-encoded and written with the hint and isKeySet=true to the "pref" preferences that
 * LoginActivity reads, and then MainActivity starts. Only under the full package name does
 * onCreate start a license check, with a progress dialog that MyLicenseCheckerCallback dismisses.
 * If the lite package is also installed, onCreate shows an alert that closes the screen. onDestroy
 * repeats the same package test, so mChecker is touched only when it was created.
 */
package com.solrero.SecureMe.passwordManagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrero.SecureMe.MainActivity;
import com.solrero.SecureMe.Utilities;
import com.solrero.SecureMe.lite.R;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LoginFirstTime extends Activity {
	private SharedPreferences sharedPref;
	private EditText txtNewPassword;
	private EditText txtConfirmPassword;
	private EditText txtSecondKey;
	private EditText txtPasswordHint;
	private Button btnSetPassword;
	private LoginFirstTime self;
	private AlertDialog.Builder alert;
	private ImageView btnSecondKeyInfo;
	/**
	 * Set by the license callback on each result.
	 */
	private boolean isLicenseVerified;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	private ProgressDialog progressDialog;
	/**
	 * Created in setupLicenseChecking from SALT, the package name and the device's ANDROID_ID, and
	 * used by the policy to store license responses.
	 */
	private AESObfuscator mObsfuscator;
	private String android_id;
	private TextView passStrengthIndicator;
	private static final String BASE64_PUBLIC_KEY  = "YOUR_BASE64_PUBLIC_KEY";
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_first_time);
		isLicenseVerified = false;
		sharedPref = getSharedPreferences("pref", MODE_PRIVATE);
		self = this;
		if (getApplicationContext().getPackageName().equals("com.solrero.SecureMe")) {
			setupLicenseChecking();
		}
		try {
			// getApplicationInfo throws NameNotFoundException when the lite package is absent, so
			// reaching the next line means it is installed.
			getPackageManager().getApplicationInfo("com.solrero.SecureMe.lite", 0);
			if (getApplicationContext().getPackageName().equals("com.solrero.SecureMe")) {
				showLiteRemovalAlert();
			}
		} catch (PackageManager.NameNotFoundException e) {
			System.out.println("Lite version not installed");
		}
		txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
		passStrengthIndicator = (TextView) findViewById(R.id.passwordStrengthIndicator);
		// Re-rates the text on every change, using the 0 to 8 score from passwordStrength.
		txtNewPassword.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// An empty field clears the label rather than rating it insecure.
				if(txtNewPassword.getText().toString().equals("")){
					passStrengthIndicator.setText("");
				}
				else if(passwordStrength(s.toString()) == 8){
					passStrengthIndicator.setText(getString(R.string.login_first_pass_strength_very_secure));
					passStrengthIndicator.setTextColor(Color.GREEN);
				}
				else if(passwordStrength(s.toString()) >= 6 && passwordStrength(s.toString()) <= 7){
					passStrengthIndicator.setText(getString(R.string.login_first_pass_strength_secure));
					passStrengthIndicator.setTextColor(Color.rgb(125, 196, 115));
				}
				else if(passwordStrength(s.toString()) >= 5){
					passStrengthIndicator.setText(getString(R.string.login_first_pass_strength_not_very_secure));
					passStrengthIndicator.setTextColor(Color.rgb(247, 148, 29));
				}
				else{
					passStrengthIndicator.setText(getString(R.string.login_first_pass_strength_insecure));
					passStrengthIndicator.setTextColor(Color.RED);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s){
			}

		});
		txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
		txtSecondKey = (EditText) findViewById(R.id.txtSecondKey);
		txtPasswordHint = (EditText) findViewById(R.id.txtPasswordHint);
		btnSetPassword = (Button) findViewById(R.id.btnSetFirstTimePassword);
		btnSetPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty password gets a blocking error, but finish=false keeps the screen open.
				if(txtNewPassword.getText().toString().equals("")){
					showErrorAlert(getString(R.string.login_first_pass_empty), false);
				}
				else if (txtNewPassword.getText().toString().equals(
						txtConfirmPassword.getText().toString())&& !txtNewPassword.getText().equals("")){
					Toast.makeText(self, R.string.toast_password_been_set,
							Toast.LENGTH_SHORT).show();
					// Must run before MainActivity starts; commit writes synchronously, so the
					// keys exist when later screens read them.
					savePassword();
					Intent i = new Intent(self, MainActivity.class);
					startActivity(i);
					finish();
				} else {
					Toast.makeText(self, R.string.toast_password_not_match,
							Toast.LENGTH_SHORT).show();
				}

			}

			private void savePassword() {
				SharedPreferences.Editor editor = sharedPref.edit();
				try {
					editor.putString("hashed password", Utilities.byteToHex(hashPassword(txtNewPassword.getText().toString()).getBytes()));
					// The second key is hashed even when its field is empty.
					editor.putString("second key", Utilities.byteToHex(hashPassword(txtSecondKey.getText().toString()).getBytes()));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// Stored as typed, so an empty hint becomes "", which LoginActivity treats the
				// same as an unset hint.
				editor.putString("password hint", txtPasswordHint.getText().toString());
				editor.putBoolean("isKeySet", true);
				editor.commit();

			}

			// Kept identical to LoginActivity.hashPassword, since logins compare against what this
			// writes. A null result makes getBytes throw, and the catch in savePassword absorbs
			// it.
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
		});
		btnSecondKeyInfo = (ImageView) findViewById(R.id.secondKeyInfo);
		btnSecondKeyInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alert = new AlertDialog.Builder(self);
				alert.setIcon(R.drawable.ic_dialog_info);
				alert.setMessage(R.string.login_first_key2_info);
				alert.setPositiveButton(R.string.alert_ok, null).show();
			}
		});

	}
	/**
	 * The dialog cannot be dismissed without OK; finish decides whether OK also closes the screen
	 * (true for the license retry, false for an empty password).
	 */
	private void showErrorAlert(String message, final boolean finish) {

		AlertDialog.Builder alert = new AlertDialog.Builder(LoginFirstTime.this);
		alert.setTitle(R.string.alert_error);
		alert.setMessage(message);
		alert.setCancelable(false);
		alert.setPositiveButton(R.string.alert_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (finish) {
							finish();
						}
					}
				});
		alert.show();

	}
	/**
	 * OK always closes the screen, so setup cannot continue while both packages are installed.
	 */
	private void showLiteRemovalAlert(){
		AlertDialog.Builder alert = new AlertDialog.Builder(LoginFirstTime.this);
		alert.setTitle(R.string.alert_error);
		alert.setMessage(R.string.login_first_lite_removal_alert);
		alert.setCancelable(false);
		alert.setPositiveButton(R.string.alert_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
		alert.show();
	}
	/**
	 * Scores one point each for a digit, a lowercase letter, an uppercase letter and one of the
	 * listed symbols, plus a length bonus, for a maximum of 8. For example, "Abcdef12" gets 3 for
	 * its classes plus 2 for length 8, giving 5 ("not very secure"), and "Abcdefgh12345!" gets 4
	 * plus 4, giving 8.
	 */
	private int passwordStrength(String pass){
		String digit = ".*[0-9]+.*";
		String lowerCase = ".*[a-z]+.*";
		String upperCase = ".*[A-Z]+.*";
		String specialChar = ".*[!@#$%^&*;:><~+_}|/]+.*";
		int indicator = 0;
		if(pass.matches(digit)){
			indicator++;
		}
		if(pass.matches(lowerCase)){
			indicator++;
		}
		if(pass.matches(upperCase)){
			indicator++;
		}
		if(pass.matches(specialChar)){
			indicator++;
		}
		if(pass.length() > 12){
			indicator+=4;
		}
		else if(pass.length() >= 10 && pass.length() <= 12){
			indicator+=3;
		}
		else if(pass.length() >= 8 && pass.length() <= 10){
			indicator+=2;
		}
		else if(pass.length() >= 6 && pass.length() <= 7){
			indicator+=1;
		}
		return indicator;
	}
	private void setupLicenseChecking(){
		android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID); 
		mObsfuscator = new AESObfuscator(SALT, getPackageName(), android_id);
		ServerManagedPolicy serverPolicy = new ServerManagedPolicy(this,mObsfuscator);
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		mChecker = new LicenseChecker(this, serverPolicy,BASE64_PUBLIC_KEY);
		// The dialog blocks input until one of the callback methods dismisses it.
		progressDialog = ProgressDialog.show(this, "",getString(R.string.progress_dialog_checking_license));
		mChecker.checkAccess(mLicenseCheckerCallback);
	}
	/**
	 * mChecker exists only under the full package name, matching the test in onCreate.
	 */
	@Override  
	protected void onDestroy() {  
		super.onDestroy();  
		if (getPackageName().equals("com.solrero.SecureMe")) {
			mChecker.onDestroy();
		}
	}  
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {  
		@Override  
		public void allow(int reason) {
			// Results that arrive while the screen is closing are ignored, leaving no dialog on a
			// finishing activity.
			if (isFinishing()) {
			}
			else{
				Log.w("LicenseChecker","Allow");
				isLicenseVerified = true;
				progressDialog.dismiss();  
			}
		}  
		@Override  
		public void dontAllow(int reason) {             
			if (isFinishing()) {
			}
			else{
				// Reason 291 gets the retry message, and its OK closes the screen; every other
				// refusal offers the store page instead.
				if(reason == 291){
					showErrorAlert(getString(R.string.alert_license_retry),true);
					progressDialog.dismiss();
					Log.w("LicenseChecker","retry");
					isLicenseVerified = false;  
				}
				else{
					Log.w("LicenseChecker","Don't Allow");
					isLicenseVerified = false;
					progressDialog.dismiss();
					AlertDialog.Builder alert = new AlertDialog.Builder(LoginFirstTime.this);
					alert.setTitle(R.string.alert_error);
					alert.setMessage(R.string.alert_license_not_verified);
					alert.setCancelable(false);
					alert.setPositiveButton("Go to market",
							new DialogInterface.OnClickListener() {
						// Opens the store page for the full package and closes setup, so no
						// password can be set without a license.
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("market://details?id=com.solrero.SecureMe"));
							startActivity(i);
							finish();
						}
					});
					alert.show();
				}
			}
		}  
		@Override  
		public void applicationError(int errorCode) {   
			dontAllow(errorCode);
			System.out.println("app error: "+errorCode);
		}  
	}  
}
