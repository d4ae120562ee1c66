/*
 * Shows one stored website entry and lets the user create, edit, save or delete it, switching
 * between a read-only label view and an editable text-field view of the same data. The "action"
 * argument read in onCreateView ("new website" or "update website") sets the starting mode and the
 * visible menu items, and decides whether a save inserts or updates through DatabaseAdapter. In
 * update mode populateTextFields decrypts the row into the text fields, and fillLabels copies the
 * fields into the labels each time the view returns to read-only. Leaving the screen goes through
 * goToList, which swaps in a fresh WebsiteList. The mode switches also update the menu captured in
 * onCreateOptionsMenu.
 */
package com.solrero.SecureMe.website;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrero.SecureMe.BaseClass;
import com.solrero.SecureMe.CryptoService;
import com.solrero.SecureMe.Utilities;
import com.solrero.SecureMe.databaseProvider.DatabaseAdapter;
import com.solrero.SecureMe.lite.R;

import java.util.Timer;
import java.util.TimerTask;

public class Website extends BaseClass {
	private TextView lblTitleHeader,lblComment,lblUrl,lblPassword,lblUsername;
	private EditText txtTitle,txtUsername,txtPassword,txtUrl,txtComment;
	private DatabaseAdapter dbAdapter;
	/**
	 * Either "new website" or "update website", taken from the fragment arguments; every mode
	 * check compares against these exact strings, so any other value matches no branch.
	 */
	private String action;
	/**
	 * Row id of the entry being edited; 0 means none was passed, and then populateTextFields loads
	 * nothing.
	 */
	private int websiteID;
	private InputMethodManager imm;
	/**
	 * Set in onCreateOptionsMenu; hideTextFields uses it without a null check, so it must not run
	 * before the menu exists.
	 */
	private Menu mMenu;
	private SharedPreferences settings;
	/**
	 * Two lock and two copy buttons whose listeners do the same work, so a click on either lock
	 * button updates both lock icons.
	 */
	private ImageView btnPassLock,btnPassCopy,btnPassLock1,btnPassCopy1;
	/**
	 * Containers for the editable fields and the read-only labels; each mode switch shows one and
	 * hides the other.
	 */
	private RelativeLayout layoutTXT,layoutLBL;
	private CryptoService decrypter;

