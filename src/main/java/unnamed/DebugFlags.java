package unnamed;

/**
 * Process-wide switches: debug logging (set by the "debug" app option), verbose logging,
 * echo of the WebView console to the log, and game mode (the "game" app option).
 */
public class DebugFlags {
	public static boolean enabled = false;
	public static boolean verbose = false;
	public static boolean echoConsole = false;
	public static boolean game = false;
}
