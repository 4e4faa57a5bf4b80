/*
 * Stand-in for com.adobe.plugins.FastCanvasMessage of Adobe's FastCanvas (a Cordova plugin, in a
 * modified copy that no registry serves): one queued GL canvas command, built by GLViewIF.execute
 * and carried out by FastCanvasView's renderer.
 */
package com.adobe.plugins;

import unnamed.ScriptCallback;

public class FastCanvasMessage {
	public enum Type { SET_BACKGROUND, LOAD, UNLOAD, RENDER, SET_ORTHO, CAPTURE }

	public final Type type;
	public String drawCommands;
	public String url;
	public int textureID;
	public int width;
	public int height;
	public int x;
	public int y;
	public ScriptCallback callbackContext;

	public FastCanvasMessage(Type type) {
		this.type = type;
	}
}
