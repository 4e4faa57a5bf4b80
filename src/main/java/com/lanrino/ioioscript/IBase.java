package com.lanrino.ioioscript;

/**
 * Implemented by every object that ChromeClient.registerObject keeps in deviceMap:
 * it is told the id ("#0", "#1", ...) under which the script reaches it.
 */
public interface IBase
{
	public void SetId(String id);
}
