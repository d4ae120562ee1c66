/*
 * Shows the hidden pictures as a grid of thumbnails read from the database. Each row's blob is a
 * serialized SealedObject that CryptoService decrypts into a ThumbnailWrapper. hashCodes runs
 * parallel to the adapter, so a tapped position yields the hash code that names the picture for
 * ViewFullImage. Adding a picture goes through the system picker, then onActivityResult, then
 * hidePicture, and ends with a fresh loadThumbnails.
 */
package com.solrero.SecureMe.imageHider;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.solrero.SecureMe.BaseClass;
import com.solrero.SecureMe.CryptoService;
import com.solrero.SecureMe.Utilities;
import com.solrero.SecureMe.databaseProvider.DatabaseAdapter;
import com.solrero.SecureMe.lite.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.crypto.SealedObject;

/**
 * Gallery of the hidden pictures' thumbnails. The menu hides a picture picked from the system
 * gallery, and a tap on a thumbnail opens it in ViewFullImage.
 */
public class ImageHiderGallery extends BaseClass
{
	/**
	 * Request code that onActivityResult checks to recognise the picker's answer.
	 */
	private static final int PICK_IMAGE = 1;

	private GridView gridView;
	private DatabaseAdapter dbAdapter;
	private CryptoService crypter;
	/**
	 * Index i holds the hash code of thumbnail i. A row whose blob fails to read or decrypt is
	 * skipped before either list grows, so the two stay aligned.
	 */
	private ArrayList<Integer> hashCodes = new ArrayList<Integer>();
	private ArrayAdapter<Bitmap> thumbnails;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.image_hider_gallery, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.galleryAdd:
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
			break;
		}
		// Returns false even for the add item, so the selection is not reported as consumed.
		return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Set on every resume because all screens share the activity's action bar.
		getActivity().getActionBar().setTitle(R.string.services_image_hider);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Without this, the fragment's onCreateOptionsMenu is never called and the add item does
		// not appear.
		setHasOptionsMenu(true);
		rootView = layoutInflater.inflate(R.layout.image_hider_gallery, container, false);
		dbAdapter = new DatabaseAdapter(getActivity());
		crypter = CryptoService.getInstance(getActivity());
		// The pictures' folder exists from the gallery's first opening, so every backup has it.
		new File(Environment.getExternalStorageDirectory() + "/.SecureMe/p").mkdirs();

		// The resource id 0 is never inflated, because getView builds plain ImageViews and reuses
		// a recycled one when given.
		thumbnails = new ArrayAdapter<Bitmap>(getActivity(), 0)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				ImageView image = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
				image.setImageBitmap(getItem(position));
				return image;
			}
		};
		gridView = (GridView) rootView.findViewById(R.id.gridView);
		gridView.setAdapter(thumbnails);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Fragment mFragment = new ViewFullImage();
				Bundle b = new Bundle();
				// The position is mapped through hashCodes, because grid positions do not match
				// database ids.
				b.putInt("hashCode", hashCodes.get(position));
				mFragment.setArguments(b);
				// Added to the back stack, so MainActivity's back handling pops back to this
				// gallery.
				getFragmentManager().beginTransaction()
						.replace(R.id.content_frame, mFragment).addToBackStack(null).commit();
			}
		});
		loadThumbnails();
		return rootView;
	}

	private void loadThumbnails()
	{
		// Both lists are cleared first, so reloading after a hide does not duplicate entries.
		hashCodes.clear();
		thumbnails.clear();
		Cursor c = dbAdapter.getAllImages();
		// On an empty cursor, moving to 0 leaves it after the last row, so the loop never runs.
		c.moveToPosition(0);
		while (!c.isAfterLast())
		{
			try
			{
				// The blob is read with Java serialization back into a SealedObject, and only then
				// decrypted.
				SealedObject sealed = (SealedObject) new ObjectInputStream(new ByteArrayInputStream(
						c.getBlob(c.getColumnIndex("image")))).readObject();
				thumbnails.add(crypter.decryptedThumbnailSealedObject(sealed).getThumbnail());
				hashCodes.add(c.getInt(c.getColumnIndex("hash_code")));
			} catch (Exception e)
			{
				Utilities.appendLog(e);
			}
			c.moveToNext();
		}
		c.close();
		dbAdapter.closeDB();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null)
		{
			// Asks only for the DATA column, so getString(0) is the picked picture's file path.
			Cursor c = getActivity().getContentResolver().query(data.getData(),
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (c != null && c.moveToFirst())
			{
				try
				{
					hidePicture(new File(c.getString(0)));
					Toast.makeText(getActivity(), R.string.toast_image_saved, Toast.LENGTH_SHORT).show();
				} catch (Exception e)
				{
					Utilities.appendLog(e);
				}
				// The grid is reloaded even when hiding failed, so it always matches the database.
				loadThumbnails();
			}
			if (c != null)
				c.close();
		}
	}

	/**
	 * Seals the picture into .SecureMe/p/<hash code>, stores its sealed thumbnail in the database
	 * and deletes the original.
	 */
	private void hidePicture(File file) throws Exception
	{
		byte[] picture = Files.readAllBytes(file.toPath());
		// An identity hash code, as the break attempts use, and never 0.
		int hashCode = picture.hashCode();

		File dir = new File(Environment.getExternalStorageDirectory() + "/.SecureMe/p");
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(dir, String.valueOf(hashCode))));
		// The sealed object keeps the file name and folder along with the bytes.
		oos.writeObject(crypter.encryptFullPicture(new PictureWrapper(picture, file.getName(), file.getParent())));
		oos.close();

		ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
		// The downsampled bitmap keeps each side at least 100 pixels, so thumbnails are not
		// exactly 100x100. PNG ignores the quality value.
		Utilities.decodeSampledBitmap(picture, 100, 100).compress(Bitmap.CompressFormat.PNG, 100, thumbnail);
		ByteArrayOutputStream sealed = new ByteArrayOutputStream();
		oos = new ObjectOutputStream(sealed);
		oos.writeObject(crypter.encryptThumbnail(new ThumbnailWrapper(thumbnail.toByteArray())));
		oos.close();
		dbAdapter.addImage(hashCode, sealed.toByteArray(), file.getName(), file.getParent(),
				String.valueOf(System.currentTimeMillis()));
		// Runs only after both writes succeed. Any exception above leaves the original file in
		// place.
		file.delete();
	}
}
