/*
 * Runs Robolectric checks on the image view, image grid, GL view and camera view made through App
 * commands. Helpers write solid-colour PNG files, read images back, fetch the _gfx script
 * interface from the WebView, and build a camera view. They then fire its surface callbacks at
 * 320x240, as a window would. Tests read results through Img.GetPixelColor, which answers
 * "[r,g,b]", through the script calls App.sent finds, and through static fields on ImageViewIF,
 * GLViewIF, IOIOScript and ChromeClient. One test changes appCommandMode and restores it in a
 * finally block.
 */
package com.tma.app1tma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import com.adobe.plugins.FastCanvasMessage;
import com.lanrino.ioioscript.CamView;
import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.GLViewIF;
import com.lanrino.ioioscript.IOIOScript;
import com.lanrino.ioioscript.ImageGridIF;
import com.lanrino.ioioscript.ImageViewIF;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
	static Bitmap bitmap(int color, int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	static String png(int color, int w, int h) throws Exception {
		File f = File.createTempFile("img", ".png");
		// PNG is lossless, so the pixels read back are exactly the colour filled.
		try (FileOutputStream out = new FileOutputStream(f)) { bitmap(color, w, h).compress(Bitmap.CompressFormat.PNG, 100, out); }
		return f.getPath();
	}

	static Bitmap decode(File f) throws Exception {
		byte[] data = java.nio.file.Files.readAllBytes(f.toPath());
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	static IOIOScript.JsObject gfx(App app) {
		// This is the object the page reaches as _gfx, where Batch and Exec are called directly.
		return (IOIOScript.JsObject) shadowOf(app.activity.webView).getJavascriptInterface("_gfx");
	}

	// A camera view on the shadow camera, its surface made as the window would.
	static String camera(App app) {
		String id = app.app("CreateCamView", "-1", "-1", "");
		CamView cam = (CamView) App.obj(id);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(cam)).getFakeSurfaceHolder();
		// Each registered callback gets created and then changed at 320x240, so the camera view
		// acts as if it has a live surface.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) { c.surfaceCreated(holder); c.surfaceChanged(holder, 0, 320, 240); }
		return id;
	}

	@Test
	public void gfxBatchDrawsOnImageThatAnswersAndSavesThePixels() throws Exception {
		App app = App.start();
		String id = app.app("CreateImageView", png(Color.WHITE, 100, 100), "100", "100", "px", "0", "0");
		// paint colour, a circle at the centre, then a 4 wide blue line along y = 0.1
		gfx(app).Batch(id, "n~#ff0000~~~~~~\fe~~0.5~0.5~0.2~~~\fn~#0000ff~~~~~~\fw~~4~~~~~\fl~~0~0.1~1~0.1~~", true);
		assertEquals("[255,0,0]", app.call(id, "Img.GetPixelColor\f50\f50"));
		assertEquals("[255,255,255]", app.call(id, "Img.GetPixelColor\f10\f90"));
		assertEquals("[0,0,255]", app.call(id, "Img.GetPixelColor\f90\f10"));
		File saved = File.createTempFile("saved", ".png");
		app.call(id, "Img.SaveImage\f" + saved + "\f0");
		// The file written by SaveImage holds the same red at the centre.
		assertEquals(Color.RED, decode(saved).getPixel(50, 50));
	}

	@Test
	public void imageReportsTouchAsFractionsAndTransformsItsPixels() throws Exception {
		App app = App.start();
		String id = app.app("CreateImageView", png(Color.WHITE, 100, 100), "100", "100", "px", "0", "0");
		app.call(id, "Img.SetDownHandler\fOnDown");
		ImageViewIF img = (ImageViewIF) App.obj(id);
		// Layout gives the view its 100x100 size, so the touch at 25,75 is reported as X 0.25 and
		// Y 0.75.
		img.layout(0, 0, 100, 100);
		img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 25, 75, 0));
		String down = "_Call('" + id + "',OnDown,[{source:_map[\\\"" + id + "\\\"],action:\\\"Down\\\",count:1,X:0.25,Y:0.75";
		App.sent(down);
		// red top-left quarter, turned 90 degrees about the centre, ends top-right
		app.call(id, "Img.SetColor\f" + Color.RED);
		app.call(id, "Img.DrawRect\f0\f0\f0.5\f0.5");
		app.call(id, "Img.Rotate\f90\f0.5\f0.5");
		app.call(id, "Img.CommitTransform");
		// The red square covering 0–50 on both axes, turned 90 degrees about the centre, covers
		// 50–100 across the top, so 80,20 is red and 20,20 is white.
		assertEquals("[255,0,0]", app.call(id, "Img.GetPixelColor\f80\f20"));
		assertEquals("[255,255,255]", app.call(id, "Img.GetPixelColor\f20\f20"));
	}

	@Test
	public void wallpaperImageIsPremiumOutsideAppMode() throws Exception {
		App app = App.start();
		String file = png(Color.WHITE, 10, 10);
		// Clears any wallpaper left by an earlier test, then leaves app mode so the request is
		// refused.
		ImageViewIF.wallpaperInstance = null;
		ChromeClient.appCommandMode = false;
		try {
			// Outside app mode the request returns no id and sets no wallpaper instance.
			assertNull(app.app("CreateImageView", file, "10", "10", "px,wallpaper", "0", "0"));
			assertNull(ImageViewIF.wallpaperInstance);
		} finally {
			ChromeClient.appCommandMode = true;
		}
		// a built app (app mode) may make one
		String id = app.app("CreateImageView", file, "10", "10", "px,wallpaper", "0", "0");
		assertSame(App.obj(id), ImageViewIF.wallpaperInstance);
	}

	@Test
	public void imageGridOfTwoFilesReportsClickOnTheSecond() throws Exception {
		App app = App.start();
		String second = png(Color.RED, 20, 20);
		// With "labels" each cell is a LinearLayout whose second child shows the file name.
		String id = app.app("CreateImageGrid", png(Color.WHITE, 20, 20) + "," + second, "200", "100", "2", "1", "0", "px,labels");
		app.call(id, "Igd.SetClickHandler\fOnClick");
		ImageGridIF grid = (ImageGridIF) App.obj(id);
		android.widget.LinearLayout cell = (android.widget.LinearLayout) grid.getAdapter().getView(1, null, grid);
		assertEquals(new File(second).getName(), ((android.widget.TextView) cell.getChildAt(1)).getText().toString());
		// Clicking position 1 sends the second file's path and the text "null" to OnClick.
		grid.performItemClick(cell, 1, 0);
		String click = "_Call('" + id + "',OnClick,[\\\"" + second + "\\\",\\\"null\\\"])";
		App.sent(click);
	}

	@Test
	public void asyncImagesStillLoadAfterSomeFailed() throws Exception {
		App app = App.start();
		// four images whose files are missing fail in the loader thread
		for (int i = 0; i < 4; i++) app.app("CreateImageView", "/sdcard/missing" + i + ".png", "40", "40", "px,async", "0", "0");
		long end = System.currentTimeMillis() + 10000;
		while (IOIOScript.pendingCount > 0 && System.currentTimeMillis() < end) Thread.sleep(10);
		String id = app.app("CreateImageView", png(Color.RED, 20, 20), "40", "40", "px,async", "0", "0");
		ImageViewIF img = (ImageViewIF) App.obj(id);
		// the 1x1 placeholder until the loader has put in the picture
		end = System.currentTimeMillis() + 10000;
		// Runs the main looper while it waits, so whatever the loader posts can swap out the
		// 1-pixel placeholder.
		while (((android.graphics.drawable.BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 1 && System.currentTimeMillis() < end) { App.idle(); Thread.sleep(10); }
		assertEquals("[255,0,0]", app.call(id, "Img.GetPixelColor\f10\f10"));
	}

	@Test
	public void glViewQueuesRenderForItsRendererAndAnswersAvailability() throws Exception {
		App app = App.start();
		app.app("CreateGLView", "-1", "-1", "");
		gfx(app).Exec("OnReady", "", "isAvailable", "");
		gfx(app).Exec("", "", "render", "[\"d1,0,0,8,8,0,0,8,8;a0.5\"]");
		gfx(app).Exec("", "", "noSuchAction", "[]");
		// isAvailable answers OnReady(true,true); the unknown action adds nothing to the queue,
		// which holds only the render.
		App.sent("OnReady(true,true)");
		assertEquals(1, GLViewIF.messageQueue.size());
		FastCanvasMessage m = GLViewIF.messageQueue.peek();
		assertEquals(FastCanvasMessage.Type.RENDER, m.type);
		assertEquals("d1,0,0,8,8,0,0,8,8;a0.5", m.drawCommands);
	}

	@Test
	public void camViewTakesPictureFile() throws Exception {
		App app = App.start();
		String id = camera(app);
		CamView cam = (CamView) App.obj(id);
		app.call(id, "Cam.StartPreview");
		assertTrue(shadowOf(cam.camera).isPreviewing());
		File pic = File.createTempFile("pic", ".jpg");
		// Deleted so that any file there afterwards was written by the app.
		pic.delete();
		app.call(id, "Cam.TakePicture\f" + pic);
		// The shadow camera hands the picture callback empty data: no picture, the camera ready again.
		assertFalse(pic.exists());
		assertFalse(cam.takingPicture);
		// Real JPEG data, as a camera hands it: saved turned a quarter for the portrait screen.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap(Color.BLUE, 40, 20).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The 40x20 JPEG is saved as 20x40, turned for the portrait screen.
		cam.onPictureTaken(jpeg.toByteArray(), cam.camera);
		Bitmap saved = decode(pic);
		assertEquals(20, saved.getWidth());
		assertEquals(40, saved.getHeight());
	}

	@Test
	public void camPreviewFramesCopyToImageAndDetectMotion() throws Exception {
		App app = App.start();
		String id = camera(app);
		CamView cam = (CamView) App.obj(id);
		String img = app.app("CreateImageView", png(Color.WHITE, 320, 240), "320", "240", "px", "0", "0");
		app.call(id, "Cam.SetDuplicateViews\f" + img + "\f");
		app.call(id, "Cam.SetMotionDetection\f2\f2\f1\f0\f");
		// an NV21 frame of pure red (Y 76, V 255, U 85), then one whose top half is brighter
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Arrays.fill(frame, 0, 320 * 240, (byte) 76);
		for (int i = 320 * 240; i < frame.length; i += 2) { frame[i] = (byte) 255; frame[i + 1] = (byte) 85; }
		shadowOf(cam.camera).invokePreviewCallback(frame);
		// The converted red reads [254,1,0], not exactly [255,0,0].
		assertEquals("[254,1,0]", app.call(img, "Img.GetPixelColor\f10\f200"));
		// The first 38400 Y bytes are the top 120 rows, so only the upper half of the picture gets
		// brighter.
		Arrays.fill(frame, 0, 320 * 120, (byte) 200);
		shadowOf(cam.camera).invokePreviewCallback(frame);
		// The first two blocks report 124 from the brighter top half; the last two report 0.
		assertArrayEquals(new int[] { 124, 124, 0, 0 }, cam.motionBlocks);
	}

	@Test
	public void glViewMadeBeforeTheOldOneIsRemovedStillTakesCommands() throws Exception {
		App app = App.start();
		String lay = app.app("CreateLayout", "linear", "fillxy");
		String oldGl = app.app("CreateGLView", "-1", "-1", "");
		app.call(lay, "Lay.AddChild\f" + oldGl + "\f-1");
		app.app("AddToLayout", lay, "");
		// The app swaps in a new GL view: made first, then the old one taken away.
		String newGl = app.app("CreateGLView", "-1", "-1", "");
		// The old view is removed after the new one is made, and the shared queue must still exist
		// and take the new render.
		app.call(lay, "Lay.RemoveChild\f" + oldGl);
		app.call(lay, "Lay.AddChild\f" + newGl + "\f-1");
		gfx(app).Exec("", "", "render", "[\"a0.5\"]");
		assertNotNull(GLViewIF.messageQueue);
		assertEquals(1, GLViewIF.messageQueue.size());
		assertEquals("a0.5", GLViewIF.messageQueue.peek().drawCommands);
	}

	@Test
	public void camPointTrackingInPortraitReportsPointsNearTheRightSide() throws Exception {
		App app = App.start();
		String id = camera(app);
		CamView cam = (CamView) App.obj(id);
		app.call(id, "Cam.SetPointTracking\f0.9,0.5\fOnPoints\f1\f0");
		// a pure red NV21 frame (Y 76, V 255, U 85); the portrait screen turns it to 240x320
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Arrays.fill(frame, 0, 320 * 240, (byte) 76);
		for (int i = 320 * 240; i < frame.length; i += 2) { frame[i] = (byte) 255; frame[i + 1] = (byte) 85; }
		shadowOf(cam.camera).invokePreviewCallback(frame);
		// The point at 0.9,0.5 of the turned 240x320 picture reports that point's colour, the
		// converted red.
		App.sent("OnPoints([[254,1,0]])");
	}
}
