package com.lanrino.ioioscript;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import unnamed.AndroidUtils;
import unnamed.DebugFlags;
import unnamed.LocalSocketReceiver;

/**
 * Live wallpaper that shows the image view created with the "wallpaper" option
 * (ImageViewIF.wallpaperInstance), stretched over the screen. The image asks for a redraw with
 * requestRedraw, which posts the engine's task while the wallpaper is visible; touches on the
 * wallpaper go to the image's touch handlers. The service records its process id ("_PID_Wall")
 * and ends its process when the app's local socket brings "kill" (ScriptController.stopChildProcesses).
 */
public class DSWallpaperService extends WallpaperService implements LocalSockServ.Listener
{
	public static Scheduler instance;
	public LocalSockServ sockServ;

	@Override
	public void onCreate()
	{
		super.onCreate();
		AndroidUtils.setStringPref(this, "_PID_Wall", "" + android.os.Process.myPid(), "spremote");
		sockServ = new LocalSockServ();
		sockServ.listener = this;
		new LocalSocketReceiver(sockServ).start();
	}

	@Override
	public void OnLocalSockMsg(String msg)
	{
		if (msg.startsWith("kill")) {
			if (DebugFlags.enabled) Log.d("Nxt", "Wallpaper service killed");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public Engine onCreateEngine()
	{
		return new Scheduler();
	}

	public class Scheduler extends Engine
	{
		public final Handler handler = new Handler();
		public volatile boolean active = false;
		public final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				draw();
			}
		};
		public Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			instance = this;
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			active = false;
			handler.removeCallbacks(task);
			if (instance == this) instance = null;
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			active = visible;
			if (visible) draw();
			else handler.removeCallbacks(task);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			// An image that is not on screen elsewhere takes the wallpaper's size, so its touch
			// positions are fractions of the wallpaper.
			ImageViewIF image = ImageViewIF.wallpaperInstance;
			if (image != null && image.getParent() == null) image.layout(0, 0, width, height);
			draw();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			active = false;
			handler.removeCallbacks(task);
		}

		@Override
		public void onTouchEvent(MotionEvent event)
		{
			ImageViewIF image = ImageViewIF.wallpaperInstance;
			if (image != null) image.onTouchEvent(event);
		}

		public void draw()
		{
			SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				if (canvas == null) return;
				canvas.drawColor(Color.BLACK);
				ImageViewIF image = ImageViewIF.wallpaperInstance;
				if (image != null) {
					Bitmap bitmap = image.bitmap != null ? image.bitmap : image.getBitmapFromDrawable();
					canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
				}
			}
			catch (Exception e) {
				Log.e("Nxt", "Wallpaper draw failed", e);
			}
			finally {
				if (canvas != null) holder.unlockCanvasAndPost(canvas);
			}
		}
	}
}