	/**
	 * Back behaviour depends on mode. In update mode with fields shown, a non-empty title is saved
	 * and the screen returns to labels, while an empty title only warns. With fields hidden it
	 * returns to the list. In new mode with an empty title it asks whether to keep editing (yes
	 * refocuses the title) or to discard (no shows a cancel toast and returns to the list).
	 */
	@Override
	public void onBackPressed() {
		if (this.action.equals("update website") && this.txtTitle.getVisibility() == View.VISIBLE) { 
			if (!this.txtTitle.getText().toString().equals("")) {
				// Overwrites the same row id with the edited values, then switches back to labels,
				// which refreshes them from the fields through fillLabels.
				this.dbAdapter.updateWebsite(this.websiteID,this.txtTitle.getText().toString(),
						this.txtUsername.getText().toString(), this.txtPassword.getText().toString(), 
						this.txtUrl.getText().toString(), this.txtComment.getText().toString());
				Toast.makeText(getActivity(), R.string.toast_saved, Toast.LENGTH_SHORT).show();
				showTextFields(false);
				hideSoftKeyboard(); 
			}
			else if (this.txtTitle.getText().toString().equals("")) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle(R.string.alert_error);
				alert.setMessage(R.string.websites_title_empty_alert_body);
				alert.setPositiveButton(R.string.alert_ok, null);
				alert.show();

				this.txtTitle.requestFocus();
			}
		}
		else if (this.txtTitle.getVisibility() == View.INVISIBLE)
			goToList();
		else if(this.action.equals("new website") && this.txtTitle.getText().toString().equals("")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.alert_error);
			alert.setMessage(R.string.websites_title_empty_alert_on_back_button);
			alert.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					txtTitle.requestFocus(); 
				}
			});
			alert.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(getActivity(), R.string.toast_canceled, Toast.LENGTH_SHORT).show();
					goToList(); 
				}
			});
			alert.show();
		}
	}

	/**
	 * Replaces this fragment with a fresh list, dropping the back stack entry that led here.
	 */
	private void goToList() {
		// Pops the entry that opened this screen before replacing it, and the replacement is not
		// added to the back stack.
		getFragmentManager().popBackStack();
		Fragment mFragment = new WebsiteList();
		Bundle b = new Bundle();
		// Empty arguments, since WebsiteList reads none.
		mFragment.setArguments(b);
		getFragmentManager().beginTransaction()
		.replace(R.id.content_frame, mFragment).commit();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.website, menu);
		this.mMenu = menu;

		// Update mode starts read-only, so Save is hidden. New mode starts editable, so Delete and
		// Edit are hidden. Later mode switches toggle these same three items.
		if (this.action.equals("update website"))
			menu.findItem(R.id.websiteSave).setVisible(false);
		else if (this.action.equals("new website")) {
			menu.findItem(R.id.websiteDelete).setVisible(false);
			menu.findItem(R.id.websiteEdit).setVisible(false); 
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.websiteEdit:
			showTextFields(true);
			showSoftKeyboard();
			break;
		case R.id.websiteSave:
			saveWebsite();
			break;
		case R.id.websiteDelete:
			// New mode has no row yet, so Delete just discards by returning to the list; update
			// mode asks for confirmation first.
			hideSoftKeyboard();
			if (this.action.equals("new website"))
				goToList();
			else if (this.action.equals("update website")) 
				deleteWebsite();
			break;
		}
		// Returns false for every item, including the ones handled above.
		return false;
	}

	private void deleteWebsite() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.alert_warning);
		alert.setIcon(R.drawable.ic_dialog_alert);
		alert.setMessage(R.string.alert_message_delete);
		alert.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes by the id loaded in populateTextFields, then leaves the screen because
				// the entry no longer exists.
				dbAdapter.deleteWebsite(websiteID);
				Toast.makeText(getActivity(), R.string.toast_deleted, Toast.LENGTH_SHORT).show();

				goToList(); 
			}

		}).setNegativeButton(R.string.alert_no, null).show();
	}

	private void saveWebsite() {
		// An empty title blocks saving. Yes refocuses the title to keep editing, and no discards
		// the entry and returns to the list.
		if (this.txtTitle.getText().toString().equals("")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.alert_error);
			alert.setMessage(R.string.websites_title_empty_alert_body);
			alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					txtTitle.requestFocus(); 
				}
			});
			alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(getActivity(), R.string.toast_not_saved, Toast.LENGTH_SHORT).show(); 
					goToList();
				}
			});

			alert.show();
		}
		else {
			// New mode inserts a row and update mode overwrites the row at websiteID; both end on
			// the list screen.
			if (this.action.equals("new website")) {
				this.dbAdapter.addWebsite(this.txtTitle.getText().toString(),
						this.txtUsername.getText().toString(), this.txtPassword.getText().toString(), 
						this.txtUrl.getText().toString(), this.txtComment.getText().toString());
				goToList();
			}

			else if (this.action.equals("update website"))
				this.dbAdapter.updateWebsite(this.websiteID,this.txtTitle.getText().toString(),
						this.txtUsername.getText().toString(), this.txtPassword.getText().toString(), 
						this.txtUrl.getText().toString(), this.txtComment.getText().toString());

			Toast.makeText(getActivity(), R.string.toast_saved, Toast.LENGTH_SHORT).show();
			goToList();
			hideSoftKeyboard();
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// rootView is inherited, and every view below is looked up from it.
		rootView = layoutInflater.inflate(R.layout.website, container, false);

		this.settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		this.imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Needs imm, so it must come after the line above; it acts only if some view has focus.
		hideSoftKeyboard();

		this.layoutTXT = (RelativeLayout) this.rootView.findViewById(R.id.relativeLayoutTxtsWebsite);
		this.layoutLBL = (RelativeLayout) this.rootView.findViewById(R.id.relativeLayoutLblsWebsite);
		this.btnPassLock = (ImageView) this.rootView.findViewById(R.id.btnWebsitePassLock);
		this.btnPassCopy = (ImageView) this.rootView.findViewById(R.id.btnWebsiteCopyPassword);
		this.btnPassLock1 = (ImageView) this.rootView.findViewById(R.id.btnWebsitePassLock1);
		this.btnPassCopy1 = (ImageView) this.rootView.findViewById(R.id.btnWebsiteCopyPassword1);


		this.txtTitle = (EditText) this.rootView.findViewById(R.id.txtWebsiteTitle);
		this.txtUsername = (EditText) this.rootView.findViewById(R.id.txtWebsiteUsername);
		this.txtPassword = (EditText) this.rootView.findViewById(R.id.txtWebsitePassword);
		this.txtUrl = (EditText) this.rootView.findViewById(R.id.txtWebsitesUrl);
		this.txtComment = (EditText) this.rootView.findViewById(R.id.txtWebsiteComment);

		// Lets a long comment scroll inside its own field; the comment label gets the same below.
		this.txtComment.setMovementMethod(new ScrollingMovementMethod());

		this.lblUsername = (TextView) this.rootView.findViewById(R.id.lblWebsiteUsername);
		this.lblPassword = (TextView) this.rootView.findViewById(R.id.lblWebsitePassword);
		this.lblUrl = (TextView) this.rootView.findViewById(R.id.lblWebsiteUrl);
		this.lblComment = (TextView) this.rootView.findViewById(R.id.lblWebsiteComment);
		this.lblComment.setMovementMethod(new ScrollingMovementMethod());
		this.lblTitleHeader = (TextView) this.rootView.findViewById(R.id.lblWebsiteTitleHeader);

		this.dbAdapter = new DatabaseAdapter(getActivity()); 


		this.btnPassLock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the password between input types 129 and 144, copies the type onto the
				// label and sets both lock icons to match. Any other input type leaves everything
				// unchanged.
				if (txtPassword.getInputType() == 129) {
					txtPassword.setInputType(144);
					lblPassword.setInputType(144);
					btnPassLock.setImageResource(R.drawable.ic_lock_unlocked);
					btnPassLock1.setImageResource(R.drawable.ic_lock_unlocked);
				}
				else if (txtPassword.getInputType() == 144) {
					txtPassword.setInputType(129);
					lblPassword.setInputType(129);
					btnPassLock.setImageResource(R.drawable.ic_lock_locked);
					btnPassLock1.setImageResource(R.drawable.ic_lock_locked);
				}
			}
		});
		// Same toggle as btnPassLock, so either button flips the shared state.
		this.btnPassLock1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (txtPassword.getInputType() == 129) {
					txtPassword.setInputType(144);
					lblPassword.setInputType(144);
					btnPassLock1.setImageResource(R.drawable.ic_lock_unlocked);
					btnPassLock.setImageResource(R.drawable.ic_lock_unlocked);
				}
				else if (txtPassword.getInputType() == 144) {
					txtPassword.setInputType(129);
					lblPassword.setInputType(129);
					btnPassLock1.setImageResource(R.drawable.ic_lock_locked);
					btnPassLock.setImageResource(R.drawable.ic_lock_locked);
				}
			}
		});

		this.btnPassCopy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copies the text field, not the label, so in read-only mode it relies on the
				// field still holding the loaded password.
				ClipboardManager clipboard = (ClipboardManager) 
						getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(txtPassword.getText());
				Toast.makeText(getActivity(), R.string.toast_password_copy, Toast.LENGTH_SHORT).show();
				
				
				// Each click makes its own timer, which blanks the clipboard after the
				// clearPassword preference, read as a string of milliseconds; the default "30000"
				// gives 30 seconds. A non-numeric value makes Long.parseLong throw. The task
				// cancels its own timer so the timer's thread ends after the single run.
				Timer timer = new Timer();
				TimerTask t = new TimerTask() {

					public void run() {
						clipboard.setText("");
						Log.d("Website", "Password Cleared");
						timer.cancel();
					} 
				};

				timer.schedule(t, Long.parseLong(settings.getString("clearPassword", "30000")));
			}
		}); 

		// Same behaviour as btnPassCopy.
		this.btnPassCopy1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) 
						getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(txtPassword.getText());
				Toast.makeText(getActivity(), R.string.toast_password_copy, Toast.LENGTH_SHORT).show();
				
				
				Timer timer = new Timer();
				TimerTask t = new TimerTask() {

					public void run() {
						clipboard.setText("");
						Log.d("Website", "Password Cleared");
						timer.cancel();
					} 
				};

				timer.schedule(t, Long.parseLong(settings.getString("clearPassword", "30000")));
			}
		}); 
		// The action must be present in the arguments, because the equals checks below are called
		// on it.
		this.action = getArguments().getString("action");

		if (this.action.equals("update website")) {
			hideSoftKeyboard();
			populateTextFields();
		}
		else if (this.action.equals("new website")) {
			// New mode opens straight into editing. mMenu is still null at this point, which is
			// why showTextFields checks it before touching menu items.
			showTextFields();
			this.txtTitle.requestFocus();
		}
		return rootView;
	}

	/**
	 * Both keyboard helpers act on whichever view in the activity holds focus and do nothing if
	 * none does.
	 */
	protected void showSoftKeyboard() {
		View view = getActivity().getCurrentFocus();
		if (view != null)
			this.imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	protected void hideSoftKeyboard() {
		View view = getActivity().getCurrentFocus();
		if (view != null)
			this.imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * true switches to the editable fields, false to the read-only labels.
	 */
	private void showTextFields(boolean bool) {
		if (!bool)
			hideTextFields();
		if (bool)
			showTextFields();
	}

	/**
	 * Read-only mode hides the editable layout and title header, shows the labels after refreshing
	 * them from the fields, and shows Edit and Delete in place of Save.
	 */
	private void hideTextFields() {
		this.txtTitle.setVisibility(View.INVISIBLE);
		this.txtUsername.setVisibility(View.INVISIBLE);
		this.txtPassword.setVisibility(View.INVISIBLE);
		this.txtUrl.setVisibility(View.INVISIBLE);
		this.txtComment.setVisibility(View.INVISIBLE);

		this.lblTitleHeader.setVisibility(View.INVISIBLE);
		this.layoutTXT.setVisibility(View.INVISIBLE);

		this.lblUsername.setVisibility(View.VISIBLE);
		this.lblPassword.setVisibility(View.VISIBLE);
		this.lblUrl.setVisibility(View.VISIBLE);
		this.lblComment.setVisibility(View.VISIBLE);

		this.layoutLBL.setVisibility(View.VISIBLE);
		fillLabels();

		this.mMenu.findItem(R.id.websiteSave).setVisible(false);
		this.mMenu.findItem(R.id.websiteEdit).setVisible(true); 
		this.mMenu.findItem(R.id.websiteDelete).setVisible(true);
	}

	/**
	 * Editable mode, the reverse of hideTextFields; it copies no text because the fields already
	 * hold the current values.
	 */
	private void showTextFields() {
		this.txtTitle.setVisibility(View.VISIBLE);
		this.txtUsername.setVisibility(View.VISIBLE);
		this.txtPassword.setVisibility(View.VISIBLE);
		this.txtUrl.setVisibility(View.VISIBLE);
		this.txtComment.setVisibility(View.VISIBLE);

		this.lblTitleHeader.setVisibility(View.VISIBLE);
		this.layoutTXT.setVisibility(View.VISIBLE);

		this.lblUsername.setVisibility(View.INVISIBLE);
		this.lblPassword.setVisibility(View.INVISIBLE);
		this.lblUrl.setVisibility(View.INVISIBLE);
		this.lblComment.setVisibility(View.INVISIBLE);

		this.layoutLBL.setVisibility(View.INVISIBLE);

		if (this.mMenu != null) {
			this.mMenu.findItem(R.id.websiteSave).setVisible(true);
			this.mMenu.findItem(R.id.websiteEdit).setVisible(false); 
			this.mMenu.findItem(R.id.websiteDelete).setVisible(false);
		}


	}

	private void fillLabels() {
		this.lblUsername.setText(this.txtUsername.getText());
		this.lblPassword.setText(this.txtPassword.getText());
		this.lblUrl.setText(this.txtUrl.getText());
		this.lblComment.setText(this.txtComment.getText());
	}

	private void populateTextFields() {
		// The list passes the row id; 0, the default when it is absent, loads nothing and leaves
		// the fields empty.
		this.websiteID = getArguments().getInt("websiteID", 0);

		if (this.websiteID != 0) {
			if (decrypter == null)
				decrypter = CryptoService.getInstance(getActivity());
			Cursor c = this.dbAdapter.getWebsite(this.websiteID);
			// Only the first row of the result is read.
			c.moveToPosition(0);
			// Fields are decrypted in order. If one fails, the exception is logged, and that field
			// and the ones after it keep their previous text.
			try {
				this.txtTitle.setText(decrypter.decrypt(c.getString(c.getColumnIndex("title"))));
				this.txtUsername.setText(decrypter.decrypt(c.getString(c.getColumnIndex("username"))));
				this.txtPassword.setText(decrypter.decrypt(c.getString(c.getColumnIndex("password"))));
				this.txtUrl.setText(decrypter.decrypt(c.getString(c.getColumnIndex("url"))));
				this.txtComment.setText(decrypter.decrypt(c.getString(c.getColumnIndex("comment"))));	
			} catch (Exception e) {
				Utilities.appendLog(e);
			}
			c.close();
			this.dbAdapter.closeDB();

			// The action bar shows the title, and the labels get copies of the fields for the
			// read-only view.
			this.getActivity().getActionBar().setTitle(this.txtTitle.getText());
			this.lblUsername.setText(this.txtUsername.getText());
			this.lblPassword.setText(this.txtPassword.getText());
			this.lblUrl.setText(this.txtUrl.getText());
			this.lblComment.setText(this.txtComment.getText());
		}

	}
}
