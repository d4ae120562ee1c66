/*
 * Helpers shared by the screens and backups: logging, a hex passthrough to CryptoService,
 * storage-state checks, downsampled bitmap decoding, and encrypted zip packing and unpacking.
 * zipDir and unzip both build the whole zip in memory and pass it through the given CryptoService,
 * so the only file on external storage is the encrypted one.
 */
package com.solrero.SecureMe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utilities {

	public static void appendLog(Exception e) {
		// Sends the full stack trace to the Android log at error level under the tag SecureMe.
		Log.e("SecureMe", Log.getStackTraceString(e));
	}

	public static String byteToHex(byte[] raw) throws Exception {
		return CryptoService.byteToHex(raw);
	}

	public static String getDataDir(Context context) {
		return context.getApplicationInfo().dataDir;
	}

	public static boolean isSDcardAvailable() {
		String state = Environment.getExternalStorageState();
		// A read-only mount counts as available, while isSDcardWritable accepts only a read-write
		// mount.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isSDcardWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Zips the folder with its entries under "name/" and leaves it encrypted as
	 * <external storage>/name.zip.
	 */
	public static void zipDir(String dir, String name, CryptoService crypt) throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(zipped);
		// For dir ".../databases" holding x.db and name "databases", addToZip writes the single
		// entry "databases/x.db".
		addToZip(zos, new File(dir), name);
		// The zip must be closed before toByteArray, or its central directory is not written yet
		// and the bytes are not a complete zip.
		zos.close();
		crypt.encrypt(new ByteArrayInputStream(zipped.toByteArray()),
				new FileOutputStream(new File(Environment.getExternalStorageDirectory(), name + ".zip")));
	}

	/**
	 * listFiles returns null for a plain file, so that case writes one entry holding the whole
	 * file. An empty folder returns an empty array and adds nothing to the zip.
	 */
	private static void addToZip(ZipOutputStream zos, File file, String entryName) throws Exception {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files)
				addToZip(zos, f, entryName + "/" + f.getName());
		} else {
			zos.putNextEntry(new ZipEntry(entryName));
			zos.write(Files.readAllBytes(file.toPath()));
			zos.closeEntry();
		}
	}

	/**
	 * Decrypts <external storage>/zipName and unpacks its entries into destDir.
	 */
	public static void unzip(String zipName, String destDir, CryptoService crypt) {
		try {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			// The whole zip is decrypted into memory before any entry is read.
			crypt.decrypt(new FileInputStream(new File(Environment.getExternalStorageDirectory(), zipName)), zipped);
			ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipped.toByteArray()));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(destDir, entry.getName());
				// Entry names carry folder parts such as "databases/x.db", so the parent folders
				// are made before each write.
				out.getParentFile().mkdirs();
				// ZipInputStream reports end of stream at the end of the current entry, so
				// readAllBytes reads exactly one entry.
				Files.write(out.toPath(), zis.readAllBytes());
			}
			zis.close();
		} catch (Exception e) {
			// Any failure, including a missing zip, is only logged. Entries already written stay
			// in place.
			appendLog(e);
		}
	}

	public static Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this pass only fills outWidth and outHeight and allocates
		// no pixels.
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = 1;
		// The scale doubles while both sides stay at least the requested size. For a 1000x800
		// picture and 100x100 this gives 2, 4, then 8 (125x100), and stops before 16, which would
		// leave 50 rows.
		while (options.outHeight / (options.inSampleSize * 2) >= reqHeight
				&& options.outWidth / (options.inSampleSize * 2) >= reqWidth)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
