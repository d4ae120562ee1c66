/*
 * A serializable holder for a hidden picture that CryptoService seals whole. getPicture decodes
 * the stored bytes afresh on every call, while getPictureArray returns the stored array itself,
 * since the constructor keeps the array it is given.
 */
package com.solrero.SecureMe.imageHider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

/**
 * A hidden picture: its bytes, its file name and the folder it came from.
 */
public class PictureWrapper implements Serializable {

	private byte[] picture;
	private String name;
	private String originalLocation;

	public PictureWrapper(byte[] picture, String name, String originalLocation) {
		this.picture = picture;
		this.name = name;
		this.originalLocation = originalLocation;
	}

	public Bitmap getPicture() {
		// Returns null if the bytes are not a decodable image, as BitmapFactory does.
		return BitmapFactory.decodeByteArray(picture, 0, picture.length);
	}

	public byte[] getPictureArray() {
		return picture;
	}

	public String getName() {
		return name;
	}

	public String getOriginalLocation() {
		return originalLocation;
	}
}
