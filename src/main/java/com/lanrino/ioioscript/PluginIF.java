package com.lanrino.ioioscript;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import dalvik.system.DexClassLoader;

import unnamed.AndroidUtils;
import unnamed.DebugFlags;

/**
 * A plugin object: loads the class the script names and talks to it by reflection.
 * The plugin class needs a public no-argument constructor; everything else is optional:
 * Init(Context, Object parent) is called once with this PluginIF as the parent,
 * CallPlugin(Bundle[, Object]) receives the script's Send calls ("cmd" and the arguments "p1",
 * "p2", ... as String, float or boolean) and its answer goes back to the script,
 * OnActivityResult(int, int, Intent), OnConfig(), OnMenu(String), OnPause(), OnResume() and
 * OnNewIntent(Intent) receive the activity's events, and Release() is called when the app ends.
 * A built app (app command mode) holds its plugin classes; otherwise a class the app does not
 * hold is looked for in the plugin files extracted into the "Plugins" folder.
 */
public class PluginIF implements IBase
{
	public IEvent m_listener;
	public String m_id;
	public Class<?> m_classToLoad;
	public Object m_plugin;

	public PluginIF(Context ctx, IEvent listener, ChromeClient chromeClient, String className, boolean appCommandMode, String options)
			throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException
	{
		m_listener = listener;
		if (DebugFlags.enabled) Log.d("Nxt", "Loading plugin " + className);
		m_classToLoad = loadPluginClass(ctx, className, appCommandMode);
		m_plugin = m_classToLoad.newInstance();
		Method init = findMethod("Init", Context.class, Object.class);
		if (init != null) init.invoke(m_plugin, ctx, this);
	}

	private static Class<?> loadPluginClass(Context ctx, String className, boolean appCommandMode) throws ClassNotFoundException
	{
		try {
			return Class.forName(className, true, PluginIF.class.getClassLoader());
		}
		catch (ClassNotFoundException e) {
			if (appCommandMode) throw e;
		}
		StringBuilder path = new StringBuilder();
		collectPluginFiles(ctx.getDir("Plugins", Context.MODE_PRIVATE), path);
		if (path.length() == 0) throw new ClassNotFoundException(className);
		DexClassLoader loader = new DexClassLoader(path.toString(), ctx.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath(),
				null, PluginIF.class.getClassLoader());
		return loader.loadClass(className);
	}

	private static void collectPluginFiles(File dir, StringBuilder path)
	{
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			String name = f.getName().toLowerCase(Locale.ROOT);
			if (f.isDirectory()) collectPluginFiles(f, path);
			else if (name.endsWith(".jar") || name.endsWith(".dex") || name.endsWith(".apk")) {
				if (path.length() > 0) path.append(File.pathSeparator);
				path.append(f.getAbsolutePath());
			}
		}
	}

	private Method findMethod(String name, Class<?>... types)
	{
		try {
			return m_classToLoad.getMethod(name, types);
		}
		catch (NoSuchMethodException e) {
			return null;
		}
	}

	private Object callPlugin(String name, Class<?>[] types, Object... args)
	{
		Method method = findMethod(name, types);
		if (method == null) return null;
		try {
			return method.invoke(m_plugin, args);
		}
		catch (Exception e) {
			Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
			Log.e("Nxt", "Plugin " + m_classToLoad.getName() + "." + name + " failed", cause);
			if (m_listener != null) m_listener.OnError("Plugin " + name + " failed: " + cause);
			return null;
		}
	}

	/**
	 * sArgs is the script command split at \f: "Plg.Send", the plugin command, then a script type
	 * ("string", "number", "boolean", ...) and a value for each argument. obj is an extra object
	 * for the plugin, or null. Returns the plugin's answer, or null.
	 */
	public String SendParams(String[] sArgs, Object obj)
	{
		Bundle b = new Bundle();
		b.putString("cmd", sArgs[1]);
		for (int i = 2, n = 1; i + 1 < sArgs.length; i += 2, n++) {
			String type = sArgs[i].toLowerCase(Locale.ROOT);
			String value = sArgs[i + 1];
			String key = "p" + n;
			if (type.equals("number")) b.putFloat(key, AndroidUtils.toFloat(value));
			else if (type.equals("boolean")) b.putBoolean(key, value.equals("true"));
			else if (type.equals("undefined")) b.putString(key, null);
			else b.putString(key, value);
		}
		if (DebugFlags.enabled) Log.d("Nxt", "Plugin command: " + sArgs[1]);
		Object ret;
		if (findMethod("CallPlugin", Bundle.class, Object.class) != null) {
			ret = callPlugin("CallPlugin", new Class<?>[] { Bundle.class, Object.class }, b, obj);
		}
		else {
			ret = callPlugin("CallPlugin", new Class<?>[] { Bundle.class }, b);
		}
		return ret == null ? null : ret.toString();
	}

	/**
	 * Events from the activity: 'q' activity result, 'c' configuration change, 'm' menu (text is
	 * the chosen item or null for the menu key), 'p' pause, 'r' resume, 'i' new intent.
	 */
	public void SendActivityEvent(char event, int requestCode, int resultCode, Intent intent, String text)
	{
		switch (event) {
		case 'q':
			callPlugin("OnActivityResult", new Class<?>[] { int.class, int.class, Intent.class }, requestCode, resultCode, intent);
			break;
		case 'c':
			callPlugin("OnConfig", new Class<?>[0]);
			break;
		case 'm':
			callPlugin("OnMenu", new Class<?>[] { String.class }, text);
			break;
		case 'p':
			callPlugin("OnPause", new Class<?>[0]);
			break;
		case 'r':
			callPlugin("OnResume", new Class<?>[0]);
			break;
		case 'i':
			callPlugin("OnNewIntent", new Class<?>[] { Intent.class }, intent);
			break;
		default:
			break;
		}
	}

	public void Release()
	{
		callPlugin("Release", new Class<?>[0]);
	}

	@Override
	public void SetId(String id)
	{
		m_id = id;
	}
}
