/*
 * Robolectric tests of the settings screen, reached as menu position 4, and of what wrong keys at
 * the login screen do. After the chosen number of failures, the notes and websites are wiped. With
 * a front camera, an attempt is also kept as a serialized BreakAttemptsWrapper in .SecureMe/b.
 * withData seeds one note and one website, then sets the limit and the front-camera feature.
 * wrongKeys types different keys, each time on a new LoginActivity. The last test writes two
 * attempt files itself and deletes one through the list.
 */
package com.solrero.SecureMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.solrero.SecureMe.breakAttempts.BreakAttempts;
import com.solrero.SecureMe.breakAttempts.BreakAttemptsWrapper;
import com.solrero.SecureMe.databaseProvider.DatabaseAdapter;
import com.solrero.SecureMe.lite.R;
import com.solrero.SecureMe.passwordManagement.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Folder of stored break attempts, one serialized wrapper per file.
	 */
	private final File attempts = new File(Environment.getExternalStorageDirectory(), ".SecureMe/b");

	private void tap(PreferenceFragment settings, int position) {
		// Clicks the preference at this position of the screen's list, as a tap would, and lets
		// the resulting dialog or fragment settle.
		settings.getPreferenceScreen().onItemClick(null, null, position, position);
		App.idle();
	}

	@Test
	public void chooseLimitAndDelayAndOpenBreakAttempts() {
		MainActivity main = App.unlocked().get();
		PreferenceFragment settings = (PreferenceFragment) App.choose(main, 4);
		tap(settings, 0);
		// Item 1 of the first dialog gives the limit "3" and item 2 of the second gives the delay
		// "60000", as the asserts below expect.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		App.idle();
		tap(settings, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		App.idle();
		assertEquals("3", PreferenceManager.getDefaultSharedPreferences(main).getString("passLimitToWipeoutData", ""));
		assertEquals("60000", PreferenceManager.getDefaultSharedPreferences(main).getString("clearPassword", ""));
		tap(settings, 2);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof BreakAttempts);
		main.onBackPressed();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof PreferenceFragment);
	}

	private MainActivity withData(String limit, boolean frontCamera) {
		MainActivity main = App.unlocked().get();
		new DatabaseAdapter(main).addNote("a note");
		new DatabaseAdapter(main).addWebsite("site", "u", "p", "", "");
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("passLimitToWipeoutData", limit).commit();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, frontCamera);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// The same front-facing camera is registered in every case; only the feature flag changes
		// between tests.
		ShadowCamera.addCameraInfo(0, front);
		return main;
	}

	/** Types wrong keys at a new login screen. */
	private void wrongKeys(int times) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		for (int i = 0; i < times; i++) {
			// Each try uses a different key: guess0, guess1 and so on.
			App.type(login, R.id.txtPassword, "guess" + i);
			App.click(login, R.id.btnLogin);
		}
	}

	@Test
	public void wrongKeyLimitWipesTheDataAndKeepsAPhoto() throws Exception {
		MainActivity main = withData("3", true);
		wrongKeys(2);
		// Two failures stay under the limit of 3, so the note is still there.
		assertEquals(1, new DatabaseAdapter(main).countNotes());
		wrongKeys(1); // a new login screen goes on counting
		assertEquals(0, new DatabaseAdapter(main).countNotes());
		assertEquals(0, new DatabaseAdapter(main).countWebsites());
		assertEquals(1, attempts.listFiles().length);
		// Exactly one attempt file is expected after the third failure, and it holds the key
		// guess0.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(attempts.listFiles()[0]));
		assertEquals("guess0", ((BreakAttemptsWrapper) in.readObject()).getPassword());
	}

	@Test
	public void limitZeroNeverWipesAndNoFrontCameraTakesNoPhoto() {
		MainActivity main = withData("0", true);
		// With limit 0, five failures wipe nothing; after the limit is set to 3 and the front
		// camera is removed, three more failures wipe the note but create no attempts folder.
		wrongKeys(5);
		assertEquals(1, new DatabaseAdapter(main).countNotes());
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("passLimitToWipeoutData", "3").commit();
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
		wrongKeys(3);
		assertEquals(0, new DatabaseAdapter(main).countNotes());
		assertFalse(attempts.exists());
	}

	@Test
	public void breakAttemptsListAndDelete() throws Exception {
		attempts.mkdirs();
		for (int i = 1; i <= 2; i++) {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(attempts, String.valueOf(i))));
			// Files are named 1 and 2, and each holds one wrapper with the key key1 or key2.
			out.writeObject(new BreakAttemptsWrapper(i, new byte[] {1}, "10:00:0" + i + " 17/12/2026", "key" + i));
			out.close();
		}
		MainActivity main = App.unlocked().get();
		PreferenceFragment settings = (PreferenceFragment) App.choose(main, 4);
		tap(settings, 2);
		ListView list = (ListView) main.findViewById(R.id.breakAttemptsList);
		assertEquals(2, list.getCount());
		// Builds the first row's view straight from the adapter to read the key it shows.
		TextView key = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.breakAttemptsPassword);
		assertTrue(key.getText().toString().startsWith("key"));
		// A long click on row 0 asks to delete that attempt; confirming removes it from the list
		// and its file from the folder.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list.getCount());
		assertEquals(1, attempts.listFiles().length);
	}
}
