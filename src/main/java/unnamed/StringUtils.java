/*
 * Gives callers one-call forms of string concatenation and debug logging. The builder helpers
 * return a fresh StringBuilder that the finishing helpers then extend and turn into text, so a
 * message can be started in one call and completed in another. The join helpers and most logging
 * helpers delegate to concat, logValue or logBuilder, so several names yield identical output.
 * reportError completes a prepared builder with an exception's message and hands it to an IEvent
 * listener.
 */
package unnamed;

import android.util.Log;

import com.lanrino.ioioscript.IEvent;

/**
 * String building and debug logging helpers (the outlined forms of "a + b + c" and
 * Log.d(tag, a + b) that the callers share). A null part is written "null", as "+" writes it.
 */
public class StringUtils {

	// ---- builders: a new StringBuilder holding the given text

	public static StringBuilder builderOf(String s) {
		// Each call creates its own builder, so the caller owns it and may append further parts
		// before finishing it.
		return new StringBuilder().append(s);
	}

	public static StringBuilder builderOf(String a, String b) {
		return new StringBuilder().append(a).append(b);
	}

	public static StringBuilder newBuilder(String s) {
		return new StringBuilder().append(s);
	}

	public static StringBuilder builder(String s) {
		return new StringBuilder().append(s);
	}

	public static StringBuilder startString(String s) {
		return new StringBuilder().append(s);
	}

	public static StringBuilder toBuilder(String s) {
		return new StringBuilder().append(s);
	}

	public static StringBuilder startBuilder(String s) {
		return new StringBuilder().append(s);
	}

	public static StringBuilder startBuilder(String a, String b) {
		return new StringBuilder().append(a).append(b);
	}

	public static StringBuilder concatBuilder(String a, String b) {
		return new StringBuilder().append(a).append(b);
	}

	/**
	 * Copies s unchanged into the new builder; no character is altered or added.
	 */
	public static StringBuilder escape(String s) {
		return new StringBuilder().append(s);
	}

	// ---- joins: the parts written one after another

	public static String concat(Object... parts) {
		StringBuilder sb = new StringBuilder();
		// append(Object) writes each part through String.valueOf, so numbers print as digits.
		for (Object p : parts) sb.append(p);
		return sb.toString();
	}

	public static String concatThree(String a, String b, String c) {
		return concat(a, b, c);
	}

	public static String join(String a, String b, String c) {
		return concat(a, b, c);
	}

	public static String wrap(String a, String b, String c) {
		return concat(a, b, c);
	}

	public static String wrapText(String a, String b, String c) {
		return concat(a, b, c);
	}

	public static String joinFive(String a, String b, String c, String d, String e) {
		return concat(a, b, c, d, e);
	}

	public static String joinPath(String a, String b, String c, String d, String e) {
		return concat(a, b, c, d, e);
	}

	public static String appendSeparator(String s, String sep) {
		return concat(s, sep);
	}

	public static String withSeparator(String s, String sep) {
		return concat(s, sep);
	}

	public static String appendInt(String s, int n) {
		// n is boxed and passed to concat: appendInt("id:", 7) returns "id:7".
		return concat(s, n);
	}

	// ---- finishing a builder: the parts appended, then the text

	public static String buildString(StringBuilder sb, String a, String b) {
		// Appends into the given builder itself, so the caller's builder keeps a and b after this
		// returns.
		return sb.append(a).append(b).toString();
	}

	public static String joinFour(StringBuilder sb, String a, String b, String c) {
		return sb.append(a).append(b).append(c).toString();
	}

	public static String appendAll(StringBuilder sb, String a, String b, String c) {
		return sb.append(a).append(b).append(c).toString();
	}

	public static String appendAndFinish(StringBuilder sb, String a, String b) {
		return sb.append(a).append(b).toString();
	}

	public static String appendFourAndFinish(StringBuilder sb, String a, String b, String c, String d) {
		return sb.append(a).append(b).append(c).append(d).toString();
	}

	public static String appendInt(StringBuilder sb, int n, String end) {
		// For a builder holding "size=" with n 3 and end ";", the result is "size=3;".
		return sb.append(n).append(end).toString();
	}

	public static String appendIntClose(StringBuilder sb, int n, String end) {
		return sb.append(n).append(end).toString();
	}

	// ---- debug logging: Log.d(tag, text + value)

	public static void logValue(String text, Object value, String tag) {
		// The message is concatenated before Log.d is called, whatever log level is enabled.
		Log.d(tag, text + value);
	}

	public static void logDebug(String text, Object value, String tag) {
		// Delegates to logValue; this and the next six forms give identical output.
		logValue(text, value, tag);
	}

	public static void debugLog(String text, Object value, String tag) {
		logValue(text, value, tag);
	}

	public static void logTagged(String text, Object value, String tag) {
		logValue(text, value, tag);
	}

	public static void logPair(String text, Object value, String tag) {
		logValue(text, value, tag);
	}

	public static void logMessage(String text, Object value, String tag) {
		logValue(text, value, tag);
	}

	public static void logConcat(String text, Object value, String tag) {
		logValue(text, value, tag);
	}

	public static void logPrefixed(String text, Object value, String tag) {
		logValue(text, value, tag);
	}

	public static void logBuilder(StringBuilder sb, Object value, String tag) {
		// The value is appended into the caller's builder, which still holds the logged text
		// afterwards.
		Log.d(tag, sb.append(value).toString());
	}

	public static void logAppend(StringBuilder sb, Object value, String tag) {
		logBuilder(sb, value, tag);
	}

	public static void logBuilderValue(StringBuilder sb, Object value, String tag) {
		logBuilder(sb, value, tag);
	}

	public static void logBuilderAndNull(StringBuilder sb, Object value, String tag) {
		logBuilder(sb, value, tag);
	}

	public static void logCount(StringBuilder sb, int count, String tag) {
		// append(int) writes the count in decimal, e.g. 12 after "files: " logs "files: 12".
		Log.d(tag, sb.append(count).toString());
	}

	// ---- errors: "<what> failed: " + the exception's message, to the listener's OnError

	public static void reportError(Exception e, StringBuilder sb, IEvent listener) {
		// getMessage() can be null, in which case "null" is appended; a builder "Open failed: "
		// and message "no file" send "Open failed: no file".
		listener.OnError(sb.append(e.getMessage()).toString());
	}
}
