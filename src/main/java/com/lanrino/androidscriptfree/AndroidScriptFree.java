package com.lanrino.androidscriptfree;

import com.lanrino.ioioscript.IOIOScript;

/**
 * The launcher activity (MAIN/LAUNCHER): runs the app as IOIOScript does. Alarms, notifications
 * and the package installer also reopen the app through this class with extras that
 * IOIOScript.onNewIntent reads.
 */
public class AndroidScriptFree extends IOIOScript
{
}
