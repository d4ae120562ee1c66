/*
 * Follows MainActivity's chain of started activities to the last one, then dumps that screen's
 * texts depth-first and draws it into a PNG.
 */
package com.solrero.SecureMe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README): launches MainActivity as a phone would, follows each activity that it
 * starts, prints the texts of the screen shown and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		CryptoService.password = ""; // a new start: the key kept in memory is gone
		Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next;
		// getNextStartedActivity removes each intent it returns, so the loop ends once the last
		// activity built starts no other; the class comes from the intent's component name, so an
		// intent without one would throw here.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		View root = shown.getWindow().getDecorView();
		System.out.println("Screen: " + shown.getClass().getSimpleName());
		printTexts(root);
		// The bitmap takes the decor view's laid-out size; createBitmap throws if either size is
		// 0.
		Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screenshot));
		// The path is relative to the working directory, so the folder target must already exist
		// there.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE stops the walk before its children; each text is printed with
		// its hint in brackets when one is set.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + text.getText() + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
