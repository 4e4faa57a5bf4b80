/*
 * Stand-in for com.adobe.plugins.FastCanvasView of Adobe's FastCanvas (a Cordova plugin, in a
 * modified copy that no registry serves, whose drawing ran in the native libFastCanvasJNI).
 * Here it is a GLSurfaceView (OpenGL ES 1) whose renderer takes the messages that GLViewIF
 * queues and carries them out in Java:
 *  SET_BACKGROUND  drawCommands is a colour ("#rrggbb", "#aarrggbb" or a colour name);
 *  LOAD / UNLOAD   a texture from a file or asset path under the script's id (textureID);
 *  SET_ORTHO       the size of the drawing space (the view's size until set);
 *  RENDER          one frame, drawn again on each redraw until the next one: commands
 *                  separated by ';', each a letter and comma-separated numbers:
 *                  d<id>,sx,sy,sw,sh,dx,dy,dw,dh draws part of a texture into a rectangle,
 *                  t<a>,b,c,d,e,f sets the transform (x' = a*x + c*y + e, y' = b*x + d*y + f),
 *                  a<alpha> sets the opacity (0..1) of what follows; others are skipped;
 *  CAPTURE         saves a region of the drawn frame as PNG (".png") or JPEG.
 * Loads and captures answer through the message's callback.
 */
package com.adobe.plugins;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import com.lanrino.ioioscript.GLViewIF;
import com.lanrino.ioioscript.IOIOScript;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.AndroidUtils;

public class FastCanvasView extends GLSurfaceView {
	public boolean isGLView;
	public Activity m_activity;

	public FastCanvasView(Context context) {
		super(context);
		setRenderer(new CanvasRenderer(context));
	}

