/*
 * Robolectric tests of the websites screen, reached as menu position 2. Entries are added, opened,
 * edited, copied and deleted through menu items and buttons. A title is required, and the lock
 * buttons switch the password's input type on both the edit field and the label. add fills the
 * three fields of a new entry and saves it; row reads the list item at a position as a
 * WebsiteWrapper.
 */
package com.solrero.SecureMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrero.SecureMe.databaseProvider.DatabaseAdapter;
import com.solrero.SecureMe.lite.R;
import com.solrero.SecureMe.website.Website;
import com.solrero.SecureMe.website.WebsiteWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsitesTest {

	private MainActivity main;

	private void add(String title, String username, String password) {
		shadowOf(main).clickMenuItem(R.id.addNewWebsite);
		App.idle();
		App.type(main, R.id.txtWebsiteTitle, title);
		App.type(main, R.id.txtWebsiteUsername, username);
		App.type(main, R.id.txtWebsitePassword, password);
		shadowOf(main).clickMenuItem(R.id.websiteSave);
		App.idle();
	}

	private WebsiteWrapper row(int position) {
		return (WebsiteWrapper) ((ListView) main.findViewById(R.id.website_list)).getItemAtPosition(position);
	}

	@Test
	public void addOpenEditCopyAndDeleteWebsites() throws Exception {
		main = App.unlocked().get();
		// clearPassword is set to "200" so that, in the copy check below, the clipboard is
		// expected to be empty after a 600 ms sleep.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("clearPassword", "200").commit();
		App.choose(main, 2);
		add("mail", "ann", "pw1");
		add("bank", "bob", "pw2");
		ListView list = (ListView) main.findViewById(R.id.website_list);
		assertEquals(2, list.getCount());
		assertEquals("mail", row(0).getTitle());
		// Entries list in the order they were added: mail at 0, bank at 1.
		assertEquals("bob", row(1).getUsername());

		list.performItemClick(null, 0, 0);
		App.idle();
		assertEquals("ann", ((TextView) main.findViewById(R.id.lblWebsiteUsername)).getText().toString());
		// Editing uses the same input ids as adding, so the username is retyped in
		// txtWebsiteUsername and saved with websiteSave.
		shadowOf(main).clickMenuItem(R.id.websiteEdit);
		App.type(main, R.id.txtWebsiteUsername, "anna");
		shadowOf(main).clickMenuItem(R.id.websiteSave);
		App.idle();
		assertEquals("anna", row(0).getUsername());

		list = (ListView) main.findViewById(R.id.website_list);
		list.performItemClick(null, 0, 0);
		App.idle();
		main.findViewById(R.id.btnWebsiteCopyPassword1).performClick();
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("pw1", clipboard.getText().toString());
		assertEquals(main.getString(R.string.toast_password_copy), ShadowToast.getTextOfLatestToast());
		// Thread.sleep waits in real time; 600 ms is three times the 200 set for clearPassword.
		Thread.sleep(600);
		assertEquals("", clipboard.getText().toString());

		main.onBackPressed();
		App.idle();
		list = (ListView) main.findViewById(R.id.website_list);
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1)); // no item click follows
		App.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list.getCount());
		assertEquals(1, new DatabaseAdapter(main).countWebsites());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aSiteThatFailsToDecryptIsLeftOut() {
		main = App.unlocked().get();
		CryptoService.password = "another key";
		new DatabaseAdapter(main).addWebsite("old", "u", "p", "", "");
		CryptoService.password = App.KEY;
		new DatabaseAdapter(main).addWebsite("kept", "u", "p", "", "");
		App.choose(main, 2);
		assertEquals(1, ((ListView) main.findViewById(R.id.website_list)).getCount());
		assertEquals("kept", row(0).getTitle());
	}

	@Test
	public void titleRequiredAndLockSwitchesBothInputTypes() {
		main = App.unlocked().get();
		App.choose(main, 2);
		// An empty title is refused with an alert and nothing is stored; the form stays open for
		// the lock checks below.
		add("", "u", "p");
		assertEquals(main.getString(R.string.websites_title_empty_alert_body),
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, new DatabaseAdapter(main).countWebsites());

		EditText password = (EditText) main.findViewById(R.id.txtWebsitePassword);
		TextView label = (TextView) main.findViewById(R.id.lblWebsitePassword);
		main.findViewById(R.id.btnWebsitePassLock).performClick();
		// 144 equals TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (0x90), and 129 equals TYPE_CLASS_TEXT
		// (1) plus TYPE_TEXT_VARIATION_PASSWORD (0x80); the first lock button shows the password
		// and the second hides it again.
		assertEquals(144, password.getInputType());
		assertEquals(144, label.getInputType());
		main.findViewById(R.id.btnWebsitePassLock1).performClick();
		assertEquals(129, password.getInputType());
		assertEquals(129, label.getInputType());
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Website);
		// The first lock button is then expected to show ic_lock_locked.
		assertEquals(R.drawable.ic_lock_locked, shadowOf(((ImageView) main.findViewById(R.id.btnWebsitePassLock))
				.getDrawable()).getCreatedFromResId());
	}
}
