package com.lanrino.ioioscript;

import android.webkit.WebView;

/**
 * Callback interface through which views report events, errors and debug text. The overloads are
 * told apart only by their parameter types.
 */
public interface IEvent
{
	public void OnEvent(String args, boolean _downsampling);
	public void OnEvent(String message); 
	public void OnEvent(String token, String cb, String response);
	public void OnEvent(String token, int cb, WebView view, boolean response);
	public void OnEvent(String token, String cb, String response, int fromThread);
	public void OnEvent(String token, boolean response, String html);
	public void OnError(String text);
	public void OnDebug(String text);
}
