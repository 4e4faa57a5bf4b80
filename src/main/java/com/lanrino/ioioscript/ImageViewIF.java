/*
 * An image view that holds a mutable ARGB bitmap, which scripts draw on and transform, and that
 * forwards touch and long-press events to named script handlers. renderImage picks a source: a
 * file, an animated GIF, another view's drawable, a passed bitmap, an app icon or a blank bitmap.
 * It sizes the image in screen units or pixels, installs a mutable copy as the drawable and builds
 * baseMatrix. createCanvas then wraps that drawable's bitmap, so the draw methods paint straight
 * into what is shown. Each transform method replaces one component matrix and reapplies base,
 * scale, skew, rotate and translate in that order. Because canvas and bitmap must point at the
 * current drawable, every path that swaps the drawable recreates them.
 */
package com.lanrino.ioioscript;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import unnamed.AndroidUtils;
import unnamed.AsyncImageSetter;
import unnamed.ByteCodec;
import unnamed.ColorMatrixUtils;
import unnamed.DebugFlags;
import unnamed.SetBitmapRunnable;
import unnamed.StringUtils;

/**
 * Registers itself as its own long-click listener, so long presses and raw touches share the
 * longPressed flag.
 */
public class ImageViewIF extends ImageView implements IBase, View.OnLongClickListener {
	public Context context;
	public IOIOScript script;
	public Canvas canvas;
	public Bitmap bitmap;
	/**
	 * Used as the paint colour and, on its own, as the value written by setPixel.
	 */
	public int color;
	/**
	 * Handler names passed to the script call together with elementId; a null name disables that
	 * event.
	 */
	public String longClickHandler;
	public String globalHandler;
	public String downHandler;
	public String moveHandler;
	public String upHandler;
	public String elementId;
	public String group;
	public String extraData;
	public String options;
	public boolean touchEnabled = true;
	public boolean touchThrough = false;
	public boolean longPressed = false;
	public boolean buttonMode = false;
	public boolean notifyOnChange = true;
	/**
	 * Compared against elapsed milliseconds, so move events fire at most once per this many ms.
	 */
	public float moveThreshold = 20;
	public long lastMoveTime = 0;
	public Paint paint = new Paint();
	/**
	 * Created lazily by drawBitmap2 and then reused, so the anti-alias choice is read from options
	 * only once.
	 */
	public Paint filterPaint = null;
	/**
	 * When false, coordinates and sizes are fractions of the bitmap's width and height; when true
	 * they are pixels.
	 */
	public boolean usePixels = false;
	public boolean fontAwesome = false;
	/**
	 * Handed to getImageData so pixel operations on the bitmap share one monitor.
	 */
	public Object lock = new Object();
	public boolean isGif = false;
	public Movie movie;
	public boolean playing = true;
	public long startTime = 0;
	/**
	 * Layout size in pixels, set by renderImage or resizeTo; the unit getters and commitTransform
	 * read it.
	 */
	public float imageWidth = 0;
	public float imageHeight = 0;
	/**
	 * Set true once the constructor's first load finishes, so later loads keep the current layout
	 * size unless "rescale" is given.
	 */
	public boolean keepSize = false;
	public Matrix rotateMatrix = new Matrix();
	public Matrix translateMatrix = new Matrix();
	public Matrix scaleMatrix = new Matrix();
	public Matrix skewMatrix = new Matrix();
	/**
	 * Rebuilt by renderImage and replaced by applyScale(..., true); every transform starts from a
	 * copy of it.
	 */
	public Matrix baseMatrix;
	public float alpha = 1;
	/**
	 * Counts completed non-GIF draws; drawing stays true only while super.onDraw runs.
	 */
	public volatile int drawCount = 0;
	public volatile int renderCount = 0;
	public volatile boolean drawing = false;

	/**
	 * Shared by all instances; it is reallocated only when a larger image needs more room, so it
	 * never shrinks.
	 */
	public static int[] pixelBuffer;
	/**
	 * The most recent view created with the "wallpaper" option; requestRedraw uses it to decide
	 * whether to reschedule the wallpaper task.
	 */
	public static ImageViewIF wallpaperInstance = null;

	/**
	 * Converts the pixel width back to screen units, e.g. 540 / 1080 = 0.5.
	 */
	public float getWidthUnits() {
		return imageWidth / IOIOScript.usableWidth;
	}

