/*
 * Shows a camera preview on a surface and drives the camera from script calls: surfaceCreated
 * opens the camera, surfaceChanged sizes and orients the preview, and surfaceDestroyed releases
 * it. Each preview frame passes through onPreviewFrame. There it can keep a raw copy, be converted
 * by native code into previewPixels and a possibly rotated frameBitmap, and then feed duplicate
 * image views, point sampling, UDP JPEG streaming and motion detection. frameBitmap is shared with
 * detectFaces and getImage under frameLock, and the raw copy is shared under lumaLock. Photos go
 * through takePicture and onPictureTaken, video through startRecording and stopRecording, and
 * results reach scripts as events on the IEvent sink. Most setters dereference camera, so they
 * need the camera that surfaceCreated opens.
 */
package com.lanrino.ioioscript;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.FaceDetector;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import unnamed.AndroidUtils;
import unnamed.DebugFlags;
import unnamed.ExposedByteStream;

/**
 * Acts as its own surface callback, preview callback and JPEG picture callback.
 */
public class CamView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.PictureCallback {
	
	/**
	 * Points to the most recently constructed view; each constructor overwrites it.
	 */
	public static CamView instance;
	
	public Context context;
	public String readyEventName;
	public SurfaceHolder surfaceHolder;
	public IEvent eventSink;
	public Camera camera;
	public String pictureEventName;
	public String focusEventName;
	public String cameraSettings;

	/**
	 * Id of the camera that surfaceCreated opens; set from the options in the constructor.
	 */
	public int cameraIndex = 0;
	/**
	 * Stays 1 if the reflective camera-count lookup fails.
	 */
	public int cameraCount = 1;
	public int frontCameraId = 1;  // Replaced in the constructor by the id of the front camera, if one is found
	public boolean portrait = false;

	/**
	 * Checks whether the given parameter is supported by the device.
	 * If so, returns the parameter, null otherwise
	 * @param set Set of supported values
	 * @param values Values that are being checked
	 * @return The first supported value, null otherwise.
	 */
	static public String pickSupportedValue(Collection<String> set, String... values) {
		if (DebugFlags.enabled) Log.d("Nxt", "Supported values: " + set);
		String returnValue = null;
		// A null set, as for an unsupported setting, yields null.
		if (set != null) {
			// Candidates are tried in the caller's order, so the caller's preference wins over the
			// set's order; e.g. set {auto, macro} with values macro, edof, auto gives macro.
			for (String value : values) {
				if (set.contains(value)) {
					returnValue = value;
					break;
				}
			}
		}
		if (DebugFlags.enabled) Log.d("Nxt", "Settable value: " + returnValue);
		return returnValue;
	}

	public ArrayList<PointF> trackPoints;
	public byte[] packetBuffer;
	public DatagramPacket udpPacket;
	public DatagramSocket udpSocket;
	/**
	 * -999 means no fixed angle: photos and bitmap frames are then rotated according to device
	 * orientation and camera.
	 */
	public int pictureRotation = -999;
	public ImageViewIF targetImageView;
	public Bitmap targetBitmap;
	/**
	 * Chooses whether takePicture passes the shutter callback that plays the click.
	 */
	public volatile boolean soundEnabled = true;
	/**
	 * File path for the photo being taken; onPictureTaken saves to it and reports it.
	 */
	public String pendingPhotoPath;
	/**
	 * Set by surfaceChanged to the chosen preview size; sizes the pixel buffers and the native
	 * conversions.
	 */
	public int previewWidth;
	public int previewHeight;
	/**
	 * Keeps the focus loop of startAutoFocus running; clearing it ends the loop after its current
	 * sleep.
	 */
	public volatile boolean autoFocusRunning = false;
	public long fpsTimestamp = System.currentTimeMillis();
	public int frameCounter = 0;
	/**
	 * Time of the last frame let through the frame-rate limit in onPreviewFrame.
	 */
	public long lastSampleTime = 0;
	/**
	 * Up to two image views that mirror every converted preview frame; their bitmaps are written
	 * directly.
	 */
	public ImageView[] duplicateViews = new ImageView[2];
	public Bitmap[] duplicateBitmaps = new Bitmap[2];
	public Bitmap argbBitmap;  // Reused ARGB_8888 bitmap holding the converted preview frame
	public Object frameLock = new Object();  // Locks the shared frameBitmap variable
	public Bitmap frameBitmap;  // The latest bitmap frame from the camera (the centralized source for all other methods)
	public FaceDetector faceDetector;
	private int faceDetectorWidth;
	private int faceDetectorHeight;
	public boolean useBitmap = false;
	public boolean useYuv = false;  // Keeps a copy of the raw preview frame for getImage()
	public int packetSize = 8800;
	public int jpegQuality = 80;
	public int frameRate = 20;
	public String remoteAddress = "";
	public int remotePort = 0;
	/**
	 * -999 lets surfaceChanged derive the display angle from the screen rotation.
	 */
	public int previewRotation = -999;
	public MediaRecorder mediaRecorder;
	public boolean recording = false;
	public boolean previewRunning = false;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public boolean rotateEnabled = true;
	public String presetSize = "";
	/**
	 * Blocks a second takePicture until onPictureTaken finishes.
	 */
	public boolean takingPicture = false;
	public boolean abgrOrder = false;  // Selects the pixel order passed to NV21toRGB32()
	/**
	 * Converted 32-bit preview pixels, allocated once at previewWidth * previewHeight; also passed
	 * to motion() and copied into the overlay.
	 */
	public int previewPixels[];
	public boolean motionDetection = false;
	public int motionCols = 3;
	public int motionRows = 3;
	public int motionStep = 1;
	public int motionIntervalMs = 500;
	/**
	 * Receives one value per block of the motion grid (columns times rows); sent as a JSON array
	 * with the motion event.
	 */
	public int motionBlocks[];
	public String motionEventName;
	public long lastMotionTime = 0;
	public byte[] lumaBuffer;  // Copy of the latest raw preview frame
	public int pointSampleSize = 1;
	public float pointIntervalMs = 20;
	public long lastPointTime = 0;
	public String pointsEventName;
	public boolean autoSnapshot = false;
	public String snapshotDir = "/sdcard";
	public String snapshotPattern = "snap#";
	public int snapshotLimit = 10;
	/**
	 * Next number substituted for # in snapshot file names; cycles from 1 to snapshotLimit.
	 */
	public int snapshotIndex = 1;
	public Bitmap overlayBitmap;
	public ImageView overlayView;
	/**
	 * Guards lumaBuffer between the preview thread and getImage.
	 */
	public Object lumaLock = new Object();


