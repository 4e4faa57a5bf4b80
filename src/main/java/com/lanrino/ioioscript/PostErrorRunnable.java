package com.lanrino.ioioscript;

/**
 * Shows a script error in a dialog (posted by IOIOScript.PostErrorMessage), with the line and
 * source file when the error has a location.
 */
public class PostErrorRunnable implements Runnable
{
	public IOIOScript script;
	public String message;
	public String file;
	public int lineNumber;
	public boolean local;

	public PostErrorRunnable(IOIOScript script, String message, String file, int lineNumber, boolean local)
	{
		this.script = script;
		this.message = message;
		this.file = file;
		this.lineNumber = lineNumber;
		this.local = local;
	}

	@Override
	public void run()
	{
		String text = local ? message + "\n\nLine: " + lineNumber + "\nSource: " + file : message;
		script.showAlert(text, "Script Error");
	}
}
