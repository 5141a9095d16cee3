/*
 * Opens the image behind a content URI and wraps it in a BitmapRegionDecoder, so parts of the
 * picture can be decoded later; the input stream is closed after the attempt, whether it succeeded
 * or not.
 */
package com.lanlazo.kohlrabi.photo;

import android.content.Context;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class ImageLoader {
	
	BitmapRegionDecoder decoder;
	
	public ImageLoader(Context context, Uri uri) {
		InputStream stream = null;
		try {
			stream = context.getContentResolver().openInputStream(uri);
			// If opening or decoding throws IOException, the trace is printed and decoder stays
			// null, so callers must check it.
			decoder = BitmapRegionDecoder.newInstance(stream, false);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					// Ignore any exception in closing stream
				}
			}
		}
	}
}