	/**
	 * Motion detection on a preview frame.
	 * @param nv21 A buffer containing luma/chroma data of a single image frame (i.e. the 'Y' plane followed by the 'UV' planes).
	 * @param width image width in pixels
	 * @param height image height in pixels
	 * @param colors pixel buffer of width * height
	 * @param xCols number of columns to divide the image into
	 * @param xRows number of rows to divide the image into
	 * @param xSkip sampling step
	 * @param result int array with length of xCols * xRows that will receive the result
	 * @param front_camera 1 if the front camera is in use, 0 otherwise
	 * @return a positive value if motion was detected
	 */
	private native int motion(byte[] nv21, int width, int height, int colors[], int xCols, int xRows, int xSkip, int[] result, int front_camera);  
	
	
	private native int H263Encode(byte[] pixels, byte[] buffer);
	
	
	/**
	 * Converts an NV21 preview frame into 32 bit pixels.
	 * @param nv21 A buffer containing luma/chroma data of a single image frame (i.e. the 'Y' plane followed by the 'UV' planes).
	 * @param width The width of the image in pixels.
	 * @param height The height of the image in pixels.
	 * @param output An int (32 bit) buffer for receiving the output.
	 * @param byteOrder The pixel order of the output.
	 */
	private native void NV21toRGB32(byte[] nv21, int width, int height, int[] output, int byteOrder);
	
	/**
	 * Processes a preview frame into the given pixel buffer.
	 * @param pixels
	 * @param width
	 * @param height
	 * @param output
	 */
	private native void imageproc(byte[] pixels, int width, int height, int[] output);
	
	
	
	public void stub(String className) {
	}


	public void setFocusEventName(String eventName) {
		focusEventName = eventName;
	}


	public void setMotionEventName(String name) {
		motionEventName = name;
	}


	public void setPictureEventName(String eventName) {
		pictureEventName = eventName;
	}


	public void setReadyEventName(String eventName) {
		this.readyEventName = eventName;
	}


	public void setPreviewRotation(int angle) {
		previewRotation = angle;
		// Applies at once to the open camera, and surfaceChanged reapplies this angle instead of
		// computing one.
		setDisplayOrientation(camera, angle);
	}
	
	
	/**
	 * Reads the camera info by reflection and then parses the options string; the camera itself is
	 * opened later, in surfaceCreated.
	 */
	public CamView(Context context, Activity activity, IEvent eventSink, String options) {
		super(context);
		
		if(DebugFlags.enabled) Log.d("Nxt", "CamView in");
		
		this.context = context;
		this.cameraSettings = options;
		this.eventSink = eventSink;
		instance = this; 
		
		try {
			// Find out how many cameras there are and which one faces the front
			
			Method mhasMultiCameras = Class.forName("android.hardware.Camera").getMethod("getNumberOfCameras");
			if (mhasMultiCameras != null) {  // are there multiple cameras at all?
				cameraCount = (Integer) mhasMultiCameras.invoke(null, (Object[])null);  // prototype of android.hardware.Camera.getNumberOfCameras() is "public static int getNumberOfCameras()"
				Class CameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
				Object CameraInfoObj = CameraInfoClass.newInstance();  // equivalent to: CameraInfoObj = new CameraInfoClass();
				Field FacingField = null;
				if (CameraInfoObj != null) {
					FacingField = CameraInfoObj.getClass().getField("facing");
				}
				Method mGetCameraInfo=Class.forName("android.hardware.Camera").getMethod("getCameraInfo", Integer.TYPE, CameraInfoClass);
				if (mGetCameraInfo != null && FacingField != null) {  // does the phone support multiple cameras
					// Iterate through the cameras and select the appropriate one
					for (int i = 0; i < cameraCount; i++) {
						mGetCameraInfo.invoke(null, i, CameraInfoObj);  // the first argument is the camera id
						// The loop does not stop at the first match, so frontCameraId ends as the
						// highest front-facing id.
						if (FacingField.getInt(CameraInfoObj) == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							// Find out which id the front camera has
							try {
								Method mcam=Class.forName("android.hardware.Camera").getMethod("open", Integer.TYPE);
								if (mcam != null) {
									if(DebugFlags.enabled) Log.d("Nxt", "Id of front camera: " + i);
									frontCameraId = i;
								}
							}
							catch (RuntimeException e) {
								Log.e("Nxt", "Camera failed to open: " + e.getLocalizedMessage());
							}
						}
					}
				}
			}
		} 
		catch (Exception e) {
			Log.e("Nxt", "Exception: Getting camera info", e);
		}

		// Options are matched as substrings, so longer names are tested first: "svga" contains
		// "vga", "uxga" contains "xga", and "qvga" is checked before "vga". Only the first match
		// applies.
		if (options.indexOf("cif") > -1) presetSize = "CIF"; 
		else if (options.indexOf("qvga") > -1) presetSize = "QVGA";
		else if (options.indexOf("svga") > -1) presetSize = "SVGA";
		else if (options.indexOf("vga") > -1) presetSize = "VGA";		
		else if (options.indexOf("uxga") > -1) presetSize = "UXGA";
		else if (options.indexOf("xga") > -1) presetSize = "XGA";		

		// These checks run in sequence, so a later match wins; e.g. "front cam0" opens camera 0.
		if (options.indexOf("front") > -1) cameraIndex = frontCameraId;
		if (options.indexOf("cam0") > -1) cameraIndex = 0;
		if (options.indexOf("cam1") > -1) cameraIndex = 1;
		if (options.indexOf("cam2") > -1) cameraIndex = 2;
		if (options.indexOf("cam3") > -1) cameraIndex = 3;
		if (options.indexOf("nosound") > -1) soundEnabled = false;
		if (options.indexOf("usebitmap") > -1) useBitmap = true;
		if (options.indexOf("useyuv") > -1) useYuv = true;
		if (options.indexOf("abgr") > -1) abgrOrder = true;
		if (options.indexOf("norotate") > -1) rotateEnabled = false;

		if(DebugFlags.enabled) Log.d("Nxt", "Camera starting...");
		
		try {
			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			surfaceHolder = getHolder();
			// Registering the callback makes surfaceCreated, surfaceChanged and surfaceDestroyed
			// open, configure and release the camera.
			surfaceHolder.addCallback(this);
			if(DebugFlags.enabled) Log.d("Nxt", "Getting surface");
			// Push-buffer type, which camera preview needs on older Android versions.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		} catch (Exception e) {
			Log.e("Nxt", "CamView constructor failed: " + e.toString());
		}
		
		if(DebugFlags.enabled) Log.d("Nxt", "CamView out");
	}


	/**
	 * Reads, changes and writes back the full parameter set; the camera must be open.
	 */
	public void setParameter(final String key, final String value) {
		Camera.Parameters params = camera.getParameters();
		params.set(key,  value);
		camera.setParameters(params);
	}


