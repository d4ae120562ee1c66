/*
 * Lists stored website entries by decrypted title and username and opens the Website fragment to
 * add or edit one. initializeAndSetup runs on every onStart: it wires click handlers on the
 * ListView, builds a fresh adapter over arrayList and fills that list from the database through
 * populateWebsiteList. A tap opens an entry in "update website" mode with its row id, the add menu
 * item opens an empty entry in "new website" mode, and a long press deletes after confirmation.
 * Handlers map a row position to a row id through arrayList, so its order must match the displayed
 * rows.
 */
package com.solrero.SecureMe.website;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solrero.SecureMe.BaseClass;
import com.solrero.SecureMe.CryptoService;
import com.solrero.SecureMe.Utilities;
import com.solrero.SecureMe.databaseProvider.DatabaseAdapter;
import com.solrero.SecureMe.lite.R;

import java.util.ArrayList;
import java.util.Locale;

public class WebsiteList extends BaseClass {

	private SharedPreferences sharedPref;

	private ListView websiteList;
	private WebsiteListAdapter websiteListAdapter;

	/**
	 * List handed to the adapter; click positions index into it.
	 */
	private ArrayList<WebsiteWrapper> arrayList;

	private DatabaseAdapter dbAdapter;

	private CryptoService decrypter;

	@Override
	public void onStart() {
		super.onStart();
		// Rebuilds the list and the adapter each time the fragment starts, so entries changed on
		// the Website screen show on return.
		initializeAndSetup();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		rootView = layoutInflater.inflate(R.layout.website_list, container, false);
		getActivity().getActionBar().setTitle(R.string.services_website);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(R.string.services_website);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.website_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.addNewWebsite:
			Fragment mFragment = new Website();
			Bundle b = new Bundle();
			b.putString("action","new website");
			mFragment.setArguments(b);
			// Added to the back stack; Website.goToList pops this entry when it leaves.
			getFragmentManager().beginTransaction().replace(R.id.content_frame, mFragment).addToBackStack(null).commit();

			break;
		}
		return false;
	}

	private void initializeAndSetup() {
		// Looked up through the activity, so the layout from onCreateView must already be
		// attached, which it is by onStart.
		websiteList = (ListView) getActivity().findViewById(R.id.website_list);
		websiteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Fragment mFragment = new Website();
				Bundle b = new Bundle();
				b.putInt("websiteID", arrayList.get(position).getIdInDB());
				b.putString("action", "update website");
				mFragment.setArguments(b);
				getFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mFragment).addToBackStack(null).commit();
			}
		});
		websiteList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setMessage(R.string.alert_message_delete);
				alert.setIcon(R.drawable.ic_dialog_alert);
				alert.setTitle(R.string.alert_warning);
				alert.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the row, then drops the item from arrayList, so each later
						// item's position shifts down by one.
						dbAdapter.deleteWebsite(arrayList.get(position).getIdInDB());
						arrayList.remove(position);
						websiteList.invalidateViews();
						websiteListAdapter.notifyDataSetChanged();
						Toast.makeText(getActivity(), R.string.toast_deleted, Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton(R.string.alert_cancel, null).show();
				// Returning true consumes the long press, so the tap handler does not also open
				// the entry.
				return true;
			}
		});

		arrayList = new ArrayList<WebsiteWrapper>();
		this.dbAdapter = new DatabaseAdapter(getActivity());

		this.sharedPref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

		// An Arabic display language selects the website_list_item layout; any other language
		// selects website_list_item_en.
		if (Locale.getDefault().getDisplayLanguage().equals("العربية"))
			this.websiteListAdapter = new WebsiteListAdapter(getActivity(),
					R.layout.website_list_item, this.arrayList);
		else 
			this.websiteListAdapter = new WebsiteListAdapter(getActivity(),
					R.layout.website_list_item_en, this.arrayList);


		this.websiteList.setAdapter(this.websiteListAdapter);
		populateWebsiteList();
	}

	private void populateWebsiteList() {
		if (this.decrypter == null)
			this.decrypter = CryptoService.getInstance(getActivity());

		WebsiteWrapper websiteWrapper = null;

		if (this.arrayList == null)
			this.arrayList = new ArrayList<WebsiteWrapper>();
		else 
			this.arrayList.clear();

		this.websiteListAdapter.clear();

		Cursor c = this.dbAdapter.getAllWebsiteTitles();
		c.moveToPosition(0);

		// A row that fails to decrypt is logged and skipped, so list positions can differ from
		// cursor positions. WebsiteWrapper receives the cursor position separately from the row
		// id.
		while (!c.isAfterLast()) {
			try {
				websiteWrapper = new WebsiteWrapper(
						c.getPosition(),Integer.parseInt(c.getString(c.getColumnIndex("id"))),
						this.decrypter.decrypt(c.getString(c.getColumnIndex("title"))),
						this.decrypter.decrypt(c.getString(c.getColumnIndex("username")))
						);
				this.arrayList.add(websiteWrapper);
			} catch (Exception e) {
				Utilities.appendLog(e);
			}
			
			c.moveToNext();

		}
		c.close();
		this.dbAdapter.closeDB(); 
	}

	@SuppressWarnings("unused")
	private void showErrorAlert(String message,final boolean finish) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.alert_error);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (finish)
					getActivity().finish();
			}
		});
		alert.show();
	}



}
