/*
 * Runs one reliable-UDP connection on top of a datagram session. Outgoing messages are either sent
 * once as a bare datagram, or split into 512-byte numbered packages that are queued in sendCtrl
 * and then sent, paced and resent by udpSend until acknowledged. Incoming frames enter through
 * processReceiveBuffer, which routes connect responses, acks and data by the command word at byte
 * offset 4. Data packages are stored by id in recvCtrl, tracked by modifyPackageIdArray, acked by
 * sendAckPackage and handed on in order by processHasReadyData, which also reassembles
 * multi-package messages. The client handshake runs sendUdpPingRequest, then processPingResponse
 * (which queues a 259 connect request), then processConnectResponse; the accepting side answers
 * through processConnectRequest. Package ids run up to 4294967040 and then wrap to 255, and both
 * processHasReadyData and modifyPackageIdArray apply that wrap.
 */
package com.mivino.ioframe;

import static com.mivino.net.SGAbstractNetRudpSession.getMask;
import static com.mivino.net.SGAbstractNetRudpSession.setMask;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGUByte;
import com.mivino.net.SGAbstractNetRudpSession.FixedHead;
import com.mivino.net.SGAbstractNetRudpSession.UdpPackage;
import com.mivino.net.SGAbstractNetRudpSession.UdpRecvControl;
import com.mivino.net.SGAbstractNetRudpSession.UdpSendControl;
import com.mivino.util.SGAssert;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.UUID;

/**
 * A session is created either by a connecting client, which drives the ping and connect handshake,
 * or by an acceptor; the isAccpetorSessionCreate flag records which.
 */
final class IORudpConnectorSession extends IORudpSession {
	/**
	 * Gates the System.out trace lines in the send, ack and delivery paths; because it is a
	 * compile-time constant, setting it to false removes them entirely.
	 */
	private static final boolean LOG_INFO = true;

	/**
	 * Holds the outgoing packages in send order with ascending pkgId, plus pacing state:
	 * last_send_pos, the in-flight count diff_wait_count, resend_wait_time and the delay averages.
	 */
	final UdpSendControl sendCtrl = new UdpSendControl();
	/**
	 * Holds received packages keyed by pkgId, the watermarks last_preocess_id (delivered) and
	 * last_inorder_id (received without gaps), and the sorted out-of-order ids in large_pkg_array,
	 * whose slots from index 17 onward hold each id's age.
	 */
	final UdpRecvControl recvCtrl = new UdpRecvControl();
	/**
	 * Every frame is written to this datagram session through sendTo, and the address and
	 * buffer-size calls delegate to it.
	 */
	final IOSession udpSession;
	IORudpAcceptorSession acceptorSession = null;
	/**
	 * processPingResponse casts this to InetSocketAddress and may replace it with the same host on
	 * a new port.
	 */
	SocketAddress remoteAddress = null;
	long connectTimeout = 25 * 720L;		//连接的超时时间
	long connectFirstSendTime = 0;		//第一次发送数据包的时间
	long connectLastSendTime = 0;		//最后一次发送数据包的时间
	/**
	 * Milliseconds a reliable package may stay unacknowledged after its first send before udpSend
	 * returns -1; one eighth of it also caps the resend interval. The default 25*720 is 18000 ms,
	 * and processConnectResponse overwrites it with the peer's value.
	 */
	long breakTime = 25 * 720L;		//发送数据包超过这个时间，就直接判定是掉线了
	/**
	 * The peer's connection id stays 0 until a connect response sets it, and processAckPackage
	 * skips its id check while it is 0.
	 */
	int remoteConnId = 0;							//对方的connId
	short channelType;
	boolean isAccpetorSessionCreate = false;
	/**
	 * A random UUID without its four hyphens gives 32 hex characters, so its ASCII bytes exactly
	 * fill the 32-byte key field that sendAckPackage writes when no connection ids are in use.
	 */
	String keyString;