	public float getHeightUnits() {
		return imageHeight / IOIOScript.usableHeight;
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent e) {
		// Set before the enabled check, so even ignored touches update the script's current
		// element.
		if (script != null)
			script.extraArgument = elementId;
		if (!touchEnabled) {
			longPressed = false;
			return false;
		}
		// Called first so the base view still runs click and long-click detection.
		super.onTouchEvent(e);
		// Event text is built only when at least one touch handler is set.
		if (globalHandler != null || upHandler != null || moveHandler != null
				|| downHandler != null) {
			String action = "";
			String handler = null;
			long millis;
			// Actions other than down, move and up leave action empty, so no handler is called for
			// them.
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				handler = downHandler;
				action = "Down";
				if (buttonMode) {
					setScaleX(0.9f);
					setScaleY(0.9f);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// Throttles moves against the last fired move. With a 20 ms threshold and events
				// 15 ms apart, the move at 15 ms is skipped and the one at 30 ms fires.
				millis = System.currentTimeMillis() - lastMoveTime;
				if (millis > moveThreshold) {
					handler = moveHandler;
					action = "Move";
					lastMoveTime = System.currentTimeMillis();
				}
				break;

			case MotionEvent.ACTION_UP:
				handler = upHandler;
				action = "Up";
				if (buttonMode) {
					setScaleX(1.0f);
					setScaleY(1.0f);
				}
				break;
			}
			// Pointer positions are divided by the view size, so values run from 0 to 1 across the
			// view.
			float x = ByteCodec.getPointerX(e, 0) / getWidth();
			float y = ByteCodec.getPointerY(e, 0) / getHeight();
			float x2 = ByteCodec.getPointerX(e, 1) / getWidth();
			float y2 = ByteCodec.getPointerY(e, 1) / getHeight();
			float x3 = ByteCodec.getPointerX(e, 2) / getWidth();
			float y3 = ByteCodec.getPointerY(e, 2) / getHeight();
			int count = ByteCodec.getPointerCount(e);
			float rawX = e.getRawX();
			float rawY = e.getRawY();
			// Raw screen coordinates become fractions of the whole screen.
			float screenX = rawX / IOIOScript.screenWidth;
			float screenY = rawY / IOIOScript.screenHeight;
			// A global handler replaces the per-action one, but only actions that set action are
			// ever sent.
			if (globalHandler != null)
				handler = globalHandler;
			// Drops one up event after a long press, so the up handler doesn't fire as well. The
			// test compares references with upHandler.
			if (longPressed && handler == upHandler) {
				handler = null;
				longPressed = false;
			}
			// The argument is an object-literal string with escaped quotes; source looks up this
			// element in _map by elementId.
			if (handler != null && action.length() > 0)
				if (script != null) {
					script.callObject(
							elementId,
							handler,
							"{source:_map[\\\""
									+ elementId
									+ "\\\"],action:\\\""
									+ action
									+ "\\\",count:"
									+ count
									+ ",X:"
									+ x
									+ ",Y:"
									+ y
									+ ",screenX:"
									+ screenX
									+ ",screenY:"
									+ screenY
									+ ",rawX:"
									+ rawX
									+ ",rawY:"
									+ rawY
									+ ",x:["
									+ x
									+ ","
									+ x2
									+ ","
									+ x3
									+ "],y:["
									+ y
									+ ","
									+ y2
									+ ","
									+ y3
									+ "]}", 0);
				} else {
					// With no script, the same event goes to the layout state's callFunction.
					ChromeClient.instance.layoutStateRef
							.callFunction(
									elementId,
									handler,
									"{source:_map[\\\""
											+ elementId
											+ "\\\"],action:\\\""
											+ action
											+ "\\\",count:"
											+ count
											+ ",X:"
											+ x
											+ ",Y:"
											+ y
											+ ",screenX:"
											+ screenX
											+ ",screenY:"
											+ screenY
											+ ",rawX:"
											+ rawX
											+ ",rawY:"
											+ rawY
											+ ",x:["
											+ x
											+ ","
											+ x2
											+ ","
											+ x3
											+ "],y:["
											+ y
											+ ","
											+ y2
											+ ","
											+ y3
											+ "]}",
									0);
				}
		}
		// Returning false lets the touch reach views underneath when touchThrough is set or the
		// view is hidden.
		return !(touchThrough || getVisibility() == View.INVISIBLE || getVisibility() == View.GONE);
	}

	public ImageViewIF(Context context, IOIOScript script, String src,
			float width, float height, String options, int maxW, int maxH)
			throws Exception {
		super(context);
		this.context = context;
		this.script = script;
		// The options are lowercased here, and each flag below is a substring test on them.
		this.options = options.toLowerCase(Locale.ROOT);
		paint.setStyle(Paint.Style.FILL);
		// Anti-aliasing is on unless "alias" appears anywhere in the options.
		if (this.options.indexOf("alias") == -1) {
			paint.setAntiAlias(true);
		}
		if (this.options.indexOf("touchthrough") > -1)
			touchThrough = true;
		if (this.options.contains("noplay") == true)
			playing = false;
		if (this.options.contains("button") == true)
			buttonMode = true;
		if (this.options.contains("canvas") == true)
			notifyOnChange = false;
		// Throws unless the app runs in command mode or the premium flag is set; otherwise this
		// view becomes the static wallpaper instance.
		if (this.options.contains("wallpaper") == true) {
			if (!ChromeClient.appCommandMode && !ChromeClient.premium) {
				throw new Exception("Wallpapers are a Premium feature!");
			}
			wallpaperInstance = this;
		}
		// The paint starts as opaque white.
		setColor(0xffffffff);
		// The icon font is loaded from assets, and fontAwesome is set only if loading succeeded.
		// drawText and measureText use that flag to map text.
		if (this.options.indexOf("fontawesome") > -1) {
			Typeface tf = AndroidUtils.loadTypeface(context,
					"/android_asset/fonts/fontawesome-webfont.ttf",
					IOIOScript.mainDir);
			if (tf != null) {
				paint.setTypeface(tf);
				fontAwesome = true;
			}
		}
		setOnLongClickListener(this);
		// The raw options are passed on, and loadImage lowercases them itself.
		loadImage(src, width, height, maxW, maxH, options);
		// Must come after the first load, which is what decides the initial layout size.
		keepSize = true;
	}

