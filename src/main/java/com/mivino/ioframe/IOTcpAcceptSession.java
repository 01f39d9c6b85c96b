package com.mivino.ioframe;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

/**
 * A listening TCP socket, bound here; listen() registers it for OP_ACCEPT. Accepted sessions get
 * its handler.
 */
final class IOTcpAcceptSession extends IOTcpSession {
	
	IOTcpAcceptSession(IOAbstractService service, int idSession, IOHandler handler, InetSocketAddress local) throws IOException {
		super(service, idSession, handler, ServerSocketChannel.open().bind(local));
	}
}
