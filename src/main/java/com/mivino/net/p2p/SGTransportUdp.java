/*
 * Runs one UDP channel between a local and a remote user. It sends direct SYN probes to the peer's
 * private and public addresses and, once the relay phase timer runs out, relay SYN requests
 * through each stored relay, then keeps the chosen path alive. The owning service passes incoming
 * packets to the OnDirect* and OnRelay* handlers and calls OnTick at a steady rate. Each handler
 * checks the user names, the status held by SGStatus and the case-insensitive order of the two
 * names, and that order decides which side completes the handshake. Callers must set both user
 * names and the listener through SetSink, then call TryConnect while the status is
 * CHANNEL_CONNECT.
 */
package com.mivino.net.p2p;

import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGSerializableList;
import com.mivino.lang.SGUShort;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGConnectStatus;
import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PRelayInfo;
import com.mivino.net.p2p.structs.SGRelaySYN_ACK;
import com.mivino.net.p2p.structs.SGRelaySYN_REQ;
import com.mivino.net.p2p.structs.SGRelaySYN_RSP;
import com.mivino.net.p2p.structs.SGRudpWorkStatus;
import com.mivino.net.p2p.structs.SGSYN_REQ;
import com.mivino.util.SGAssert;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Roles follow the name order: with local "a1" and remote "b2", "a1".compareToIgnoreCase("b2") <
 * 0, so this side completes on a direct SYN or relay ack, while "b2" answers and completes only
 * when it gets the alive packet. The roles need the two names to differ when case is ignored.
 */
public class SGTransportUdp extends SGStatus {
	/**
	 * Tag passed to mytrace so that trace output names this class.
	 */
	public static final String THIS_FILE = "SGTransportUdp";

	public String m_strRemoteUser = null;
	public String m_strLocalUser = null;

	public SGDefaultP2PService m_P2PClientRef = null;
	/**
	 * Candidate peer addresses that SendSyn probes directly; the public list also gains the source
	 * address of each unknown incoming direct SYN.
	 */
	public SGSerializableList<SGRudpAddrT> m_arrPeerPrivate = null;
	public SGSerializableList<SGRudpAddrT> m_arrPeerPublic = null;

	/**
	 * Indexes into m_arrTimer by ordinal; TIMER_NUM only sizes the array and is never armed.
	 */
	public enum TIMER_UDP_STATUS {
								  TIMER_UDP_RELAY, 
								  TIMER_SYN, 
								  TIMER_KEEP_ALIVE, 
								  TIMER_UNRECV_UDP,
								  TIMER_NUM
								 }
	
	 /**
	  * Relay servers used for relay SYN requests, filled only through AddRelayInfo.
	  */
	 public List<SGP2PRelayInfo> m_arrUdpRelayInfo = null;
	
	 /**
	  * True once connected straight to the peer; false means relay mode, where outgoing data and
	  * notify packets start with m_lConnId.
	  */
	 public boolean m_bDirect = false;

	 /**
	  * Set only when the channel becomes connected; the keep-alive, data and notify sends all go
	  * to this address.
	  */
	 public SocketAddress m_addrRemote = null;

	 /**
	  * Connection id taken from the relay ack or relay alive request that completed the relay
	  * handshake.
	  */
	 public long m_lConnId = 0;

	 /**
	  * Per-timer countdowns in ticks, decremented by OnTick; zero means disabled.
	  */
	 public long[] m_arrTimer = null;

	 public SGTransportUdpListenterAdapter m_TransportUdpListener = null;
	 
	 public long m_timeCreate = 0;

	public SGTransportUdp(SGDefaultP2PService P2PClient) {
		m_P2PClientRef = P2PClient;
		
		m_arrPeerPrivate = new SGSerializableList<SGRudpAddrT>(SGRudpAddrT.class);
		m_arrPeerPublic = new SGSerializableList<SGRudpAddrT>(SGRudpAddrT.class);
		m_arrUdpRelayInfo = new ArrayList<SGP2PRelayInfo>();
		
		// The array is zero-filled, so every timer starts disabled.
		m_arrTimer = new long[TIMER_UDP_STATUS.TIMER_NUM.ordinal()];
	}

	public void DistructorTransportUdp() {
	}
	
