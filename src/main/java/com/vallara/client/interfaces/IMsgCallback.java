/*
 * Receives frames, close notices and error texts from TcpClient.
 */
package com.vallara.client.interfaces;

public interface IMsgCallback {
	public void serverReceiveMsg(String msg);
	public void clientReceiveMsg(byte[] msg);
	public void sessionClose();
	public void errorMsg(String msg);
}