	public IORudpConnectorSession(IOAbstractService service, int idSession, IOHandler handler, IOSession udpSession, boolean isAccpetorSessionCreate) {
		super(service, idSession, handler);
		this.udpSession = udpSession;
		this.isAccpetorSessionCreate = isAccpetorSessionCreate;
		this.keyString = UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * With isArrived false, the message goes out at once as one self-contained datagram. Otherwise
	 * the packages are only queued for udpSend, and true is returned before anything reaches the
	 * wire.
	 */
	public boolean send0(int cmd, byte[] buf, int offset, int len, boolean isArrived) {
		if(!isArrived) {				//如果该数据包是不可达(没有再由rudp来重传)
			// Keeps the payload plus header under 2048 bytes: len 1984 is rejected and len 1983 is
			// accepted.
			if((len + 64) >= 2048) {
				return false;
			}

			SGMemoryStream os = new SGMemoryStream();
			os.init();
			os.writeUByte((short) 255);
			os.writeUShort(0);
			os.writeBool(false);
			os.writeUShort(cmd);
			os.writeUShort(len);
			os.writeBool(true);
			os.writeInt(idIoSession);				//用idSession 代替  key， 产生key又要时间
			os.writeInt(remoteConnId);
			// getAckPackage returns null for this all-ones id, so a peer using the same logic
			// sends no ack for this datagram.
			os.writeUInt(4294967295L);
			os.writeInt(6);
			os.writeUShort(1);

			if(len > 0)
				os.writeBytes(buf, offset, len);
			///计算包的长度,从后面计算起，不包括第一个字节（0xff) 以及包长度unsigned short
			SGByteStream.writeUShort(os.getData(), os.getOffset() + 1, os.tell());
			lastSendTime = System.currentTimeMillis();

			if(udpSession.sendTo(remoteAddress, os.getData(), os.getOffset(), os.tell()) != -1) {
				return true;
			}

			return false;
		} else {			//如果是可达的(即需要由数据包的重传机制来发送数据)
			// Takes the ceiling of len/512 with a minimum of one: len 1300 gives 3 packages (512,
			// 512 and 276 bytes), len 1024 gives 2, and len 0 gives one empty package.
			int pkgCount = (len % 512 == 0 && len > 0) ? (len/512):(len/512 + 1);

			for(int i=0; i<pkgCount; i++) {
				UdpPackage udpPkg = new UdpPackage();
				udpPkg.isUsedConnId = true;
				udpPkg.localConnId = idIoSession;
				udpPkg.remoteConnId = this.remoteConnId;
				// Mask bit 1 asks the receiver for an ack, since getAckPackage returns null
				// without it; bits 2 and 3 mark the first and last piece of the message.
				udpPkg.mask = setMask(udpPkg.mask, 1, true);
				udpPkg.mask = setMask(udpPkg.mask, 2, i == 0);
				udpPkg.mask = setMask(udpPkg.mask, 3, i == pkgCount-1);
				udpPkg.isMore = false;
				udpPkg.cmd = cmd;
				udpPkg.pkgCount = pkgCount;
				// Consecutive ids let processHasReadyData find the pieces at minPkgId+i when it
				// reassembles the message.
				udpPkg.pkgId = getPkgSequence();
				udpPkg.buffer = new byte[i == pkgCount-1 ? (len - i * 512) : 512];
				System.arraycopy(buf, offset+i*512, udpPkg.buffer, 0, udpPkg.buffer.length);
				sendCtrl.lstSendBuffer.addLast(udpPkg);
			}
		}
		return true;
	}

	/**
	 * Hands received data to onHandleData in package-id order, starting after last_preocess_id and
	 * stopping at the first gap. It returns false only when a multi-package message has waited 20
	 * s or more without all its pieces.
	 */
	@Override
	boolean processHasReadyData() {
		boolean ret = true;
		// count is decremented for each removed package, so the loop ends once the map is drained.
		int count = recvCtrl.mapRecvBuffer.size();
		while(count > 0) {
			long waitingprocessPkgId = recvCtrl.last_preocess_id + 1;
			SGAssert.isTrue(waitingprocessPkgId <= 4294967040L);
			UdpPackage udpPkg = recvCtrl.mapRecvBuffer.get(waitingprocessPkgId);
			if(udpPkg == null)
				break;

			int cmd = udpPkg.cmd;
			int i, len, pkgCount = udpPkg.pkgCount;

			///如果是单个包，则有包就处理
			if(pkgCount == 1) {
				// At the top id 4294967040 the sequence wraps; setting 254 makes the next expected
				// id 255.
				if(recvCtrl.last_preocess_id == 4294967040L) {
					recvCtrl.last_preocess_id = 254L;
				} else {
					recvCtrl.last_preocess_id = waitingprocessPkgId;
				}

				--count;
				recvCtrl.mapRecvBuffer.remove(waitingprocessPkgId);
				if(LOG_INFO)
					System.out.println("LOG_INFO processHasReadyData:cmd=" + cmd);
				getRudpService().onHandleData(this, cmd, udpPkg.buffer);
				continue;
			}

			///多个包则包完全到来后，才处理
			long key  = 0, minPkgId = waitingprocessPkgId;
			len = 0;
			boolean dataReady = true;						//初始化为所有的包都已经到来

			// Starts the 20 s assembly timer on the first attempt; the timer is cleared once the
			// message is complete.
			if(recvCtrl.waiting_exec_time == 0) {
				recvCtrl.waiting_exec_time = System.currentTimeMillis();
			}
			for(i=0; i<pkgCount; i++) {
				// Computes the wrap-aware id of piece i: with minPkgId 4294967039 and three pieces
				// the keys are 4294967039, 4294967040, and then 4294967041-4294967040-1+255 = 255.
				key = ((minPkgId + i) > 4294967040L) ? (minPkgId + i - 4294967040L - 1 + 255L) : (minPkgId + i);
				if((udpPkg = recvCtrl.mapRecvBuffer.get(key)) == null) {
					dataReady = false;
					break;
				}
				len += udpPkg.buffer.length;
			}

			///等待的包还没有全部到来
			if(!dataReady) {
				///如果等待超过限定的时间还没有到全，则连接出错啊!
				if(recvCtrl.waiting_exec_time != 0 && System.currentTimeMillis() - recvCtrl.waiting_exec_time >= 20000) {			//20s没有到全包
					ret = false;
				}

				// Returns without touching later packages, because delivery has to stay in order
				// behind the incomplete message.
				return ret;
			}

			///如果等待完全到，则进行处理
			recvCtrl.waiting_exec_time = 0;
			byte[] buffer = new byte[len];

			len = 0;
			///按照从前到后排序
			for(i=0; i<pkgCount; i++) {
				key = ((minPkgId + i) > 4294967040L) ? (minPkgId + i - 4294967040L - 1 + 255L) : (minPkgId + i);
				udpPkg = recvCtrl.mapRecvBuffer.remove(key);

				System.arraycopy(udpPkg.buffer, 0, buffer, len, udpPkg.buffer.length);
				len += udpPkg.buffer.length;
				--count;
			}
			// Moves the watermark to the last piece, mapping the top id to 254 so that the next
			// expected id is 255.
			recvCtrl.last_preocess_id = (key == 4294967040L) ? 254L:key;

			if(LOG_INFO)
				System.out.println("LOG_INFO processHasReadyData:cmd=" + cmd);

			getRudpService().onHandleData(this, cmd, buffer);
		}
		return ret;
	}

	/**
	 * The first byte is read unsigned, so only a 0xff marker is accepted and anything else trips
	 * the assertion. The 6-byte minimum ensures the command ushort at offset 4, after the marker,
	 * length ushort and isMore flag, can be read.
	 */
	@Override
	boolean processReceiveBuffer(ReceiverBuffer recvBuffer) {
		SGUByte cmd = new SGUByte(recvBuffer.buffer[0]);
		int subcmd;
		//首先判断是否是UDP层使用的命令
		switch(cmd.valueOfUByte()) {
		case 255://0xff
			if(recvBuffer.buffer.length < 6)
				return false;
			subcmd = SGByteStream.readUShort(recvBuffer.buffer, 4);
			switch(subcmd) {
			case 260:
				return processConnectResponse(recvBuffer);
			// 260 is the connect response and 256 is an ack; any other command is handled as a
			// data package.
			case 256:
				return processAckPackage(recvBuffer);
			default:
				return processUdpData(recvBuffer);
			}
		default:
			SGAssert.isFalse(true);
			return false;
		}
	}

	/**
	 * Runs one udpSend pass. A result of -1 means some package outlived breakTime, and it is
	 * reported here as false.
	 */
	@Override
	boolean processSendBuffer() {
		if(udpSend() != -1) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Discards every queued outgoing package and every undelivered received one.
	 */
	@Override
	void close0() {
		sendCtrl.lstSendBuffer.clear();
		recvCtrl.mapRecvBuffer.clear();
	}

	@Override
	public SocketAddress getLocalAddress() {
		return udpSession.getLocalAddress();
	}
	
	@Override
	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}
	
	@Override
	public int getReceiveBufferSize() {
		if (udpSession != null) {
			return udpSession.getReceiveBufferSize();
		}
		return 0;
	}

	@Override
	public int getSendBufferSize() {
		if (udpSession != null) {
			return udpSession.getSendBufferSize();
		}
		return 0;
	}

	@Override
	public void setReceiveBufferSize(int size) {
		if (udpSession != null) {
			udpSession.setReceiveBufferSize(size);
		}
	}

	@Override
	public void setSendBufferSize(int size) {
		if (udpSession != null) {
			udpSession.setSendBufferSize(size);
		}
	}

	/**
	 * 发送连接的请求包数据
	 */
	public boolean sendUdpPingRequest() {
		// The ping frame is 162, 255, this udp session's id and this session's id;
		// processPingResponse expects the peer to echo both ids, followed by a port.
		SGMemoryStream os = new SGMemoryStream();
		os.init();

		os.writeUByte((short) 162);
		os.writeUByte((short) 255);
		os.writeInt(udpSession.getID());
		os.writeInt(idIoSession);

		lastSendTime = System.currentTimeMillis();
		return udpSession.sendTo(remoteAddress, os.getData(), os.getOffset(), os.tell()) != -1;
	}

	/**
	 * Acceptor side: queues a 260 response whose 16-byte body holds the peer's id, this session's
	 * id, 2000 and breakTime, the layout processConnectResponse reads. It then acks the peer's 259
	 * request by key, because no connection ids are shared yet.
	 */
	public void processConnectRequest(int mask, long pkgId, int len, byte[] key) {
		SGAssert.isTrue(isAccpetorSessionCreate);
		UdpPackage udpPkg = new UdpPackage();
		udpPkg.isUsedConnId = true;
		udpPkg.localConnId = getID();
		udpPkg.remoteConnId = remoteConnId;
		udpPkg.mask = setMask(udpPkg.mask, 1, true);
		udpPkg.mask = setMask(udpPkg.mask, 2, true);
		udpPkg.mask = setMask(udpPkg.mask, 3, true);
		udpPkg.isMore = false;
		udpPkg.cmd = 260;
		udpPkg.pkgCount = 1;
		udpPkg.pkgId = getPkgSequence();

		//16byte连接的应答数据
		udpPkg.buffer = new byte[16];
		SGByteStream.writeInt(udpPkg.buffer, 0, this.remoteConnId);				//remote
		SGByteStream.writeInt(udpPkg.buffer, 4, getID());						//local
		SGByteStream.writeInt(udpPkg.buffer, 8, 2000);						//超时的时间的设置
		SGByteStream.writeInt(udpPkg.buffer, 12, (int)breakTime);						//超时的时间的设置
		sendCtrl.lstSendBuffer.addLast(udpPkg);
		// Marks the request's id as processed, so processUdpData drops data packages with lower or
		// equal ids as duplicates.
		if(recvCtrl.last_preocess_id < pkgId)
			recvCtrl.last_preocess_id = pkgId;
		recvCtrl.last_inorder_id = recvCtrl.last_preocess_id;
		sendAckPackage(259, mask, pkgId, len, 1, false, key, false);
	}

	/**
	 * Client side: validates the 260 response, takes the peer's connection id and break time, acks
	 * the response and reports onConnectSuccess.
	 */
	private boolean processConnectResponse(ReceiverBuffer recvBuffer) {
		if(LOG_INFO)
			System.out.println("processConnectResponse");
		// Parsing starts after the 0xff marker at byte 0.
		SGByteStream os = new SGByteStream(recvBuffer.buffer, 1, recvBuffer.buffer.length - 1, true);
		FixedHead fixedHead = new FixedHead();
		if(!readFixedHead(os, fixedHead))
			return false;

		// The length the sender wrote must equal the datagram size, which rejects truncated or
		// padded frames.
		if(fixedHead.pdulen != recvBuffer.buffer.length)
			return false;
		SGAssert.isTrue(fixedHead.pkgCnt == 1);
		if(os.getUnusedBufSize() < 16)
			return false;

		// The body order mirrors processConnectRequest: this session's id as the peer knows it,
		// the peer's id, a uint that is read and discarded, and then the break time.
		int localConnId = os.readInt();
		remoteConnId = os.readInt();
		SGAssert.isTrue(this.getID() == localConnId);
		os.readUInt();
		breakTime = os.readUInt();
		if(recvCtrl.last_preocess_id < fixedHead.pkgId)
			recvCtrl.last_preocess_id = fixedHead.pkgId;
		recvCtrl.last_inorder_id = recvCtrl.last_preocess_id;

		sendAckPackage(fixedHead.cmd, fixedHead.mask, fixedHead.pkgId, fixedHead.len, fixedHead.pkgCnt, true, null, false);
		getRudpService().onConnectSuccess(this);
		return true;
	}

	/**
	 * Builds a command-256 frame that echoes the acked package's pkgId, mask, count and original
	 * cmd, followed by the cumulative summary when getAckPackage prepared one. Nothing is sent
	 * when getAckPackage returns null.
	 */
	private void sendAckPackage(int cmd, int mask, long pkgId, int recvlen, int pkgCnt, boolean isUsedConnId, byte[] key, boolean hasModifyPkgId) {
		AckPackage ack = getAckPackage(cmd, mask, pkgId, hasModifyPkgId);
		if(ack == null)	//没有返回的包就说明可以不返回
			return;

		SGMemoryStream os = new SGMemoryStream();
		os.init();
		os.writeUByte((short) 255);
		// This is the length placeholder, back-filled with os.tell() just before sending.
		os.skip(2);		//占位
		os.writeBool(false);
		os.writeUShort(256);
		os.writeUShort(recvlen);
		os.writeBool(isUsedConnId);
		if(isUsedConnId) {
			os.writeInt(getID());
			os.writeInt(remoteConnId);
		}
		else {
			// Without connection ids the peer is identified by its 32-byte key, so key must hold
			// at least 32 bytes here.
			os.writeBytes(key, 0, 32);
		}
		os.writeUInt(pkgId);

		os.writeInt(mask);
		os.writeUShort(pkgCnt);
		os.writeUShort(cmd);

		//开始写返回的包id
		os.writeUInt(ack.lastProcessId);
		// lastProcessId keeps its all-ones default when getAckPackage skipped the periodic
		// summary; the ack then names only pkgId, and processAckPackage removes just that package.
		if(ack.lastProcessId != 4294967295L) {
			os.writeBool(ack.storeByBits);
			if(ack.storeByBits == false) {
				os.writeUShort(ack.pkgArraySize);
				for(int i=0; i<ack.pkgArraySize; i++)
					os.writeUInt(ack.recvPkgIdArray[i]);
			}
			else {
				//如果是按位存储的
				os.writeUInt(ack.minPkgId);
				if(ack.minPkgId != 0) {
					os.writeUShort(ack.bitsArraySize);
					os.writeBytes(ack.bitsArray, 0, ack.bitsArraySize);
				}
			}
		}

		///计算包的长度,从后面计算起，不包括第一个字节（0xff) 以及包长度unsigned short
		SGByteStream.writeUShort(os.getData(), os.getOffset() + 1, os.tell());
		udpSession.sendTo(remoteAddress, os.getData(), os.getOffset(), os.tell());
		lastSendTime = System.currentTimeMillis();
	}

	/**
	 * Returns null for acks, for packages without mask bit 1 and for the all-ones id; in every
	 * other case it returns an AckPackage. The cumulative summary is filled in only on every
	 * fourth counted ack, or when 400 ms have passed since the last summary.
	 */
	private AckPackage getAckPackage(int cmd, int mask, long pkgId, boolean hasModifyPkgId) {
		if(cmd == 256)		//对一个返回的包的ACK不进行ACK
			return null;
		if(getMask(mask, 1) == false)
			return null;

		if(pkgId == 4294967295L)
			return null;

		AckPackage ack = new AckPackage();

		// Duplicates that processUdpData acks also pass through here, so they advance the
		// every-fourth trigger as well.
		recvCtrl.ack_count++;
		if(hasModifyPkgId == false)
			modifyPackageIdArray(pkgId);

		///每累计4个包，或者比上次回馈超过400ms，则要回馈
		if(recvCtrl.ack_count % 4 == 0 ||
				System.currentTimeMillis() - recvCtrl.last_send_ack_time >= 20 * 20) {
			ack.lastProcessId = recvCtrl.last_inorder_id;
			// The bitmap form needs at least two out-of-order ids, ascending, spanning less than
			// 543. That keeps bitsArraySize within the 68-byte bitsArray: a span of 542 needs
			// (542+7)/8 = 68 bytes.
			ack.storeByBits = recvCtrl.large_pkg_count > 1;
			if(ack.storeByBits) {
				long firstPkgId = recvCtrl.large_pkg_array[0];
				long lastPkgId = recvCtrl.large_pkg_array[recvCtrl.large_pkg_count-1];
				if(lastPkgId <= firstPkgId || lastPkgId - firstPkgId >= 543L) {
					ack.storeByBits = false;
				}
			}
			if(ack.storeByBits)
				array2Bits(ack);
			else {
				ack.pkgArraySize = recvCtrl.large_pkg_count;
				System.arraycopy(recvCtrl.large_pkg_array, 0, ack.recvPkgIdArray, 0, recvCtrl.large_pkg_count);
			}
			recvCtrl.last_send_ack_time = System.currentTimeMillis();
		}
		return ack;
	}


	/**
	 * Encodes the sorted ids as minPkgId plus a bitmap in which id minPkgId+d sets bit 7-((d-1)%8)
	 * of byte (d-1)/8. For example, ids 100, 103 and 110 give minPkgId 100 and two bytes, 0x20 and
	 * 0x40.
	 */
	private void array2Bits(AckPackage ack) {
		int arraySize = recvCtrl.large_pkg_count;
		long[] storeArray = recvCtrl.large_pkg_array;
		int arIndex, index;

		if(arraySize <= 1) {
			ack.bitsArraySize = 0;
			if(arraySize <= 0)
				ack.minPkgId = 0;
			else
				ack.minPkgId = storeArray[0];
			return;
		}

		ack.minPkgId = storeArray[0];
		ack.bitsArraySize = (int)((storeArray[arraySize - 1] - storeArray[0] + 8 - 1)/8);
		Arrays.fill(ack.bitsArray, 0, ack.bitsArraySize, (byte)0);

		///执行按位来进行存储
		for(index=1; index<arraySize; index++) {
			int delta = (int)(storeArray[index] - storeArray[0]);
			arIndex = (delta-1)/8;
			ack.bitsArray[arIndex] = (byte)(ack.bitsArray[arIndex]|(1 << 8 - ((delta-1)%8) - 1));
		}
	}

	///按位来进行存储的包转转为数组
	private void bits2Array(AckPackage ack) {
		// Reverses array2Bits: it emits minPkgId first, then minPkgId + 8*index + (8-k) for each
		// set bit k scanned from the high bit, so 0x20 in byte 0 yields minPkgId+3. Output stops
		// at the 17-entry capacity, and a zero minPkgId or an empty bitmap yields no ids.
		int index, k;
		ack.pkgArraySize = 0;
		if(ack.minPkgId == 0 || ack.bitsArraySize == 0) {
			return;
		}
		//此处再加上数组的第一个数值
		ack.recvPkgIdArray[ack.pkgArraySize++] = ack.minPkgId;
		for(index=0; index<ack.bitsArraySize; index++) {
			for(k=7; k>=0; k--) {
				if(((ack.bitsArray[index]&(1 << k))>>>k) == 1) {
					if(ack.pkgArraySize >= ack.recvPkgIdArray.length)
						return;
					ack.recvPkgIdArray[ack.pkgArraySize ++] = ack.minPkgId + 8 * index + (8-k);
				}
			}
		}
	}

	/**
	 * Ages and trims large_pkg_array, moves last_inorder_id past every id that is now contiguous,
	 * and inserts newPkgId in ascending order if it is still ahead of that watermark. Slots 0..16
	 * hold ids, and slot i+17 counts the calls that entry i has survived, starting at 1.
	 */
	private void modifyPackageIdArray(long newPkgId) {
		int index, count = 0;
		int deleteElemIndex;

		///首先从PackageIdArray中移除已经ACK过远的包，仅保留16个
		for(deleteElemIndex=0; deleteElemIndex<recvCtrl.large_pkg_count; deleteElemIndex++) {
			// Finds the first entry older than 16 calls; at most one entry is removed per call.
			if(recvCtrl.large_pkg_array[deleteElemIndex + 17] > 16L) {
				break;
			}
		}

		for(index=deleteElemIndex; index<recvCtrl.large_pkg_count-1; index++) {
			recvCtrl.large_pkg_array[index] = recvCtrl.large_pkg_array[index + 1];
			recvCtrl.large_pkg_array[index + 17] = recvCtrl.large_pkg_array[index + 1 + 17];
		}
		if(deleteElemIndex < recvCtrl.large_pkg_count)
			recvCtrl.large_pkg_count--;

		///找到最后一个有序的才停止，程序也可以进行业务处理
		count = 0;
		// Advances while the next id is the front unconsumed array entry, equals the new id, or is
		// already stored in mapRecvBuffer. Example: watermark 10, array [13], map holding 12 and
		// new id 11 move the watermark to 13 and consume the 13 entry.
		while(true) {
			long newInorderId = recvCtrl.last_inorder_id + 1;
			if(newInorderId > 4294967040L)							///这边有转折，如果到最大，则指向255
				newInorderId = 255L;

			boolean isFindFromPkgIdArray = false;
			if(count < recvCtrl.large_pkg_count && recvCtrl.large_pkg_array[count] == newInorderId) {
				isFindFromPkgIdArray = true;
			}

			if(isFindFromPkgIdArray || newPkgId == newInorderId			//发现新到来的包或则在数组中发现最新的一个PkgId
					|| recvCtrl.mapRecvBuffer.containsKey(newInorderId)) {	//在存储的数据包中去查找
				if(isFindFromPkgIdArray) {
					count++;
				}
				recvCtrl.last_inorder_id = newInorderId;
			}
			else {		///找不到，则按大到小放倒数组的中，如果找到，则不插入。
				break;
			}
		}

		// Drops the entries the watermark has passed, shifting ids and ages together.
		if(count > 0) {
			for(index=count; index<recvCtrl.large_pkg_count; index++) {
				recvCtrl.large_pkg_array[index - count] = recvCtrl.large_pkg_array[index];
				recvCtrl.large_pkg_array[index - count + 17] = recvCtrl.large_pkg_array[index + 17];
			}
			recvCtrl.large_pkg_count -= count;
		}

		// Aging runs before insertion, so a new entry starts at exactly 1.
		for(index=0; index<recvCtrl.large_pkg_count; index++) {
			recvCtrl.large_pkg_array[index + 17]++;
		}

		// Searches from the largest id downward. A duplicate returns without inserting, and an id
		// smaller than every entry goes to index 0.
		if(newPkgId > recvCtrl.last_inorder_id) {
			int insertIndex = 0;
			///发现大的包，则插入到合适的位置
			for(index = recvCtrl.large_pkg_count-1; index >= 0; index--) {
				if(newPkgId == recvCtrl.large_pkg_array[index])		//在数组中发现已有的包id，退出
					return;
				else if(newPkgId > recvCtrl.large_pkg_array[index]) {
					insertIndex = index + 1;
					break;
				}
			}

			///把后面的数组往后移动
			for(index=recvCtrl.large_pkg_count;index > insertIndex;index--) {
				recvCtrl.large_pkg_array[index] = recvCtrl.large_pkg_array[index-1];
				recvCtrl.large_pkg_array[index+17] = recvCtrl.large_pkg_array[index-1+17];
			}

			///把新元素插入到数组
			recvCtrl.large_pkg_array[insertIndex] = newPkgId;
			recvCtrl.large_pkg_array[insertIndex + 17] = 1;
			recvCtrl.large_pkg_count++;
		}
	}

	/**
	 * Reads, after the fixed head, the original cmd and the cumulative lastProcessId. Unless that
	 * id is all-ones, it then reads either an explicit id list or a bitmap, which bits2Array turns
	 * into a list. Counts larger than the arrays return false before any reading, and the
	 * acknowledged packages are then released.
	 */
	private boolean processAckPackage(ReceiverBuffer recvBuffer) {
		SGByteStream os = new SGByteStream(recvBuffer.buffer, 1, recvBuffer.buffer.length - 1, true);
		FixedHead fixedHead = new FixedHead();
		if(!readFixedHead(os, fixedHead))
			return false;

		if(fixedHead.pdulen != recvBuffer.buffer.length) {
			return false;
		}

		///如果使用连接ID，则remoteConnId是由对方返回的连接ID发给本地的，所以应当与本地的ID相同
		if(fixedHead.isUsedConnId && remoteConnId != 0) {
			// The peer writes its own id into the local slot, so when ids are in use it must equal
			// remoteConnId once that is known.
			SGAssert.isTrue(fixedHead.localConnId == remoteConnId);
		}

		AckPackage ack = new AckPackage();

		///读取原始的CMD命令字
		int cmd = os.readUShort();
		if(LOG_INFO)
			System.out.println("LOG_INFO Recv Rudp Ack ori cmd:" + cmd + " session id:" + idIoSession);
		//读取最后一次的连续到来的包ID
		ack.lastProcessId = os.readUInt();

		if(ack.lastProcessId != 4294967295L) {
			ack.storeByBits = os.readBool();
			if(ack.storeByBits == false) {
				ack.pkgArraySize = os.readUShort();
				if(ack.pkgArraySize > ack.recvPkgIdArray.length)
					return false;

				for(int i=0; i<ack.pkgArraySize; i++) {
					ack.recvPkgIdArray[i] = os.readUInt();
				}
			}
			else {
				//读取按位来存储的包ID
				ack.minPkgId = os.readUInt();
				if(ack.minPkgId != 0) {
					ack.bitsArraySize = os.readUShort();
					if(ack.bitsArraySize > ack.bitsArray.length)
						return false;

					if(ack.bitsArraySize > 0) {
						for(int i=0; i<ack.bitsArraySize; i++)
							ack.bitsArray[i] = os.readByte();
					}
				}
				bits2Array(ack);
			}
		}

		removePackageFromSendBuffer(fixedHead.localConnId, fixedHead.pkgId, ack);
		return true;
	}

	/**
	 * The queue holds ascending ids, so removal first takes every package up to lastProcessId,
	 * then each listed id in a single forward scan, which needs the list ascending. Without a
	 * cumulative part, only the package equal to pkgId is removed. Statistics are updated
	 * afterwards, and udpSend is called at once to refill the window.
	 */
	private void removePackageFromSendBuffer(int localConnId, long pkgId, AckPackage ack) {
		if(sendCtrl.lstSendBuffer.size() == 0)
			return;

		int deletePkgCount = 0;
		ListIterator<UdpPackage> iter = sendCtrl.lstSendBuffer.listIterator();

		///从前面开始扫描
		if(ack.lastProcessId != 4294967295L) {
			while(iter.hasNext()) {
				UdpPackage udpPkg = iter.next();

				if(udpPkg.pkgId > ack.lastProcessId) {
					iter.previous();
					break;
				}

				//保持发包位置正确
				if(sendCtrl.last_send_pos >= iter.nextIndex()-1) {
					sendCtrl.last_send_pos--;
				}
				deletePkgCount ++;
				iter.remove();

				if(LOG_INFO)
					System.out.println("LOG_INFO remove RudpSend package 1:" + udpPkg.cmd + " session id:" + idIoSession);
				// firstSendTime equals lastSendTime only for a package that has not been resent,
				// so retransmissions stay out of the estimate. resend_wait_time is a 7/8 moving
				// average: 200 and a 120 ms round trip give (1400+120)/8 = 190.
				if(udpPkg.firstSendTime == udpPkg.lastSendTime) {
					sendCtrl.resend_wait_time = (7*sendCtrl.resend_wait_time + System.currentTimeMillis() - udpPkg.firstSendTime) / 8;
				}

			}

			// 再从前面到指定的包ID，开始删除已经处理过的包

			for(int i=0; i<ack.pkgArraySize; i++) {
				while(iter.hasNext()) {
					UdpPackage udpPkg = iter.next();

					if(udpPkg.pkgId > ack.recvPkgIdArray[i]) {
						iter.previous();
						break;
					}
					else if(udpPkg.pkgId != ack.recvPkgIdArray[i]) {
						// Ids below the current listed one are not acknowledged by it and stay in
						// the queue.
						continue;
					}

					//保持发包位置正确
					if(sendCtrl.last_send_pos >= iter.nextIndex()-1) {
						sendCtrl.last_send_pos--;
					}

					iter.remove();
					deletePkgCount ++;
					if(LOG_INFO)
						System.out.println("LOG_INFO remove RudpSend package 2:" + udpPkg.cmd + " session id:" + idIoSession);

					///计算统计的延时时间
					calcDelaytime(udpPkg);

					if(udpPkg.firstSendTime == udpPkg.lastSendTime) {
						sendCtrl.resend_wait_time = (7*sendCtrl.resend_wait_time + System.currentTimeMillis() - udpPkg.firstSendTime) / 8;
					}
					break;
				}
			}
		}
		else {
			while(iter.hasNext()) {
				UdpPackage udpPkg = iter.next();
				if(udpPkg.pkgId > pkgId) {
					break;
				}else if(udpPkg.pkgId == pkgId) {
					//保持发包位置正确
					if(sendCtrl.last_send_pos >= iter.nextIndex()-1) {
						sendCtrl.last_send_pos--;
					}
					deletePkgCount ++;
					iter.remove();
					if(LOG_INFO)
						System.out.println("LOG_INFO remove RudpSend package 3:" + udpPkg.cmd + " session id:" + idIoSession);

					///计算统计的延时时间
					calcDelaytime(udpPkg);

					if(udpPkg.firstSendTime == udpPkg.lastSendTime) {
						sendCtrl.resend_wait_time = (7*sendCtrl.resend_wait_time + System.currentTimeMillis() - udpPkg.firstSendTime) / 8;
					}
					break;
				}

			}
		}

		///统计被确认删除的包数
		sendCtrl.pkg_recv_all_count += deletePkgCount;
		// diff_wait_count counts first-sent packages not yet acknowledged; udpSend compares it
		// with avg_send_count to decide on blocking mode.
		sendCtrl.diff_wait_count -= deletePkgCount;

		///每隔2s 清空一次收发包的个数
		if(sendCtrl.last_adjust_time == 0) {
			sendCtrl.last_adjust_time = System.currentTimeMillis();
		}else if(System.currentTimeMillis() - sendCtrl.last_adjust_time > 2000) {
			sendCtrl.pkg_recv_all_count = 0;
			sendCtrl.pkg_send_all_count = 0;
			sendCtrl.pkg_send_all_count1 = 0;
			sendCtrl.last_adjust_time = System.currentTimeMillis();
		}

		// A result of -1 from udpSend means a package exceeded breakTime, so the connection is
		// reported as failed.
		if(udpSend() == -1) {
		    getRudpService().onConnectError(this);
		}
	}

	/**
	 * Tracks the delay from first send to ack as a 7/8 moving average, where 100 and 180 ms give
	 * (700+180)/8 = 110, along with the extremes. Because this is an else-if, a new minimum does
	 * not also test the maximum.
	 */
	private void calcDelaytime(UdpPackage udpPkg) {
		int delaytime = (int)(System.currentTimeMillis() - udpPkg.firstSendTime);
		sendCtrl.avg_delay_time = (7*sendCtrl.avg_delay_time + delaytime) / 8;
		if(sendCtrl.min_delay_time > delaytime) {
			sendCtrl.min_delay_time = delaytime;
		}else if(sendCtrl.max_delay_time < delaytime) {
			sendCtrl.max_delay_time = delaytime;
		}
	}

	/**
	 * Expects a 12-byte reply: the marker at byte 1, the two echoed ids and the port the peer saw.
	 * If either id differs from the udpSession parameter's id or this session's id, the reply is
	 * ignored. Otherwise a different port replaces the port of remoteAddress, channelStatus
	 * becomes 2, and a connect request is queued for the next udpSend.
	 */
	void processPingResponse(IOSession udpSession, byte[] buffer, int len, SocketAddress remote) {
		SGByteStream os = new SGByteStream(buffer, 1, len - 1, true);
		short f = os.readUByte();
		if(len == 12 && f == 255) {
			int udpSessionId = os.readInt();
			int rudpSessionId = os.readInt();

			int port = os.readUShort();
			if(udpSessionId != udpSession.getID() || rudpSessionId != idIoSession) {
				return;
			}

			if(port != ((InetSocketAddress)remoteAddress).getPort()) {
				///如果端口号不同，则改变远程的端口号为新的端口号
				///同时改变连接的地址的端口号
				String ip = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
				this.remoteAddress = new InetSocketAddress(ip, port);
			}
			channelStatus = 2;

			///实现服务器的地址转换
			sendUdpConnectRequest();
		}

	}

	/**
	 * Queues, without sending, a reliable 259 request with a 20-byte body: this session's id, then
	 * channelType at offset 4, with the rest left zero. It carries the key rather than connection
	 * ids, because the peer's id is not yet known.
	 */
	private void sendUdpConnectRequest() {
		UdpPackage udpPkg = new UdpPackage();
		udpPkg.isUsedConnId = false;
		udpPkg.mask = setMask(udpPkg.mask, 1, true);
		udpPkg.mask = setMask(udpPkg.mask, 2, true);
		udpPkg.mask = setMask(udpPkg.mask, 3, true);
		udpPkg.isMore = false;
		udpPkg.cmd = 259;
		udpPkg.pkgCount = 1;
		udpPkg.pkgId = getPkgSequence();

		///20byte连接的请求数据
		udpPkg.buffer = new byte[20];
		SGByteStream.writeInt(udpPkg.buffer, 0, getID());
		SGByteStream.writeShort(udpPkg.buffer, 4, channelType);
		try {
			udpPkg.key = this.keyString.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		sendCtrl.lstSendBuffer.addLast(udpPkg);
	}

	/**
	 * Stores a new data package, records its id, acks it and delivers whatever is now in order. A
	 * duplicate, meaning an id at or below last_preocess_id or one already stored, is only counted
	 * but is still acked.
	 */
	private boolean processUdpData(ReceiverBuffer recvBuffer) {
		SGByteStream os = new SGByteStream(recvBuffer.buffer, 1, recvBuffer.buffer.length - 1, true);
		FixedHead fixedHead = new FixedHead();
		if(!readFixedHead(os, fixedHead))
			return false;

		if(fixedHead.pdulen != recvBuffer.buffer.length)
			return false;

		///如果没有使用连接ID，则断开连接
		if(fixedHead.isUsedConnId == false)
			return false;

		// The sender writes its own id into the local slot, so it must match the id learned during
		// connect.
		SGAssert.isTrue(fixedHead.localConnId == remoteConnId);

		if(LOG_INFO)
			System.out.println("LOG_INFO recv pkgId:" + fixedHead.pkgId + " cmd:" + fixedHead.cmd);

		boolean haveModifyPkgId = false;

		///如果是小的包序号，则把该包丢弃；如果是最新的包，则存储进缓存区
		if(recvCtrl.last_preocess_id >= fixedHead.pkgId || recvCtrl.mapRecvBuffer.containsKey(fixedHead.pkgId)) {
			recvCtrl.recv_same_count++;
		}
		else
		{
			UdpPackage udpPkg = new UdpPackage();
			udpPkg.cmd = fixedHead.cmd;
			udpPkg.pkgId = fixedHead.pkgId;
			udpPkg.mask = fixedHead.mask;
			udpPkg.pkgCount = fixedHead.pkgCnt;
			udpPkg.sendCount = 0;
			udpPkg.lastSendTime = 0;
			udpPkg.firstSendTime = 0;

			udpPkg.buffer = new byte[fixedHead.len];
			os.readBytes(udpPkg.buffer, 0, udpPkg.buffer.length);
			recvCtrl.mapRecvBuffer.put(fixedHead.pkgId, udpPkg);

			recvCtrl.recv_diff_count++;
			//分析并发送ACK包的情况
			modifyPackageIdArray(fixedHead.pkgId);
			haveModifyPkgId = true;
		}
		//重新发送回馈包给服务器
		sendAckPackage(fixedHead.cmd, fixedHead.mask, fixedHead.pkgId, fixedHead.len, fixedHead.pkgCnt, fixedHead.isUsedConnId, fixedHead.key, !haveModifyPkgId);

		if(haveModifyPkgId)
			processHasReadyData();			//处理最新的业务
		return true;
	}

	/**
	 * Resumes after last_send_pos: it first-sends new packages, resends those unacknowledged
	 * longer than maxWaitTime, and stops once sent plus waiting packages exceed avg_send_count. It
	 * returns the number of datagrams sent, or -1 when a package has been outstanding longer than
	 * breakTime.
	 */
	private int udpSend() {
		boolean blockSerious;
		long curTime;
		long maxWaitTime ;			//单位毫秒
		int sended = 0, waitingAckSended = 0;

		///如果等待发送的包连续到达了平均发包数的4倍，则进入阻塞发送模式
		blockSerious = sendCtrl.diff_wait_count >= 4 * sendCtrl.avg_send_count;
		curTime = System.currentTimeMillis();
		SGAssert.isFalse(sendCtrl.last_send_pos < -1);
		if(sendCtrl.last_send_pos >= sendCtrl.lstSendBuffer.size())
			sendCtrl.last_send_pos = -1;

		// Restarting from the head at least every 500 ms gives early unacknowledged packages a
		// chance to be resent.
		if(blockSerious || (curTime - sendCtrl.last_send_head_pkg_time >= 20*25)) {
			///阻塞发送模式，重新开始
			sendCtrl.last_send_pos = -1;
			sendCtrl.last_send_head_pkg_time = curTime;
		}

		if(sendCtrl.lstSendBuffer.size() == 0)
			return 0;

		///设定最小的超时的时间
		maxWaitTime = sendCtrl.resend_wait_time;
		// Clamps the resend interval: above breakTime/8 it is cut to that value (2250 for the
		// default 18000); otherwise values above 2000 become 2000 and values below 100 become 100.
		// So 3000 gives 2250, 2100 gives 2000 and 50 gives 100.
		if(maxWaitTime > breakTime/8)
			maxWaitTime = breakTime/8;
		else if(maxWaitTime > 20 * 100)
			maxWaitTime = 20 * 100;
		else if(maxWaitTime < 100)
			maxWaitTime = 100;


		ListIterator<UdpPackage> iterSend = sendCtrl.lstSendBuffer.listIterator(sendCtrl.last_send_pos + 1);
		while(iterSend.hasNext()) {
			UdpPackage udpPkg = iterSend.next();

			///设置记录最新操作的位置
			sendCtrl.last_send_pos++;

			//首次的发送数据包
			if(udpPkg.sendCount == 0) {
				/// 阻塞发送过程中，不要插入新的待返回包
				if(blockSerious) {
					// Undoes the increment, so the next call starts at this unsent package.
					sendCtrl.last_send_pos --;
					break;
				}

				sendCtrl.diff_wait_count++;
				udpPkg.firstSendTime = curTime;
				udpPkg.lastSendTime = udpPkg.firstSendTime;
			}else{
				/// 统计连接超过一定的时间，就返回连接超时
				if(curTime - udpPkg.firstSendTime > breakTime) {
					return -1;
				}

				/// 已经有发送的数据包还没有完成，继续重试发送这些包
				if(waitingAckSended + sended > sendCtrl.avg_send_count)
					break;

				///最后发包的时间小于最大的等待时间，不进行重发
				if(curTime - udpPkg.lastSendTime <= maxWaitTime) {
					waitingAckSended ++;
					continue;
				}

				//发现超时的包，进行重新发包
				sendCtrl.resend_wait_time++;
				udpPkg.lastSendTime = curTime;
			}

			SGMemoryStream os = new SGMemoryStream();
			os.init();
			// Uses the same header layout as send0 and sendAckPackage: marker, length placeholder,
			// isMore, cmd, payload length, then the connection ids or the key, pkgId, mask,
			// pkgCount and the payload.
			os.writeUByte((short) 255);
			os.writeUShort(0);
			os.writeBool(udpPkg.isMore);
			os.writeUShort(udpPkg.cmd);
			os.writeUShort(udpPkg.buffer.length);
			os.writeBool(udpPkg.isUsedConnId);

			if(udpPkg.isUsedConnId) {
				os.writeInt(udpPkg.localConnId);
				os.writeInt(udpPkg.remoteConnId);
			} else
				os.writeBytes(udpPkg.key, 0, udpPkg.key.length);
			os.writeUInt(udpPkg.pkgId);

			///设置应当发的最新的Ack包ID
			if(!iterSend.hasNext()) {
				//最后一个包要把CAN_ACK的Mask置位
				os.writeInt(setMask(udpPkg.mask, 4, true));
			}
			else
				os.writeInt(udpPkg.mask);


			os.writeUShort(udpPkg.pkgCount);
			if(udpPkg.buffer.length > 0)
				os.writeBytes(udpPkg.buffer, 0, udpPkg.buffer.length);

			///计算包的长度,从后面计算起，不包括第一个字节（0xff) 以及包长度unsigned short
			SGByteStream.writeUShort(os.getData(), os.getOffset() + 1, os.tell());
			udpSession.sendTo(remoteAddress, os.getData(), os.getOffset(), os.tell());

			if(LOG_INFO)
				System.out.println("LOG_INFO RudpSend cmd:" + udpPkg.cmd);
			lastSendTime = System.currentTimeMillis();
			sendCtrl.pkg_send_all_count++;

			udpPkg.sendCount++;
			// Stamps the package with the running send counter.
			udpPkg.sendAllCount = sendCtrl.pkg_send_all_count;
			sended++;

			if(waitingAckSended + sended > sendCtrl.avg_send_count) {
				break;
			}
		}
		return sended;
	}

	/**
	 * Holds an ack summary being decoded or encoded. The 17 slots of recvPkgIdArray match the id
	 * slots of large_pkg_array, and the 68 bytes of bitsArray give the 544 bits to which
	 * array2Bits is limited.
	 */
	class AckPackage {
		/**
		 * All-ones means the ack carries no cumulative summary.
		 */
		long lastProcessId = 4294967295L;				///上次连续处理的包ID
		boolean storeByBits = false;				///是否采用按位存储的格式
		long minPkgId = 0;				///存储在那些最小的包
		int bitsArraySize = 0;				///以byte的个数
		int pkgArraySize = 0;				///以两个字节数匹配
		long recvPkgIdArray[] = new long[17];	///存储收到的稀疏包号
		byte bitsArray[] = new byte[68];	///按位图结构来进行包的存储
	}
}