	public void setIntParameter(final String key, final int value) {
		Camera.Parameters params = camera.getParameters();
		params.set(key,  value);
		camera.setParameters(params);
	}


	public void setPictureSize(final int width, final int height) {
		Camera.Parameters params = camera.getParameters();
		// Picks the supported size nearest the request; e.g. 1000x750 among 1024x768 and 1280x720
		// gives 1024x768.
		Camera.Size nearestSize = findNearestSize(params.getSupportedPictureSizes(), width, height);
		params.setPictureSize(nearestSize.width, nearestSize.height);
		if (DebugFlags.enabled) Log.d("Nxt", "Setting nearest picture size: " + nearestSize.width + "x" + nearestSize.height);
		camera.setParameters(params);
	}


	/**
	 * Pass -999 to auto-set the image orientation
	 */
	public void setPictureRotation(int angle) {
		pictureRotation = angle;
	}


	public void setTargetImageView(ImageViewIF view) { 
		targetBitmap = null;
		targetImageView = null;
		if (view != null) {
			targetImageView = view;
			// The view's drawable must be a BitmapDrawable. Its bitmap only marks that a target is
			// set, because onPictureTaken reloads the view from the saved file.
			targetBitmap = ((BitmapDrawable)view.getDrawable()).getBitmap();
		}
	}


	public void setSoundEnabled(boolean value) {
		soundEnabled = value;
	}


