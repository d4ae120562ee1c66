package com.solrero.SecureMe.imageHider;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.solrero.SecureMe.BaseClass;
import com.solrero.SecureMe.CryptoService;
import com.solrero.SecureMe.Utilities;
import com.solrero.SecureMe.databaseProvider.DatabaseAdapter;
import com.solrero.SecureMe.lite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.channels.FileChannel;

import javax.crypto.SealedObject;

/**
 * Fragment for viewing the full size image
 * 
 */
public class ViewFullImage extends BaseClass
{

	private ImageView viewFullImage;
	private String pathToSDCardFolder;
	private int hashCode;
	private CryptoService decrypter;
	private DatabaseAdapter dbAdapter;
	private ProgressDialog progressDialog;
	private Menu mMenu;

	/**
	 * Creates menu items
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.view_full_image, menu);
		mMenu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Setting title of the action bar
		getActivity().getActionBar().setTitle(R.string.services_image_hider);
	}

	/**
	 * Deals with button clicks on the menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.viewImageRestore:
			InitiateRestoreImageTask();
			break;
		}

		// Returning false lets normal menu handling continue after this fragment has acted on the
		// item.
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Informing the activity that this fragment has it's own menu items
		setHasOptionsMenu(true);

		// Getting root view of this fragment
		rootView = layoutInflater
				.inflate(R.layout.image_hider_view_full_image, container, false);

		// Getting the hashcode of the selected image
		hashCode = getArguments().getInt("hashCode", 0);

		// If there was an error retreiving the hashcode from bundle
		if (hashCode == 0)
		{
			// Closing the activity
			getActivity().finish();
		}

		// Getting the path to the app folder on the SD card
		pathToSDCardFolder = Environment.getExternalStorageDirectory()
				+ "/.SecureMe/";

		dbAdapter = new DatabaseAdapter(getActivity());

		// Getting an instance of decrypter
		decrypter = CryptoService.getInstance(getActivity());

		viewFullImage = (ImageView) rootView.findViewById(R.id.viewImage);

		// Setting the scaling of the image
		viewFullImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// When user clicks on image
		viewFullImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_dialog_decrypting));
		// Decryption runs off the UI thread. The dialog shown just above is dismissed in
		// onPostExecute, whether or not a bitmap came back.
		new LoadFullImage().execute(hashCode);

		return rootView;
	}

	/**
	 * A AsyncTask class to load the full size image
	 */
	private class LoadFullImage extends AsyncTask<Integer, Void, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(Integer... hashCode)
		{
			return getFullBitmap(hashCode[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			// Nothing to show if the image could not be decrypted
			if (result != null)
			{
				Matrix matrix = new Matrix();
				// The image is shown turned 90 degrees clockwise, which swaps its sides: a 400x300
				// bitmap is displayed as 300x400.
				matrix.postRotate(90);
				Bitmap bitmap = Bitmap.createBitmap(result, 0, 0,
						result.getWidth(), result.getHeight(), matrix, false);
				viewFullImage.setImageBitmap(bitmap);
			}
			// Runs even when result is null. The ImageView then stays empty, and
			// InitiateRestoreImageTask refuses to restore on that basis.
			progressDialog.dismiss();
		}

		/**
		 * Get the decrypted full bitmap
		 */
		private Bitmap getFullBitmap(int hashCode)
		{
			Bitmap picture = null;

			try
			{
				// Encrypted images sit in the "p" subfolder and are named by the decimal hash
				// code, so hash code -1234 is read from "p/-1234".
				File mydir = new File(pathToSDCardFolder + "p");
				File encryptedFile = new File(mydir, String.valueOf(hashCode));

				FileInputStream fis = new FileInputStream(encryptedFile);
				ObjectInputStream ois = openSealedObjectStream(fis);
				SealedObject object = (SealedObject) ois.readObject();
				ois.close();

				// If no instance was obtained with the Activity context, the no-argument
				// getInstance is used instead.
				if (decrypter == null)
				{
					decrypter = CryptoService.getInstance();
				}

				PictureWrapper pictureWrapper = decrypter
						.decryptedSealedObject(object);
				picture = pictureWrapper.getPicture();
			} catch (Exception e)
			{
				e.printStackTrace();
				Utilities.appendLog(e);
			}

			return picture;
		}
	}

