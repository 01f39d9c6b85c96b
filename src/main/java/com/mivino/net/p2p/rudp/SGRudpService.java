package com.mivino.net.p2p.rudp;

import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;

/**
 * A reliable-UDP service that owns no socket: datagrams leave through the listener's sendTo and
 * come in through onRecvFrom.
 */
public interface SGRudpService {

	boolean start();

	boolean stop();

	SGRudpSession createConnect();

	boolean dispose(SGRudpSession session);

	void onRecvFrom(SGRudpAddrT address, byte[] buffer, int offset, int len);

	boolean setListenter(SGRudpServiceListenter listenter);

	boolean isActive();
}
