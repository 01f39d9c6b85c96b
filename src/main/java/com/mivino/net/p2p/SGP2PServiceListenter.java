package com.mivino.net.p2p;

import com.mivino.ioframe.IOError;
import com.mivino.net.p2p.structs.SGP2PStatus;

/**
 * P2P 服务事件接口
 */
public interface SGP2PServiceListenter {

	// 通道连接完成
	public void onP2PConnect(IOError error, String remoteUser, int channelId, SGP2PSession session);

	// 通道异常
	public void onP2PError(IOError error, String remoteUser, int channelId, SGP2PSession session);

	// 数据接收完成，返回已处理的字节数
	public int onP2PReceive(IOError error, String remoteUser, int channelId, SGP2PSession session, byte[] buffer, int offset, int len);

	// 数据发送完成
	public void onP2PSend(IOError error, String remoteUser, int channelId, SGP2PSession session);

	// 定时器消息
	public void onP2PTimer(String remoteUser, int channelId, SGP2PSession session, int event, Object data);

	// 未收到包事件
	public void onP2PUnrecvTimer(IOError error, String remoteUser, int channelId, SGP2PSession session);

	// 未发包事件
	public void onP2PUnsendTimer(IOError error, String remoteUser, int channelId, SGP2PSession session);

	// 连接进度
	public void onProgress(String remoteUser, SGP2PStatus status);
}
