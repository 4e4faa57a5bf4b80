package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.MotionEvent;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * Small codecs and compatibility helpers: JS-string escaping for text that goes inside the
 * _Run("...") / _Call(...) wrappers, rounded dialog backgrounds, multi-touch pointer reads
 * (through the MotionEvent methods that IOIOScript's static block looks up), content Uri to
 * file path, and strings to the bytes of a device command.
 */
public class ByteCodec {

	public static Method pointerCountMethod;
	public static Method getXMethod;
	public static Method getYMethod;

	// Escapes text for a double-quoted JS string: backslash, quote and line breaks.
	public static String escape(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String encode(String s) {
		return escape(s);
	}

	public static String escapeQuotes(String s) {
		return escape(s);
	}

	// A solid background of the given colour with rounded corners (radius in pixels).
	public static Drawable createRoundedDrawable(int color, float radius) {
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.RECTANGLE);
		d.setColor(color);
		d.setCornerRadius(radius);
		return d;
	}

	// Number of pointers in the event.
	public static int getPointerCount(MotionEvent ev) {
		try {
			if (pointerCountMethod != null) return (Integer) pointerCountMethod.invoke(ev);
		} catch (Exception e) { }
		return ev.getPointerCount();
	}

	// X of pointer i, 0 when the event has no such pointer.
	public static float getX(MotionEvent ev, int i) {
		if (i >= getPointerCount(ev)) return 0;
		try {
			if (getXMethod != null) return (Float) getXMethod.invoke(ev, i);
		} catch (Exception e) { }
		return ev.getX(i);
	}

	// Y of pointer i, 0 when the event has no such pointer.
	public static float getY(MotionEvent ev, int i) {
		if (i >= getPointerCount(ev)) return 0;
		try {
			if (getYMethod != null) return (Float) getYMethod.invoke(ev, i);
		} catch (Exception e) { }
		return ev.getY(i);
	}

	public static float getPointerX(MotionEvent ev, int i) {
		return getX(ev, i);
	}

	public static float getPointerY(MotionEvent ev, int i) {
		return getY(ev, i);
	}

	// The file path behind a content or file Uri (a picked file); the Uri's own path when none is known.
	public static String getPathFromUri(Context ctx, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
		try {
			if (DocumentsContract.isDocumentUri(ctx, uri)
					&& "com.android.externalstorage.documents".equals(uri.getAuthority())) {
				String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
				if ("primary".equalsIgnoreCase(split[0]))
					return Environment.getExternalStorageDirectory() + "/" + (split.length > 1 ? split[1] : "");
			}
			Cursor cursor = ctx.getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
			if (cursor != null) {
				try {
					int col = cursor.getColumnIndex("_data");
					if (col >= 0 && cursor.moveToFirst() && cursor.getString(col) != null) return cursor.getString(col);
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) { }
		return uri.getPath();
	}

	// The text as a zero-terminated byte string, as the brick's commands carry names and messages.
	public static byte[] toBytes(String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		byte[] out = new byte[b.length + 1];
		System.arraycopy(b, 0, out, 0, b.length);
		return out;
	}
}
