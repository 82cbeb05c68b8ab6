/*
 * Hashes a bitmap's size and pixel bytes into a LargeHash, and decodes a Base64 string into a
 * bitmap.
 */
package com.bellenor.liban.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.bellenor.liban.base.CommonClasses.LargeHash;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BitmapUtils {
	/**
	 * An MD5 hash of the size and the pixels, so equal images get equal hashes whatever their
	 * source.
	 */
	public static LargeHash createBitmapHash(Bitmap bitmap) {
		// The buffer holds row bytes times height, e.g. 400-byte rows and 50 rows need 20000
		// bytes.
		ByteBuffer pixels = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
		bitmap.copyPixelsToBuffer(pixels);
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Width and height go in first as two ints (8 bytes), so the same pixel bytes in a
			// different shape hash differently.
			md.update(ByteBuffer.allocate(8).putInt(bitmap.getWidth()).putInt(bitmap.getHeight()).array());
			md.update(pixels.array());
			return new LargeHash(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public static Bitmap decodeBitmapFromBase64(String data) {
		byte[] bytes = Base64.decode(data, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
