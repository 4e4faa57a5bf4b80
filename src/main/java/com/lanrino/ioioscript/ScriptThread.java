package com.lanrino.ioioscript;

/**
 * The thread a script may run on (ChromeClient.scriptThread; the useScriptThread option).
 */
public class ScriptThread extends Thread {
}
