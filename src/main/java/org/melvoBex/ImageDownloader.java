/*
 * Loads one bitmap per call with an AsyncTask: it opens and decodes the URL on a background
 * thread, then sets the result on the given ImageView on the main thread.
 */
package org.melvoBex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an image off the main thread and shows it in an ImageView.
 */
public class ImageDownloader {

	public void download(String url, final ImageView imageView) {
		new AsyncTask<String, Void, Bitmap>() {
			protected Bitmap doInBackground(String... urls) {
				try (InputStream in = new URL(urls[0]).openStream()) {
					return BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					Log.e("melvobex", "image download: " + e);
					// A failed download yields null, which onPostExecute still passes to
					// setImageBitmap, so the view ends up with no image.
					return null;
				}
			}

			protected void onPostExecute(Bitmap bitmap) {
				imageView.setImageBitmap(bitmap);
			}
		}.execute(url);
	}
}
