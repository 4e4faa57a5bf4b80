package com.lanrino.ioioscript;

import android.util.Log;
import android.webkit.WebView;

import unnamed.PendingScript;

/**
 * Background loop started by IOIOScript.startBackgroundThread: takes the scripts that fireEvent
 * queues on eventQueue and evaluates each in its web view on the UI thread.
 */
public class ServerThreadRunnable implements Runnable
{
	public IOIOScript script;

	public ServerThreadRunnable(IOIOScript script)
	{
		this.script = script;
	}

	@Override
	public void run()
	{
		while (true) {
			final PendingScript pending;
			try {
				pending = script.eventQueue.take();
			}
			catch (InterruptedException e) {
				return;
			}
			final WebView target = pending.webView;
			if (target == null) continue;
			script.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try {
						target.evaluateJavascript(pending.script, null);
					}
					catch (Exception e) {
						Log.e("Nxt", "Queued script failed!", e);
					}
				}
			});
		}
	}
}
