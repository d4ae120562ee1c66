/*
 * Robolectric tests of the messaging screen, reached as menu position 3. Text is encrypted into
 * the clipboard with a passphrase and decrypted back from it. Clipboard text that cannot be a
 * cipher is refused before any passphrase dialog opens. Both tests check CryptoService.password
 * after onTrimMemory.
 */
package com.solrero.SecureMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solrero.SecureMe.lite.R;
import com.solrero.SecureMe.passwordManagement.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

	private MainActivity main;

	/**
	 * Opens the encrypt/decrypt action and confirms the latest dialog with its positive button.
	 */
	private void run(String passphrase) {
		shadowOf(main).clickMenuItem(R.id.encryptDecrypt);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		// The passphrase is typed only when the dialog has a custom view; a dialog without one is
		// just confirmed.
		if (input != null)
			input.setText(passphrase);
		App.answer(AlertDialog.BUTTON_POSITIVE);
	}

	private ClipboardManager clipboard() {
		return (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Test
	public void encryptIntoTheClipboardAndDecryptIt() {
		main = App.unlocked().get();
		App.choose(main, 3);
		App.type(main, R.id.txtMessageToBeEncryptedDecrypted, "meet at noon");
		run("pass phrase");
		String cipher = clipboard().getText().toString();
		assertEquals(main.getString(R.string.toast_encrypted_text_copied), ShadowToast.getTextOfLatestToast());
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		// indexOf gives -1 when "meet" is absent, so the cipher must not hold the plain words.
		assertEquals(-1, cipher.indexOf("meet"));
		// The trim comes right after the share chooser was started, and the test expects the key
		// to stay in memory.
		main.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		assertEquals(App.KEY, CryptoService.password);

		((RadioButton) main.findViewById(R.id.radioDecrypt)).setChecked(true);
		run("pass phrase");
		assertEquals("meet at noon", ((TextView) main.findViewById(R.id.viewDecryptedMessage)).getText().toString());
	}

	@Test
	public void messagingRulesAndLockOnLeaving() {
		main = App.unlocked().get();
		App.choose(main, 3);
		((RadioButton) main.findViewById(R.id.radioDecrypt)).setChecked(true);
		// Each case pairs clipboard text with the toast it should cause: an empty clipboard, text
		// with spaces, and a 20-character hex string.
		String[][] cases = {{null, main.getString(R.string.messaging_clipboard_empty)},
				{"two words here and more", main.getString(R.string.messaging_clipboard_incorrect_cipher)},
				{"0123456789ABCDEF0123", main.getString(R.string.messaging_clipboard_incorrect_cipher)}};
		for (String[] c : cases) {
			clipboard().setText(c[0]);
			// Reset so that assertNull below sees only a dialog opened in this round.
			ShadowAlertDialog.reset();
			shadowOf(main).clickMenuItem(R.id.encryptDecrypt);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		// This 32-character string gets past the checks above and reaches the passphrase dialog,
		// where a wrong passphrase gives the decryption error.
		clipboard().setText("0123456789ABCDEF0123456789ABCDEF");
		run("wrong");
		assertEquals(main.getString(R.string.alert_messaging_decryption_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// No chooser was started before this trim, and the test expects the key to be emptied and
		// LoginActivity to be started.
		main.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		assertEquals("", CryptoService.password);
		App.follow(LoginActivity.class);
	}
}
