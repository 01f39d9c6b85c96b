package com.mivino.net.p2p;

import com.mivino.net.SGNetError;

/**
 * P2P 事件句柄接口
 */
public interface SGP2PHandler {
	
	/**
	 * 点对点连接完成
	 * @param error	        错误码
	 * @param session		会话对象
	 */
	public void onConnect(SGNetError error, SGP2PSession session);

	/**
	 * 数据接收完成消息
	 * @param error	        错误码
	 * @param session		会话对象
	 * @param data          数据缓冲区对象
	 * @param size          接收到的数据大小
	 */
	public int onReceive(SGNetError error, SGP2PSession session, byte[] data, int size);

	/**
	 * 数据发送完成消息
	 * @param error	        错误码
	 * @param session		会话对象
	 */
	public void onSend(SGNetError error, SGP2PSession session);
	
	/**
	 * session连接异常
	 * @param error	        错误码
	 * @param session		会话对象
	 */
	public void onError(SGNetError error, SGP2PSession session);
	
	/**
	 * 定时器消息
	 * @param session    会话对象
	 * @param iTimerID   定时器ID
	 * @param pVoid      额外数据
	 */
	public void onTimer(SGP2PSession session, int iTimerID, Object pVoid);

	/**
	 * 未收到包事件
	 * @param error	        错误码
	 * @param session		会话对象
	 */
	public void onUnrecvTimer(SGNetError error, SGP2PSession session);

	/**
	 * 未发包事件
	 * @param error	        错误码
	 * @param session		会话对象
	 */
	public void onUnsendTimer(SGNetError error, SGP2PSession session);
}
