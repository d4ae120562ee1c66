/*
 * Robolectric tests of locking. Setting the key stores a hex hash and not the key. Login refuses a
 * wrong key and accepts the right one by button or by the Enter key. The drawer's counts and
 * entries are checked, and the settings title. The trim-memory callback forgets the key, and after
 * a new login the same screen is still shown. A final test covers the key strength labels, the
 * empty and mismatch errors, the missing hint, and back from login going to the home screen.
 */
package com.solrero.SecureMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.solrero.SecureMe.databaseProvider.DatabaseAdapter;
import com.solrero.SecureMe.imageHider.ImageHiderGallery;
import com.solrero.SecureMe.lite.R;
import com.solrero.SecureMe.note.NoteList;
import com.solrero.SecureMe.passwordManagement.LoginActivity;
import com.solrero.SecureMe.passwordManagement.LoginFirstTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

	@Test
	public void setKeyStoresItsHashAndOpensTheMainScreen() {
		MainActivity main = App.setKey().get();
		String hashed = main.getSharedPreferences("pref", 0).getString("hashed password", "");
		// An uppercase hex string of at least 20 characters, never the key itself.
		assertTrue(hashed.matches("[0-9A-F]{20,}"));
		assertTrue(main.getSharedPreferences("pref", 0).getBoolean("isKeySet", false));
	}

	@Test
	public void loginRefusesAWrongKeyAndUnlocksWithTheRightOne() {
		org.robolectric.android.controller.ActivityController<MainActivity> main = App.setKey();
		LoginActivity login = App.follow(LoginActivity.class).get();
		App.type(login, R.id.txtPassword, "wrong");
		App.click(login, R.id.btnLogin);
		assertEquals(login.getString(R.string.toast_key_incorrect), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		App.type(login, R.id.txtPassword, App.KEY);
		// Releasing Enter submits the key the same as the login button.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertTrue(login.isFinishing());
		// No preference value equals the plain key.
		assertFalse(login.getSharedPreferences("pref", 0).getAll().containsValue(App.KEY));
		// The resume runs MainActivity.onResume with a key set and an empty frame, so
		// selectItem(0) shows the gallery.
		main.pause().resume();
		App.idle();
		assertTrue(main.get().getFragmentManager().findFragmentById(R.id.content_frame) instanceof ImageHiderGallery);
	}

	@Test
	public void drawerShowsTheCountsAndOpensTheNotes() {
		MainActivity main = App.unlocked().get();
		DatabaseAdapter db = new DatabaseAdapter(main);
		db.addNote("one note");
		db.addWebsite("a", "u", "p", "", "");
		db.addWebsite("b", "u", "p", "", "");
		shadowOf(main).clickMenuItem(android.R.id.home);
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Five entries, matching the screen array in selectItem.
		assertEquals(5, drawer.getAdapter().getCount());
		// Expected counts per entry: no images, one note, two websites.
		String[] counts = {"0", "1", "2"};
		for (int i = 0; i < 3; i++)
			assertEquals(counts[i], ((TextView) drawer.getAdapter().getView(i, null, drawer)
					.findViewById(R.id.txtNavDrawerItemCount)).getText().toString());
		// A second home tap hides the drawer again, since each tap toggles it.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(App.choose(main, 1) instanceof NoteList);
		App.choose(main, 4);
		// Settings.onResume sets this title.
		assertEquals(main.getString(R.string.prefs_settings_header), main.getActionBar().getTitle());
	}

	@Test
	public void leavingTheAppForgetsTheKey() {
		org.robolectric.android.controller.ActivityController<MainActivity> main = App.unlocked();
		App.choose(main.get(), 1);
		// NoteList is shown, not Messaging, so this trim level clears the key.
		main.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		assertEquals("", CryptoService.password);
		main.pause().resume();
		App.logIn(main);
		// The frame was not empty, so onResume skipped selectItem and NoteList stays.
		assertTrue(main.get().getFragmentManager().findFragmentById(R.id.content_frame) instanceof NoteList);
	}

	@Test
	public void keyRules() {
		LoginFirstTime first = Robolectric.buildActivity(LoginFirstTime.class).setup().get();
		TextView strength = (TextView) first.findViewById(R.id.passwordStrengthIndicator);
		// Expected labels at key lengths 3, 9, 10 and 13.
		String[][] levels = {{"abc", "Insecure"}, {"abcdefg1!", "Not very secure"},
				{"abcdefgh1!", "Secure"}, {"abcdefghijK1!", "Very secure"}};
		for (String[] level : levels) {
			App.type(first, R.id.txtNewPassword, level[0]);
			assertEquals(level[1], strength.getText().toString());
		}
		App.type(first, R.id.txtNewPassword, "");
		App.click(first, R.id.btnSetFirstTimePassword);
		assertEquals(first.getString(R.string.login_first_pass_empty),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		App.type(first, R.id.txtNewPassword, "one");
		App.type(first, R.id.txtConfirmPassword, "two");
		App.click(first, R.id.btnSetFirstTimePassword);
		assertEquals(first.getString(R.string.toast_password_not_match), ShadowToast.getTextOfLatestToast());
		// A mismatch leaves no key marked as set.
		assertFalse(first.getSharedPreferences("pref", 0).getBoolean("isKeySet", false));

		App.setKey();
		LoginActivity login = App.follow(LoginActivity.class).get();
		App.click(login, R.id.viewPasswordHint);
		// setKey fills only the key, its confirmation and the second key, so no hint exists.
		assertEquals(login.getString(R.string.password_hint_not_set),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		login.onBackPressed();
		// Back from login opens the home screen instead of returning to the locked main screen.
		assertTrue(shadowOf(login).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
