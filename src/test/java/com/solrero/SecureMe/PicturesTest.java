/*
 * Robolectric tests of hiding pictures, with native graphics. hide writes a 40x30 one-color PNG
 * into DCIM on external storage and picks it through the galleryAdd action. Media answers the
 * content query with that file's path. Once a picture is hidden, the file in DCIM is gone and an
 * unreadable copy lies under .SecureMe/p. The first test opens and restores pictures, including
 * one whose folder was deleted. The second opens ViewFullImage for a hashCode that matches no
 * picture.
 */
package com.solrero.SecureMe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;

import com.solrero.SecureMe.imageHider.ImageHiderGallery;
import com.solrero.SecureMe.imageHider.ViewFullImage;
import com.solrero.SecureMe.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest {

	/** MediaStore's answer: the picture's file in the folder DCIM of external storage. */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] {new File(Environment.getExternalStorageDirectory(), "DCIM/" + uri.getLastPathSegment()).getPath()});
			return c;
		}

		/**
		 * The provider is only queried; the other operations do nothing and return null or 0.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private org.robolectric.android.controller.ActivityController<MainActivity> controller;
	private MainActivity main;

	/**
	 * Returns the PNG bytes so that a later restore can be compared byte for byte.
	 */
	private byte[] hide(String name, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), png.toByteArray());
		shadowOf(main).clickMenuItem(R.id.galleryAdd);
		main.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN); // the picker hides the app
		// Delivers the picker's answer to the request that galleryAdd started, with a content uri
		// that Media resolves to the file written above.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new android.content.Intent().setData(Uri.parse("content://media/external/images/media/" + name)));
		App.idle();
		assertFalse(file.exists());
		// The pause and resume after the trim are followed by App.logIn on the same controller
		// before the next picture is hidden.
		controller.pause().resume();
		App.logIn(controller);
		return png.toByteArray();
	}

	@Test
	public void hideViewAndRestorePictures() throws Exception {
		// Registers Media under the authority "media", which the content uri in hide names.
		Robolectric.setupContentProvider(Media.class, "media");
		controller = App.unlocked();
		main = controller.get();
		byte[] red = hide("red.png", 0xFFFF0000);
		hide("blue.png", 0xFF0000FF);
		assertEquals(main.getString(R.string.toast_image_saved), ShadowToast.getTextOfLatestToast());
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		assertEquals(2, grid.getCount());
		File[] hidden = new File(Environment.getExternalStorageDirectory(), ".SecureMe/p").listFiles();
		assertEquals(2, hidden.length);
		// IHDR is the first chunk name of every PNG, so its absence shows the stored file is not
		// the plain picture; ISO-8859-1 maps each byte to one char, so the search sees raw bytes.
		assertFalse(new String(Files.readAllBytes(hidden[0].toPath()), "ISO-8859-1").contains("IHDR"));

		// Position 0 is the red picture; restoring it must give back the exact bytes and drop it
		// from the grid and from .SecureMe/p.
		grid.performItemClick(null, 0, 0);
		App.idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ViewFullImage);
		assertTrue(((ImageView) main.findViewById(R.id.viewImage)).getDrawable() != null);
		shadowOf(main).clickMenuItem(R.id.viewImageRestore);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(red, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DCIM/red.png").toPath()));
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ImageHiderGallery);
		assertEquals(1, ((GridView) main.findViewById(R.id.gridView)).getCount());
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), ".SecureMe/p").listFiles().length);

		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		new File(dcim, "red.png").delete();
		dcim.delete(); // the folder that the blue picture came from is gone
		((GridView) main.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
		App.idle();
		// The remaining picture is the blue one; with its DCIM folder gone, the restore is
		// expected to show an error dialog and leave the full view open.
		shadowOf(main).clickMenuItem(R.id.viewImageRestore);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.alert_error),
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ViewFullImage);
	}

	@Test
	public void missingPictureShowsNothingAndCannotBeRestored() {
		main = App.unlocked().get();
		ViewFullImage view = new ViewFullImage();
		Bundle b = new Bundle();
		// 42 is a hashCode that no hidden picture has here, so no drawable is shown and restore
		// only gives the "please choose" toast.
		b.putInt("hashCode", 42);
		view.setArguments(b);
		main.getFragmentManager().beginTransaction().replace(R.id.content_frame, view).commit();
		App.idle();
		assertNull(((ImageView) main.findViewById(R.id.viewImage)).getDrawable());
		shadowOf(main).clickMenuItem(R.id.viewImageRestore);
		assertEquals(main.getString(R.string.toast_image_please_choose), ShadowToast.getTextOfLatestToast());
	}
}
