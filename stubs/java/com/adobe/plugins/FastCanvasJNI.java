/*
 * Stand-in for com.adobe.plugins.FastCanvasJNI, the Java face of FastCanvas's native GL library
 * (libFastCanvasJNI), which no registry serves. The drawing itself is done in Java by
 * FastCanvasView's renderer; release() tells that renderer to drop its textures and frame.
 */
package com.adobe.plugins;

public class FastCanvasJNI {
	/** Raised by each release; a renderer that sees a new value forgets what it holds. */
	static volatile int releaseCount = 0;

	public static void release() {
		releaseCount++;
	}
}
