/*
 * Wraps BitmapFactory and Bitmap calls so decode, transform and compress failures come back as
 * null and get logged rather than thrown. The getBitmapOption overloads only read image bounds, so
 * a caller can size work before a full decode.
 */
package com.talrifen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BitmapUtils {
	private static final String LOGTAG   = "talrifenBitmapUtils";
	
	public static BitmapFactory.Options getBitmapOption(String fileName) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, no bitmap is built; only outWidth, outHeight and
			// outMimeType are filled in.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			return options;
		} catch (Exception e) {
        	Log.e(LOGTAG, "getBitmapOption(String) error!", e);
        	return null;
		}
	}	
	
	/**
	 * Reading bounds consumes bytes from is, so decoding the same stream afterwards needs it reset
	 * or reopened.
	 */
	public static BitmapFactory.Options getBitmapOption(InputStream is) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			return options;
		} catch (Exception e) {
        	Log.e(LOGTAG, "getBitmapOption(String) error!", e);
        	return null;
		}
	}	
	
	public static Bitmap decodeFile(String imagePath) {
		try {
			// Only OutOfMemoryError is caught; a file BitmapFactory cannot decode already yields
			// null.
			return BitmapFactory.decodeFile(imagePath);
		} catch(OutOfMemoryError oom) {
			Log.e(LOGTAG, "decodeFile() OOM!");
			return null;
		}
	}
	
	public static Bitmap decodeStream(InputStream is) {
		try {
			return BitmapFactory.decodeStream(is);
		} catch(OutOfMemoryError oom) {
			Log.e(LOGTAG, "decodeStream() OOM!");
			return null;
		}
	}
	
	public static Bitmap decodeStream(InputStream is, BitmapFactory.Options opts) {
		try {
			return BitmapFactory.decodeStream(is, null, opts);
		} catch(OutOfMemoryError oom) {
			Log.e(LOGTAG, "decodeStream() OOM!");
			return null;
		}
	}
	
	public static Bitmap createBitmap(Bitmap bmp, Matrix matrix) {
		try {
			// Copies the whole source through the matrix with filtering on; a null bmp still
			// throws, as only OutOfMemoryError is caught.
			return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		} catch(OutOfMemoryError oom) {
			Log.e(LOGTAG, "createBitmap() OOM!");
			return null;
		}
	}
	 
	public static byte[] compressBitmap(Bitmap bitmap, int format, int quality) {
		if(null == bitmap){
			return null;
		}
		
		Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
		
		// Format codes: 1 is PNG, 2 is WEBP from API 14 and JPEG before it, and 0 or any other
		// value is JPEG; e.g. format 2 on API 10 yields JPEG.
		switch(format) {
		case 1:
			compressFormat = Bitmap.CompressFormat.PNG;
			break;
		case 2:
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				compressFormat = Bitmap.CompressFormat.WEBP;
			} else {
				compressFormat = Bitmap.CompressFormat.JPEG;
			}
			break;
		case 0:
		default:
			compressFormat = Bitmap.CompressFormat.JPEG;
			break;
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();		
		bitmap.compress(compressFormat, quality, out);
		return  out.toByteArray();
	}
}
