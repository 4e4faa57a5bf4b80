/*
 * Stand-in for org.androidscript.plugins.imagegrid.ImageGrid, the image grid plugin that
 * ImageGridIF loads by name through PluginIF (a plugin that no registry serves).
 * It loads images with BitmapFactory, scaled down to the grid's cell size, on a background
 * thread and keeps them in a memory cache of the given size in bytes. Image addresses are
 * "file://" paths, "assets://" paths, http(s) URLs or plain file paths.
 */
package org.androidscript.plugins.imagegrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageGrid {
	private Context context;
	private int targetWidth;
	private int targetHeight;
	private LruCache<String, Bitmap> cache;
	private final ExecutorService loader = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageGrid loader");
			t.setDaemon(true);
			return t;
		}
	});

	// Called by PluginIF when the plugin is created.
	public void Init(Context ctx, Object parent) {
		context = ctx;
	}

	public void InitImageLoader(Integer width, Integer height, Integer cacheBytes) {
		targetWidth = width;
		targetHeight = height;
		cache = new LruCache<String, Bitmap>(Math.max(1, cacheBytes)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public void DisplayImage(final String uri, final ImageView view) {
		// A recycled cell shows only the image it was last asked for.
		view.setTag(uri);
		Bitmap cached = cache.get(uri);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		view.setImageDrawable(null);
		loader.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri);
				if (bitmap == null) return;
				cache.put(uri, bitmap);
				view.post(new Runnable() {
					@Override
					public void run() {
						if (uri.equals(view.getTag())) view.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	public void RemoveFromCache(String uri) {
		cache.remove(uri);
	}

	public void ClearCache() {
		cache.evictAll();
	}

	private Bitmap load(String uri) {
		try {
			byte[] data = readAll(open(uri));
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			// Halve the size while the image stays at least as big as a cell.
			int sample = 1;
			while (targetWidth > 0 && targetHeight > 0
					&& opts.outWidth / (sample * 2) >= targetWidth && opts.outHeight / (sample * 2) >= targetHeight) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		} catch (Exception e) {
			Log.e("Nxt", "ImageGrid: failed to load " + uri, e);
			return null;
		}
	}

	private InputStream open(String uri) throws Exception {
		if (uri.startsWith("assets://")) return context.getAssets().open(uri.substring(9));
		if (uri.startsWith("file://")) return new FileInputStream(uri.substring(7));
		if (uri.startsWith("http://") || uri.startsWith("https://")) return new URL(uri).openStream();
		return new FileInputStream(uri);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
