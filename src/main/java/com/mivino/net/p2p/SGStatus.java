/*
 * Base for transports and channels. It holds the current status, starting at CHANNEL_INIT, and
 * logs each change as who, old status and new status through the common trace helper.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGChannelStatus;

/**
 * Status of a transport or a channel, with the P2P trace output.
 */
public class SGStatus {
	public SGChannelStatus m_eStatus = SGChannelStatus.CHANNEL_INIT;

	public void SetStatus(String strWho, SGChannelStatus eStatus) {
		myprintf("{0} {1} -> {2}\n", strWho, SGP2PCommonMethod.LookupChannelStatus(m_eStatus), SGP2PCommonMethod.LookupChannelStatus(eStatus));
		m_eStatus = eStatus;
	}

	public void myprintf(String format, Object... argList) {
		SGP2PCommonMethod.myprintf(format, argList);
	}

	public void mytrace(String expr, String filename, int lineNumber) {
		SGP2PCommonMethod.mytrace(expr, filename, lineNumber);
	}
}
