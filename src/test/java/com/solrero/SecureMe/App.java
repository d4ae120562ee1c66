package com.solrero.SecureMe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.solrero.SecureMe.lite.R;
import com.solrero.SecureMe.passwordManagement.LoginActivity;
import com.solrero.SecureMe.passwordManagement.LoginFirstTime;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as a user would: follows the activities that it starts. */
public final class App {
	public static final String KEY = "Secret#Key42";

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the app last asked for. */
	public static <T extends Activity> ActivityController<T> follow(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (!intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("started " + intent.getComponent());
		return Robolectric.buildActivity(type, intent).setup();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	public static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/** First start: sets the master key, and returns the main screen that the app then opens. */
	public static ActivityController<MainActivity> setKey() {
		CryptoService.password = ""; // a new start: the key kept in memory is gone
		Robolectric.buildActivity(MainActivity.class).setup();
		follow(LoginActivity.class);
		LoginFirstTime first = follow(LoginFirstTime.class).get();
		type(first, R.id.txtNewPassword, KEY);
		type(first, R.id.txtConfirmPassword, KEY);
		type(first, R.id.txtSecondKey, "second key");
		click(first, R.id.btnSetFirstTimePassword);
		return follow(MainActivity.class);
	}

	/** Sets the key, logs in, and returns the unlocked main screen. */
	public static ActivityController<MainActivity> unlocked() {
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<MainActivity> main = setKey();
		logIn(main);
		return main;
	}

	/** Types the key into the login screen that the main screen started, and returns to it. */
	public static void logIn(ActivityController<MainActivity> main) {
		LoginActivity login = follow(LoginActivity.class).get();
		type(login, R.id.txtPassword, KEY);
		click(login, R.id.btnLogin);
		main.pause().resume();
		idle();
	}

	/** Chooses a drawer entry, as a tap on it would, and returns the screen shown. */
	public static android.app.Fragment choose(MainActivity main, int position) {
		shadowOf(main).clickMenuItem(android.R.id.home);
		android.widget.ListView drawer = (android.widget.ListView) main.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		idle();
		return main.getFragmentManager().findFragmentById(R.id.content_frame);
	}
}
