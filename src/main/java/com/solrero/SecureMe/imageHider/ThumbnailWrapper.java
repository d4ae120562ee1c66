package com.solrero.SecureMe.imageHider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

/**
 * A hidden picture's thumbnail, kept as its compressed bytes.
 */
public class ThumbnailWrapper implements Serializable {

	private byte[] thumbnail;

	public ThumbnailWrapper(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	public Bitmap getThumbnail() {
		return BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
	}
}
