package com.solrero.SecureMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrero.SecureMe.imageHider.ImageHiderGallery;
import com.solrero.SecureMe.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

	@Test
	public void newInstallSetsKeyAndUnlocks() {
		MainActivity main = App.unlocked().get();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ImageHiderGallery);
		assertEquals(true, main.getSharedPreferences("pref", 0).getBoolean("isKeySet", false));
	}
}
