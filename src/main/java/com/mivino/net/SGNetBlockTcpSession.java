/*
 * TCP session over a blocking Socket, created unconnected in the constructor. connect0 runs on the
 * service's work thread, while send0 and recv0 are called over and over by the pool's send and
 * receive threads. recv0 appends bytes to recvBuf at startpos. While startpos is at least
 * noticeLen, it hands the buffered bytes to the listener and the handler and shifts out what they
 * consume.
 */
package com.mivino.net;

import com.mivino.util.SGAssert;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

class SGNetBlockTcpSession extends SGNetBlockSession
{
	Socket socket = null;
	byte[] recvBuf = new byte[131072];
	int recvBuflen = 131072;
	int startpos = 0;//接收缓存当前有效开始地址
	

	public SGNetBlockTcpSession(SGAbstractNetSocketService service, int sessionId)
	{
		super(service, sessionId);
		
		this.socket = new Socket();
		
	}

	@Override
	public SocketAddress getLocalAddress()
	{
		return socket.getLocalSocketAddress();
	}

	@Override
	public SocketAddress getRemoteAddress()
	{
		return socket.getRemoteSocketAddress();
	}

	@Override
	public SGSocketType getSocketType()
	{
		return SGSocketType.TCP;
	}

	@Override
	public boolean isConnected()
	{
		return socket.isConnected();
	}

	@Override
	public boolean isClosed()
	{
		return socket.isClosed();
	}

	@Override
	boolean connect0(SocketAddress targetAddr, long connectTimeOut)
	{
		
		if(this.socket.isConnected())
			return false;
		try {
			// The long timeout is cast to int; a timeout of 0 makes Socket.connect wait without
			// limit.
			this.socket.connect(targetAddr, (int) connectTimeOut);
			// Reads wait at most 1 ms, as on the UDP session, so recv0 can see the end of stream.
			this.socket.setSoTimeout(1);
		} catch (IOException ie) {
			return false;
		}
		
		
		return true;
	}

	@Override
	boolean disconnect0() //Tcp 不支持该函数
	{
		return false;
	}

	@Override
	void send0(SGNetServiceListenter listenter)
	{
		if(!this.isConnected())
			return;
		// The buffer is removed before writing, so on an IOException it is not retried, and the
		// error is reported once for that buffer.
		byte[] buffer = this.queueSend.poll();
		
		if(buffer == null)
			return;
		
		try
		{
			this.socket.getOutputStream().write(buffer, 0, buffer.length);
			this.socket.getOutputStream().flush();
			this.lastSendTime = System.currentTimeMillis();
			this.writtenBytes += buffer.length;
			this.writtenMessages++;
			
		}
		catch(IOException e)
		{
			if(this.isActive)
			{
				if(listenter != null)
					listenter.onChannelError(SGNetError.FAIL, this);
				if(this.handler != null)
					this.handler.onError(SGNetError.FAIL, this);
			}
			
			e.printStackTrace();
			
			return;
		}
		
		if(this.queueSend.isEmpty() && this.isActive)//通知listenner或者handler，
		{									//只有列表中没有可传递缓存后才通知，否则等到列表最后一个发送完毕后再通知
			if(listenter != null)
				listenter.onChannelSend(SGNetError.SUCCESS, this);
			if(this.handler != null) 
				this.handler.onSend(SGNetError.SUCCESS, this);
		}
	}

