package com.solrero.SecureMe;

import android.app.Fragment;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solrero.SecureMe.lite.R;

/**
 * The screens shown in MainActivity's content frame. MainActivity hands the back key to
 * onBackPressed first.
 */
public class BaseClass extends Fragment {

	protected View rootView;

	public void onBackPressed() {
	}

	protected void showSmallAdd() {
		AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}
}
