/*
 * Puts images from URLs into image views, using a static in-memory map keyed by URL. A hit is
 * shown at once; a miss shows the placeholder while an AsyncTask downloads and decodes the bitmap,
 * and onPostExecute stores it and shows it if the view still waits for that URL.
 */
package com.belnerex.groceries.business;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Shows images from URLs in image views, downloading each once and keeping it in memory by URL.
 */
public class UrlImageViewHelper {
	static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	/**
	 * Shows the default image, then the downloaded one. The view's tag holds the URL it waits for,
	 * so a recycled view does not show an image meant for an earlier row.
	 */
	public static void setUrlDrawable(final ImageView imageView, final String url, int defaultResource) {
		// The tag is set before the cache check, so a download still running for the view's
		// earlier URL sees the mismatch and leaves the view alone.
		imageView.setTag(url);
		if (imageInCache(imageView, url, imageView.getContext()))
			return;
		imageView.setImageResource(defaultResource);
		new AsyncTask<Object, Object, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Object... params) {
				try {
					InputStream in = new URL(url).openStream();
					try {
						// A stream that is not an image makes decodeStream return null, which is
						// handled the same way as a failed download.
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// On failure the placeholder stays and nothing is cached, so the next call for the
				// URL downloads it again.
				if (bitmap == null)
					return;
				// Cached even when the view has moved on to another URL, so the row that later
				// asks for this one gets it from the map.
				cache.put(url, bitmap);
				if (url.equals(imageView.getTag()))
					imageView.setImageBitmap(bitmap);
			}
		}.execute();
	}

	/** Shows the cached image for the URL, if there is one. */
	public static boolean imageInCache(ImageView imageView, String url, Context context) {
		Bitmap bitmap = cache.get(url);
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		return bitmap != null;
	}
}
