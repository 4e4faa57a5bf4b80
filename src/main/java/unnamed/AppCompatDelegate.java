/*
 * Abstract contract for a delegate that handles lifecycle callbacks, content views, menus, the
 * support action bar, theme and title. A few methods have defaults for subclasses to override:
 * some do nothing and one returns a fixed value. All instances share one static registry of weak
 * references to delegates, guarded by a single lock, which removeDelegate prunes.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.util.ArraySet;
import android.support.v7.app.ActionBar;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public abstract class AppCompatDelegate {
  /**
   * Monitor held for every access to activeDelegates made here, because ArraySet does no locking
   * of its own.
   */
  public static final Object lock = new Object();
  /**
   * Weak references let listed delegates be garbage-collected; an entry whose referent is gone
   * reads as null, and removeDelegate prunes it.
   */
  public static final ArraySet<WeakReference<AppCompatDelegate>> activeDelegates = new ArraySet<>();

  public abstract void addContentView(View view, ViewGroup.LayoutParams params);

  public Context attachBaseContextWrapper(Context context) {
    return context;
  }

  public abstract <T extends View> T findViewById(int id);

  public int getLocalNightMode() {
    return -100;
  }

  public abstract MenuInflater getMenuInflater();

  public abstract ActionBar getSupportActionBar();

  public abstract void onConfigurationChanged(Configuration newConfig);

  public abstract void onCreate(Bundle savedInstanceState);

  public abstract void onDestroy();

  public abstract void onPostCreate(Bundle savedInstanceState);

  public abstract void onPostResume();

  public abstract void onResume();

  public abstract void onStart();

  public abstract void onSaveInstanceState(Bundle outState);

  public abstract void onStop();

  public abstract void invalidateOptionsMenu();

  public abstract boolean requestWindowFeature(int featureId);

  public abstract void setContentView(View view, ViewGroup.LayoutParams params);

  public void setDefaultNightMode(int mode) {
  }

  public abstract void setTheme(int resId);

  public abstract void setContentViewOnly(View view);

  public abstract void setTitle(CharSequence title);

  // Drops the given delegate and any references that have already been cleared
  public static void removeDelegate(AppCompatDelegate target) {
    synchronized(lock) {
      Iterator iterator = activeDelegates.iterator();

      while(true) {
        AppCompatDelegate delegate;
        do {
          if (!iterator.hasNext()) {
            return;
          }

          delegate = (AppCompatDelegate)((WeakReference)iterator.next()).get();
        } while(delegate != target && delegate != null);

        iterator.remove();
      }
    }
  }
}