	@Override
	void recv0(SGNetServiceListenter listenter)
	{
		boolean bSuccess = true;
		
		synchronized (this)
		{
			// Reading is paused while the socket is unconnected or noticeLen is 0.
			if(!this.socket.isConnected() || this.noticeLen == 0)
				return;
		}
		
		
		try {
			// With nothing buffered, the one-byte read below still sees the end of stream, or
			// times out.
			int canRecvCount = Math.max(this.socket.getInputStream().available(), 1);
			
			// A result of -1 means the peer closed the stream.
			int len = this.socket.getInputStream().read(
										this.recvBuf, this.startpos, 1);
			
			if(len < 0)
			{
				bSuccess = false;
			}
			else
			{
				this.readBytes += len;
				this.startpos += len;
				// canRecvCount now counts bytes still expected after the first one; with
				// available() at 10, 1 byte is read here and 9 remain.
				canRecvCount--;
				
				// Grown when the rest would fill the buffer, so one byte stays free for the next
				// pass's first read.
				if(canRecvCount >= this.recvBuflen - this.startpos)
				{
					// Example: startpos 131070 and canRecvCount 5, so 5 >= 2 and the new length is
					// 131070 + 5 + 1 = 131076.
					byte[] temp = new byte[this.startpos + canRecvCount + 1];
					System.arraycopy(this.recvBuf, 0, temp, 0, this.startpos);
					this.recvBuf = temp;
					this.recvBuflen = this.startpos + canRecvCount + 1;
				}
				
				// When available() was 0, canRecvCount is now 0 and this read returns 0 at once.
				// It may also return fewer bytes than asked for.
				len = this.socket.getInputStream().read(
						this.recvBuf, this.startpos, canRecvCount);
				
				
				if(len < 0)
				{
					bSuccess = false;
				}
				else
				{
					this.readBytes += len;
					this.startpos += len;
					this.lastRecvTime = System.currentTimeMillis();
				}
			}
		}
		catch(SocketTimeoutException e)
		{
			// This also catches a timeout on the second read, in which case the first byte stays
			// buffered in startpos.
			return;//没有可读数据
		}
		catch(Exception e)
		{
			bSuccess = false;
		}
		
		if(!bSuccess && this.isActive)
		{
			// Reported once: nothing more is read until postReceive is called again.
			this.setNoticeLen(0);
			if(listenter != null)
				listenter.onChannelError(SGNetError.FAIL, this);
			if(this.handler != null)
				this.handler.onError(SGNetError.FAIL, this);
		}
		
		
		// Example: startpos 100 and noticeLen 40, with the listener returning 40 and the handler
		// 0. procsize is 40, the remaining 60 bytes move to the front, and the loop runs again
		// since 60 >= 40.
		while(bSuccess && this.isActive)
		{
			synchronized (this)
			{
				if(this.startpos < this.noticeLen || this.noticeLen == 0)
					break;
			}
			
			int procsize = 0;
			 
			if(listenter != null)
				procsize = listenter.onChannelRecv(SGNetError.SUCCESS, this, 
												this.recvBuf, this.startpos);
			if(this.handler != null)
			{
				int procsize0 = this.handler.onReceive(SGNetError.SUCCESS, this, 
						this.recvBuf, this.startpos);
				procsize = Math.max(procsize0, procsize);
			}
			
			// When neither callback consumed anything, the bytes wait for more data on a later
			// pass.
			if(procsize == 0)
				break;
			
			this.readMessages++;
			
			this.startpos -= procsize; 
			
			// Once a grown buffer has been emptied, it drops back to the 131072-byte default.
			if(this.startpos == 0 && this.recvBuflen > 
						131072) 
			{
				this.recvBuf = null;
				this.recvBuf = new byte[131072];
				this.recvBuflen = 131072;
			}
			else
			{
			
				System.arraycopy(this.recvBuf, procsize, 
								this.recvBuf, 0, this.startpos);
			}
		}
		
		
	}
	

	@Override
	int sendTo0(byte[] buf, int offset, int len, SocketAddress target)
	{
		//Tcp 不支持该函数
		SGAssert.isFalse(true);
		return -1;
	}

	@Override
	public boolean close0()
	{
		// Returns true only when this call closed the socket; an already closed socket gives
		// false.
		if(!this.socket.isClosed())
		{
			try {
				this.socket.close();
			} catch (IOException e) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	@Override
	public String toString()
	{
		return socket.toString();
	}

	@Override
	public int getReceiveBufferSize() 
	{
		try {
			// The buffer-size getters return 0 when the socket reports a SocketException.
			return socket.getReceiveBufferSize();
		} catch (SocketException e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public int getSendBufferSize() {
		try {
			return socket.getSendBufferSize();
		} catch (SocketException e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public void setReceiveBufferSize(int size) {
		try {
			socket.setReceiveBufferSize(size);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setSendBufferSize(int size) {
		try {
			socket.setSendBufferSize(size);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
}
