/*
 * Declares how views deliver events to their host: script text, or an element id with callback
 * name and arguments, optionally with a delay, target or view, plus error and debug text.
 */
package com.lanrino.ioioscript;

import android.webkit.WebView;

public interface IEvent
{
	public void OnEvent(String script, boolean delayed);
	public void OnEvent(String message); 
	public void OnEvent(String id, String callback, String args);
	public void OnEvent(String script, int delay, WebView view, boolean fireNow);
	public void OnEvent(String id, String callback, String args, int delay);
	public void OnEvent(String script, boolean delayed, String target);
	public void OnError(String text);
	public void OnDebug(String text);
}
