/*
 * Keeps one MINA TCP connection to the server and relays its frames to an IMsgCallback. The
 * constructor sets up a connector whose codec filter pairs HEncoder with HDecoder, then connects
 * at once and blocks until the attempt ends. The resulting session is held in a static field, so
 * every instance shares the latest one. Decoded frames whose first byte is a known header go to
 * clientReceiveMsg, and others go to errorMsg. A close, an idle timeout or a write without an open
 * session asks MainActivityService to start the client again.
 */
package com.vallara.client;

import com.vallara.client.command.ClientCommand;
import com.vallara.client.interfaces.IMsgCallback;
import com.vallara.client.util.ByteUtil;
import com.vallara.service.MainActivityService;

import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class TcpClient extends IoHandlerAdapter
{
	/**
	 * These are read only when connecting, which happens in the constructor, so setAddressAndPort
	 * affects only instances built afterwards.
	 */
	public static String ADDRESS = "tcp.example";
	public static int PORT = 5022; 
	private IoConnector connector;
	private IMsgCallback mCallback = null;
	private static IoSession session;
	int i = 1;
	public void setAddressAndPort(String address,String port)
	{
		ADDRESS = address;
		PORT = Integer.parseInt(port);
	} 
	public TcpClient(IMsgCallback back) {
		if(back == null) {
			System.out.println("null");
		}
		this.mCallback = back;
		connector = new NioSocketConnector();
		DefaultIoFilterChainBuilder chain = connector.getFilterChain();
		chain.addLast("codec",new ProtocolCodecFilter(new HEncoder(), new HDecoder()));
		// The connect timeout is 100*50 = 5000 ms; MINA idle and write times are in seconds, and
		// sessionOpened later lowers the idle time to 180.
		connector.setConnectTimeoutMillis(100*50L);
		connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 2000);
		connector.getSessionConfig().setReadBufferSize(10240);
		connector.getSessionConfig().setWriteTimeout(2000);
		connector.setHandler(this);
		connectSever();
	} 
	private boolean received = false;
	
	
	private void connectSever()
	{
		try
		{
			ConnectFuture connFuture = connector.connect( new InetSocketAddress(ADDRESS, PORT));
			// If the attempt fails, getSession throws, the exception is printed, and session keeps
			// its previous value.
			connFuture.awaitUninterruptibly();
			session = connFuture.getSession();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		cause.printStackTrace(); 
		session.close(true);  
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		if(message instanceof IoBuffer)
		{
			IoBuffer buffer = (IoBuffer) message;
			// With HDecoder in the chain, frames arrive as byte arrays, so this branch sees only
			// buffers that did not pass through the decoder.
			byte[] bytes = buffer.array();
			byte[] data = new byte[] { bytes[0] };
			ByteUtil.sys(data);
			// Only the first byte is checked; the callback gets the whole frame, header and check
			// byte included.
			if(ByteUtil.memcmp(data,ClientCommand.HEAD_SEND)||ByteUtil.memcmp(data,ClientCommand.HEAD_BACK))
			{
				if(mCallback!=null){
					
					mCallback.clientReceiveMsg(bytes);
				}else{
					System.out.println("yyyyyyyy");
					mCallback.errorMsg("数据异常");
				}
			}else
			{
				System.out.println("xxxxx");
				mCallback.errorMsg("数据异常");
			}
			
		}else
		{
			if(message instanceof byte[])
			{
				byte[] bytes = (byte[])message;
				byte[] data = new byte[] { bytes[0] };
				ByteUtil.sys(data);
				if(ByteUtil.memcmp(data,ClientCommand.HEAD_SEND)||ByteUtil.memcmp(data,ClientCommand.HEAD_BACK))
				{
					if(mCallback!=null){
						
						mCallback.clientReceiveMsg(bytes);
					}else{
						System.out.println("yyyyyyyy");
						mCallback.errorMsg("数据异常");
					}
				}else
				{
					System.out.println("xxxxx");
					mCallback.errorMsg("数据异常");
				}
			}
		}
	
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
	}
 
	
	/** 当一个客户端被关闭时执行 **/
	@Override 
	public void sessionClosed(IoSession session) throws Exception {
		System.out.println("ssssssssss ::  sessionClosed");

		// Every close, including those forced by exceptionCaught and sessionIdle, restarts the
		// client before the callback is told.
		MainActivityService.getActivity().startClient();
		mCallback.sessionClose();
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {

	} 

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception { 
		session.close(true); 
	}
	
	public void colse()
	{
		if(session != null && !session.isClosing())
		{
			session.close();
		}
	}


	/**当一个客户端连接进入时**/   
	@Override
	public void sessionOpened(IoSession session) throws Exception { 
			// After 180 seconds without reads or writes, sessionIdle runs and closes the session.
			session.getConfig().setBothIdleTime(180);
 
	}
	
	public void writeData(byte[] bytes)
	{
		if(session!=null && !session.isClosing())
		{
			// The array is wrapped rather than copied, so it should not be changed after the call.
			session.write(IoBuffer.wrap(bytes));
		}else
		{
			// Without an open session the bytes are dropped, not queued; a reconnect is started
			// and the callback gets an error text.
			MainActivityService.getActivity().startClient();
			mCallback.errorMsg("网络错误,请重试！");
		}
	}

}
