package com.mivino.net.p2p;

import com.mivino.ioframe.IOService;

import java.net.SocketAddress;

/**
 * P2P 服务接口
 */
public interface SGP2PService {

	/**
	 * 启动服务
	 * @param IoService      IO 服务，为 null 时自建
	 * @param localUser      本地用户名
	 * @param LocalUdpPort   本地 UDP 端口，0 表示任意
	 * @param LocalTcpPort   本地 TCP 端口
	 */
	public boolean start(IOService IoService, String localUser, int LocalUdpPort, int LocalTcpPort);

	public boolean stop();

	public SGP2PSession createConnect();

	public boolean dispose(SGP2PSession session);

	public SocketAddress getGatewayAddress();

	/**
	 * 本地网络信息，由应用转交给对端的 SetRemoteNetInfo
	 */
	public byte[] getLocalNetInfo(String RemoteUser, int ChannelId);

	public void remoteUserOffline(String remoteUser);

	public boolean setListenter(SGP2PServiceListenter listenter);

	public boolean setProbeGatewayAddressParam(SocketAddress serverAddress);

	public boolean setProbeGatewayAddressParam(String serverIp, int udpPort);
}
