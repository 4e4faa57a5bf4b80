package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

import android.support.v4.content.res.ColorStateListInflaterCompat;
import android.support.v7.widget.AppCompatDrawableManager;

/**
 * Utility class for accessing {@link ColorStateList} and {@link Drawable} objects for a given
 * resource ID. Below {@link android.os.Build.VERSION_CODES#M}, color state lists are inflated
 * from xml and cached per context and configuration.
 */
@SuppressLint("RestrictedAPI")
public final class ColorStateListCompat
{
	/**
	 * One TypedValue per thread, because getValue writes into it; sharing one across threads would
	 * mix results.
	 */
	public static final ThreadLocal<TypedValue> tmpValue = new ThreadLocal<>();

	/**
	 * Weak keys let an entry go once its Context is collected. WeakHashMap is not thread-safe, so
	 * every access holds cacheLock.
	 */
	public static final WeakHashMap<Context, SparseArray<CachedColorStates>> cache = new WeakHashMap<>(0);
	public static final Object cacheLock = new Object();

	/**
	 * Version of {@link Context#getColorStateList(int)} which properly supports {@link ColorStateList} xml files.
	 *
	 * @param context Context to use
	 * @param id resource id
	 */
	public static ColorStateList loadStateList(Context context, int id)
	{
		// From M on, the platform call is used and the cache is never touched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return context.getColorStateList(id);
		}

		// Try and use the cache
		ColorStateList set = null;
		synchronized (cacheLock) {
			SparseArray<CachedColorStates> cachedStats = cache.get(context);
			if (cachedStats != null && cachedStats.size() > 0) {
				CachedColorStates cachedCs = cachedStats.get(id);
				if (cachedCs != null) {
					// An entry is reused only under an equal Configuration; a stale one is removed
					// and the list reloaded below.
					if (cachedCs.configuration.equals(context.getResources().getConfiguration())) {
						// If the cache contains an entry with the current configuration, use it
						set = cachedCs.stateList;
					} else {
						// If not, remove it from the cache
						cachedStats.remove(id);
					}
				}
			}
		}

		if (set != null) {
			return set;
		}

		int type;
		{
			TypedValue tv = tmpValue.get();
			if (tv == null) {
				tv = new TypedValue();
				tmpValue.set(tv);
			}
			// true resolves references through to the final value.
			context.getResources().getValue(id, tv, true);
			type = tv.type;
		}

		// Plain color values are not inflated from xml
		boolean isColorInt = type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT;
		// Only non-color values are parsed as XML. A parse failure leaves set null and falls
		// through to the framework.
		if (!isColorInt) {
			// check if it's a ColorStateList
			final Resources r = context.getResources();
			final XmlResourceParser rp = r.getXml(id);
			try {
				set = ColorStateListInflaterCompat.createFromXml(r, rp, context.getTheme());
			} catch (Exception e) {
				Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
			} finally {
				rp.close();
			}
		}

		// Only parsed lists are cached, each with the Configuration it was built under. Plain
		// colors and failures are never cached.
		if (set != null) {
			synchronized (cacheLock) {
				// First lets save it to the cache
				SparseArray<CachedColorStates> entry = cache.get(context);
				if (entry == null) {
					entry = new SparseArray<>();
					cache.put(context, entry);
				}
				entry.append(id, new CachedColorStates(set, context.getResources().getConfiguration()));
			}

			return set;
		} else {
			// Leave it to the framework
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					? context.getColorStateList(id)
					: context.getResources().getColorStateList(id);
		}
	}

	public static Drawable loadDrawable(Context context, int resId) {
		return AppCompatDrawableManager.get().getDrawable(context, resId);
	}

	public static class CachedColorStates {
		public final ColorStateList stateList;
		public final Configuration configuration;

		public CachedColorStates(ColorStateList stateList, Configuration configuration) {
			this.stateList = stateList;
			this.configuration = configuration;
		}
	}
}