	/**
	 * Asks for confirmation and starts the asynchronous task to restore the
	 * encrypted image
	 */
	private void InitiateRestoreImageTask()
	{
		// If no image has been found - simply display toast
		if (viewFullImage.getDrawable() == null)
		{
			Toast.makeText(getActivity(), R.string.toast_image_please_choose,
					Toast.LENGTH_SHORT).show();
		} else
		{
			// Displaying a dialog box to make sure the user wants to restore
			// this image
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.alert_warning);
			alert.setMessage(R.string.alert_image_restore_confirmation);
			alert.setPositiveButton(R.string.alert_yes,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								// Showing progress dialog
								progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_dialog_restoring));
								// The new dialog replaces the field's earlier one.
								// RestoreImage.onPostExecute dismisses it.
								new RestoreImage().execute(hashCode);
							} catch (Exception e)
							{
								Utilities.appendLog(e);
								showErrorAlert();
							}
						}
					});
			alert.setNegativeButton(R.string.alert_no, null).show();
		}
	}

	/**
	 * Restores the full image and removing the thumbnail from image gallery
	 * 
	 * @param hashCode
	 *            - The hashcode of the image
	 * @throws Exception
	 */
	private void restoreFullBitmap(int hashCode) throws Exception
	{
		// Getting the full image stored
		File mydir = new File(pathToSDCardFolder + "p");
		// Uses the same "p/<hashCode>" naming as getFullBitmap.
		File encryptedImage = new File(mydir, String.valueOf(hashCode));

		// Creating an input stream to read from file
		FileInputStream fis = new FileInputStream(encryptedImage);
		ObjectInputStream ois = openSealedObjectStream(fis);
		SealedObject sealedObject = (SealedObject) ois.readObject();
		ois.close();

		// Decrypt the sealed object
		PictureWrapper picWrapper = decrypter.decryptedSealedObject(sealedObject);

		// Creating temporary directory for restoring encrypted image
		File tempDir = new File(pathToSDCardFolder + "temp");
		if (!tempDir.exists())
			tempDir.mkdirs();

		// Temporarily creating the image file
		File tempImage = new File(tempDir, picWrapper.getName());

		// Saving the image in temp folder
		FileOutputStream fos = new FileOutputStream(tempImage);
		// The plain image bytes go to the temp folder first and are then copied to the original
		// location.
		fos.write(picWrapper.getPictureArray());
		fos.flush();
		fos.close();

		// The full path to the temp folder
		String sourcePath = tempDir.getAbsolutePath();

		// Same path as tempImage, because sourcePath is tempDir's absolute path with the same
		// name.
		File file = new File(sourcePath, picWrapper.getName());

		// The original location to where this image needs to be restored
		File outPath = new File(picWrapper.getOriginalLocation());

		File outFile = new File(outPath, picWrapper.getName());
		// If a file of that name already exists, FileOutputStream below truncates it, so its
		// content is replaced.
		outFile.createNewFile();

		try (FileChannel inChannel = new FileInputStream(file).getChannel();
				FileChannel outChannel = new FileOutputStream(outFile).getChannel())
		{
			// Copies the temp file from position 0 for its whole size. Nothing is deleted until
			// this returns, so an exception here keeps the encrypted copy and the thumbnail row.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}

		// Deleting the picture that was used temporarily
		file.delete();

		// Deleting the encrypted picture
		encryptedImage.delete();

		// Deleting the temporary image
		tempImage.delete();

		// Removing the thumbnail
		restoreThumbnail(hashCode);

		// Scanning the media
		getActivity().sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
						+ Environment.getExternalStorageDirectory())));
	}

	/**
	 * Opens a stream that only reads a sealed object from an encrypted image
	 * file
	 * 
	 * @param in
	 *            - The stream of the encrypted image file
	 * @throws IOException
	 */
	private static ObjectInputStream openSealedObjectStream(InputStream in)
			throws IOException
	{
		// Only SealedObject and the byte[] and String types it holds may be resolved. Any other
		// class named in the file throws InvalidClassException before it is loaded, so reading the
		// file never builds objects of other types.
		return new ObjectInputStream(in)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				if (!name.equals(SealedObject.class.getName())
						&& !name.equals(byte[].class.getName())
						&& !name.equals(String.class.getName()))
				{
					throw new InvalidClassException(name,
							"Unexpected class in encrypted image file");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Removing image thumbnail from image gallery
	 * 
	 * @param hashCode
	 *            - The hashcode of the image
	 */
	private void restoreThumbnail(int hashCode)
	{
		// Deletes the database entry keyed by this hash code. This runs only after the encrypted
		// file has been deleted.
		dbAdapter.removeImage(hashCode);
	}

	/**
	 * Asynchronous task for restoring the encrypted image to original location
	 */
	private class RestoreImage extends AsyncTask<Integer, Void, Void>
	{
		private boolean failed;

		@Override
		protected Void doInBackground(Integer... hashCode)
		{
			try
			{
				restoreFullBitmap(hashCode[0]);
			} catch (Exception e)
			{
				Utilities.appendLog(e);
				failed = true;
			}

			return null;
		}

		/**
		 * Runs whether or not restoreFullBitmap threw; a failure shows the error alert and keeps
		 * this view.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			progressDialog.dismiss();
			if (failed)
			{
				showErrorAlert();
				return;
			}
			
			// Informing progress of operation
			Toast.makeText(getActivity(), R.string.toast_image_restored,
					Toast.LENGTH_SHORT).show();

			// Remove the current fragment so the back returns to image gallery
			getFragmentManager().popBackStack();
		}
	}

	/**
	 * Show error alert
	 */
	private void showErrorAlert()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.alert_error);
		alert.setMessage(R.string.alert_error);
		alert.setPositiveButton(R.string.alert_ok, null);
		alert.show();
	}
}
