package com.solrero.SecureMe;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solrero.SecureMe.imageHider.ImageHiderGallery;
import com.solrero.SecureMe.lite.R;
import com.solrero.SecureMe.messaging.Messaging;
import com.solrero.SecureMe.note.NoteList;
import com.solrero.SecureMe.passwordManagement.LoginActivity;
import com.solrero.SecureMe.website.Website;
import com.solrero.SecureMe.website.WebsiteList;

/**
 * The launcher. While CryptoService holds no key the app is locked and LoginActivity is started;
 * otherwise the screen chosen in the drawer shows in content_frame.
 */
public class MainActivity extends Activity implements PreferenceFragment.OnPreferenceStartFragmentCallback {

	private ListView drawerList;
	private NavDrawerAdapter navDrawerAdapter;

	/**
	 * The settings screen (R.xml.prefs).
	 */
	public static class Settings extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.prefs);
		}

		@Override
		public void onResume() {
			super.onResume();
			getActivity().getActionBar().setTitle(R.string.prefs_settings_header);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		navDrawerAdapter = new NavDrawerAdapter(this);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(navDrawerAdapter);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (CryptoService.password.equals(""))
			startActivity(new Intent(this, LoginActivity.class));
		else if (getFragmentManager().findFragmentById(R.id.content_frame) == null)
			selectItem(0);
	}

	/**
	 * Leaving the app forgets the key, so that onResume asks for it on return. Messaging does this
	 * itself, except while its share chooser is open.
	 */
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (level == TRIM_MEMORY_UI_HIDDEN && !(getFragmentManager().findFragmentById(R.id.content_frame) instanceof Messaging))
			CryptoService.password = "";
	}

	private void selectItem(int position) {
		Fragment[] screens = {new ImageHiderGallery(), new NoteList(), new WebsiteList(), new Messaging(), new Settings()};
		getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		getFragmentManager().beginTransaction().replace(R.id.content_frame, screens[position]).commit();
		drawerList.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			navDrawerAdapter.notifyDataSetChanged();
			drawerList.setVisibility(drawerList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
		getFragmentManager().beginTransaction().replace(R.id.content_frame,
				Fragment.instantiate(this, pref.getFragment())).addToBackStack(null).commit();
		return true;
	}

	/**
	 * The screen hears the back key first. A website form moves on by itself; any other screen
	 * then goes back as usual.
	 */
	@Override
	public void onBackPressed() {
		Fragment screen = getFragmentManager().findFragmentById(R.id.content_frame);
		if (screen instanceof BaseClass)
			((BaseClass) screen).onBackPressed();
		if (!(screen instanceof Website) && !getFragmentManager().popBackStackImmediate())
			super.onBackPressed();
	}
}
