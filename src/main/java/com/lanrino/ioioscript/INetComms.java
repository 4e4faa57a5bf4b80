package com.lanrino.ioioscript;

/**
 * What NetClient needs of a link (a TCP socket or a Bluetooth RFCOMM socket): open and close it,
 * send and receive bytes, read and set its receive timeout in seconds, and report its state.
 */
public interface INetComms
{
	public boolean Open(String address, int port);
	public void Close();
	public boolean IsConnected();
	public boolean IsEnabled();
	public boolean IsFound(String id);
	public void RequestEnable();
	public void Send(byte[] data, boolean flush);
	/** Reads what is available, at most data.length bytes; -1 at the end of the stream. */
	public int Receive(byte[] data);
	/** Reads exactly bytesToRead bytes into data. */
	public void Receive(byte[] data, int bytesToRead);
	public float GetTimeout();
	public void SetTimeout(float seconds);
}
