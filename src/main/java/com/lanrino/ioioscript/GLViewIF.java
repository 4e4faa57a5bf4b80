/*
 * Turns script drawing calls, each an action name plus a JSON-array argument string, into
 * FastCanvasMessage objects placed on one static queue that every instance shares, so commands
 * from different threads keep the order they were issued in. Each constructor makes a fresh queue
 * and records itself as the static instance. Detaching that latest instance, or calling
 * releaseResources, calls FastCanvasJNI.release and sets the queue to null, after which execute
 * only logs. Touches on a visible, enabled view are scaled to fractions of its size and passed to
 * eventListener as script event objects.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.plugins.FastCanvasJNI;
import com.adobe.plugins.FastCanvasMessage;
import com.adobe.plugins.FastCanvasView;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.ByteCodec;
import unnamed.CallResult;
import unnamed.DebugFlags;
import unnamed.EventBridge;
import unnamed.ScriptCallback;

public class GLViewIF extends FastCanvasView implements IBase
{
	public String touchHandler, upHandler, moveHandler, downHandler;
	public IEvent eventListener;
	public EventBridge eventBridge;
	public boolean touchEnabled = true;
	public String label;
	public String elementId;

	/**
	 * Shared by every GLViewIF and null after a release; execute checks for null before each use.
	 */
	public static BlockingQueue<FastCanvasMessage> messageQueue;
	/**
	 * Set by each constructor, so it always points at the newest view; onDetachedFromWindow
	 * compares against it.
	 */
	public static GLViewIF instance;

	/**
	 * callbackId is the callback id and sArgs is the text of a JSON array, where empty means no arguments.
	 * Only loadTexture and capture keep the callback for a later reply. isAvailable and capture's
	 * directory failure reply at once, and unknown actions are ignored without a reply.
	 */
	public void execute(String callbackId, String action, String sArgs) throws JSONException
	{
		if (DebugFlags.enabled)
			Log.d("Nxt", "Execute:" + action + " " + sArgs);

		// Used to report results back to the caller
		ScriptCallback callbackContext = new ScriptCallback(callbackId, eventBridge);
				
		// sArgs is parsed before the try block, so malformed JSON throws JSONException out of
		// execute, while errors inside the try, such as a missing index, are only logged.
		JSONArray args; 
		if (sArgs.length() > 0) args= new JSONArray(sArgs);
		else args = new JSONArray();
	

		//The queue is cleared when the view's resources are released
		if (messageQueue == null)
		{
			// With no queue nothing is queued and no reply is sent, not even for isAvailable,
			// loadTexture or capture.
			if (DebugFlags.enabled) Log.i("Nxt", "FastCanvas messageQueue is NULL in execute.");
		}
		else
		{
			try
			{
				FastCanvasMessage message = null;
	
				// Each branch fills in message; branches that end in return skip the shared add at
				// the end of the try.
				if (action.equals("setBackgroundColor"))
				{
					message = new FastCanvasMessage(FastCanvasMessage.Type.SET_BACKGROUND);
					message.drawCommands = args.getString(0);
					if (DebugFlags.enabled)
						Log.i("Nxt", "FastCanvas queueing set background color " + message.drawCommands);
				}
				else if (action.equals("loadTexture"))
				{
					message = new FastCanvasMessage(FastCanvasMessage.Type.LOAD);
					message.url = args.getString(0);
					// For example, args ["img/a.png", 3] give url "img/a.png" and textureID 3.
					message.textureID = args.getInt(1);
					message.callbackContext = callbackContext;
					if (DebugFlags.enabled)
						Log.i("Nxt", "FastCanvas queueing load texture " + message.textureID + ", " + message.url);
					messageQueue.add(message);
					return;
				}
				else if (action.equals("unloadTexture"))
				{
					message = new FastCanvasMessage(FastCanvasMessage.Type.UNLOAD);
					message.textureID = args.getInt(0);
					if (DebugFlags.enabled)
						Log.i("Nxt", "FastCanvas queueing unload texture " + message.textureID);
				}
				else if (action.equals("render"))
				{
					if (DebugFlags.enabled)
						Log.i("Nxt", "Adding render command");
					message = new FastCanvasMessage(FastCanvasMessage.Type.RENDER);
					message.drawCommands = args.getString(0);
				}
				else if (action.equals("setOrtho"))
				{
					message = new FastCanvasMessage(FastCanvasMessage.Type.SET_ORTHO);
					message.width = args.getInt(0);
					message.height = args.getInt(1);
					if (DebugFlags.enabled)
						Log.i("Nxt", "FastCanvas queueing setOrtho, width=" + message.width + ", height=" + message.height);
				} 
				else if (action.equals("capture"))
				{
					CallResult result;
					// Index 4 is appended to the external storage root; if that root is
					// /storage/emulated/0 and index 4 is /Pics/shot.png, filepath is
					// /storage/emulated/0/Pics/shot.png and dirpath is /storage/emulated/0/Pics.
					String filepath = Environment.getExternalStorageDirectory() + args.getString(4);
					String dirpath = filepath.substring(0, filepath.lastIndexOf('/'));
					File dir = new File(dirpath);
					if (dir.isDirectory() || dir.mkdirs())
					{
						message = new FastCanvasMessage(FastCanvasMessage.Type.CAPTURE);
						message.x = args.optInt(0, 0);
						message.y = args.optInt(1, 0);
						// Indexes 0 to 3 are optional: x and y default to 0, width and height to
						// -1.
						message.width = args.optInt(2, -1);
						message.height = args.optInt(3, -1);
						message.url = filepath;
						if (DebugFlags.enabled)
							Log.i("Nxt", "FastCanvas queueing capture");
						message.callbackContext = callbackContext;
						messageQueue.add(message);
						return;
					}
					else
					{
						result = new CallResult(CallResult.Status.ERROR, "Could not create directory");
						callbackContext.bridge.sendResult(result, callbackContext.callbackId);
						return;
					}
				}
				else if (action.equals("isAvailable"))
				{
					// Reached only while the queue exists, so a reply of true means commands can
					// be queued.
					CallResult result = new CallResult(CallResult.Status.OK, true);
					callbackContext.bridge.sendResult(result, callbackContext.callbackId);
					return;
				} 
				else
				{
					if (DebugFlags.enabled)
						Log.i("Nxt", "FastCanvas unknown execute action " + action);
					return;
				}
				// Only setBackgroundColor, unloadTexture, render and setOrtho get here; their
				// callback is never kept, so they get no reply.
				messageQueue.add(message);
			}
			catch (Exception ex)
			{
				// args.join can fail too; the log then shows empty parentheses.
				String sActions = "";
				try
				{
					sActions = args.join(",");
				}
				catch (Exception exx)
				{
					//ignore
				}
				Log.e("Nxt", "Unexpected error parsing execute parameters for action " + action + "(" + sActions + ")", ex);
			}
		}
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (DebugFlags.enabled)
			Log.d("Nxt", "!!!!!!!!!!! RELEASING !!!!!!!!!!!!!");
		// After release, messageQueue stays null until another GLViewIF is constructed.
		// Only the most recently constructed view releases the shared state.
		if (GLViewIF.instance == this)
		{
			FastCanvasJNI.release();
			messageQueue = null;
		}
	}

	/**
	 * The label is lowercased, and the listener is wrapped in an EventBridge that ScriptCallback
	 * uses to reply.
	 */
	public GLViewIF(Context context, IEvent _listener, String label)
	{
		super(context);
		GLViewIF.instance = this;

		this.label = label.toLowerCase();

		this.eventListener = _listener;
		this.eventBridge = new EventBridge(_listener);
		this.isGLView = true;
		
		this.m_activity = IOIOScript.firstInstance;
	    
		/*	We use a queue for all calls that might modify or affect the GL world.
		 * This is done to maintain the declared order of them as otherwise they 
		 * may be uses from different threads so get dispatched inconsistently.
		 */
		GLViewIF.messageQueue = new LinkedBlockingQueue<FastCanvasMessage>();
		this.label.indexOf("todo");
	}

	/**
	 * Unlike onDetachedFromWindow, this releases and clears the queue without checking which
	 * instance is current.
	 */
	public void releaseResources()
	{
		if (DebugFlags.enabled)
			Log.d("Nxt", "!!!!!!!!!!! RELEASING !!!!!!!!!!!!!");
		FastCanvasJNI.release();
		messageQueue = null;
	}

	@Override
	public void SetId(String id)
	{
		this.elementId = id;
	}

	public void setTouchHandler(String funcName)
	{
		this.touchHandler = funcName;
	}

	public void setDownHandler(String funcName)
	{
		this.downHandler = funcName;
	}

	public void setMoveHandler(String funcName)
	{
		this.moveHandler = funcName;
	}

	public void setUpHandler(String funcName)
	{
		this.upHandler = funcName;
	}

	public void setTouchEnabled(boolean _enabled)
	{
		touchEnabled = _enabled;
	}

	/**
	 * Returns true, consuming the touch, whenever touch is enabled and the view is visible, even
	 * with no handler set; otherwise false lets the touch go on.
	 */
	@Override
	synchronized public boolean onTouchEvent(MotionEvent event)
	{
		boolean processed = false;
		if (touchEnabled && !(this.getVisibility() == View.INVISIBLE || this.getVisibility() == View.GONE))
		{
			processed = true;
			if ((touchHandler != null) || (upHandler != null) || (moveHandler != null) || (downHandler != null))
			{
				String action = "";
	
				String cb_func = null;
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						action = "Down";
						cb_func = downHandler;
						break;
					case MotionEvent.ACTION_MOVE:
						action = "Move";
						cb_func = moveHandler;
						break;
					case MotionEvent.ACTION_UP:
						action = "Up";
						cb_func = upHandler;
						break;
				}
								
				//Calc all x & y co-ordinates
				float x1 = ByteCodec.getX(event, 0) / this.getWidth();
				// Pointer positions are divided by the view size, so a pointer at 150 px in a 300
				// px wide view gives X 0.5.
				float y1 = ByteCodec.getY(event, 0) / this.getHeight();
				float x2 = ByteCodec.getX(event, 1) / this.getWidth();
				float y2 = ByteCodec.getY(event, 1) / this.getHeight();
				float x3 = ByteCodec.getX(event, 2) / this.getWidth();
				float y3 = ByteCodec.getY(event, 2) / this.getHeight();
				int count = ByteCodec.getPointerCount(event);
	
				// Get callback function
				if (this.touchHandler != null)
				{
					// touchHandler replaces the per-action handler, but action must still be Down,
					// Move or Up.
					cb_func = this.touchHandler;
				}
				// Other actions, such as a second pointer going down, leave action empty, so no
				// event is sent.
				if (cb_func != null && action.length() > 0)
				{
					String js = "{source:_map[\\\"" + elementId + "\\\"],action:\\\"" + action + "\\\",count:" + count + ",X:" + x1 + ",Y:" + y1 + ",x:[" + x1 + "," + x2 + "," + x3 + "],y:[" + y1 + "," + y2 + "," + y3 + "]}";
					// js is the event object text with escaped quotes, passed as the callback's
					// argument.
					this.eventListener.OnEvent(elementId, cb_func, js);
				}
			}
		}

		if (processed)
		{
			return (true);
		}
		else
		{
			return (false);
		}
	}
}