	/**
	 * Must be called before a connect or timeout can happen, because OnConnected and OnTimer call
	 * the listener without a null check.
	 */
	public void SetSink(SGTransportUdpListenterAdapter listenter)
	{
	    m_TransportUdpListener = listenter;    
	}

    /**
     * Acts only in CHANNEL_CONNECT. The relay timer is armed before SendSyn runs, so this first
     * round probes peer addresses only and sends relay requests only if the relay tick value is
     * zero.
     */
    public void TryConnect(){
        if (m_eStatus == SGChannelStatus.CHANNEL_CONNECT)
        {
        	
            {
               	SetStatus("TransportUdp", SGChannelStatus.CHANNEL_CONNECTING);
            	EnableTimer(TIMER_UDP_STATUS.TIMER_UNRECV_UDP, true);
            	EnableTimer(TIMER_UDP_STATUS.TIMER_UDP_RELAY, true);  
            	EnableTimer(TIMER_UDP_STATUS.TIMER_SYN, true);
            	SendSyn();            
            }
            
        }
    }

    /**
     * Replacing the array with a fresh zero-filled one stops every timer at once, including a
     * pending unrecv timeout.
     */
    public void Disconnect(){
    
        if (m_eStatus != SGChannelStatus.CHANNEL_DISCONNECTED)
        {
          
            {
               	SetStatus("TransportUdp", SGChannelStatus.CHANNEL_DISCONNECTED);
            }
            
        }
        m_arrTimer = null;
        m_arrTimer = new long[TIMER_UDP_STATUS.TIMER_NUM.ordinal()];
    }

