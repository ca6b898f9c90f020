/*
 * Both public entry points funnel into fetch, which shows a cached bitmap at once or starts a
 * background task that downloads, caches and then hands the bitmap back on the UI thread. The
 * cache is static and shared by every view, and the optional scroll view and refresh indicator are
 * reset through done on every path, including cache hits and failures.
 */
package Classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from URLs into ImageViews: downloaded and decoded off the UI thread, set on it,
 * and kept in memory by URL. Each view is tagged with the URL it waits for, so a row view that
 * was recycled for another item does not get the old item's image.
 */
public class ImageManager {

	static final String LOG_TAG = "ImageManager";

	// An eighth of the app's memory, counted in kilobytes.
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		// Sizes are counted in kilobytes to match the limit; for example, 256 MB of heap gives a
		// 32768 KB cache, which holds eight bitmaps of 4 MB each.
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};

	public static void fetchImage(String url, ImageView imageView) {
		fetch(url, imageView, null, null);
	}

	/**
	 * Like fetchImage, for a preview shown in a scroll view: once the load is over, whether it
	 * worked or not, the scroll view goes back to its top and the refresh indicator is turned off.
	 */
	public static void fetchPreviewImage(String url, ImageView imageView, ScrollView scrollView, SwipeRefreshLayout swipeLayout) {
		fetch(url, imageView, scrollView, swipeLayout);
	}

	private static void fetch(final String url, final ImageView imageView, final ScrollView scrollView,
			final SwipeRefreshLayout swipeLayout) {
		// Tagged before anything else, so a task started earlier for this view sees a different
		// URL when it finishes and leaves the view alone.
		imageView.setTag(url);
		Bitmap cached = url != null ? cache.get(url) : null;
		if (cached != null || url == null) {
			// A null URL shows no image and starts no download.
			imageView.setImageBitmap(cached);
			done(scrollView, swipeLayout);
			return;
		}
		// Clear what a recycled view still shows while its own image loads.
		imageView.setImageDrawable(null);

		// Runs on the thread pool rather than the default serial executor, so several images
		// download at once.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = download(url);
				if (bitmap != null) {
					// The cache is filled from the worker thread; LruCache synchronizes its own
					// access.
					cache.put(url, bitmap);
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A failed download leaves the view as it is, blank from the clearing above unless
				// a later fetch has filled it.
				if (bitmap != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
				done(scrollView, swipeLayout);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static void done(ScrollView scrollView, SwipeRefreshLayout swipeLayout) {
		if (scrollView != null) {
			scrollView.scrollTo(0, 0);
		}
		if (swipeLayout != null) {
			swipeLayout.setRefreshing(false);
		}
	}

	/** The decoded image, or null when it cannot be fetched or decoded. */
	private static Bitmap download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Up to 15 seconds to connect and 30 seconds between reads; a timeout arrives as an
			// IOException and yields null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(LOG_TAG, "HTTP " + connection.getResponseCode() + " for " + url);
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				// decodeStream returns null for data it cannot decode as an image, and that null
				// is passed on.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.d(LOG_TAG, "cannot load " + url + ": " + e.getMessage());
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
