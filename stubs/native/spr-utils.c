/*
 * Stand-in for libspr-utils, the native library that IOIOScript loads.
 * It is not the product's library: GetClock is a plain formula of its argument
 * and makes no licence key (the licence check runs only outside app mode), and the
 * camera helpers do a plain NV21 conversion and block-difference motion test.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_com_lanrino_ioioscript_IOIOScript_GetClock(JNIEnv *env, jclass cls, jint clock)
{
	unsigned int x = (unsigned int)clock * 2654435761u;
	x ^= x >> 15;
	return (jint)(x & 0x7fffffff);
}

static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

JNIEXPORT void JNICALL Java_com_lanrino_ioioscript_CamView_NV21toRGB32(JNIEnv *env, jobject obj,
	jbyteArray nv21, jint width, jint height, jintArray output, jint byteOrder)
{
	jbyte *in = (*env)->GetByteArrayElements(env, nv21, NULL);
	jint *out = (*env)->GetIntArrayElements(env, output, NULL);
	int frame = width * height;
	for (int j = 0; j < height; j++) {
		for (int i = 0; i < width; i++) {
			int y = (unsigned char)in[j * width + i];
			int uv = frame + (j >> 1) * width + (i & ~1);
			int v = (unsigned char)in[uv] - 128, u = (unsigned char)in[uv + 1] - 128;
			int r = clamp(y + (int)(1.402f * v));
			int g = clamp(y - (int)(0.344f * u + 0.714f * v));
			int b = clamp(y + (int)(1.772f * u));
			/* Order 0 is Android's ARGB colour int (setPixels: duplicate views, the "abgr" option);
			 * order 1 puts red in the low byte, as CamView's default frames are read (sendPoints
			 * takes red from the low byte, getImageData swaps them back). */
			out[j * width + i] = byteOrder == 0 ? (int)(0xff000000u | (r << 16) | (g << 8) | b)
				: (int)(0xff000000u | (b << 16) | (g << 8) | r);
		}
	}
	(*env)->ReleaseByteArrayElements(env, nv21, in, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, output, out, 0);
}

static int *lastLevels = NULL;
static int lastCount = 0;

/* Mean luma per grid cell, compared with the previous frame: result gets the change per cell
 * (0-255), colors marks changed cells half-transparent red and clears the others. colors goes to
 * the overlay bitmap with copyPixelsFromBuffer, so each int is in the bitmap's memory order (red in
 * the low byte, alpha in the high byte, premultiplied). Returns the number of changed cells. */
JNIEXPORT jint JNICALL Java_com_lanrino_ioioscript_CamView_motion(JNIEnv *env, jobject obj,
	jbyteArray nv21, jint width, jint height, jintArray colors, jint xCols, jint xRows, jint xSkip,
	jintArray result, jint frontCamera)
{
	if (xCols <= 0 || xRows <= 0) return 0;
	if (xSkip <= 0) xSkip = 1;
	int cells = xCols * xRows, changed = 0;
	jbyte *in = (*env)->GetByteArrayElements(env, nv21, NULL);
	jint *res = (*env)->GetIntArrayElements(env, result, NULL);
	jint *px = (*env)->GetIntArrayElements(env, colors, NULL);
	if (lastCount != cells) {
		free(lastLevels);
		lastLevels = calloc(cells, sizeof(int));
		lastCount = -cells;
	}
	int cw = width / xCols, ch = height / xRows;
	for (int r = 0; r < xRows; r++) {
		for (int c = 0; c < xCols; c++) {
			long sum = 0, n = 0;
			for (int y = r * ch; y < (r + 1) * ch; y += xSkip)
				for (int x = c * cw; x < (c + 1) * cw; x += xSkip, n++)
					sum += (unsigned char)in[y * width + x];
			int cell = frontCamera ? r * xCols + (xCols - 1 - c) : r * xCols + c;
			int level = n ? (int)(sum / n) : 0;
			int diff = lastCount > 0 ? abs(level - lastLevels[cell]) : 0;
			lastLevels[cell] = level;
			if (cell < (*env)->GetArrayLength(env, result)) res[cell] = diff;
			if (diff > 16) changed++;
			for (int y = r * ch; y < (r + 1) * ch; y++)
				for (int x = c * cw; x < (c + 1) * cw; x++)
					px[y * width + x] = diff > 16 ? (int)0x80000080u : 0;
		}
	}
	lastCount = cells;
	(*env)->ReleaseByteArrayElements(env, nv21, in, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, result, res, 0);
	(*env)->ReleaseIntArrayElements(env, colors, px, 0);
	return changed;
}