	public void setVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
	}


	public void setZoom(int level) {
		final Camera.Parameters params = camera.getParameters();
		params.setZoom(level);
		camera.setParameters(params);
	}
	
	
	/**
	 * Starts at most one focus thread: the flag check returns if a loop is already running.
	 */
	public final void startAutoFocus() {
		if (autoFocusRunning) return;
		autoFocusRunning = true;
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if(DebugFlags.enabled) Log.d("Nxt", "Starting auto-focus thread");
				// Re-trigger auto-focus every 500 ms until stopped
				while (autoFocusRunning) {
					if(DebugFlags.enabled) Log.d("Nxt", "Focusing...");
					// A new handler each round, so each completed focus raises the focus event
					// when its name is set; failed requests are logged and the loop continues.
					try { camera.autoFocus(new AutoFocusHandler(CamView.this)); }
					catch (RuntimeException e) { Log.e("Nxt", "Auto-focus failed: " + e.toString()); }
					try { Thread.sleep(500); } 
					catch (Exception e) {}; 
				}
				if(DebugFlags.enabled) Log.d("Nxt", "Stopping auto-focus thread");
			}
		})).start();
	}


	public void startPreview() {		
		try {
			if(DebugFlags.enabled) Log.d("Nxt", "Starting preview");
			camera.startPreview();
			previewRunning = true;
			// In macro mode auto-focus is re-triggered by startAutoFocus until stopPreview ends
			// it.
			if (cameraSettings.indexOf("macro") > -1) {
				startAutoFocus(); 
			}
		} catch (Exception e) {
			Log.e("Nxt", "Failed to start camera preview: " + e.toString());
		}
	}


	public void stopRecording() {
		if (recording) {
			mediaRecorder.stop();
			mediaRecorder.release();
			// Hands the camera back from MediaRecorder, undoing the unlock in startRecording.
			camera.lock();
			recording = false;
		}
	}


	public void stopPreview() {
		camera.stopPreview();
		// Clearing the flag also ends the focus thread.
		autoFocusRunning = false;
		previewRunning = false;
	}
	

	public void configureStream(String remoteAddress, int remotePort, int jpegQuality, int frameRate, int packetSize) {
		// This address leaves all streaming settings unchanged.
		if (remoteAddress.equals("SmartWatch")) {
			return;
		}

		this.remoteAddress = remoteAddress;
		
		if (remoteAddress.length() > 0) {
			this.remotePort = remotePort;
			this.jpegQuality = jpegQuality;
			this.frameRate = frameRate;
			this.packetSize = packetSize;
			this.useBitmap = true;  // the latest bitmap will be used
		}
		else {
			// An empty address turns streaming off. The socket is closed because sendFrame sets
			// the destination only when it creates a socket, so the next enabling uses the new
			// address.
			if (udpSocket != null) {
				udpSocket.close();
				udpSocket = null;
			}
		}
	}
	
	
	public void takePicture(String filePath) {
		// The path is mapped against the app's main directory before use.
		String mappedFilePath = AndroidUtils.mapPath(filePath, IOIOScript.mainDir);
		try {
			if (takingPicture) {
				if(DebugFlags.enabled) Log.d("Nxt", "Already taking picture");
				return;
			}
			pendingPhotoPath = mappedFilePath;
			takingPicture = true;
			if(DebugFlags.enabled) Log.d("Nxt", "TakePicture playsound=" + soundEnabled);
			// This view is the JPEG callback, so the photo arrives in onPictureTaken; the shutter
			// callback only plays the click.
			if (soundEnabled) camera.takePicture(shutterCallback, null, CamView.this);
			else camera.takePicture(null, null, CamView.this);
		}
		catch (Exception e) {
			Log.e("Nxt", "TakePicture failed!", e);
			// Cleared so that a failed request does not block later pictures.
			takingPicture = false;
		}
	}

	


	/**
	 * Reused buffer for the compressed JPEG of each streamed frame.
	 */
	public ExposedByteStream jpegStream;
	
	/**
	 * Compresses the frame to JPEG at jpegQuality and sends it over UDP in chunks of at most
	 * packetSize bytes, each after an 8 byte header. Example: a 20000 byte JPEG with packetSize
	 * 8800 goes out as 3 packets of 8800, 8800 and 2400 data bytes, numbered 0 to 2.
	 */
	public final void sendFrame(Bitmap bm, int w, int h) {
		try {
			ByteArrayOutputStream s = jpegStream;
			// The stream is created on first use; after that reset() empties it so its buffer is
			// reused.
			if (s == null) {
				jpegStream = new ExposedByteStream();
			}
			else {
				s.reset();
			}
			bm.compress(Bitmap.CompressFormat.JPEG, jpegQuality, jpegStream);
			// Bytes 0 to getCount() - 1 of this buffer hold the JPEG.
			byte buffer[] = jpegStream.getBuffer();
			int totalBytes = jpegStream.getCount();
			int packetIndex = 0;
			int bytePos = 0;
			if (udpSocket == null) {
				// remoteAddress and remotePort are read only here, when the socket is first
				// created.
				udpSocket = new DatagramSocket();
				// 320*192*3 = 184320 bytes.
				udpSocket.setSendBufferSize(320*192*3);  // We set a large socket buffer to avoid dropped packets
				udpPacket = new DatagramPacket(new byte[1], 1, InetAddress.getByName(remoteAddress), remotePort);				
			}
			int chunkSize = Math.min(totalBytes, packetSize);
			// Ceiling division: 20000 bytes with chunk 8800 gives 2 + 1 = 3 packets.
			int packets = (totalBytes / chunkSize) + ((totalBytes % chunkSize) > 0 ? 1 : 0);
			if (packetBuffer == null) {  // Lazy init
				// Sized from the first frame's dimensions and kept after that.
				packetBuffer = new byte[w*h*3+8];
			}
			// Each packet: 8 byte header (packet index, packet count, width, height) followed by the JPEG data
			while (totalBytes > 0) {
				// Header fields are 16-bit little-endian: index and count in bytes 0 to 3, then
				// width and height in bytes 4 to 7; e.g. width 320 becomes bytes 64, 1.
				packetBuffer[0] = (byte)packetIndex; 
				packetBuffer[1] = (byte)(packetIndex>>8);
				packetBuffer[2] = (byte)packets; 
				packetBuffer[3] = (byte)(packets>>8);
				packetBuffer[4] = (byte)w; 
				packetBuffer[5] = (byte)(w>>8);  // width
				packetBuffer[6] = (byte)h;
				packetBuffer[7] = (byte)(h>>8); 
				int sendSize = Math.min(chunkSize, totalBytes);
				System.arraycopy(buffer, bytePos, packetBuffer, 8, sendSize);
				udpPacket.setData(packetBuffer, 0, 8 + sendSize);
				totalBytes -= sendSize;
				bytePos += sendSize;
				// The same packet object is sent again with new data each round.
				udpSocket.send(udpPacket);
				++packetIndex;
			}
		}
		catch (Exception e) {
			Log.e("Nxt", "Exception:", e);
		}
	}


	/**
	 * Prefers sizes whose aspect ratio is within 0.12 of the target's and, among them, the closest
	 * height; only height is compared, and a tie keeps the earlier size. Example: target 640x480
	 * (1.33) skips 1280x720 (1.78) and picks 640x480 over 800x600.
	 */
	public final Camera.Size findNearestSize(List<Camera.Size> supported, int xDst, int yDst) {  
		if (supported == null) return null;
		Camera.Size bestMatch = null;
		double fDistanceFromDst = Double.MAX_VALUE, fDistanceFromTopAspectRatioAllowed = Double.MAX_VALUE;
		double fSrcAspectRatio = (double)xDst/(double)yDst;
	    for (Camera.Size s : supported) {
	    	if(DebugFlags.enabled) Log.d("Nxt", "Supported picture size = " + s.width + "x" + s.height);
	    	double fAspectRatio = (double)s.width/(double)s.height;
	    	if (Math.abs(fAspectRatio - fSrcAspectRatio) <= 0.12) {  // Skipping size if the aspect ratio is too different
	    		if (Math.abs(s.height - yDst) < fDistanceFromDst) {
	    			bestMatch = s;
	    			fDistanceFromDst = Math.abs(s.height - yDst);
	    		}
	    	}
	    } 
	    // Fallback when no size passes the aspect-ratio test, e.g. only 16:9 sizes for a 4:3
	    // target: the closest height among all sizes wins.
	    if (bestMatch == null) {
		    for (Camera.Size s : supported) {
		    	if (Math.abs(s.height - yDst) < fDistanceFromTopAspectRatioAllowed) {
		    		bestMatch = s;
		    		fDistanceFromTopAspectRatioAllowed = Math.abs(s.height - yDst);
		    	}
		    } 
	    }
	    return bestMatch;
	}
	
	
	/**
	 * Expects at least one element, since index 0 is read without a check; {1,0,3} gives
	 * "[1,0,3]".
	 */
	public String toJsonArray(int[] intArray) {
		String returnValue = "[" + intArray[0];
		for (int i=1; i<intArray.length; i++) returnValue += "," + intArray[i]; 
		return returnValue + "]";
	}
	
	
	/**
	 * A null mapped directory turns automatic snapshots off; otherwise onPreviewFrame takes a
	 * picture on each reported motion.
	 */
	public void setSnapshot(String outputDir, String baseName, int maxFiles) {
		String mappedOutputDir = AndroidUtils.mapPath(outputDir, IOIOScript.mainDir); 
		autoSnapshot = mappedOutputDir != null; 
		snapshotDir = mappedOutputDir; 
		snapshotPattern = baseName; 
		snapshotLimit = maxFiles; 
	}
	
	
	public final void sendPoints(Bitmap bm) {
		// With the default 20 ms interval, a call within 20 ms of the last send returns without
		// sending.
		if (System.currentTimeMillis() - lastPointTime < pointIntervalMs) {  // Limits how often the points are sent
			return;
		}
		lastPointTime = System.currentTimeMillis();

		
		String returnString = "[";
		for (PointF point : trackPoints) {
			int r = 0;
			int g = 0;
			int b = 0;
			int i = 0;
			// Samples pointSampleSize pixels rightward from the point's relative position scaled
			// to the bitmap; e.g. point (0.5, 0.25) on 320x240 with size 3 reads x 160 to 162 at y
			// 60.
			for (; i < pointSampleSize; ++i) { 
				int x = (int) (point.x * bm.getWidth() + i);
				int y = (int) (point.y * bm.getHeight());
				// Pixels beyond the right or bottom edge add nothing but still count in the
				// average.
				if (x < bm.getWidth() && y < bm.getHeight()) {
					// Channels are taken from bits 0-7, 8-15 and 16-23 of the pixel value and
					// reported in that order as r, g, b.
					r += bm.getPixel(x, y) & 0x000000ff;
					g += (bm.getPixel(x, y) >> 8) & 0x000000ff;
					b += (bm.getPixel(x, y) >> 16) & 0x000000ff;
				}
			}
			// i equals pointSampleSize here, so each channel is its sum divided by the sample
			// count.
			returnString += (returnString.length() > 1 ? ",[" : "[") + r/i + "," + g/i + "," + b/i + "]";
		}
		
		returnString += "]";
		// Sent as call text, e.g. name([[r,g,b],[r,g,b]]).
		eventSink.OnEvent("" + pointsEventName + "(" + returnString + ")");
	}

	
	/**
	 * Copies previewPixels into the duplicate views' bitmaps and requests a redraw with
	 * postInvalidate, which may be called off the UI thread.
	 */
	public void duplicateFrame() {
		try {
			if (duplicateBitmaps[0] != null) {
				// Requires the view bitmap to be at least previewWidth by previewHeight.
				duplicateBitmaps[0].setPixels(previewPixels, 0, previewWidth, 0, 0, previewWidth, previewHeight);
				duplicateViews[0].postInvalidate();
			}
			if (duplicateBitmaps[1] != null) {
				duplicateBitmaps[1].setPixels(previewPixels, 0, previewWidth, 0, 0, previewWidth, previewHeight);
				duplicateViews[1].postInvalidate();
			}
		} catch (Exception e) {
			Log.e("Nxt", "DuplicateImage: failed", e);
		}
	}
	
	
	/**
	 * The detector is created with the frame's size and maxFaces, and reused while the frame
	 * size stays the same. The midpoint x is mirrored (width - x). Keys are unquoted, so the result is a
	 * JavaScript literal rather than strict JSON.
	 */
	public String detectFaces(int maxFaces) {
		if (frameBitmap == null) {
			return "[]";
		}
		
		StringBuilder returnValue = new StringBuilder("[");
		final FaceDetector.Face[] faces;
		final int facesFound;
		
		// The RGB_565 copy is drawn under the lock so the preview thread cannot replace
		// frameBitmap during the draw.
		synchronized(frameLock) {
			// The FaceDetector needs an RGB_565 bitmap
			Bitmap bitmap565 = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Bitmap.Config.RGB_565);
			Paint drawPaint = new Paint();
			Canvas canvas = new Canvas();
			canvas.setBitmap(bitmap565);
			canvas.drawBitmap(frameBitmap, new Matrix(), drawPaint);
			if (faceDetector == null || faceDetectorWidth != bitmap565.getWidth() || faceDetectorHeight != bitmap565.getHeight()) {
				faceDetector = new FaceDetector(bitmap565.getWidth(), bitmap565.getHeight(), maxFaces);
				faceDetectorWidth = bitmap565.getWidth();
				faceDetectorHeight = bitmap565.getHeight();
			}
			// Sized to maxFaces; findFaces fills at most that many entries and returns how many.
			faces = new FaceDetector.Face[maxFaces]; 
			facesFound = faceDetector.findFaces(bitmap565, faces);
			// The temporary copy is freed as soon as detection is done.
			bitmap565.recycle();
		}
		
		// Do the JSON string marshalling outside of the synchronized block
		for (int i = 0; i < facesFound; ++i) {
			FaceDetector.Face face = faces[i];
			PointF faceMidPoint = new PointF();
	
			face.getMidPoint(faceMidPoint);
			if(DebugFlags.enabled) Log.d("Nxt", "Face " + i + " found with " + face.confidence() + " confidence!");
			if(DebugFlags.enabled) Log.d("Nxt", "Face " + i + " eye distance " + face.eyesDistance());
			if(DebugFlags.enabled) Log.d("Nxt", "Face " + i + " pose " + face.pose(FaceDetector.Face.EULER_Z));
			if(DebugFlags.enabled) Log.d("Nxt", "Face " + i + " midpoint (between eyes) " + faceMidPoint);

			// A comma goes before every face after the first.
			if (returnValue.length() > 1) returnValue.append(",");
			
			returnValue.append("{");
			returnValue.append("confidence:" + face.confidence());
			returnValue.append(",eyeDistance:" + face.eyesDistance());
			// With a 320 pixel wide frame, a midpoint at x 100 is reported as 220.
			returnValue.append(",midPoint:{ x:" + (frameBitmap.getWidth() - faceMidPoint.x) + ",y:" + faceMidPoint.y + "}");
			returnValue.append(",pose:" + face.pose(FaceDetector.Face.EULER_Z));

			returnValue.append("}");
		}
		return returnValue.append("]").toString();
	}


	/**
	 * A single focus request; the focus event fires when it completes, if a name is set.
	 */
	public void triggerFocus() {
		if(DebugFlags.enabled) Log.d("Nxt", "Focusing...");
		camera.autoFocus(new AutoFocusHandler(CamView.this));
	}


	public int getCameraCount() {
		return cameraCount;
	}

	
	public String getColorEffects() {
		Camera.Parameters params = camera.getParameters();
		// Joined with commas, e.g. "none,mono,negative".
		Iterator<String> effects = params.getSupportedColorEffects().iterator();
		String retString = "";
		
		while (effects.hasNext()) {
			if (retString.length() > 0) retString += ",";
			retString += effects.next();
		}
		
		return retString;
	}

	
	public int getPreviewHeight() {
		return previewHeight;
	}

	
	public int getPreviewWidth() {
		return previewWidth;
	}

	
	public int getMaxZoom2() {
		final Camera.Parameters params = camera.getParameters();
		return params.getMaxZoom();
	}

	
	public String getParameters() {
		// The camera's settings as one flattened string of key=value pairs separated by
		// semicolons.
		return camera.getParameters().flatten();
	}

	
	public String getPictureSizes() {
		Camera.Parameters params = camera.getParameters();
		
		Iterator<Camera.Size> sizes = params.getSupportedPictureSizes().iterator();
		String retString = "";
		
		while (sizes.hasNext()) {
			Camera.Size size = sizes.next(); 
			if (retString.length() > 0) retString += ",";
			// Produces e.g. "640 x 480,320 x 240".
			retString += "" + size.width + " x " + size.height;
		}
		
		return retString;
	}

	
	/**
	 * A mode containing "luma" returns the raw preview copy as Base64; that copy is only kept when
	 * the useyuv option is set. Any other mode hands the current frame bitmap to
	 * AndroidUtils.getImageData together with frameLock.
	 */
	public String getImage(String mode, int maxWidth, int maxHeight, int degrees, int bgColor) {
		if (mode.toLowerCase().contains("luma")) {
			synchronized(lumaLock) {
				return Base64.encodeToString(lumaBuffer, Base64.NO_WRAP); 
			}
		}
		else {
			return AndroidUtils.getImageData(frameBitmap, frameLock, mode, maxWidth, maxHeight, degrees, bgColor, true); 
		}
	}

	
	public int getZoom2() {
		final Camera.Parameters params = camera.getParameters();
		return params.getZoom();
	}

	
	/**
	 * Passed to takePicture only when sound is enabled; plays the key click effect.
	 */
	public Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			// Plays a sound effect as shutter sound
			((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
		}
	};


	@Override
	public void onPictureTaken(byte[] data, Camera cam) {
		if(DebugFlags.enabled) Log.d("Nxt", "onPictureTaken data = " + data);
		Bitmap bitmap = null;
		Bitmap rotatedBitmap = null;
		try {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			int orientation = ((IOIOScript)context).getOrientationDegrees();
			try {
				// A fixed pictureRotation always wins. Otherwise a non-zero device orientation
				// keeps the photo as taken, and orientation 0 rotates it by 90 degrees, or by -90
				// for the front camera.
				if (pictureRotation != -999) {
					if(DebugFlags.enabled) Log.d("Nxt", "Rotating photo");
					Matrix matrix = new Matrix();
					matrix.postRotate(pictureRotation);
					rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				else if (orientation != 0) {
					rotatedBitmap = bitmap;
				}
				else {
					if(DebugFlags.enabled) Log.d("Nxt", "Rotating photo by 90 degrees");
					Matrix matrix = new Matrix();
					if (cameraIndex == frontCameraId) matrix.postRotate(-90f);
					else matrix.postRotate(90f);
					rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
			}
			catch (Exception e) {
				rotatedBitmap = bitmap;  // Rotation failed, recycle the original below
				// Rethrown so the outer catch reports the error; the photo is then not saved.
				throw e;
			}
			if (pendingPhotoPath != null) {
				if(DebugFlags.enabled) Log.d("Nxt", "Saving jpeg" + pendingPhotoPath);
				FileOutputStream out = new FileOutputStream(pendingPhotoPath);
				rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
				out.close();
			}
			if (targetBitmap != null) {
				// Reloads the target view from the saved file at the view's own size.
				targetImageView.loadImage(pendingPhotoPath, targetImageView.getWidth(), targetImageView.getHeight(), 0, 0, "px,resize");
			}
			// The path is sent between backslash-escaped quotes.
			if (pictureEventName != null) eventSink.OnEvent(null, pictureEventName, "\\\"" + pendingPhotoPath + "\\\"");
		}
		catch (Exception e) {
			Log.e("Nxt", "onPictureTaken: failed", e);
			// The cause's message is preferred when there is one, as with wrapped exceptions.
			eventSink.OnError(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		}
		// Both are null when the data could not be decoded.
		if (bitmap != null) bitmap.recycle();
		if (rotatedBitmap != null) rotatedBitmap.recycle();
		// The preview stops after takePicture, so it is restarted here; clearing takingPicture
		// then allows the next picture.
		camera.startPreview();
		takingPicture = false;
	}


	@Override
	public synchronized void onPreviewFrame(byte[] data, Camera cam) {
		try {
			// The raw copy is made for every frame, before the rate limit.
			if (useYuv) {
				synchronized(lumaLock) {
					// Reallocated only when the frame length changes, e.g. after a new preview
					// size.
					if (lumaBuffer == null || lumaBuffer.length != data.length) {
						lumaBuffer = new byte[data.length];
					}
					System.arraycopy(data, 0, lumaBuffer, 0, data.length);
				}
			}
			if (duplicateBitmaps[0] == null) {
				// Limit the frame rate unless frames are duplicated to an image view
				if (System.currentTimeMillis() - lastSampleTime < 1000 / frameRate) {
					return;
				}
				lastSampleTime = System.currentTimeMillis();
			}
			if (useBitmap || duplicateBitmaps[0] != null) {
				if (previewPixels == null) {
					previewPixels = new int[previewWidth * previewHeight];
				}
				// Byte order 0 when abgr is requested or a duplicate view is set, 1 otherwise.
				NV21toRGB32(data, previewWidth, previewHeight, previewPixels, abgrOrder || duplicateBitmaps[0] != null ? 0 : 1);
				synchronized(frameLock) {
					if (useBitmap) {
						if (argbBitmap == null) {
							argbBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
						}
						argbBitmap.setPixels(previewPixels, 0, previewWidth, 0, 0, previewWidth, previewHeight);
						int orientation = ((IOIOScript)context).getOrientationDegrees();
						// In the unrotated case frameBitmap is the reused argbBitmap itself.
						frameBitmap = argbBitmap;
						// Same rules as for photos, but automatic rotation also needs
						// rotateEnabled; each rotated frame is a new bitmap.
						if (pictureRotation != -999) {
							Matrix matrix = new Matrix();
							matrix.postRotate(pictureRotation);
							frameBitmap = Bitmap.createBitmap(argbBitmap, 0, 0, argbBitmap.getWidth(), argbBitmap.getHeight(), matrix, true);
						}
						else if (orientation == 0 && rotateEnabled) {
							Matrix matrix = new Matrix();
							if (cameraIndex == frontCameraId) matrix.postRotate(-90f);
							else matrix.postRotate(90f);
							frameBitmap = Bitmap.createBitmap(argbBitmap, 0, 0, argbBitmap.getWidth(), argbBitmap.getHeight(), matrix, true);
						}
					}
				}
				if (duplicateBitmaps[0] != null) {
					duplicateFrame();
				}
				if (pointsEventName != null) {
					// frameBitmap is only set when useBitmap is on; setPointTracking and
					// configureStream turn it on.
					sendPoints(frameBitmap);
				}
				if (remoteAddress.length() > 0) {
					sendFrame(frameBitmap, frameBitmap.getWidth(), frameBitmap.getHeight());
				}
			}
			boolean detectMotion = motionDetection;
			if (detectMotion) {
				if (previewPixels == null) {
					previewPixels = new int[previewWidth * previewHeight];
				}
				if (detectMotion) {
					// Tells the native code whether the front camera is in use.
					int frontCamera = frontCameraId == cameraIndex ? 1 : 0;
					// Motion is reported only if the native result is positive and
					// motionIntervalMs has passed since the last report; e.g. with 500 ms, two
					// detections 300 ms apart give one event.
					if (motion(data, previewWidth, previewHeight, previewPixels, motionCols, motionRows, motionStep, motionBlocks, frontCamera) > 0
							&& System.currentTimeMillis() - lastMotionTime > motionIntervalMs) {
						if (autoSnapshot) {
							// Every # in the pattern is replaced by the index: "snap#" with index
							// 3 saves snap3.jpg in snapshotDir.
							String fileName = snapshotPattern.indexOf("#") > -1 ? snapshotPattern.replace("#", Integer.toString(snapshotIndex)) : snapshotPattern;
							takePicture(snapshotDir + "/" + fileName + ".jpg");
							// With limit 10 the index runs 1 to 10 and then restarts, so older
							// snapshot names are reused.
							if (++snapshotIndex > snapshotLimit) snapshotIndex = 1;
						}
						if (motionEventName != null) {
							eventSink.OnEvent(null, motionEventName, toJsonArray(motionBlocks));
						}
						lastMotionTime = System.currentTimeMillis();
					}
				}
				else {
					imageproc(data, previewWidth, previewHeight, previewPixels);
				}
				if (overlayBitmap != null) {
					// Shows the pixels left by the native motion pass in the overlay view.
					overlayBitmap.copyPixelsFromBuffer(IntBuffer.wrap(previewPixels));
					overlayView.postInvalidate();
				}
			}
			// Logs frames per second after every 50 counted frames; e.g. 50 frames in 2500 ms is
			// 20 fps.
			if (++frameCounter == 50) {
				double elapsed = System.currentTimeMillis() - fpsTimestamp;
				if(DebugFlags.enabled) Log.d("Nxt", "fps = " + frameCounter / (elapsed / 1000.0));
				fpsTimestamp = System.currentTimeMillis();
				frameCounter = 0;
			}
		}
		catch (Exception e) {
			Log.e("Nxt", "onPreviewFrame: failed", e);
			// Errors go to the script instead of escaping the preview callback.
			eventSink.OnError(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		}
	}

	
	public boolean hasFlash() {
		// A null list of flash modes means no flash support.
		return camera.getParameters().getSupportedFlashModes() != null;
	}

	
	public boolean isRecording() {
		return recording;
	}

	
	public void setMotionDetection(int motionCols, int motionRows, int motionStep, int motionIntervalMs, ImageViewIF overlayView) {
		// A zero column or row count only switches detection off and keeps the other settings.
		if (motionCols == 0 || motionRows == 0) {
			motionDetection = false;
		}
		else {
			motionDetection = true;
			this.motionCols = motionCols;
			this.motionRows = motionRows;
			this.motionStep = motionStep;
			this.motionIntervalMs = motionIntervalMs;
			// A new result array for the grid; e.g. 3 by 3 gives 9 entries.
			motionBlocks = new int[motionCols*motionRows]; 
			overlayBitmap = null;
			this.overlayView = null;
			if (overlayView != null) {
				this.overlayView = overlayView;
				// The overlay's drawable must be a BitmapDrawable; its bitmap receives
				// previewPixels.
				overlayBitmap = ((BitmapDrawable)overlayView.getDrawable()).getBitmap();
			}
		}
	}

	
	/**
	 * Records video and audio from the current camera to the mapped path. Setup failures release
	 * the recorder, relock the camera and rethrow, and recording is set only after start succeeds.
	 */
	public void startRecording(String filePath, float maxSeconds) throws IOException {
		String mappedFilePath = AndroidUtils.mapPath(filePath, IOIOScript.mainDir);
		
		// MediaRecorder can only use the camera after this process unlocks it.
		camera.unlock();
		
		mediaRecorder = new MediaRecorder();
		boolean started = false;
		try {
		mediaRecorder.setCamera(camera);

		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			
		CamcorderProfile camProfile;
		
		// For the front camera, the high quality profile is looked up for its own id, with QUALITY_LOW
		// as the fallback.
		if (cameraIndex != frontCameraId) camProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		else {
		    if (CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_HIGH)) {
		    	camProfile = CamcorderProfile.get(cameraIndex, CamcorderProfile.QUALITY_HIGH);
		    }
		    else {
		    	camProfile = CamcorderProfile.get(cameraIndex, CamcorderProfile.QUALITY_LOW);
		    }
		}
	
		mediaRecorder.setProfile(camProfile);
		
		if (videoWidth > 0 && videoHeight > 0) {
			mediaRecorder.setVideoSize(videoWidth, videoHeight);
		}

		if (maxSeconds > 0) {
			// Seconds to milliseconds: 2.5 gives 2500.
			mediaRecorder.setMaxDuration((int) (maxSeconds * 1000));
		}
		
		mediaRecorder.setOutputFile(mappedFilePath);
		// Reuses the preview surface only while the preview is running.
		if (previewRunning) mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		
		mediaRecorder.prepare();
		mediaRecorder.start();
		started = true;
		}
		finally {
			// Any failure before start undoes the setup, and the exception still propagates.
			if (!started) {
				mediaRecorder.release();
				camera.lock();
			}
		}

		recording = true;
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		try {
			Camera.Parameters params = camera.getParameters();
			if (DebugFlags.enabled) Log.d("Nxt", "PictureFormat = " + params.getPictureFormat());
			
			// A fixed rotation from setPreviewRotation wins over the automatic angle.
			if (previewRotation != -999) {
				setDisplayOrientation(camera, previewRotation);
			}
			else {
				updateOrientation();
			}

			// A preset size replaces the surface size
			if (presetSize.equals("CIF")) { w = 352; h = 288; }
			else if (presetSize.equals("QVGA")) { w = 320; h = 240; }
			else if (presetSize.equals("VGA")) { w = 640; h = 480; }
			else if (presetSize.equals("SVGA")) { w = 800; h = 600; }
			else if (presetSize.equals("XGA")) { w = 1024; h = 768; }
			else if (presetSize.equals("UXGA")) { w = 1600; h = 1200; }

			// Targets the surface size, or the preset size; the chosen size is stored for the
			// frame buffers.
			Camera.Size nearestSize = findNearestSize(params.getSupportedPreviewSizes(), w, h);
			params.setPreviewSize(nearestSize.width, nearestSize.height);
			previewWidth = nearestSize.width;
			previewHeight = nearestSize.height;

			if(DebugFlags.enabled) Log.d("Nxt", "Nearest preview size: " + w + "x" + h + " -> " + previewWidth + "x" + previewHeight);

			// Sets the focus mode in these params without starting the focus thread; setParameters
			// below applies it.
			applyFocusMode(cameraSettings, params, false);
			
			if(DebugFlags.enabled) Log.d("Nxt", "Current preview frame rate = " + params.getPreviewFrameRate());
			for (Integer framerate : params.getSupportedPreviewFrameRates()) {
				if(DebugFlags.enabled) Log.d("Nxt", "Supported preview frame rate:" + framerate);
			}
			
			if(DebugFlags.enabled) Log.d("Nxt", "Setting parmeters");
			camera.setParameters(params);
			// From here on preview frames are delivered to onPreviewFrame.
			camera.setPreviewCallback(this);
		} catch (Exception e) {
			Log.e("Nxt", "Camera surfaceChanged failed: " + e.toString());
		}			
	}
	
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(DebugFlags.enabled) Log.d("Nxt", "Camera surfaceCreated");
		
		// Opening is tried up to five times, 200 ms apart. Only a failure of the
		// reflective open call leads to a retry. Any other exception ends the method through the outer
		// catch, which releases the camera and leaves it null. The loop only repeats through
		// continue; every other path returns.
		for (int attempt = 0; ; ++attempt) {
			try {
				if (attempt < 5) {
					try {
						camera = (Camera)Class.forName("android.hardware.Camera").getMethod("open", Integer.TYPE).invoke(null, cameraIndex);  // prototype = 'public static Camera open (int cameraId)'
					}
					catch (Exception e) {
						Thread.sleep(200);
						continue;
					}
				}
				// After five failed opens the open is skipped and this uses whatever camera holds,
				// so a null camera ends in the outer catch.
				camera.setPreviewDisplay(holder);
				// Restarts the preview if it was running before the surface was recreated.
				if (previewRunning) startPreview();
				if (readyEventName != null) eventSink.OnEvent(null, readyEventName, "");
			} catch (Exception e) {
				if (camera != null) camera.release();
				camera = null;
				Log.e("Nxt", "Camera surfaceCreated failed: " + e.toString());
			}
			return;
		}
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(DebugFlags.enabled) Log.d("Nxt", "Camera surfaceDestroyed");		
		try {
			// The callback is removed first so no frame arrives for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		} catch (Exception e) {
			Log.e("Nxt", "Camera surfaceDestroyed failed: " + e.toString());
		}		
	}
	

	/**
	 * Replaces the point list; e.g. "0.5,0.5|0.1,0.9" gives two points. A non-null callback turns
	 * on bitmap frames, which sendPoints reads, and a non-positive interval or sample size keeps
	 * the current value.
	 */
	public void setPointTracking(String trackingPoints, String pointsCallback, int sampleSize, float intervalMs) {
		// Points are given as "x,y|x,y|..." in relative coordinates
		pointsEventName = pointsCallback;
		if (pointsCallback != null) {
			useBitmap = true;
		}
		if (intervalMs > 0) pointIntervalMs = intervalMs; 
		if (sampleSize > 0) pointSampleSize = sampleSize;
		trackPoints = new ArrayList<PointF>();
		if (trackingPoints != null && trackingPoints.length() != 0) {
			String[] pts = trackingPoints.split("\\|");
			for (int i = 0; i < pts.length; ++i) {
				String[] vals = pts[i].split(",");
				// Each entry needs both an x and a y value.
				float x = AndroidUtils.toFloat(vals[0]);
				float y = AndroidUtils.toFloat(vals[1]);
				trackPoints.add(new PointF(x, y)); 
			}
		}
	}


	public void updateOrientation() {
		if (DebugFlags.enabled) Log.d("Nxt", "Setting camera orientation");

		camera.getParameters();

		portrait = ((IOIOScript)context).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		int displayRotation = ((IOIOScript)context).getWindowManager().getDefaultDisplay().getRotation();
		// Maps screen rotation to preview angle: 0 to 90, 90 to 0, 180 to 270 and 270 to 180.
		int angle = displayRotation == Surface.ROTATION_90 ? 0 : displayRotation == Surface.ROTATION_180 ? 270 : displayRotation == Surface.ROTATION_270 ? 180 : 90;
		Log.v("Nxt", "Preview rotation angle: " + angle);
		setDisplayOrientation(camera, angle);
	}
	

	public void setColorEffect(String colorEffect) {
		Camera.Parameters params = camera.getParameters();
		// Lower-cased, so "Mono" selects the mono effect.
		params.setColorEffect(colorEffect.toLowerCase());
		camera.setParameters(params);
	}

	
	/**
	 * Called by reflection; any exception, including one from a null camera, is ignored and leaves
	 * the orientation unchanged.
	 */
	public void setDisplayOrientation(Camera camera, int angle) {
	    Method setOrientation;
	    try
	    {
	        setOrientation = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
	        if (setOrientation != null)
	            setOrientation.invoke(camera, new Object[] { angle });
	    }
	    catch (Exception e1)
	    {
	    }
	}
	

	/**
	 * Clears both slots before setting new ones, so passing null removes a duplicate view; each
	 * drawable must be a BitmapDrawable.
	 */
	public void setDuplicateViews(ImageViewIF imageView1, ImageViewIF imageView2) {
		duplicateBitmaps[0] = null;
		duplicateViews[0] = null;
		duplicateBitmaps[1] = null;
		duplicateViews[1] = null;
		if (imageView1 != null) {
			duplicateViews[0] = imageView1;
			BitmapDrawable draw = (BitmapDrawable)imageView1.getDrawable();
			duplicateBitmaps[0] = draw.getBitmap();
		}		
		if (imageView2 != null) {
			duplicateViews[1] = imageView2;
			BitmapDrawable draw = (BitmapDrawable)imageView2.getDrawable();
			duplicateBitmaps[1] = draw.getBitmap();
		}
	}


	/**
	 * Switches the torch on or off; without torch support the flash is fired once
	 */
	public void setFlash(boolean on) {
		Camera.Parameters params = camera.getParameters();
		List<String> flashModes = params.getSupportedFlashModes();
		
		if (flashModes == null) { 
			return;  // the flash mode setting is not supported
		}

		// Torch mode keeps the light on until it is switched off.
		if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			if(DebugFlags.enabled) Log.d("Nxt", "Setting flash mode to FLASH_MODE_TORCH");
	        if (on) params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	        else params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
		}
		else {
			try {
				if (on) {
					// Without torch support, an auto-focus request is started and the flash mode
					// is set on and then off again.
					camera.autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							if (DebugFlags.enabled) Log.d("Nxt", "Focused");
						}
					});
					if(DebugFlags.enabled) Log.d("Nxt", "Setting flash mode to FLASH_MODE_ON");
			        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					camera.setParameters(params);
			        params = camera.getParameters();
			        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(params);
				}
				else {
					if(DebugFlags.enabled) Log.d("Nxt", "Setting flash mode to FLASH_MODE_OFF");
			        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(params);
				    camera.autoFocus(null);
				}
			} catch (Exception e) {
				Log.e("Nxt", "Camera surfaceChanged failed: " + e.toString());
			}			
		}
	}
	

	/**
	 * Applies the auto-focus mode (macro, continuous) for this camera configuration
	 * @param mode The camera mode string
	 * @param params The camera settings, or null to read and write the camera's own settings
	 * @param startIfMacro Starts the auto-focus thread in macro mode
	 */
	public void applyFocusMode(String mode, Camera.Parameters params, boolean startIfMacro) {
		// Mode words are matched as substrings, ignoring case.
		mode = mode.toLowerCase(Locale.ROOT);
		boolean videoCamera = mode.indexOf("video") > -1; 
		
		Camera.Parameters p = params == null ? camera.getParameters() : params;
		if (mode.indexOf("macro") > -1) { 
			// Preference order: macro, edof, auto.
			String newMode = pickSupportedValue(p.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_MACRO, "edof", Camera.Parameters.FOCUS_MODE_AUTO);
			if (newMode != null) {
				if(DebugFlags.enabled) Log.d("Nxt", "Setting auto-focus mode: " + newMode);
				p.setFocusMode(newMode);
			}
			if (startIfMacro) {
				startAutoFocus();
			}
		}
		else {
			// With "video" the first candidate is "xxx" instead of continuous-picture, so
			// continuous-picture is never picked for video. Otherwise the order is
			// continuous-picture, continuous-video, auto.
			String newMode = pickSupportedValue(p.getSupportedFocusModes(), videoCamera ? "xxx" : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_AUTO);
			if (newMode != null) {
				if(DebugFlags.enabled) Log.d("Nxt", "Setting auto-focus mode: " + newMode);
				p.setFocusMode(newMode);
			}
			// Ends any running macro focus loop.
			autoFocusRunning = false;
		}
		// When the caller passed params, writing them to the camera is left to the caller.
		if (params == null) {
			camera.setParameters(p);
		}	
	}

}
