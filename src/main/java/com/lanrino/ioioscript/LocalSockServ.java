package com.lanrino.ioioscript;

/**
 * Holds the listener that LocalSocketReceiver hands each message read from the app's local
 * socket ("DsLocalSock") to.
 */
public class LocalSockServ
{
	public Listener listener;

	public interface Listener
	{
		void OnLocalSockMsg(String msg);
	}
}
