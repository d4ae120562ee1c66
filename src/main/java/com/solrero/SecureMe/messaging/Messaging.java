package com.solrero.SecureMe.messaging;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solrero.SecureMe.BaseClass;
import com.solrero.SecureMe.CryptoService;
import com.solrero.SecureMe.Utilities;
import com.solrero.SecureMe.lite.R;
import com.solrero.SecureMe.passwordManagement.LoginActivity;

/**
 * This fragment lets users encrypt a message typed in the text box with a
 * passphrase. The encrypted text is placed in the phone clipboard and can then
 * be shared with another application.
 * 
 * In order to decrypt the user has to copy the encrypted message into the phone
 * clipboard from where this program will retreive the text and prompt to user
 * for an password that was initially used to encrypt the message.
 * 
 * The radio buttons select whether encryption or decryption takes place when
 * the menu action is pressed.
 * 
 */
public class Messaging extends BaseClass
{

	private RadioButton radioEncrypt;
	private RadioButton radioDecrypt;
	private EditText txtMessageToEncrypt;
	private TextView viewEncryptedMessage;
	private AlertDialog.Builder alert;
	private AlertDialog.Builder alertError;
	private CryptoService crypt;
	private ClipboardManager clipboard;
	private InputMethodManager imm;
	/**
	 * Set true just before the share chooser opens so that onTrimMemory keeps the password while
	 * the user is in another app. Reset in onResume.
	 */
	private boolean sendingInProgress = false;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.messaging, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Action bar button clicks
	 * 
	 * @param item
	 *            - menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.encryptDecrypt:
			encryptDecrypt();
			break;
		}

		return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Setting the title of the page
		getActivity().getActionBar().setTitle(R.string.services_messaging);

		// Coming back from the sharing app re-arms the logout in onTrimMemory.
		sendingInProgress = false;
		System.out.println("in resume");
	}

	/**
	 * Initialization of layout and setting up event handlers
	 */
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		rootView = layoutInflater.inflate(R.layout.messaging, container, false);

		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		alert = new AlertDialog.Builder(getActivity());
		alertError = new AlertDialog.Builder(getActivity());
		clipboard = (ClipboardManager) getActivity().getSystemService(
				getActivity().CLIPBOARD_SERVICE);

		// radioEncrypt and radioDecrypt handler for click events
		radioEncrypt = (RadioButton) rootView.findViewById(R.id.radioEncrypt);
		radioDecrypt = (RadioButton) rootView.findViewById(R.id.radioDecrypt);

		// Show the txtMessageToEncrypt if we are in encryption mode
		// Show the viewEncrypteMessage if we are in decryption mode
		radioEncrypt
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					// Only radioEncrypt has a listener. The unchecked branch handles a switch to
					// decryption mode.
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						if (isChecked)
						{
							txtMessageToEncrypt.setVisibility(View.VISIBLE);
							viewEncryptedMessage.setVisibility(View.INVISIBLE);
							// Clears any earlier decrypted text so it is not shown again when
							// decryption mode returns.
							viewEncryptedMessage.setText("");

							// Show keyboard
							showKeyboard();
						} else if (!isChecked)
						{
							txtMessageToEncrypt.setVisibility(View.INVISIBLE);
							viewEncryptedMessage.setVisibility(View.VISIBLE);

							// Hide keyboard
							hideKeyboard();
						}
					}
				});

		// Assigned after the listener is set. This is fine because the listener only reads these
		// views on a later change of the check state.
		txtMessageToEncrypt = (EditText) rootView
				.findViewById(R.id.txtMessageToBeEncryptedDecrypted);
		viewEncryptedMessage = (TextView) rootView
				.findViewById(R.id.viewDecryptedMessage);
		
		showSmallAdd();
		
		return rootView;
	}

	/**
	 * Main logic to get user input and perform the required action provided by
	 * radioDecypt and radioEncrypt
	 */
	private void encryptDecrypt()
	{
		// When encrypting and copying to clipboard
		if (radioEncrypt.isChecked())
		{
			alert.setTitle(R.string.alert_messaging_type_pass_to_encrypt);

			final EditText input = new EditText(getActivity());
			input.requestFocus();
			showKeyboard();

			alert.setView(input);

			// Used for encrypting the content of the text box
			alert.setPositiveButton(R.string.messaging_encrypt,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							// Reading user input
							String value = input.getText().toString();
							// The decrypt dialog converts the passphrase with the same getBytes()
							// call. Both sides must produce identical bytes for decryption to
							// succeed.
							byte[] passphrase = value.getBytes();

							// Initialising the passphrase
							crypt = new CryptoService(passphrase);

							try
							{
								// Encrypting and placing the encrypted text in
								// the clipboard
								clipboard.setText(crypt.encrypt(txtMessageToEncrypt
										.getText().toString()));
							} catch (Exception e)
							{
								alertError.setTitle(R.string.alert_messaging_decryption_error);
								alertError.setPositiveButton(R.string.alert_ok, null)
										.show();
								Utilities.appendLog(e);
								return;
							}

							// Clearing the message from the text box
							txtMessageToEncrypt.setText("");

							// Hiding keyboard
							hideKeyboard();

							// Informing encryption complete
							Toast.makeText(getActivity(),
									R.string.toast_encrypted_text_copied,
									Toast.LENGTH_SHORT).show();

							// Creating dialog to select application to which
							// this text can be sent
							showSendingApp(clipboard.getText().toString());

							// Setting to true so leaving for the sharing
							// application does not log the user out
							sendingInProgress = true;
						}
					});
			// The encryption itself runs only when the positive button is clicked.
			alert.setNegativeButton(R.string.alert_cancel, null).show();
		} else if (!radioEncrypt.isChecked()) // If user is decrypting
		{
			// First checking if there is any data in the clipboard to process
			if (clipboard == null || clipboard.getText() == null)
			{
				// Displaying error message to the user
				Toast.makeText(getActivity(),
						R.string.messaging_clipboard_empty, Toast.LENGTH_SHORT)
						.show();
			} else
			{
				// Checking to see if the clipboard is empty
				if (clipboard.getText().equals(""))
				{
					// Displaying error message to the user
					Toast.makeText(getActivity(),
							R.string.messaging_clipboard_empty,
							Toast.LENGTH_SHORT).show();
				} else
				{
					/**
					 * To determine if the text on clipboard is encrypted - we
					 * check if it has 1 word and the number of characters are
					 * more than 20.
					 * 
					 * Note: However this does not guarantee whether it was
					 * encrypted by this program
					 */
					if (clipboard.getText().toString().split(" ").length > 1
							|| clipboard.getText().toString().toCharArray().length <= 20)
					{
						// Displaying error message to the user
						Toast.makeText(getActivity(),
								R.string.messaging_clipboard_incorrect_cipher,
								Toast.LENGTH_SHORT).show();
					} else
					{
						// Hiding the message text field and showing the
						// decrypted message view
						txtMessageToEncrypt.setVisibility(View.INVISIBLE);
						// Reached only when the clipboard text has no space and more than 20
						// characters. A 24-character token passes; "hello world" or any
						// 20-character text is rejected.
						viewEncryptedMessage.setVisibility(View.VISIBLE);

						alert.setTitle(R.string.alert_messaging_type_pass_to_encrypt);

						final EditText input = new EditText(getActivity());
						alert.setView(input);

						// Initiating the decryption process
						alert.setPositiveButton(R.string.messaging_decrypt,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										String value = input.getText()
												.toString();
										// Uses the same conversion as the encrypt side, so an
										// identical passphrase yields identical key bytes.
										byte[] passphrase = value.getBytes();

										// Initialising the passphrase
										crypt = new CryptoService(passphrase);

										try
										{
											// The clipboard is read when the button is clicked,
											// not when the dialog opened.
											viewEncryptedMessage
													.setText(crypt
															.decrypt(clipboard
																	.getText()
																	.toString()));
										} catch (Exception e)
										{
											// Creating an alert
											alertError
													.setIcon(R.drawable.ic_dialog_alert);
											// Reached on a wrong passphrase or on text that does
											// not decrypt. viewEncryptedMessage keeps whatever it
											// showed before.
											alertError
													.setTitle(R.string.alert_messaging_decryption_error);
											alertError.setPositiveButton(
													R.string.alert_ok, null)
													.show();
										}
									}
								});
						alert.setNegativeButton(R.string.alert_cancel, null)
								.show();
					}
				}
			}
		}
	}

	/**
	 * Displaying sharing options available with the application
	 * 
	 * @param msg
	 *            - The text that needs to be shared
	 */
	private void showSendingApp(String msg)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		String subject = null;
		String body = msg;
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);

		try
		{
			// Failures to open the chooser are only logged. The text stays on the clipboard either
			// way.
			startActivity(Intent.createChooser(i, getString(R.string.choose_application_header)));
		} catch (Exception e)
		{
			Utilities.appendLog(e);
		}
	}

	/**
	 * Show soft keyboard
	 */
	private void showKeyboard()
	{
		// toggleSoftInput flips the keyboard's state, so it is called only in the state it should
		// change. Calling it unguarded could hide the keyboard instead of showing it.
		if (!imm.isActive())
		{
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					0);
		}
	}

	/**
	 * Hide soft keyboard
	 */
	private void hideKeyboard()
	{
		if (imm.isActive())
		{
			imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,
					0);
		}
	}

	/**
	 * If the user pressed the home button and is not interacting with
	 * sharing option then the password needs to be forgotten and the login
	 * screen shown.
	 */
	@Override
	public void onTrimMemory(int level)
	{
		// TRIM_MEMORY_UI_HIDDEN arrives once all of the app's UI leaves the screen. Unless sharing
		// is in progress, the stored password is blanked and the login screen is started.
		if (level == TRIM_MEMORY_UI_HIDDEN)
		{
			// If the user is not interacting with sharing options
			if (!sendingInProgress)
			{
				// Forgetting the password, which is kept in memory only
				CryptoService.password = "";

				startActivity(new Intent(getActivity(), LoginActivity.class));

				System.out.println("in trim messaging");
			}
		}

	}
}