    /**
     * Acts only while locally connected, and uses the peer's reported status to detect that the
     * peer has dropped the channel.
     */
    public void SyncStatus(int nPeerStatus){
        if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED)
        {
            // A peer ordinal strictly between CONNECT and DISCONNECTED counts as a live peer.
            // Anything at or below CONNECT, or at or above DISCONNECTED, triggers a reconnect. The
            // test depends on the declared order of SGChannelStatus.
            if (nPeerStatus <= SGChannelStatus.CHANNEL_CONNECT.ordinal()
                || nPeerStatus >= SGChannelStatus.CHANNEL_DISCONNECTED.ordinal())
            {
                myprintf("reconnect\n");
                Disconnect();
                
                {
                   	// Returning to CHANNEL_CONNECT after Disconnect lets a later TryConnect start
                   	// a new handshake.
                   	SetStatus("TransportUdp", SGChannelStatus.CHANNEL_CONNECT);
                   
                }
                
            }
        }
    }

    /**
     * Reads the first nCnt entries, so nCnt must not exceed the array length. Only entries whose
     * eRelay is 0 are kept, and one that equals a stored entry is skipped. Because the list is
     * checked again after each add, duplicates within one batch are also dropped.
     */
    public void AddRelayInfo(SGP2PRelayInfo[] RelayInfo, int nCnt){
        for (int i = 0; i < nCnt; i++)
        {
            boolean bIsAddRelayInfo = true;
            
            if( RelayInfo[i].eRelay == 0 )
            {
                for(int j = 0; j < m_arrUdpRelayInfo.size(); j++){
                    if( m_arrUdpRelayInfo.get(j).equals(RelayInfo[i]) )
                    {    
                    	bIsAddRelayInfo = false;
                    	break;
                    }
                }
                
                
                if( bIsAddRelayInfo ){
                   m_arrUdpRelayInfo.add(RelayInfo[i]);    
                }
                
            }
            
            
        }
    }

    /**
     * Frames a data packet as an optional connection id (relay mode only), a type byte, the local
     * and remote user strings, an unsigned length and then the payload. It returns true on every
     * call.
     */
    public boolean Send(byte[] buf, int len){
    	SGAssert.isTrue(len >= 0);
    	
        SGMemoryStream os = new SGMemoryStream();

        os.init();

        if (!m_bDirect)
        {
        	SGP2PCommonMethod.WriteStream(os, m_lConnId);    
        }

        os.writeUByte((short)SGRudpWorkStatus.udpt_p2p_udp.value()); 
        os.writeString(m_strLocalUser);
        os.writeString(m_strRemoteUser);
        os.writeUInt(len);
                      
        os.writeBytes(buf,0, len);
        
        
        // os.tell() is the write position after the payload, so exactly the bytes written so far
        // are sent.
        m_P2PClientRef.SendTo(m_addrRemote, os.getData(), os.tell());

        return true;
    }

    /**
     * Sends nothing unless connected, because m_addrRemote and the relay connection id are set
     * only then. The framing matches Send, with a user-name record in place of the payload.
     */
    public void SendUdpNotifyReq() {
		if (m_eStatus != SGChannelStatus.CHANNEL_CONNECTED) {
			return;
		}

		SGSYN_REQ UdpNotifyReq = new SGSYN_REQ();

		UdpNotifyReq.src_user = m_strLocalUser;
		UdpNotifyReq.des_user = m_strRemoteUser;

		SGMemoryStream os = new SGMemoryStream();

		os.init();

		if (!m_bDirect) {
			SGP2PCommonMethod.WriteStream(os, m_lConnId);
		}

		os.writeUByte((short) SGRudpWorkStatus.udpt_p2p_udp_notify_req.value());

		UdpNotifyReq.serializeTo(os);

		m_P2PClientRef.SendTo(m_addrRemote, os.getData(), os.tell());
	}

	/**
	 * Same framing as SendUdpNotifyReq; only the type byte differs.
	 */
	public void SendUdpNotifyRsp() {
		if (m_eStatus != SGChannelStatus.CHANNEL_CONNECTED) {
			return;
		}

		SGSYN_REQ UdpNotifyRsp = new SGSYN_REQ();	
		UdpNotifyRsp.src_user = m_strLocalUser;
		UdpNotifyRsp.des_user = m_strRemoteUser;

		SGMemoryStream os = new SGMemoryStream();

		os.init();

		if (!m_bDirect) {
			SGP2PCommonMethod.WriteStream(os, m_lConnId);
		}

		os.writeUByte(	(short) SGRudpWorkStatus.udpt_p2p_udp_notify_rsp.value());

		UdpNotifyRsp.serializeTo(os);
		

		m_P2PClientRef.SendTo(m_addrRemote, os.getData(), os.tell());
	}

    /**
     * Handles a direct SYN. A packet whose users do not mirror this channel is traced and dropped,
     * and m_strLocalUser and m_strRemoteUser must be non-null before any packet arrives.
     */
    public void OnDirectRecvSynReq(SGSYN_REQ req, SocketAddress socketAddress){
        if (!m_strLocalUser.equals(req.des_user)
            || !m_strRemoteUser.equals(req.src_user))
        {
           mytrace("OnDirectRecvSynReq", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());  
           return;
        }
        // The caller must pass an InetSocketAddress, or this cast throws ClassCastException.
        InetSocketAddress sockAddress=(InetSocketAddress)socketAddress;

        if (m_eStatus == SGChannelStatus.CHANNEL_CONNECT || m_eStatus == SGChannelStatus.CHANNEL_CONNECTING)
        {
            myprintf("DSynReq from={0}:{1}",  SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort());

            // The side with the smaller user name completes the direct connection; the other answers with SYN
            if(m_strLocalUser.compareToIgnoreCase(m_strRemoteUser) < 0){
                // The SYN's source address becomes the direct path; setRemoteUserAddr also passes
                // it to the owning service.
                m_bDirect = true;
                m_addrRemote = sockAddress;
                m_P2PClientRef.setRemoteUserAddr(socketAddress);
                SetStatus("TransportUdp", SGChannelStatus.CHANNEL_CONNECTED);

                // OnConnected sends another keep-alive right after this one, so the peer gets two.
                SendKeepAlive();

                OnConnected();
            }
            else
            {
                // The larger-named side remembers the sender in the public list if neither list
                // holds that host and port yet, so later SYN rounds probe it too, and then answers
                // with a SYN.
                boolean bAdded = true;
                
                int i = 0;
                int nCnt = 0;
                
                nCnt = m_arrPeerPublic.size();
               
                for (i = 0; i < nCnt; i++)
                {
                    // getHostName on the socket address may trigger a reverse name lookup.
                    if (m_arrPeerPublic.get(i).getHostName().equals(sockAddress.getHostName())
                        && m_arrPeerPublic.get(i).getPort() == sockAddress.getPort() )
                    {
                        bAdded = false;
                        break;
                    }
                }
                
                nCnt = m_arrPeerPrivate.size();
               
                
                for (i = 0; i < nCnt; i++)
                {
                    if (m_arrPeerPrivate.get(i).getHostName().equals(sockAddress.getHostName())
                        && m_arrPeerPrivate.get(i).getPort() == sockAddress.getPort() )
                    {
                        bAdded = false;
                        break;
                    }
                }
                
                

                if (bAdded)
                {
                    myprintf( "Add {0}:{1}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort());
                    // The entry keeps the textual form of the socket address as its data, with
                    // ra_len set to that string's length and ra_type left at its default.
                    SGRudpAddrT sockaddr = new SGRudpAddrT();
                    sockaddr.ra_type = new SGUShort();
                    sockaddr.ra_len = new SGUShort((short)sockAddress.toString().length());
                    sockaddr.ra_data = new byte[sockaddr.ra_len.valueOfUShort()];
                    System.arraycopy(sockAddress.toString().getBytes(), 0, sockaddr.ra_data, 0, sockaddr.ra_len.valueOfUShort());                      
                    m_arrPeerPublic.add(sockaddr);
                }

                SendSyn(sockAddress);
            }
        }
        else if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED)
        {
            myprintf("DSynReq from={0}:{1}",  SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort());

            // Once connected directly, a repeated SYN from the same address is answered again in
            // the same role, in case the earlier reply was lost.
            if (m_addrRemote.equals(sockAddress)
                && m_bDirect )
            {
                if (m_strLocalUser.compareToIgnoreCase(m_strRemoteUser) < 0)
                {
                    SendKeepAlive();
                }
                else
                {
                    SendSyn(sockAddress);
                }
            }
        }
        else
        {
            mytrace("OnDirectRecvSynReq", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
        }
    }

    /**
     * Handles a direct keep-alive, which completes the handshake on the larger-named side and
     * later refreshes the unrecv timeout.
     */
    public void OnDirectRecvAliveReq(SGSYN_REQ req, SocketAddress socketAddress){
        if (!m_strLocalUser.equals( req.des_user)
           || !m_strRemoteUser.equals(req.src_user))
        {
            mytrace("OnDirectRecvAliveReq", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
            return;
        }

        InetSocketAddress sockAddress=(InetSocketAddress)socketAddress;

        if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING)
        {
            myprintf("DAliveReq from={0}:{1}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort());

            // Only the larger-named side completes here, because the smaller side already became
            // connected when it received this side's SYN.
            if (m_strRemoteUser.compareToIgnoreCase(m_strLocalUser) < 0)
            {
                m_bDirect = true;
                m_addrRemote = sockAddress;
                SetStatus("TransportUdp", SGChannelStatus.CHANNEL_CONNECTED);

                OnConnected();
            }
            else
            {
            	mytrace("OnDirectRecvAliveReq", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
            }
        }

        // This check also runs after the branch above has just connected, and it refreshes the
        // unrecv timer that OnConnected armed.
        if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED
            && m_addrRemote.equals(sockAddress)
            && m_bDirect )
        {
            myprintf("DAliveReq from={0}:{1}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort());
            // Resetting the countdown defers the unrecv timeout for another full period.
            m_arrTimer[TIMER_UDP_STATUS.TIMER_UNRECV_UDP.ordinal()] = SGP2PCommonMethod.TICK_UNRECV_UDP();
        }
    }

    /**
     * Handles a relay SYN response. Only the larger-named side answers, with an ack that the
     * smaller side needs in OnRelayRecvAck.
     */
    public void OnRelayRecvRsp(SGRelaySYN_RSP rsp, SocketAddress socketAddress){
        if (!m_strLocalUser.equals( rsp.des_user)
            || !m_strRemoteUser.equals(rsp.src_user))
        {
            mytrace("OnRelayRecvRsp", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
            return;
        }

        InetSocketAddress sockAddress=(InetSocketAddress)socketAddress;

        if (m_strRemoteUser.compareToIgnoreCase(m_strLocalUser) < 0)
        {
            myprintf("RRecvRsp from={0}:{1}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort());

            SGMemoryStream os = new SGMemoryStream();


            os.init();

            SGRelaySYN_ACK ack = new SGRelaySYN_ACK();
            ack.src_user = m_strLocalUser;
            ack.des_user = m_strRemoteUser;
            ack.src_time = System.currentTimeMillis();
            // The ack echoes the relay's conn_id, which the smaller side adopts as m_lConnId.
            ack.conn_id = rsp.conn_id;
            ack.tVersion.lProtocol = SGP2PConstants.PROTOCOL_VER;
            ack.tVersion.lCode = SGP2PConstants.SRC_VER;

            os.writeUByte((short)SGRudpWorkStatus.udpt_relay_syn.value());
            os.writeUByte((short)SGConnectStatus.connect_ack.ordinal());
            
            ack.serializeTo(os);
            
            // Relay handshake packets pass through Randomize before sending, like direct SYNs;
            // keep-alive, data and notify packets do not.
            SGDefaultP2PService.Randomize(os);

            // The ack is sent while connecting, or while connected through this same relay address
            // so that a lost ack can be repeated.
            if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING
                || (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED
                && m_addrRemote.equals(sockAddress)
                && !m_bDirect ))
            {                
                int Ret = m_P2PClientRef.SendTo(socketAddress, os.getData(), os.tell());
                // A SendTo result of zero or less is only reported on standard output; the status
                // stays unchanged.
                if(Ret<=0){
                	System.out.println("connect_ack Send Fail!");
                }
               
            }
        }
    }

    /**
     * Handles a relay ack, which completes the relay path on the smaller-named side.
     */
    public void OnRelayRecvAck(SGRelaySYN_ACK ack, SocketAddress socketAddress){
        InetSocketAddress sockAddress=(InetSocketAddress)socketAddress;

        if (!m_strLocalUser.equals(ack.des_user)
            || !m_strRemoteUser.equals(ack.src_user))
        {
            mytrace("OnRelayRecvAck", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
            return;
        }

        if (m_eStatus == SGChannelStatus.CHANNEL_CONNECT || m_eStatus == SGChannelStatus.CHANNEL_CONNECTING)
        {
            myprintf("RRecvAck from={0}:{1}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort());

            // The relay address becomes the remote address and the ack's conn_id is stored, so
            // that later relay packets carry it.
            if (m_strLocalUser.compareToIgnoreCase(m_strRemoteUser) < 0)
            {
                m_bDirect = false;
                m_addrRemote = sockAddress;
                m_lConnId = ack.conn_id;

    
                SetStatus("TransportUdp", SGChannelStatus.CHANNEL_CONNECTED);
                
       
                SendKeepAlive();
                
                OnConnected();
            }
            else
            {
                // A relay ack is not expected on the larger-named side while connecting, and the
                // assertion enforces that.
                SGAssert.isTrue(false);
            }
        }
        else if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED
            && m_addrRemote.equals(sockAddress)
            && !m_bDirect )
        {
            // A repeated ack on an existing relay link is answered with another keep-alive so that
            // the larger side can complete.
            if (m_strLocalUser.compareToIgnoreCase(m_strRemoteUser) < 0)
                SendKeepAlive();
        }
    }

    /**
     * Handles a relay keep-alive, which completes the relay path on the larger-named side and
     * later refreshes the timeout.
     */
    public void OnRelayRecvAliveReq(SGRelaySYN_RSP req, SocketAddress socketAddress){
    
        InetSocketAddress sockAddress=(InetSocketAddress)socketAddress;

        if (!m_strLocalUser.equals(req.des_user)
            || !m_strRemoteUser.equals(req.src_user))
        {
            mytrace("OnRelayRecvAliveReq", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
            return;
        }

        if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING)
        {
            myprintf("RAliveReq from={0}:{1} conn_id {2}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort(), req.conn_id);

            // The relay conn_id and the sender's address are adopted, mirroring what the smaller
            // side stored from the ack.
            if (m_strRemoteUser.compareToIgnoreCase(m_strLocalUser) < 0)
            {
                m_bDirect = false;
                m_lConnId = req.conn_id;
                m_addrRemote = sockAddress;
                SetStatus("TransportUdp", SGChannelStatus.CHANNEL_CONNECTED);

                OnConnected();
            }
            else
            {
                // A relay alive request is not expected on the smaller-named side while
                // connecting, and the assertion enforces that.
                SGAssert.isTrue(false);
            }
        }

        // As in the direct case, this also runs right after the connect above and refreshes the
        // unrecv countdown.
        if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED
            && m_addrRemote.equals(sockAddress)
            && !m_bDirect )
        {
            myprintf("RAliveReq from={0}:{1} conn_id {2}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort(), req.conn_id);
            m_arrTimer[TIMER_UDP_STATUS.TIMER_UNRECV_UDP.ordinal()] = SGP2PCommonMethod.TICK_UNRECV_UDP();
        }
    }

    /**
     * Each positive counter drops by one per call and fires when it reaches zero. For example, a
     * counter at 3 fires on the third call, and a counter at 0 stays disabled until it is
     * re-armed.
     */
    public void OnTick(){
        for (int i = 0; i < TIMER_UDP_STATUS.TIMER_NUM.ordinal(); i++)
        {
            if (m_arrTimer[i] > 0)
            {
                m_arrTimer[i]--;
                if (m_arrTimer[i] == 0)
                    OnTimer(i);
            }
        }
    }

    /**
     * Dispatches on the timer's ordinal; each timer is disarmed when it fires, unless its handler
     * re-arms it.
     */
    private void OnTimer(int nTimer){     
        if (nTimer == TIMER_UDP_STATUS.TIMER_UDP_RELAY.ordinal())
        {
            // By now the relay counter is zero, so this SendSyn round also sends relay requests.
            if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING)
                SendSyn();
        }
        else if (nTimer == TIMER_UDP_STATUS.TIMER_SYN.ordinal())
        {
            if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING)
            {
                
            	// The SYN timer re-arms itself before sending, so probing repeats every SYN period
            	// until OnConnected clears it.
            	EnableTimer(TIMER_UDP_STATUS.TIMER_SYN, true);

                SendSyn();
            }
        }
        else if (nTimer == TIMER_UDP_STATUS.TIMER_KEEP_ALIVE.ordinal())
        {
            // SendKeepAlive re-arms the keep-alive timer itself, which keeps the cycle going while
            // connected.
            if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED)
                SendKeepAlive();
            else
                mytrace("OnTimer", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
        }
        else if (nTimer == TIMER_UDP_STATUS.TIMER_UNRECV_UDP.ordinal())
        {
            // An expired unrecv timer ends both the handshake and the connected link, so all other
            // timers are cleared first.
            EnableTimer(TIMER_UDP_STATUS.TIMER_SYN, false);
            EnableTimer(TIMER_UDP_STATUS.TIMER_UDP_RELAY, false);
            EnableTimer(TIMER_UDP_STATUS.TIMER_KEEP_ALIVE, false);

            myprintf("udp unrecv\n");

            // The test depends on the declared order of SGChannelStatus, and every status ordered
            // before CONNECTED leads to a disconnect.
            if (m_eStatus.ordinal() < SGChannelStatus.CHANNEL_CONNECTED.ordinal())
            {
                boolean bTimeout = false;
               
                // Both branches set bTimeout. CONNECT is only traced, and any other non-CONNECTING
                // status is asserted not to be INIT.
                if (m_eStatus != SGChannelStatus.CHANNEL_CONNECTING)
                {
                    bTimeout = true;
                    if (m_eStatus == SGChannelStatus.CHANNEL_CONNECT)
                        mytrace("OnTimer", THIS_FILE, Thread.currentThread().getStackTrace()[1].getLineNumber());
                    else
                        SGAssert.isTrue(m_eStatus != SGChannelStatus.CHANNEL_INIT);
                }
                else
                {
                    bTimeout = true;
                }

                if (bTimeout)
                {   
                	SetStatus("TransportUdp", SGChannelStatus.CHANNEL_DISCONNECTED);
                	m_TransportUdpListener.OnTransportUdpDisconnected(SGP2PError.P2P_E_NET_TIMEOUT);
                }
            }
            else if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED)
            {          	
            	// A connected link that stops receiving keep-alives is reported to the listener as
            	// a network timeout.
            	SetStatus("TransportUdp", SGChannelStatus.CHANNEL_DISCONNECTED);
            	m_TransportUdpListener.OnTransportUdpDisconnected(SGP2PError.P2P_E_NET_TIMEOUT);
            }
            else
            {
                // Reached in DISCONNECTED or any later status; the assertion flags it, yet the
                // disconnect is still applied and reported.
                SGAssert.isTrue(false);
                SetStatus("TransportUdp", SGChannelStatus.CHANNEL_DISCONNECTED);
            	m_TransportUdpListener.OnTransportUdpDisconnected(SGP2PError.P2P_E_NET_TIMEOUT);
            }
        }
        else
        {
        	 SGAssert.isTrue(false);
        }
    }

    public String getRemoteUser(){
        return m_strRemoteUser;
    }

    public String getLocalUser(){
        return m_strLocalUser;
    }

	/**
	 * Shared completion for all four handshake paths. m_addrRemote and m_bDirect must be set
	 * first, and the listener must be non-null.
	 */
	private void OnConnected()
    {
        InetSocketAddress sockAddress=(InetSocketAddress)m_addrRemote;
        
       if( m_bDirect ){
             myprintf("Direct {0}:{1}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort());
        }
        else{
             myprintf("Relay {0}:{1} conn_id {2}", SGDefaultP2PService.getAddress(sockAddress.getAddress().getAddress()), sockAddress.getPort(), m_lConnId);
        }

        // The keep-alive timer is written directly because EnableTimer only permits clearing it.
        m_arrTimer[TIMER_UDP_STATUS.TIMER_KEEP_ALIVE.ordinal()] = SGP2PCommonMethod.TICK_KEEP_ALIVE_PERIOD();
                       
        EnableTimer(TIMER_UDP_STATUS.TIMER_SYN, false);
        EnableTimer(TIMER_UDP_STATUS.TIMER_UDP_RELAY, false);
        EnableTimer(TIMER_UDP_STATUS.TIMER_UNRECV_UDP, true);

        // SendKeepAlive asserts CONNECTED, so every caller sets the status before calling here.
        SendKeepAlive();

        m_TransportUdpListener.OnTransportUdpConnected();
    }

    /**
     * Converts an on/off request into the tick count for that timer; disabling writes zero, which
     * OnTick treats as off.
     */
    private void EnableTimer(TIMER_UDP_STATUS nTimer, boolean bEnable)
    {
        switch (nTimer)
        {
            case TIMER_UDP_RELAY:
                m_arrTimer[nTimer.ordinal()] = bEnable ? SGP2PCommonMethod.TICK_PHASE_UDP_RELAY() : 0;
                break;
            case TIMER_SYN:
            	m_arrTimer[nTimer.ordinal()] = bEnable ? SGP2PCommonMethod.TICK_SYN() : 0;
                break;
            case TIMER_KEEP_ALIVE:
                // The keep-alive timer is armed only by direct writes in OnConnected and
                // SendKeepAlive, so this path may only clear it.
                SGAssert.isTrue(!bEnable);
                m_arrTimer[nTimer.ordinal()] = bEnable ? SGP2PCommonMethod.TICK_KEEP_ALIVE_PERIOD()
                    : 0;
                break;
            case TIMER_UNRECV_UDP:
                m_arrTimer[TIMER_UDP_STATUS.TIMER_UNRECV_UDP.ordinal()] = bEnable ? SGP2PCommonMethod.TICK_UNRECV_UDP() : 0;
                break;
            default:
                SGAssert.isTrue(false);
                break;
        }

    }

    /**
     * Sends a direct SYN to every stored private and then public peer address, and adds relay
     * requests only while the relay timer is at zero.
     */
    private void SendSyn()
    {
        myprintf("SendSyn\n");
        
        int nCnt = m_arrPeerPrivate.size();

        for (int i = 0; i < nCnt; i++)
        {
        	SGRudpAddrT addr = m_arrPeerPrivate.get(i);
        	if(addr!=null){        	
        		InetSocketAddress privateSockAddress = new InetSocketAddress(m_arrPeerPrivate.get(i).getHostName(), m_arrPeerPrivate.get(i).getPort());  
        		 SendSyn(privateSockAddress);
        	}         
        }

        nCnt = m_arrPeerPublic.size();

        for (int j = 0; j < nCnt; j++)
        {
        	SGRudpAddrT addr = m_arrPeerPublic.get(j);
        	if(addr!=null){
        		InetSocketAddress publicSockAddress = new InetSocketAddress(m_arrPeerPublic.get(j).getHostName(), m_arrPeerPublic.get(j).getPort());
        		SendSyn(publicSockAddress);
        	}
           
        }

        // Zero means the relay phase delay has passed, or was never armed, so every stored relay
        // gets a request.
        if (m_arrTimer[TIMER_UDP_STATUS.TIMER_UDP_RELAY.ordinal()] == 0)
        {
            SGRelaySYN_REQ RelaySynReq = new SGRelaySYN_REQ();

            RelaySynReq.src_user = m_strLocalUser;
            RelaySynReq.des_user = m_strRemoteUser;
            RelaySynReq.src_time = System.currentTimeMillis();

            SGMemoryStream os = new SGMemoryStream();


            os.init();
            nCnt = m_arrUdpRelayInfo.size();

            for (int k = 0; k < nCnt; k++)
            {
                SGP2PRelayInfo Relay = m_arrUdpRelayInfo.get(k);
                if(Relay!=null){
                	RelaySynReq.src_auth = m_arrUdpRelayInfo.get(k).szSrcAuth.toString();
                	RelaySynReq.des_auth = m_arrUdpRelayInfo.get(k).szDesAuth.toString();               
                 
                	// The stream is rewound for each relay, so each packet holds only this relay's
                	// request. tell() after serialising bounds what is sent.
                	os.seek(0);
                	os.writeUByte((short)SGRudpWorkStatus.udpt_relay_syn.value());
                	os.writeUByte((short)SGConnectStatus.connect_req.ordinal());  
       	
                	RelaySynReq.serializeTo(os);
                	SGDefaultP2PService.Randomize(os);
                	// Each request goes to the relay server's address, not to the peer.
                	InetSocketAddress inetSocketAddr = new InetSocketAddress(m_arrUdpRelayInfo.get(k).addrRelay.getInetAddress(), m_arrUdpRelayInfo.get(k).addrRelay.getPort());
                	m_P2PClientRef.SendTo(inetSocketAddr, os.getData(), os.tell());
                }               
            }
        }
    }

    /**
     * Builds one direct SYN that carries both user names and the version fields, and sends it to
     * the given address.
     */
    private void SendSyn(SocketAddress socketAddress){
        SGMemoryStream os = new SGMemoryStream();

        os.init();

        SGSYN_REQ SynReq = new SGSYN_REQ();

        SynReq.src_user =m_strLocalUser;
        SynReq.des_user = m_strRemoteUser;
        SynReq.tVersion.lProtocol = SGP2PConstants.PROTOCOL_VER;
        SynReq.tVersion.lCode = SGP2PConstants.SRC_VER;
             
        os.writeUByte((short)SGRudpWorkStatus.udpt_p2p_syn.value());      
        SynReq.serializeTo(os);
        SGDefaultP2PService.Randomize( os);

        m_P2PClientRef.SendTo(socketAddress,os.getData(), os.tell());
    }

    /**
     * Sends the keep-alive format for the current path and re-arms the keep-alive timer. It
     * requires CONNECTED and a set m_addrRemote.
     */
    private void SendKeepAlive()
    {
        myprintf("SendKeepAlive");

        SGAssert.isTrue(m_eStatus == SGChannelStatus.CHANNEL_CONNECTED);

        SGMemoryStream os = new SGMemoryStream();

        os.init();

        // The direct form is the packet OnDirectRecvAliveReq handles. The relay form is a relay
        // SYN keep-alive request carrying m_lConnId, which OnRelayRecvAliveReq handles.
        if (m_bDirect)
        {
            SGSYN_REQ req =new SGSYN_REQ();

            req.src_user = m_strLocalUser;
            req.des_user = m_strRemoteUser;

            os.writeUByte((short)SGRudpWorkStatus.udpt_p2p_keepalive.value());
           
            req.serializeTo(os); 
            
        }
        else
        {
            SGRelaySYN_RSP req = new SGRelaySYN_RSP();

            req.src_time = System.currentTimeMillis();
            req.src_user = m_strLocalUser;
            req.des_user = m_strRemoteUser;
            req.conn_id = m_lConnId;

            os.writeUByte((short)SGRudpWorkStatus.udpt_relay_syn.value());
            os.writeUByte((short)SGConnectStatus.keep_alive_req.value());
           
            req.serializeTo(os); 
        }

        m_P2PClientRef.SendTo(m_addrRemote, os.getData(), os.tell());

        // Re-arming here also restarts the period after the extra keep-alives sent by the
        // handshake handlers.
        m_arrTimer[TIMER_UDP_STATUS.TIMER_KEEP_ALIVE.ordinal()] = SGP2PCommonMethod.TICK_KEEP_ALIVE_PERIOD();
    }

	/**
	 * Returns a fixed value; it is protected, so a subclass can override it.
	 */
	protected int GetMTU() {
		return 572;
	}
}