	@Override
	public boolean onLongClick(View v) {
		if (longClickHandler != null) {
			if (script != null)
				script.callObject(elementId, longClickHandler,
						"{source:_map[\\\"" + elementId + "\\\"]}", 0);
			else
				ChromeClient.instance.layoutStateRef.callFunction(elementId,
						longClickHandler, "{source:_map[\\\"" + elementId
								+ "\\\"]}", 0);
			longPressed = true;
		}
		return true;
	}

	/**
	 * playing only gates the animation in onDraw; drawGifFrame ignores it.
	 */
	public void resume() {
		playing = true;
	}

	public void pause() {
		playing = false;
	}

	/**
	 * Cancels any pending wallpaper redraw before posting a new one 1 ms later, so rapid calls
	 * merge into one. Nothing is posted while the service is inactive.
	 */
	public void requestRedraw() {
		invalidate();
		if (wallpaperInstance != null) {
			final DSWallpaperService.Scheduler instance = DSWallpaperService.instance;
			if (instance != null) {
				instance.handler.removeCallbacks(instance.task);
				if (instance.active == true)
					instance.handler.postDelayed(instance.task, 1);
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (movie != null && playing) {
			long now = SystemClock.uptimeMillis();
			if (startTime == 0)
				startTime = now;
			// A zero duration always selects frame 0 and avoids a division by zero.
			int relTime = movie.duration() > 0 ? (int) ((now - startTime) % movie.duration()) : 0;
			movie.setTime(relTime);
			// The GIF frame goes into the image's own bitmap, not the view canvas
			movie.draw(this.canvas, 0, 0);
			super.onDraw(canvas);
			// Invalidating from inside onDraw schedules the next frame and keeps the animation
			// running.
			invalidate();
		} else {
			drawing = true;
			super.onDraw(canvas);
			++drawCount;
			drawing = false;
		}
	}

	/**
	 * A rel of zero or more shows that exact time in ms; a negative rel falls back to the clock,
	 * as in onDraw.
	 */
	public void drawGifFrame(int rel) {
		if (canvas == null)
			canvas = createCanvas();
		if (movie != null) {
			long now = SystemClock.uptimeMillis();
			if (startTime == 0)
				startTime = now;
			int relTime = movie.duration() > 0 ? (int) ((now - startTime) % movie.duration()) : 0;
			movie.setTime(rel >= 0 ? rel : relTime);
			movie.draw(canvas, 0, 0);
			invalidate();
		}
	}

	/**
	 * Also reassigns the bitmap field. Throws ClassCastException if the drawable is not a
	 * BitmapDrawable.
	 */
	public Canvas createCanvas() {
		bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
		return new Canvas(bitmap);
	}

	/**
	 * Only reads the bitmap; callers assign the result to a field themselves.
	 */
	public Bitmap getBitmapFromDrawable() {
		Bitmap b = ((BitmapDrawable) getDrawable()).getBitmap();
		if (DebugFlags.enabled)
			Log.d("Nxt", new StringBuilder("  BmpWidth=").append(b.getWidth())
					.append(" BmpHeight=").append(b.getHeight()).toString());
		return b;
	}

	/**
	 * Bakes the combined matrix and alpha into a new bitmap of imageWidth × imageHeight, then
	 * loads it again through renderImage. That rebuilds baseMatrix and sets alpha back to 1. The
	 * local canvas shadows the field.
	 */
	public void commitTransform() throws Exception {
		if (canvas == null)
			canvas = createCanvas();
		Paint filterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		filterPaint.setFilterBitmap(true);
		filterPaint.setXfermode(null);
		filterPaint.setAlpha((int) (alpha * 255));
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(scaleMatrix);
		m.postConcat(skewMatrix);
		m.postConcat(rotateMatrix);
		m.postConcat(translateMatrix);
		Bitmap b = Bitmap.createBitmap((int) imageWidth, (int) imageHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		canvas.drawBitmap(bitmap, m, filterPaint);
		// With a 540 px width on a 1080 px usable width, the unit width is 0.5, and renderImage
		// turns it back into 540 px.
		renderImage(null, null, b, getWidthUnits(), getHeightUnits(), 0, 0, "",
				false);
		b.recycle();
	}

	/**
	 * Shows only baseMatrix; the component matrices are kept and come back on the next transform
	 * call.
	 */
	public void applyBaseMatrix() {
		setImageMatrix(baseMatrix);
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	/**
	 * Each call replaces the previous rotation rather than adding to it. The pivot is a fraction
	 * of the image size: (0.5, 0.5) on 200 × 100 pivots at (100, 50).
	 */
	public void rotate(float degrees, float pivotX, float pivotY) {
		rotateMatrix = new Matrix();
		rotateMatrix.postRotate(degrees, pivotX * imageWidth, pivotY
				* imageHeight);
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(scaleMatrix);
		m.postConcat(skewMatrix);
		m.postConcat(rotateMatrix);
		m.postConcat(translateMatrix);
		setImageMatrix(m);
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	/**
	 * The skew always pivots on the image centre.
	 */
	public void skew(float kx, float ky) {
		skewMatrix = new Matrix();
		skewMatrix.postSkew(kx, ky, imageWidth / 2, imageHeight / 2);
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(scaleMatrix);
		m.postConcat(skewMatrix);
		m.postConcat(rotateMatrix);
		m.postConcat(translateMatrix);
		setImageMatrix(m);
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	public void scale(float sx, float sy) {
		applyScale(sx, sy, imageWidth / 2, imageHeight / 2, false);
	}

	/**
	 * With apply true, the scale replaces baseMatrix, as resizeTo does; otherwise it replaces only
	 * scaleMatrix.
	 */
	public void applyScale(float sx, float sy, float px, float py,
			boolean apply) {
		if (apply) {
			baseMatrix = new Matrix();
			baseMatrix.postScale(sx, sy, px, py);
		} else {
			scaleMatrix = new Matrix();
			scaleMatrix.postScale(sx, sy, px, py);
		}
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(scaleMatrix);
		m.postConcat(skewMatrix);
		m.postConcat(rotateMatrix);
		m.postConcat(translateMatrix);
		setImageMatrix(m);
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	/**
	 * The offset is a fraction of the image size; dx 0.1 on a 300 px image moves it 30 px.
	 */
	public void translate(float dx, float dy) {
		translateMatrix = new Matrix();
		translateMatrix.postTranslate(dx * imageWidth, dy * imageHeight);
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(scaleMatrix);
		m.postConcat(skewMatrix);
		m.postConcat(rotateMatrix);
		m.postConcat(translateMatrix);
		setImageMatrix(m);
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	/**
	 * The nine values are in Matrix.setValues order and are applied after baseMatrix only. The
	 * other component matrices are skipped for display but not cleared.
	 */
	public void transform(float[] mat) {
		Matrix matrix = new Matrix();
		matrix.setValues(mat);
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(matrix);
		setImageMatrix(m);
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	/**
	 * Maps 0–1 to 0–255, so 0.5 gives 127. The float is kept for commitTransform.
	 */
	public void setAlphaValue(float value) {
		alpha = value;
		setAlpha((int) (value * 255));
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	public void setNotifyOnChange(boolean value) {
		notifyOnChange = value;
	}

	/**
	 * SRC mode writes the colour including its alpha, so a transparent colour erases the bitmap.
	 */
	public void clearCanvas(int color) {
		if (canvas == null)
			canvas = createCanvas();
		canvas.drawColor(color, PorterDuff.Mode.SRC);
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	/**
	 * The mode name must match a PorterDuff.Mode constant once uppercased; otherwise valueOf
	 * throws IllegalArgumentException.
	 */
	public void setTint(int color, String mode) {
		Drawable drawable = getDrawable();
		mode = mode.toUpperCase(Locale.US);
		((BitmapDrawable) drawable).setColorFilter(color,
				PorterDuff.Mode.valueOf(mode));
	}

	public void setFont(String name) {
		Typeface tf = AndroidUtils.loadTypeface(context, name,
				IOIOScript.mainDir);
		paint.setTypeface(tf);
	}

	/**
	 * Shows a mutable ARGB copy and then points canvas and bitmap at it, so later drawing lands on
	 * the new image.
	 */
	public void setBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true));
		setImageMatrix(baseMatrix);
		canvas = createCanvas();
		this.bitmap = getBitmapFromDrawable();
	}

	public void setStrokeWidth(float value) {
		// 2 dp at density 2.0 gives 4 px.
		value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources()
				.getDisplayMetrics());
		paint.setStrokeWidth(value);
	}

	public void setMoveThreshold(float value) {
		moveThreshold = value;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	@Override
	public void SetId(String id) {
		elementId = id;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public void setLongClickHandler(String handler) {
		longClickHandler = handler;
	}

	public void setGlobalHandler(String handler) {
		globalHandler = handler;
	}

	public void setDownHandler(String handler) {
		downHandler = handler;
	}

	public void setMoveHandler(String handler) {
		moveHandler = handler;
	}

	public void setUpHandler(String handler) {
		upHandler = handler;
	}

	public void setColor(int color) {
		this.color = color;
		paint.setColor(color);
	}

	/**
	 * Arguments reach the helper in brightness, contrast, saturation, hue order.
	 */
	public void applyColorMatrix(int hue, int saturation, int brightness, int contrast) {
		ColorMatrix cm = ColorMatrixUtils.createColorMatrix(brightness, contrast, saturation, hue);
		((BitmapDrawable) getDrawable()).setColorFilter(new ColorMatrixColorFilter(
				cm));
	}

	/**
	 * "both" is tested first, since it and "fill" are substring matches; any other text selects
	 * STROKE.
	 */
	public void setPaintStyle(String style) {
		style = style.toLowerCase(Locale.US);
		Paint.Style pStyle;
		if (style.indexOf("both") > -1) {
			pStyle = Paint.Style.FILL_AND_STROKE;
		} else if (style.indexOf("fill") > -1)
			pStyle = Paint.Style.FILL;
		else
			pStyle = Paint.Style.STROKE;
		paint.setStyle(pStyle);
	}

	public void setUsePixels(boolean value) {
		usePixels = value;
	}

	/**
	 * Unit values are multiplied by the bitmap size without rounding.
	 */
	public final float widthToPixels(float value) {
		return !usePixels ? value * bitmap.getWidth() : value;
	}

	public final float heightToPixels(float value) {
		return !usePixels ? value * bitmap.getHeight() : value;
	}

	public final int xToPixels(float value) {
		// Rounds by adding 0.5 and then truncating: 0.5 × 201 = 100.5 becomes 101. Negative values
		// truncate toward zero.
		return (int) (usePixels ? value : (value * bitmap.getWidth() + .5));
	}

	public final int yToPixels(float value) {
		return (int) (usePixels ? value : (value * bitmap.getHeight() + .5));
	}

	public void setTextSize(float value, String options) {
		// The size is in dp unless the options contain "px".
		if (options.indexOf("px") <= -1) {
			value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources()
					.getDisplayMetrics());
		}
		paint.setTextSize(value);
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	/**
	 * Expects at least nine comma-separated numbers; fewer throws ArrayIndexOutOfBoundsException.
	 * The translation entries 2 and 5 are fractions of this bitmap's width and height. It draws
	 * with no paint, so no filtering.
	 */
	public void drawBitmapMatrix(ImageView src, String args) {
		if (src == null)
			return;
		if (canvas == null)
			canvas = createCanvas();
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		String[] parts = args.split(",", -1);
		float[] mat = new float[9];
		mat[0] = AndroidUtils.toFloat(parts[0]);
		mat[1] = AndroidUtils.toFloat(parts[1]);
		mat[2] = AndroidUtils.toFloat(parts[2]) * w;
		mat[3] = AndroidUtils.toFloat(parts[3]);
		mat[4] = AndroidUtils.toFloat(parts[4]);
		mat[5] = AndroidUtils.toFloat(parts[5]) * h;
		mat[6] = AndroidUtils.toFloat(parts[6]);
		mat[7] = AndroidUtils.toFloat(parts[7]);
		mat[8] = AndroidUtils.toFloat(parts[8]);
		BitmapDrawable drawable = (BitmapDrawable) src.getDrawable();
		Bitmap bitmap = drawable.getBitmap();
		Matrix m = new Matrix();
		m.setValues(mat);
		canvas.drawBitmap(bitmap, m, null);
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	/**
	 * Draws another view's bitmap scaled to w × h, optionally rotated about its own centre, then
	 * moved to (x, y). op names a PorterDuff mode.
	 */
	public void drawBitmap2(ImageView src, float x, float y, float w, float h,
			float angle, String op) {
		if (src == null)
			return;
		BitmapDrawable drawable = (BitmapDrawable) src.getDrawable();
		Bitmap bitmap = drawable.getBitmap();
		if (canvas == null)
			canvas = createCanvas();
		int imgW = this.bitmap.getWidth();
		int imgH = this.bitmap.getHeight();
		// A negative w is derived from h and this bitmap's aspect: h 0.5 on a 400 × 200 bitmap
		// gives w = 400 × 0.5 / 200 = 1.0. When both are negative, the source's own size is used.
		if (w < 0) {
			if (h > -1) {
				w = imgW * h / imgH;
			} else
				w = usePixels ? bitmap.getWidth()
						: ((float) bitmap.getWidth()) / imgW;
		}
		if (h < 0) {
			if (w > -1) {
				h = imgH * w / imgW;
			} else
				h = usePixels ? bitmap.getHeight()
						: ((float) bitmap.getHeight()) / imgH;
		}
		Matrix m = new Matrix();
		m.postScale(widthToPixels(w) / bitmap.getWidth(), heightToPixels(h)
				/ bitmap.getHeight());
		if (angle != 0) {
			m.postRotate(angle, widthToPixels(w) / 2, heightToPixels(h) / 2);
		}
		// The translation comes last, so rotation and scaling happen around the image's own origin
		// before it is placed.
		m.postTranslate(widthToPixels(x), heightToPixels(y));
		if (filterPaint == null) {
			filterPaint = this.options.indexOf("anti-alias") > -1 ? new Paint(
					Paint.ANTI_ALIAS_FLAG) : new Paint();
			filterPaint.setFilterBitmap(this.options.indexOf("anti-alias") > -1);
		}
		// The transfer mode is set on the shared paint on every call, so a null op clears the
		// previous one.
		if (op != null) {
			PorterDuff.Mode mode = PorterDuff.Mode.valueOf(op.toUpperCase());
			filterPaint.setXfermode(new PorterDuffXfermode(mode));
		} else
			filterPaint.setXfermode(null);
		canvas.drawBitmap(bitmap, m, filterPaint);
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	public void loadImage(String src, float width, float height, int maxW,
			int maxH, String options) throws Exception {
		options = options.toLowerCase(Locale.US);
		if (options.indexOf("async") == -1)
			renderImage(src, null, null, width, height, maxW, maxH, options,
					false);
		else {
			// Show a 1x1 placeholder while the image loads in the background
			renderImage(null, null, null, width, height, 1, 1, "fix", false);
			// Counted before the loader thread starts, under the lock the loader counts down with.
			synchronized (IOIOScript.class) {
				++IOIOScript.pendingCount;
			}
			// The loader gets the original arguments and runs on a minimum-priority thread.
			Runnable r = new AsyncImageSetter(this, src, width, height, maxW,
					maxH, options);
			Thread t = new Thread(r);
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	public void loadBase64Image(String src, float width, float height,
			String options) throws Exception {
		// Drops a data-URI prefix up to the first comma, leaving only the Base64 payload.
		if (src.startsWith("data:")) {
			int pos = src.indexOf(",");
			src = src.substring(pos + 1);
		}
		byte[] bytes = Base64.decode(src, Base64.DEFAULT);
		Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// A negative size keeps the current size in units.
		if (width < 0) {
			width = getWidthUnits();
		}
		if (height < 0) {
			height = getHeightUnits();
		}
		renderImage(null, null, b, width, height, 0, 0, options, false);
		b.recycle();
	}

	/**
	 * Loads or creates the image and sizes it. When offline, the bitmap is delivered through
	 * script.handler instead of being set directly.
	 */
	public void renderImage(String src, ImageView load, Bitmap loadBitmap,
			float width, float height, int maxW, int maxH, String options,
			boolean offline) throws Exception {
		Bitmap result;
		float newW;
		float newH;
		options = options == null ? "" : options.toLowerCase(Locale.US);
		// Unless "px" is given, sizes are fractions of the usable screen; width 0.5 with 1080
		// usable gives 540 px.
		if (options.indexOf("px") == -1) {
			newW = IOIOScript.usableWidth * width;
			newH = IOIOScript.usableHeight * height;
		} else {
			newW = width;
			newH = height;
		}
		if (src == null && load == null && loadBitmap == null) {
			int scaledW = (int) newW;
			int scaledH = (int) newH;
			// maxW and maxH are used only here, for a blank bitmap with "fix"; the async
			// placeholder relies on this to get 1 × 1.
			if (options.indexOf("fix") > -1) {
				scaledW = maxW;
				scaledH = maxH;
			}
			result = Bitmap.createBitmap(scaledW, scaledH,
					Bitmap.Config.ARGB_8888);
			if (!offline)
				setImageBitmap(result);
		} else {
			BitmapDrawable drawable = null;
			boolean recycle = false;
			// GIF detection is a substring test for ".gif"; icon loads leave the previous isGif
			// value unchanged.
			if (!options.contains("icon")) {
				isGif = src != null && src.toLowerCase(Locale.US).contains(".gif");
			}
			if (!options.contains("icon")) {
				if (isGif) {
					setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					AssetManager am = context.getAssets();
					String path = AndroidUtils.mapPath(src,
							IOIOScript.mainDir);
					InputStream is;
					// substring(15) removes the "/android_asset/" prefix. In command mode, spaces
					// in the path become underscores first.
					if (path.startsWith("/android_asset")) {
						is = am.open(ChromeClient.appCommandMode ? path
								.replace(" ", "_").substring(15) : path
								.substring(15));
					} else {
						File f = new File(path);
						is = new FileInputStream(f);
					}
					try {
						movie = Movie.decodeStream(is);
					} finally {
						is.close();
					}
					// The drawable is a blank bitmap at the movie's size, and frames are drawn
					// into it later.
					drawable = new BitmapDrawable(Bitmap.createBitmap(
							movie.width(), movie.height(),
							Bitmap.Config.ARGB_8888));
					recycle = true;
				} else if (src != null) {
					drawable = AndroidUtils.loadBitmapDrawable(context, src,
							IOIOScript.mainDir);
					recycle = true;
				} else if (load != null) {
					drawable = (BitmapDrawable) load.getDrawable();
				} else
					recycle = true;
			} else {
				// src holds "package/activity" of the app whose icon is shown
				String[] parts = src.split("/");
				PackageManager pm = context.getPackageManager();
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(parts[0], parts[1]));
				ResolveInfo info = pm.resolveActivity(intent, 0);
				Drawable icon = info.loadIcon(pm);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Render the icon into a bitmap, it may not be a BitmapDrawable
					Bitmap b = Bitmap.createBitmap(icon.getIntrinsicWidth(),
							icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(b);
					icon.setBounds(0, 0, c.getWidth(), c.getHeight());
					icon.draw(c);
					drawable = new BitmapDrawable(b);
				} else
					drawable = (BitmapDrawable) icon;
			}
			Bitmap source;
			if (loadBitmap != null) {
				source = loadBitmap;
				// Bitmaps passed in by the caller are never recycled here.
				recycle = false;
			} else
				source = drawable.getBitmap();
			float iW = source.getWidth();
			float iH = source.getHeight();
			// A negative width keeps the source aspect: an 800 × 600 source with newH 300 gives
			// 400. If both are negative, the current size is kept under keepSize without
			// "rescale"; otherwise the natural size is used and keepSize is cleared.
			if (width < 0) {
				if (height > -1) {
					newW = iW * newH / iH;
				} else {
					if (keepSize && options.contains("rescale") == false) {
						newW = imageWidth;
					} else {
						newW = iW;
						keepSize = false;
					}
				}
				if (options.indexOf("square") > -1)
					newW = newH;
			}
			if (height < 0) {
				if (width > -1) {
					newH = iH * newW / iW;
				} else {
					if (keepSize && options.contains("rescale") == false) {
						newH = imageHeight;
					} else {
						newH = iH;
						keepSize = false;
					}
				}
				if (options.indexOf("square") > -1)
					newH = newW;
			}
			// Only "resize" scales the pixels. Otherwise the full-size copy is kept, and
			// baseMatrix does the scaling.
			if (options.indexOf("resize") > -1) {
				Bitmap b = Bitmap.createScaledBitmap(source, (int) newW,
						(int) newH, true);
				if (recycle && b != source)
					source.recycle();
				source = b;
			}
			// A mutable copy is needed so createCanvas can draw into it.
			result = source.copy(Bitmap.Config.ARGB_8888, true);
			if (!offline)
				setImageBitmap(result);
			else {
				Runnable setBitmapTask = new SetBitmapRunnable(this, result);
				if (script != null)
					script.handler.post(setBitmapTask);
			}
			// Safe after the copy; when "resize" ran, the scaled intermediate is recycled here.
			if (recycle)
				source.recycle();
			if (DebugFlags.enabled)
				Log.d("Nxt",
						new StringBuilder("  ImgWidth=")
								.append(result.getWidth()).append(" ImgHeight=")
								.append(result.getHeight()).toString());
		}
		// Reads the constructor's options, not this call's. An 800 × 600 result with an 400 × 300
		// target scales by 0.5 on each axis. "scalecenter" centres without scaling, and
		// "autoscale" leaves the identity.
		baseMatrix = new Matrix();
		if (this.options.indexOf("scalecenter") > -1) {
			baseMatrix.postTranslate((newW - result.getWidth()) / 2,
					(newH - result.getHeight()) / 2);
		} else if (this.options.indexOf("autoscale") <= -1) {
			baseMatrix
					.postScale(newW / result.getWidth(), newH
							/ result.getHeight());
		}
		setScaleType(ScaleType.MATRIX);
		if (!offline)
			setImageMatrix(baseMatrix);
		alpha = 1;
		// Layout size changes only on the first load or with "rescale". A zero or negative size
		// falls back to setLayoutOptions.
		if (!keepSize || options.toLowerCase(Locale.US).contains("rescale")) {
			if (newW > 0 && newH > 0) {
				setLayoutParams(new LinearLayout.LayoutParams((int) newW,
						(int) newH));
				imageWidth = newW;
				imageHeight = newH;
				if (DebugFlags.enabled)
					Log.d("Nxt", new StringBuilder("  NewImgWidth=")
							.append(Math.round(newW)).append(" NewImgHeight=")
							.append(Math.round(newH)).toString());
			} else if (script != null) {
				IOIOScript.setLayoutOptions(this,
						options.toLowerCase(Locale.US), "");
			}
		}
		if (offline) {
			Runnable setBitmapTask = new SetBitmapRunnable(this, result);
			if (script != null)
				script.handler.post(setBitmapTask);
		} else {
			// The canvas is rebuilt over the new drawable; without this, drawing would target the
			// old bitmap.
			canvas = createCanvas();
			this.bitmap = getBitmapFromDrawable();
		}
		// Paints the first GIF frame so something shows before playback.
		if (this.isGif == true)
			movie.draw(canvas, 0, 0);
	}

	/**
	 * The view size comes from the host's setViewSize. baseMatrix is then replaced by a scale from
	 * the origin: a 200 × 100 bitmap sized to 400 × 300 scales by 2 and 3.
	 */
	public void resizeTo(float width, float height, String options) {
		options = options.toLowerCase(Locale.US);
		Point sz = ((IOIOScript)context).setViewSize(this, width, height, options);
		imageWidth = sz.x;
		imageHeight = sz.y;
		BitmapDrawable b = (BitmapDrawable) getDrawable();
		Bitmap bitmap = b.getBitmap();
		applyScale((float) sz.x / bitmap.getWidth(), (float) sz.y
			/bitmap.getHeight(), 0, 0, true);
	}

	/**
	 * A negative size keeps the current size in units; renderImage copies the other view's bitmap.
	 */
	public void loadImageFromView(ImageView load, float width, float height,
			int maxW, int maxH, String options) throws Exception {
		if (width < 0) {
			width = getWidthUnits();
		}
		if (height < 0) {
			height = getHeightUnits();
		}
		renderImage(null, load, null, width, height, maxW, maxH, options, false);
	}

	public void saveImage(String path, int quality) throws IOException {
		if (DebugFlags.enabled)
			StringUtils.logConcat("Saving image: ", path, "Nxt");
		// A quality below 1 becomes 95. The file is PNG if the path contains ".png" anywhere, and
		// JPEG otherwise.
		if (quality < 1)
			quality = 95;
		if (bitmap == null) {
			bitmap = getBitmapFromDrawable();
		}
		FileOutputStream fos = new FileOutputStream(path);
		bitmap.compress(
				path.toLowerCase(Locale.US).contains(".png") ? Bitmap.CompressFormat.PNG
						: Bitmap.CompressFormat.JPEG, quality, fos);
		fos.close();
	}

	/**
	 * Copies data's pixels into the top-left width × height area of this bitmap. Any failure, such
	 * as data larger than the bitmap, is logged, not thrown.
	 */
	public void setPixelData(Bitmap data) {
		try {
			if (bitmap == null) {
				bitmap = getBitmapFromDrawable();
			}
			int width = data.getWidth();
			int height = data.getHeight();
			if (pixelBuffer == null || pixelBuffer.length < width * height)
				pixelBuffer = new int[width * height];
			data.getPixels(pixelBuffer, 0, width, 0, 0, width, height);
			bitmap.setPixels(pixelBuffer, 0, width, 0, 0, width, height);
			postInvalidate();
		} catch (Exception ex) {
			Log.e("Nxt", "SetPixelData: failed", ex);
		}
	}

	/**
	 * x and y are raw pixel positions, not units. Alpha is dropped: 0xFF336699 gives [51,102,153].
	 */
	public String getPixelColor(int x, int y) {
		if (bitmap == null) {
			bitmap = getBitmapFromDrawable();
		}
		int B = (bitmap.getPixel(x, y)) & 0xFF;
		int G = (bitmap.getPixel(x, y) >> 8) & 0xFF;
		int R = (bitmap.getPixel(x, y) >> 16) & 0xFF;
		return StringUtils.appendIntClose(
				new StringBuilder("[").append(R).append(",").append(G).append(
						","), B, "]");
	}

	public String applyPixelOp(String operations, int x, int y, int w, int h) {
		return AndroidUtils.getImageData(bitmap, lock, operations, x, y, w, h,
				false);
	}

	/**
	 * Writes the color field directly, so paint style and anti-aliasing do not apply.
	 */
	public void setPixel(float x, float y) {
		if (bitmap == null) {
			bitmap = getBitmapFromDrawable();
		}
		bitmap.setPixel(xToPixels(x), yToPixels(y), color);
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	public void drawLine(float x0, float y0, float x1, float y1) {
		if (canvas == null)
			canvas = createCanvas();
		canvas.drawLine(xToPixels(x0), yToPixels(y0), xToPixels(x1),
				yToPixels(y1), paint);
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	public void drawCircle(float cx, float cy, float radius) {
		if (canvas == null)
			canvas = createCanvas();
		// The radius is scaled by the bitmap width, so it is not scaled by height.
		canvas.drawCircle(xToPixels(cx), yToPixels(cy), xToPixels(radius), paint);
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	public void drawArc(float x, float y, float w, float h, float start,
			float sweep) {
		if (canvas == null)
			canvas = createCanvas();
		// w and h are used as the right and bottom edges of the oval's rectangle, not as its size.
		RectF rect = new RectF(xToPixels(x), yToPixels(y), xToPixels(w),
				yToPixels(h));
		canvas.drawArc(rect, start, sweep, false, paint);
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	public void drawRect(float x0, float y0, float x1, float y1) {
		if (canvas == null)
			canvas = createCanvas();
		canvas.drawRect(xToPixels(x0), yToPixels(y0), xToPixels(x1),
				yToPixels(y1), paint);
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	public void drawText(String text, float x, float y) {
		if (fontAwesome)
			text = AndroidUtils.getStringResourceIdentifier2(context, text);
		if (canvas == null)
			canvas = createCanvas();
		// y is the text baseline, as in Canvas.drawText.
		canvas.drawText(text, xToPixels(x), yToPixels(y), paint);
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	/**
	 * Plots comma-separated integers across the width, each value mapped to y = 0.5 + v / max / 2.
	 * With the default max of 32768, v = 16384 gives 0.75; values grow downward, and the line
	 * starts at (0, 0.5).
	 */
	public void drawPlot(String data, float max) {
		int i;
		float lastX = 0, lastY;
		int[] iValues;
		if (canvas == null)
			canvas = createCanvas();
		if (max < 0)
			max = 32768;
		String[] values = data.split(",");
		iValues = new int[values.length];
		for (i = 0; i < values.length; i++)
			iValues[i] = Integer.parseInt(values[i]);
		lastY = 0.5f;
		for (i = 0; i < iValues.length; i++) {
			float newX = (float) i / iValues.length;
			float newY = 0.5f + iValues[i] / max / 2;
			canvas.drawLine(xToPixels(lastX), yToPixels(lastY),
					xToPixels(newX), yToPixels(newY), paint);
			lastX = newX;
			lastY = newY;
		}
		if (notifyOnChange && script != null)
			script.Post_Invalidate(this);
	}

	public String measureText(String text) {
		if (fontAwesome)
			text = AndroidUtils.getStringResourceIdentifier2(context, text);
		if (canvas == null)
			canvas = createCanvas();
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// Adds the left bearing to the width and half the ascent to the height, then returns a
		// script assignment string. The values are fractions of the bitmap size unless usePixels
		// is set.
		int width = bounds.width() + Math.abs(bounds.left);
		int height = bounds.height() + Math.abs(bounds.top / 2);
		return usePixels ? new StringBuilder("_v={width:").append(width)
				.append(",height:").append(height).append("}").toString()
				: new StringBuilder("_v={width:").append(
						(float) width / bitmap.getWidth()).append(",height:")
						.append((float) height / bitmap.getHeight()).append("}")
						.toString();
	}

	/**
	 * Truncates the float layout width, so 540.7 gives 540.
	 */
	public int getImageWidth() {
		return (int) imageWidth;
	}

	public int getImageHeight() {
		return (int) imageHeight;
	}
}