	static class CanvasRenderer implements GLSurfaceView.Renderer {
		final Context context;
		int viewWidth, viewHeight, orthoWidth, orthoHeight;
		float[] background = { 0, 0, 0, 1 };
		String frame;
		// Script texture id -> { GL texture name, width, height }
		final HashMap<Integer, int[]> textures = new HashMap<Integer, int[]>();
		int seenRelease = FastCanvasJNI.releaseCount;
		final FloatBuffer vertices = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		final FloatBuffer texCoords = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		CanvasRenderer(Context context) {
			this.context = context;
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// A new GL context holds none of the old textures.
			textures.clear();
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			viewWidth = width;
			viewHeight = height;
			gl.glViewport(0, 0, width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (seenRelease != FastCanvasJNI.releaseCount) {
				seenRelease = FastCanvasJNI.releaseCount;
				deleteTextures(gl);
				frame = null;
			}
			ArrayList<FastCanvasMessage> captures = new ArrayList<FastCanvasMessage>();
			BlockingQueue<FastCanvasMessage> queue = GLViewIF.messageQueue;
			FastCanvasMessage m;
			while (queue != null && (m = queue.poll()) != null) {
				if (m.type == FastCanvasMessage.Type.CAPTURE) captures.add(m);
				else handle(gl, m);
			}
			drawFrame(gl);
			// Captures read the frame just drawn.
			for (FastCanvasMessage c : captures) capture(gl, c);
		}

		void handle(GL10 gl, FastCanvasMessage m) {
			switch (m.type) {
			case SET_BACKGROUND:
				try {
					String c = m.drawCommands.trim();
					int color = Color.parseColor(c.startsWith("#") || !c.matches("[0-9a-fA-F]{6,8}") ? c : "#" + c);
					background = new float[] { Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f };
				} catch (Exception e) {
					Log.e("Nxt", "FastCanvas: bad background colour " + m.drawCommands);
				}
				break;
			case LOAD:
				loadTexture(gl, m);
				break;
			case UNLOAD:
				int[] t = textures.remove(m.textureID);
				if (t != null) gl.glDeleteTextures(1, new int[] { t[0] }, 0);
				break;
			case RENDER:
				frame = m.drawCommands;
				break;
			case SET_ORTHO:
				orthoWidth = m.width;
				orthoHeight = m.height;
				break;
			default:
				break;
			}
		}

		Bitmap readBitmap(String url) throws Exception {
			String path = url.startsWith("file://") ? url.substring(7) : url;
			path = AndroidUtils.mapPath(path, IOIOScript.mainDir);
			if (path.startsWith("/android_asset/")) {
				InputStream is = context.getAssets().open(path.substring(15));
				try {
					return BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			}
			return BitmapFactory.decodeFile(path);
		}

		void loadTexture(GL10 gl, FastCanvasMessage m) {
			try {
				Bitmap bitmap = readBitmap(m.url);
				if (bitmap == null) throw new Exception("Could not load texture " + m.url);
				int[] name = new int[1];
				int[] old = textures.remove(m.textureID);
				if (old != null) gl.glDeleteTextures(1, new int[] { old[0] }, 0);
				gl.glGenTextures(1, name, 0);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, name[0]);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				textures.put(m.textureID, new int[] { name[0], bitmap.getWidth(), bitmap.getHeight() });
				bitmap.recycle();
				if (m.callbackContext != null) m.callbackContext.success(m.url);
			} catch (Exception e) {
				Log.e("Nxt", "FastCanvas: texture load failed", e);
				if (m.callbackContext != null) m.callbackContext.error(e.getMessage());
			}
		}

		void deleteTextures(GL10 gl) {
			for (int[] t : textures.values()) gl.glDeleteTextures(1, new int[] { t[0] }, 0);
			textures.clear();
		}

		void drawFrame(GL10 gl) {
			gl.glClearColor(background[0], background[1], background[2], background[3]);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			if (frame == null || viewWidth == 0 || viewHeight == 0) return;
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glOrthof(0, orthoWidth > 0 ? orthoWidth : viewWidth, orthoHeight > 0 ? orthoHeight : viewHeight, 0, -1, 1);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			float a = 1, b = 0, c = 0, d = 1, e = 0, f = 0, alpha = 1;
			for (String cmd : frame.split(";")) {
				cmd = cmd.trim();
				if (cmd.length() == 0) continue;
				float[] v = numbers(cmd.substring(1));
				switch (cmd.charAt(0)) {
				case 't':
					if (v.length < 6) break;
					a = v[0]; b = v[1]; c = v[2]; d = v[3]; e = v[4]; f = v[5];
					break;
				case 'a':
					if (v.length > 0) alpha = Math.max(0, Math.min(1, v[0]));
					break;
				case 'd':
					if (v.length < 9) break;
					int[] t = textures.get((int) v[0]);
					if (t == null) break;
					float x0 = v[5], y0 = v[6], x1 = v[5] + v[7], y1 = v[6] + v[8];
					vertices.clear();
					vertices.put(new float[] {
							a * x0 + c * y0 + e, b * x0 + d * y0 + f,
							a * x1 + c * y0 + e, b * x1 + d * y0 + f,
							a * x0 + c * y1 + e, b * x0 + d * y1 + f,
							a * x1 + c * y1 + e, b * x1 + d * y1 + f });
					vertices.position(0);
					float u0 = v[1] / t[1], t0 = v[2] / t[2], u1 = (v[1] + v[3]) / t[1], t1 = (v[2] + v[4]) / t[2];
					texCoords.clear();
					texCoords.put(new float[] { u0, t0, u1, t0, u0, t1, u1, t1 });
					texCoords.position(0);
					gl.glBindTexture(GL10.GL_TEXTURE_2D, t[0]);
					gl.glColor4f(alpha, alpha, alpha, alpha);
					gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
					break;
				default:
					break;
				}
			}
		}

		static float[] numbers(String text) {
			if (text.trim().length() == 0) return new float[0];
			String[] parts = text.split(",");
			float[] v = new float[parts.length];
			try {
				for (int i = 0; i < parts.length; i++) v[i] = Float.parseFloat(parts[i].trim());
			} catch (NumberFormatException e) {
				return new float[0];
			}
			return v;
		}

		void capture(GL10 gl, FastCanvasMessage m) {
			try {
				int x = Math.max(0, m.x), y = Math.max(0, m.y);
				int w = m.width < 0 ? viewWidth - x : Math.min(m.width, viewWidth - x);
				int h = m.height < 0 ? viewHeight - y : Math.min(m.height, viewHeight - y);
				if (w <= 0 || h <= 0) throw new Exception("Nothing to capture");
				ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
				// GL rows start at the bottom.
				gl.glReadPixels(x, viewHeight - y - h, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
				int[] pixels = new int[w * h];
				for (int row = 0; row < h; row++) {
					for (int col = 0; col < w; col++) {
						int i = ((h - 1 - row) * w + col) * 4;
						int r = buf.get(i) & 0xff, g = buf.get(i + 1) & 0xff, bl = buf.get(i + 2) & 0xff, al = buf.get(i + 3) & 0xff;
						pixels[row * w + col] = (al << 24) | (r << 16) | (g << 8) | bl;
					}
				}
				Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
				FileOutputStream out = new FileOutputStream(m.url);
				bitmap.compress(m.url.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
				out.close();
				bitmap.recycle();
				if (m.callbackContext != null) m.callbackContext.success(m.url);
			} catch (Exception e) {
				Log.e("Nxt", "FastCanvas: capture failed", e);
				if (m.callbackContext != null) m.callbackContext.error(e.getMessage());
			}
		}
	}
}
