/*
 * Runs TCP and UDP sessions on Java NIO, with one Selector and one selector thread per channel
 * pool, plus one callback worker thread. Caller threads change session state under the pool lock,
 * add a RegisterEvent to the pool's concurrent queue and wake the selector. After each select()
 * the selector thread applies the queued events, then dispatches ready keys to the connect, write,
 * read and accept handlers. Outbound TCP connects block on their own ConnectThread and then hand
 * the session to the selector with REG_CONNECT and a timeout timer. channelStatus takes these
 * values here: -1 (may connect), 1 (blocking connect running), 2 (waiting for OP_CONNECT), 3
 * (usable) and 4 (reported as a timeout).
 */
package com.mivino.net;

import com.mivino.util.SGAssert;
import com.mivino.util.SGMsg;
import com.mivino.util.SGMsgQueue;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;


/**
 * @class SGNetNioService
 * @brief SGNetNio封装
 */
public final class SGNetNioService extends SGAbstractNetSocketService
{
    /**
     * Threads currently running a blocking connect, kept so stopNet0 can interrupt them; the
     * copy-on-write list lets connect threads add and remove themselves while stopNet0 iterates
     * it.
     */
    protected final CopyOnWriteArrayList<ConnectThread> lstConnectThread = new CopyOnWriteArrayList<ConnectThread>();

    /**
     * 工厂
     */
    public static SGNetServiceFactory factory = new SGNetServiceFactory()
    {
        // The constructor is private, so this factory is how instances are made, and each call
        // returns a new service.
        public SGNetService getService()
        {
            return new SGNetNioService();
        }
    };

    /**
     * 回调消息对象
     */
    private class CallbackInfo
    {
        /**
         * Kind of callback carried to the worker thread in a message with id 2; threadWork picks
         * the listener and handler methods from it.
         */
        final static int CB_OnError = 1;
        final static int CB_OnSend = 2;

        int type;
        SGNetSession session;
        SGNetError error;
    }

    /**
     * 注册事件
     */
    private class RegisterEvent
    {
        /**
         * Kinds of work queued for a pool's selector thread. registerChannelEvent handles
         * CANCEL_KEY and READ_DATA before any map or status check; every other kind is dropped
         * unless the session is still mapped and in the status that kind requires.
         */
        final static int REG_CONNECT = 0;
        final static int REG_WRITE = 1;
        final static int REG_READ = 2;
        final static int UNREG_READ = 3;
        final static int CANCEL_KEY = 4;
        final static int REG_ACCEPT = 5;
        final static int READ_DATA = 6;

        SGNetNioSession session;
        int type;
    }

    /**
     * Nio通道信息
     */
    private class NioChannelPoolInfo extends ChannelPoolInfo
    {
        /**
         * Any thread may add to this queue without the pool lock, while the pool's selector thread
         * drains it, so channel registration and cancellation happen on the thread that runs
         * select().
         */
        Queue<RegisterEvent> queueWaitRegEvent = new ConcurrentLinkedQueue<RegisterEvent>();
        Selector selector = null;
    }

    // private构造函数
    private SGNetNioService()
    {
    }

    @Override
    boolean startNet2()
    {
        // Makes Java name lookups prefer IPv4 addresses over IPv6; being a system property, it
        // affects the whole JVM.
        System.setProperty("java.net.preferIPv6Addresses", "false");

        // One pool per slow, fast and rudp thread, each with its own Selector; for example 2 slow,
        // 2 fast and 0 rudp threads give pools 0 to 3.
        channelPool = new NioChannelPoolInfo[slowProcessThreadCount + fastProcessThreadCount
                        + rudpProcessthreadCount];
        for (int i = 0; i < slowProcessThreadCount + fastProcessThreadCount
                        + rudpProcessthreadCount; i++)
        {
            NioChannelPoolInfo poolInfo = new NioChannelPoolInfo();
            channelPool[i] = poolInfo;
            try
            {
                poolInfo.selector = Selector.open();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // A failed Selector.open stops setup at that pool; selector threads for the pools
                // before it have already been started.
                return false;
            }

            // The pool index is passed as lParam, which threadSlector uses to pick the pool this
            // thread serves.
            multipleThread.beginOneThread(THREAD_SELECTER, "ChannelMgr_Selector" + Integer.toString(i), null, i);
        }

        // There is a single callback queue, served by one worker thread.
        msgQueue = new SGMsgQueue[1];
        msgQueue[0] = new SGMsgQueue();
        multipleThread.beginSomeThread(THREAD_WORK, 1, "ChannelMgr_Work", null, 0);

        return true;
    }

    @Override
    public void stopNet0()
    {
        // The base class stops first; each ConnectThread still listed is then interrupted and the
        // list emptied. A thread that later removes itself from the emptied list finds nothing to
        // remove.
        super.stopNet0();
        for (ConnectThread t : lstConnectThread)
            t.interrupt();
        lstConnectThread.clear();
    }

    @Override
    public SGNetSession accept(SocketAddress address, boolean fastProcess)
    {
        // The acceptor's pool is chosen by its fast flag, and the session id is created from that
        // pool index.
        int index = getAppropriateChannelPool(fastProcess ? FASTPROCESSCHANNEL : SLOWPROCESSCHANNEL);

        int sessionid = createSessionId(index);

        NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[index];
        SGNetNioAcceptorSession session = null;
        try
        {
            session = new SGNetNioAcceptorSession(this, sessionid,
                                                  address,
                                                  fastProcess);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // If building the acceptor session throws, nothing is added to the pool and null is
            // returned.
            return null;
        }
        poolInfo.locker.lock();
        try
        {
            poolInfo.mapSession.put(session.getId(), session);

            // Active and status 3 are set before REG_ACCEPT is queued, because
            // registerChannelEvent registers OP_ACCEPT only for a mapped session with status 3.
            session.isActive = true;
            session.channelStatus = 3;

            RegisterEvent regEvent = new RegisterEvent();
            regEvent.session = session;
            regEvent.type = RegisterEvent.REG_ACCEPT;
            poolInfo.queueWaitRegEvent.add(regEvent);
            // Wakes a select() that may be blocked, so the event is applied without waiting for
            // I/O on this pool.
            poolInfo.selector.wakeup();
            return session;
        }
        finally
        {
            poolInfo.locker.unlock();
        }
    }

    @Override
    SGNetSession createChannel(int processChannelType)
    {
        // Creates an unconnected TCP session; its channelStatus is left as the constructor sets
        // it, and connect0 later accepts only status -1.
        int index = getAppropriateChannelPool(processChannelType);

        int sessionid = createSessionId(index);

        NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[index];
        SGNetNioTcpSession session = null;
        try
        {
            session = new SGNetNioTcpSession(this, sessionid);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        poolInfo.locker.lock();
        try
        {
            poolInfo.mapSession.put(session.getId(), session);
            session.isActive = true;
            return session;
        }
        finally
        {
            poolInfo.locker.unlock();
        }
    }

    @Override
    SGNetSession createUdpChannel(
                    SocketAddress local,
                    int processChannelType)
    {
        // A UDP session needs no handshake, so it is marked status 3 at once, which send, sendTo
        // and postReceive require.
        int index = getAppropriateChannelPool(processChannelType);

        int sessionid = createSessionId(index);
        NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[index];
        SGNetNioUdpSession session = null;
        try
        {
            session = new SGNetNioUdpSession(this, sessionid);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        poolInfo.locker.lock();
        try
        {
            if (local != null)
            {
                // If binding the given local address fails, null is returned before the session is
                // mapped or marked active; with a null address no bind is done here.
                if (!session.bind(local))
                {
                    return null;
                }
            }
            poolInfo.mapSession.put(session.getId(), session);
            session.isActive = true;
            session.channelStatus = 3;
            return session;
        }
        finally
        {
            poolInfo.locker.unlock();
        }
    }

    /**
     * Carries connect's arguments to the ConnectThread that performs the connect.
     */
    class ConnectParam
    {
        SGNetSession session;
        SocketAddress target;
        int connectTimeoutInMillis;
    }

    @Override
    boolean connect(SGNetSession session,
                    SocketAddress target,
                    int connectTimeoutInMillis)
    {
        if (session == null)
            return false;

        // Only TCP sessions connect through a ConnectThread; UDP sessions use connectTo instead.
        if (!(session instanceof SGNetNioTcpSession))
        {
            SGAssert.isFalse(true);
            return false;
        }

        ConnectParam param = new ConnectParam();
        param.connectTimeoutInMillis = connectTimeoutInMillis;
        param.session = session;
        param.target = target;

        // A new thread is started for each call, and the returned true only means the attempt
        // began; success, failure or timeout arrives later through onChannelConnect and onConnect.
        ConnectThread connectThread = new ConnectThread();
        connectThread.param = param;
        connectThread.start();

        return true;
    }

    class ConnectThread extends Thread
    {
        ConnectParam param = null;

        public void run()
        {
            // The thread is listed only while connect0 runs, which is the span during which
            // stopNet0 can interrupt it.
            lstConnectThread.add(this);
            connect0(param);
            lstConnectThread.remove(this);
        }
    }

    /**
     * Connects an unconnected UDP session in place, on the calling thread and under the pool lock,
     * with no selector event.
     */
    @Override
    boolean connectTo(SGNetSession session,
                      SocketAddress target)
    {
        if (session == null)
            return false;

        if (!(session instanceof SGNetNioUdpSession))
            return false;

        SGNetNioSession nioSession = (SGNetNioSession)session;
        NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[nioSession.getPoolIndex()];
        poolInfo.locker.lock();
        try
        {
            if (!poolInfo.mapSession.containsKey(nioSession.getId()))
                return false;

            if (!nioSession.isOpen0() || nioSession.isConnected())
                return false;

            // A failed UDP connect closes the session and removes it from the pool map, so later
            // calls on it fail their map checks.
            if (!nioSession.connect0(target, 0))
            {
                nioSession.close0();
                poolInfo.mapSession.remove(nioSession.getId());
                return false;
            }
            return true;
        }
        finally
        {
            poolInfo.locker.unlock();
        }
    }

    /**
     * Returns false only when the session is null, is not UDP or is not in the pool map; otherwise
     * it disconnects and returns true.
     */
    @Override
    boolean DisconnectTo(SGNetSession session)
    {
        if (session == null)
            return false;

        if (!(session instanceof SGNetNioUdpSession))
            return false;

        SGNetNioSession nioSession = (SGNetNioSession)session;
        NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[nioSession.getPoolIndex()];
        poolInfo.locker.lock();
        try
        {
            if (!poolInfo.mapSession.containsKey(nioSession.getId()))
                return false;
            nioSession.disconnect0();
        }
        finally
        {
            poolInfo.locker.unlock();
        }
        return true;
    }

    @Override
    boolean dispose0(
                     SGNetSession session,
                     boolean isCallback)
    {
        if (session == null)
            return false;

        if (!(session instanceof SGNetNioSession))
            return false;

        // Returns false when no pools exist, before any lookup by pool index.
        if (channelPool == null)
            return false;

        SGNetNioSession nioSession = (SGNetNioSession)session;

        NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[nioSession.getPoolIndex()];
        poolInfo.locker.lock();
        try
        {
            if (!poolInfo.mapSession.containsKey(nioSession.getId()))
                return false;

            timer.killTimer(nioSession.getId());

            // The session is marked inactive and unmapped here, so selector-thread handlers and
            // later calls drop it at their map checks. The channel itself is closed and its key
            // cancelled later on the selector thread by CANCEL_KEY, which registerChannelEvent
            // handles before its map check so the already removed session is still closed.
            nioSession.isActive = false;
            poolInfo.mapSession.remove(nioSession.getId());
            RegisterEvent regEvent = new RegisterEvent();
            regEvent.session = nioSession;
            regEvent.type = RegisterEvent.CANCEL_KEY;

            poolInfo.queueWaitRegEvent.add(regEvent);
            poolInfo.selector.wakeup();

            //如果释放完成需要进行回调
            if (isCallback)
            {
                // The CALLBACK error lets threadWork deliver this onError even though the session
                // is now inactive; other callbacks for inactive sessions are skipped there.
                CallbackInfo info = new CallbackInfo();
                info.session = nioSession;
                info.type = CallbackInfo.CB_OnError;
                info.error = SGNetError.CALLBACK;
                msgQueue[0].postMsg(2, info, 0);
            }
        }
        finally
        {
            poolInfo.locker.unlock();
        }
        return true;
    }

    @Override
    boolean send(
                 SGNetSession session,
                 byte[] buff,
                 int offset,
                 int len)
    {
        if (session == null)
            return false;

        if (!(session instanceof SGNetNioSession))
            return false;

        SGNetNioSession nioSession = (SGNetNioSession)session;

        // Checked before locking: the session must be open and connected, so a connected UDP
        // session sends here and an unconnected one must use sendTo.
        if (!nioSession.isOpen0() || !nioSession.isConnected())
            return false;

        boolean isWakeup = false;

        boolean isError = false;
        SGNetError error = SGNetError.SUCCESS;

        boolean isOnSend = false;

        NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[nioSession.getPoolIndex()];

        poolInfo.locker.lock();
        try
        {
            // Also rejected unless mapped and at status 3, for example a TCP session still waiting
            // for OP_CONNECT at status 2.
            if (!poolInfo.mapSession.containsKey(nioSession.getId()) ||
                            nioSession.channelStatus != 3)
                return false;

            if (nioSession instanceof SGNetNioUdpSession)
            {
                // UDP data is written straight away on the calling thread and counted as written,
                // so isWakeup stays false and no write event is queued.
                nioSession.sendBuffer = ByteBuffer.wrap(buff, offset, len);
                nioSession.write0(nioSession.sendBuffer);
                nioSession.lastSendTime = System.currentTimeMillis();
                nioSession.writtenMessages++;
            }
            else
            {
                // Because && binds tighter than ||, this is true when there is no key yet, or when
                // the key is valid and OP_WRITE is not in its interest set. If OP_WRITE is already
                // set, processWrite will drain the queue without another event.
                isWakeup = nioSession.selectKey == null || nioSession.selectKey.isValid() &&
                                (nioSession.selectKey.interestOps() & SelectionKey.OP_WRITE) == 0;

                // 需要重新拷贝一份缓冲区出来，send函数的buff只在该函数内有效。
                byte[] sendBuf = new byte[len];
                System.arraycopy(buff, offset, sendBuf, 0, len);
                // processWrite takes arrays from the head of this queue one at a time, so data
                // goes out in the order send was called.
                nioSession.queueSend.add(sendBuf);
            }

            if (isWakeup)
            {
                RegisterEvent regEvent = new RegisterEvent();
                regEvent.session = nioSession;
                regEvent.type = RegisterEvent.REG_WRITE;
                // REG_WRITE adds OP_WRITE to an existing valid key, or registers the channel for
                // OP_WRITE when it has no key yet.
                poolInfo.queueWaitRegEvent.add(regEvent);

                poolInfo.selector.wakeup();
            }
        }
        finally
        {
            poolInfo.locker.unlock();
        }

        if (isOnSend)
        {
            CallbackInfo info = new CallbackInfo();
            info.session = nioSession;
            info.type = CallbackInfo.CB_OnSend;
            info.error = error;
            msgQueue[0].postMsg(2, info, 0);
        }
        else if (isError)
        {
            CallbackInfo info = new CallbackInfo();
            info.session = nioSession;
            info.type = CallbackInfo.CB_OnError;
            info.error = error;
            msgQueue[0].postMsg(2, info, 0);
            return false;
        }

        return true;
    }

    /**
     * For unconnected UDP sessions only; returns -1 when rejected, otherwise what send0 reports. A
     * message is counted only when all of it went out: with len 100, a result of 100 counts one
     * message, while 0 is returned uncounted.
     */
    @Override
    int sendTo(
               SGNetSession session,
               SocketAddress target,
               byte[] buff,
               int offset,
               int len)
    {
        if (session == null)
            return -1;

        if (!(session instanceof SGNetNioUdpSession))
            return -1;

        SGNetNioSession nioSession = (SGNetNioSession)session;

        if (!nioSession.isOpen0() || nioSession.isConnected())
            return -1;

        NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[nioSession.getPoolIndex()];

        poolInfo.locker.lock();
        try
        {
            if (!poolInfo.mapSession.containsKey(nioSession.getId()))
                return -1;

            if (nioSession.channelStatus != 3)
                return -1;

            nioSession.sendBuffer = ByteBuffer.wrap(buff, offset, len);

            int sendlen = nioSession.send0(nioSession.sendBuffer, target);

            if (sendlen == len)
                nioSession.writtenMessages++;
            return sendlen;
        }
        finally
        {
            poolInfo.locker.unlock();
        }
    }

    /**
     * noticeLen is how many buffered bytes processRead needs before handing data to callbacks, and
     * 0 stops reading. Read interest changes only when the value crosses zero: 0 to 16 queues
     * REG_READ, 16 to 0 queues UNREG_READ, and 16 to 32 changes only the threshold.
     */
    @Override
    boolean postReceive(
                        SGNetSession session,
                        int noticeLen)
    {
        if (session == null)
            return false;

        if (!(session instanceof SGNetNioSession))
            return false;

        SGNetNioSession nioSession = (SGNetNioSession)session;

        NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[nioSession.getPoolIndex()];

        poolInfo.locker.lock();
        try
        {
            if (!poolInfo.mapSession.containsKey(nioSession.getId()) ||
                            nioSession.channelStatus != 3)
                return false;

            int oldNotice = nioSession.noticeLen;
            nioSession.noticeLen = noticeLen;

            if (noticeLen == 0)
            {
                if (oldNotice > 0)
                {
                    RegisterEvent regEvent = new RegisterEvent();
                    regEvent.session = nioSession;
                    regEvent.type = RegisterEvent.UNREG_READ;
                    poolInfo.queueWaitRegEvent.add(regEvent);
                    poolInfo.selector.wakeup();
                }
            }
            else
            {
                if (oldNotice == 0)
                {
                    RegisterEvent regEvent = new RegisterEvent();
                    regEvent.session = nioSession;
                    regEvent.type = RegisterEvent.REG_READ;
                    poolInfo.queueWaitRegEvent.add(regEvent);
                    poolInfo.selector.wakeup();
                }
                //缓冲区中已有足够数据时尝试立即读取
                if (nioSession.isLockRecvbuf == false && nioSession.recvBuffer.position() >= noticeLen)
                {
                    // isLockRecvbuf is true while processRead has handed the buffer to a callback.
                    // When the buffer is free and already holds at least noticeLen bytes,
                    // READ_DATA makes the selector thread run processRead without waiting for new
                    // bytes, so data left over from an earlier callback is delivered.
                    RegisterEvent regEvent = new RegisterEvent();
                    regEvent.session = nioSession;
                    regEvent.type = RegisterEvent.READ_DATA;
                    poolInfo.queueWaitRegEvent.add(regEvent);
                    poolInfo.selector.wakeup();
                }
            }
        }
        finally
        {
            poolInfo.locker.unlock();
        }
        return true;
    }

    @Override
    void cleanChannelPool(int index)
    {
        // Pending events for this pool are discarded, and the wakeup lets its selector thread
        // return from select() and see isStop.
        NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[index];
        poolInfo.queueWaitRegEvent.clear();
        poolInfo.selector.wakeup();
    }

    @Override
    int threadRun(Thread thread, int threadType, Object oParam, long lParam)
    {
        // THREAD_SELECTER runs a per-pool selector loop, and THREAD_WORK runs the callback worker.
        if (threadType == THREAD_SELECTER)
            return threadSlector(thread, threadType, oParam, lParam);
        else if (threadType == THREAD_WORK)
            return threadWork(thread, threadType, oParam, lParam);
        else
            return -1;
    }

    /**
     * Selector loop for one pool. After every return from select(), queued events are applied
     * before ready keys are handled, so a wakeup with zero ready keys still carries out
     * registrations, and the stop flag is checked after that. The selected-key set is emptied key
     * by key because the Selector never clears it, and a key left in it would be handled again
     * next round.
     */
    private int threadSlector(Thread thread, int threadType, Object oParam, long lParam)
    {
        // lParam代表服务编号，多少个线程池最多定义多少个Slector
        if (lParam < 0 || lParam >= channelPool.length)
        {
            // An lParam outside the pool array ends the thread at once with -1.
            return -1;
        }

        NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[(int)lParam];

        while (!multipleThread.isThreadStop(thread))
        {
            int keysNum = 0;
            try
            {
                keysNum = poolInfo.selector.select();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // An I/O failure in select() ends this pool's selector thread.
                return 0;
            }

            registerChannelEvent((int)lParam);

            //服务停止时关闭Selector并退出线程
            if (poolInfo.isStop)
            {
                try
                {
                    // A stopped pool's selector is closed on its own thread, and the thread ends.
                    poolInfo.selector.close();
                    return 0;
                }
                catch (IOException e)
                {
                }
            }
            if (keysNum == 0)
            {
                continue;
            }

            Set<SelectionKey> keys = poolInfo.selector.selectedKeys();
            Iterator<SelectionKey> keyIterator = keys.iterator();
            while (keyIterator.hasNext())
            {
                SelectionKey key = keyIterator.next();
                if (key.isValid())
                {
                    // A channel that is both writable and readable is written and then read in the
                    // same pass, so a send backlog cannot starve its reads.
                    if (key.isConnectable())
                    {
                        // Connect readiness is handled alone in a pass; processConnect clears
                        // OP_CONNECT or cancels the key, so later passes reach the other branches.
                        processConnect(key);
                    }
                    else if (key.isWritable())
                    {
                        processWrite(key);
                        // processWrite can cancel the key on a write error, so validity is checked
                        // again before reading.
                        if (key.isValid() && key.isReadable())
                            processRead(key);
                    }
                    else if (key.isReadable())
                    {
                        processRead(key);
                    }
                    else if (key.isAcceptable())
                    {
                        processAccept(key);
                    }
                }
                keyIterator.remove();
            }
        }
        return 0;
    }

    /**
     * Takes messages while getMsg returns true and stops once the service is inactive. Only
     * message id 2, carrying a CallbackInfo, is acted on, and the listener is called before the
     * session's handler.
     */
    private int threadWork(Thread thread, int threadType, Object oParam, long lParam)
    {
        SGMsg msg = new SGMsg();
        while (msgQueue[0].getMsg(msg))
        {
            if (!isActive())
                break;
            if (msg.message == 2)
            {
                CallbackInfo info = (CallbackInfo)msg.oParam;

                // Callbacks for sessions that are no longer active are skipped, except the one
                // that dispose asked for.
                if (!info.session.isActive() && info.error != SGNetError.CALLBACK)
                    continue;

                if (info.type == CallbackInfo.CB_OnError)
                {
                    if (listenter != null)
                        listenter.onChannelError(info.error, info.session);
                    if (info.session.getHandler() != null)
                        info.session.getHandler().onError(info.error, info.session);
                }
                else if (info.type == CallbackInfo.CB_OnSend)
                {
                    if (listenter != null)
                        listenter.onChannelSend(info.error, info.session);
                    if (info.session.getHandler() != null)
                    {
                        info.session.getHandler().onSend(info.error, info.session);
                        // Both onSend forms are called; the three-argument form gets true here,
                        // while processWrite passes false.
                        info.session.getHandler().onSend(info.error, info.session, true);
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Connects a TCP session in three steps so that the blocking connect runs without the pool
     * lock. First, under the lock, a mapped session at status -1 moves to 1. Then connect0 blocks.
     * Last, under the lock again, a session still mapped and still at 1 moves to 2, REG_CONNECT is
     * queued and a timeout timer is armed; a dispose or status change during the wait makes it end
     * or fail instead.
     */
    private void connect0(ConnectParam param)
    {
        boolean success = true;
        SGNetNioSession nioSession = (SGNetNioSession)param.session;
        NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[nioSession.getPoolIndex()];

        poolInfo.locker.lock();
        try
        {
            // A session disposed before the attempt ends quietly, with no connect callback.
            if (!poolInfo.mapSession.containsKey(nioSession.getId()))
                return;

            if (!nioSession.isOpen0() || nioSession.isConnected() ||
                            nioSession.channelStatus != -1)
            {
                // Session已断开就无法再连接。
                success = false;
            }
            else
            {
                nioSession.channelStatus = 1;
            }
        }
        finally
        {
            poolInfo.locker.unlock();
        }

        if (success)
        {
            // 阻塞连接。
            if (!nioSession.connect0(param.target, 0))
            {
                success = false;
            }
            else
            {
                poolInfo.locker.lock();
                try
                {
                    // 在连接期间可能发生其他操作(断开连接等等)
                    if (!poolInfo.mapSession.containsKey(nioSession.getId()))
                        return;

                    if (nioSession.channelStatus == 1)
                    {
                        nioSession.channelStatus = 2;
                        RegisterEvent regEvent = new RegisterEvent();
                        regEvent.session = nioSession;
                        regEvent.type = RegisterEvent.REG_CONNECT;

                        poolInfo.queueWaitRegEvent.add(regEvent);

                        // The timer id puts the session id in the high 32 bits and the event code
                        // in the low 32; the mask stops a negative code from sign-extending over
                        // the id. With id 5 and code 3 the result is 0x0000000500000003.
                        long eventId = nioSession.getId();
                        eventId <<= 32;
                        eventId |= CONNTIMEOUT_TIME_EVENT & 0xFFFFFFFFL;

                        timer.setTimer(eventId,
                                       param.connectTimeoutInMillis,
                                       nioSession,
                                       null,
                                       0,
                                       false);
                        success = true;
                        // The wakeup comes after the status, event and timer are all set, so the
                        // selector finds REG_CONNECT with status 2 already in place.
                        poolInfo.selector.wakeup();
                    }
                    else
                    {
                        // Session已断开就无法再连接。
                        success = false;
                    }
                }
                finally
                {
                    poolInfo.locker.unlock();
                }
            }
        }

        // Failure is reported on this connect thread, not on the selector thread; status 4 is
        // reported as TIMEOUT and any other status as FAIL.
        if (!success)
        {
            // 连接失败，需要通知用户。
            if (listenter != null)
            {
                listenter.onChannelConnect(
                                nioSession.channelStatus == 4 ?
                                                SGNetError.TIMEOUT : SGNetError.FAIL,
                                nioSession);
            }

            if (nioSession.handler != null)
            {
                nioSession.handler.onConnect(nioSession.channelStatus == 4 ?
                                                             SGNetError.TIMEOUT : SGNetError.FAIL,
                                             nioSession);
            }
        }
    }

    /**
     * Called only from the selector loop. CANCEL_KEY is handled first, without the lock or a map
     * check, because dispose0 has already unmapped the session; READ_DATA calls processRead, which
     * takes the pool lock itself. Every other kind is applied only to a mapped session in the
     * matching status, so events for sessions that have moved on are dropped.
     */
    private void registerChannelEvent(int i)
    {
        NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[i];

        RegisterEvent regEvent;

        while ((regEvent = poolInfo.queueWaitRegEvent.poll()) != null) // 非block方式
        {
            if (regEvent.type == RegisterEvent.CANCEL_KEY)
            {
                regEvent.session.close0();
                if (regEvent.session.selectKey != null && regEvent.session.selectKey.isValid())
                    regEvent.session.selectKey.cancel();
                continue;
            }
            else if (regEvent.type == RegisterEvent.READ_DATA)
            {
                SelectionKey key = regEvent.session.selectKey;
                if (key.isValid())
                    processRead(key);
                continue;
            }

            poolInfo.locker.lock();
            try
            {
                // A continue inside the try still runs finally, so the lock is released before the
                // next event.
                if (!poolInfo.mapSession.containsKey(regEvent.session.getId()))
                    continue;

                if (regEvent.type == RegisterEvent.REG_CONNECT &&
                                regEvent.session.channelStatus == 2)
                {
                    // Status 2 means connect0 has already started the connect, so the channel is
                    // registered for OP_CONNECT and processConnect finishes it.
                    regEvent.session.selectKey =
                                    regEvent.session.register0(poolInfo.selector,
                                                               SelectionKey.OP_CONNECT,
                                                               regEvent.session);
                }
                else if (regEvent.type == RegisterEvent.REG_WRITE &&
                                regEvent.session.channelStatus == 3)
                {
                    // An existing valid key keeps its other interests and gains OP_WRITE, a
                    // channel without a key is registered fresh, and a key that is no longer valid
                    // is left alone.
                    if (regEvent.session.selectKey != null && regEvent.session.selectKey.isValid())
                        regEvent.session.selectKey.interestOps(regEvent.session.selectKey.interestOps()
                                        | SelectionKey.OP_WRITE);
                    else if (regEvent.session.selectKey == null)
                        regEvent.session.selectKey =
                                        regEvent.session.register0(poolInfo.selector,
                                                                   SelectionKey.OP_WRITE,
                                                                   regEvent.session);
                }
                else if (regEvent.type == RegisterEvent.REG_READ &&
                                regEvent.session.channelStatus == 3)
                {
                    // Same pattern for OP_READ; for example, interest OP_WRITE becomes OP_WRITE |
                    // OP_READ.
                    if (regEvent.session.selectKey != null && regEvent.session.selectKey.isValid())
                        regEvent.session.selectKey.interestOps(regEvent.session.selectKey.interestOps()
                                        | SelectionKey.OP_READ);
                    else if (regEvent.session.selectKey == null)
                        regEvent.session.selectKey =
                                        regEvent.session.register0(poolInfo.selector,
                                                                   SelectionKey.OP_READ,
                                                                   regEvent.session);
                }
                else if (regEvent.type == RegisterEvent.UNREG_READ &&
                                regEvent.session.channelStatus == 3)
                {
                    // Clears only OP_READ, so pending writes stay registered.
                    if (regEvent.session.selectKey != null && regEvent.session.selectKey.isValid())
                        regEvent.session.selectKey.interestOps(regEvent.session.selectKey.interestOps() &
                                        (~SelectionKey.OP_READ));
                }
                else if (regEvent.type == RegisterEvent.REG_ACCEPT &&
                                regEvent.session.channelStatus == 3)
                {
                    // The listening channel is registered for OP_ACCEPT, so processAccept runs
                    // whenever a connection is pending.
                    regEvent.session.selectKey =
                                    regEvent.session.register0(poolInfo.selector,
                                                               SelectionKey.OP_ACCEPT,
                                                               regEvent.session);
                }
            }
            finally
            {
                poolInfo.locker.unlock();
            }
        }
    }

    /**
     * Accepts one pending connection into a new TCP session, on a pool chosen by the acceptor's
     * fast flag, which may differ from the acceptor's own pool. The new session is mapped at
     * status 3 but has no selection key; it is read only after postReceive queues REG_READ and
     * written only after send queues REG_WRITE.
     */
    private void processAccept(SelectionKey key)
    {
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel)key.channel();
        SGNetNioAcceptorSession acceptSession = (SGNetNioAcceptorSession)key.attachment();

        try
        {
            SocketChannel socketChannel = serverSocketChannel.accept();

            if (listenter != null)
            {
                // An accepted session goes to a pool chosen the same way as the acceptor's.
                int index =
                                getAppropriateChannelPool(acceptSession.isFastProcess() ?
                                                FASTPROCESSCHANNEL : SLOWPROCESSCHANNEL);
                int connId = createSessionId(index);
                NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[index];
                SGNetNioTcpSession newSession = null;

                poolInfo.locker.lock();
                try
                {
                    newSession = new SGNetNioTcpSession(this, connId, socketChannel);
                    newSession.channelStatus = 3;
                    newSession.isActive = true;
                    poolInfo.mapSession.put(newSession.getId(), newSession);
                }
                finally
                {
                    poolInfo.locker.unlock();
                }
                if (newSession != null)
                    listenter.onAccept(SGNetError.SUCCESS, acceptSession, newSession);
            }
            else
            {
                // Without a listener nothing could take the new session, so the connection is
                // closed.
                socketChannel.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Completes a pending TCP connect when OP_CONNECT is ready; an exception from finishConnect
     * counts as failure. Status 2 becomes 3 on success or -1 on failure, status 4 becomes -1 and
     * reports TIMEOUT, and any other status gives no callback. Callbacks run outside the lock;
     * afterwards a failed key is cancelled, and a successful one keeps its interests minus
     * OP_CONNECT.
     */
    private void processConnect(SelectionKey key)
    {
        SocketChannel socketChannel = (SocketChannel)key.channel();
        SGNetNioSession nioSession = (SGNetNioSession)key.attachment();
        SGAssert.isTrue(nioSession instanceof SGNetNioSession);
        NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[nioSession.getPoolIndex()];
        boolean isConnectSuccess = false;

        if (socketChannel.isConnectionPending())
        {
            try
            {
                isConnectSuccess = socketChannel.finishConnect();
            }
            catch (IOException e)
            {
                // 当断开网络时，连接失败则会触发异常。
                e.printStackTrace();
            }
        }

        boolean isCallback = false;
        SGNetError error = SGNetError.FAIL;
        poolInfo.locker.lock();
        try
        {
            if (!poolInfo.mapSession.containsKey(nioSession.getId()))
                return;

            if (nioSession.channelStatus == 2)
            {
                nioSession.channelStatus = isConnectSuccess ?
                                3 : -1;
                // Both timestamps start at now, whatever the outcome.
                nioSession.lastRecvTime = nioSession.lastSendTime = System.currentTimeMillis();
                isCallback = true;
                if (isConnectSuccess)
                    error = SGNetError.SUCCESS;
            }
            else if (nioSession.channelStatus == 4)
            {
                isCallback = true;
                nioSession.channelStatus = -1;
                error = SGNetError.TIMEOUT;
            }
        }
        finally
        {
            poolInfo.locker.unlock();
        }

        if (isCallback)
        {
            if (listenter != null)
            {
                listenter.onChannelConnect(error, nioSession);
            }
            if (nioSession.handler != null)
            {
                nioSession.handler.onConnect(error, nioSession);
            }
        }

        if (key.isValid())
        {
            if (!isConnectSuccess) // 无效的Key
            {
                key.cancel();
            }
            else
            {
                // With OP_CONNECT removed, the key may have no interests left until send or
                // postReceive adds OP_WRITE or OP_READ.
                key.interestOps(key.interestOps() & (~SelectionKey.OP_CONNECT));
            }
        }
    }

    /**
     * Sends at most one queued array per call. sendBuffer holds the array in progress and is
     * refilled from queueSend only once it is drained. With arrays A of 10 bytes and B of 5
     * queued, a write of 6 leaves 4 bytes of A; the next call finishes A and counts it; the call
     * after that wraps B, and only when B is done and the queue is empty does onSend fire.
     */
    private void processWrite(SelectionKey key)
    {
        SGNetNioSession nioSession = (SGNetNioSession)key.attachment();
        NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[nioSession.getPoolIndex()];
        boolean isCallback = false;
        boolean isError = false;

        poolInfo.locker.lock();
        try
        {
            if (!poolInfo.mapSession.containsKey(nioSession.getId()) ||
                            nioSession.channelStatus != 3)
                return;

            if (nioSession.sendBuffer.hasRemaining() || !nioSession.queueSend.isEmpty())
            {
                if (!nioSession.sendBuffer.hasRemaining())
                {
                    nioSession.sendBuffer = ByteBuffer.wrap(nioSession.queueSend.remove());
                }
                int sendlen = nioSession.write0(nioSession.sendBuffer);
                // A negative result is treated as a broken channel: status -1, key cancelled, and
                // onError with FAIL after the lock is released.
                if (sendlen < 0)
                {
                    isError = true;
                    nioSession.sendBuffer.clear();
                    nioSession.channelStatus = -1;
                    key.cancel();
                }
                else
                {
                    if (sendlen != 0)
                    {
                        nioSession.lastSendTime = System.currentTimeMillis();
                    }
                    else
                    {
                        if (nioSession instanceof SGNetNioUdpSession)
                        {
                            // A zero-byte UDP write is taken as a dropped datagram, so the buffer
                            // is marked as fully sent.
                            nioSession.sendBuffer.position(nioSession.sendBuffer.limit());
                        }
                    }

                    //UDP无法判断缓冲区满的时机，最大努力交付每个包丢弃就代表交付完成。
                    if (!nioSession.sendBuffer.hasRemaining())
                    {
                        nioSession.writtenMessages++;
                        if (nioSession.queueSend.isEmpty())
                            isCallback = true;
                    }
                }
            }
            else
            {
                // Nothing was pending when the write event fired, so onSend is reported straight
                // away.
                isCallback = true;
            }
        }
        finally
        {
            poolInfo.locker.unlock();
        }

        if (isError)
        {
            if (listenter != null)
                listenter.onChannelError(SGNetError.FAIL, nioSession);
            if (nioSession.handler != null)
                nioSession.handler.onError(SGNetError.FAIL, nioSession);
        }
        else if (isCallback)
        {
            if (listenter != null)
                listenter.onChannelSend(SGNetError.SUCCESS, nioSession);
            if (nioSession.handler != null)
            {
                nioSession.handler.onSend(SGNetError.SUCCESS, nioSession);
                nioSession.handler.onSend(SGNetError.SUCCESS, nioSession, false);
            }
        }

        // 全部发送完毕后取消写事件
        poolInfo.locker.lock();
        // The lock was released for the callbacks and is taken again here, because a handler may
        // have disposed the session or queued more data; OP_WRITE is cleared only if the session
        // is still usable and nothing is pending.
        try
        {
            if (!poolInfo.mapSession.containsKey(nioSession.getId()))
                return;

            if (nioSession.channelStatus != 3)
                return;

            if (!nioSession.sendBuffer.hasRemaining() && nioSession.queueSend.isEmpty())
            {
                if (key.isValid())
                {
                    key.interestOps(key.interestOps() & (~SelectionKey.OP_WRITE));
                }
            }
        }
        finally
        {
            poolInfo.locker.unlock();
        }
    }

    /**
     * Delivers received data once noticeLen bytes are buffered. Connected sessions, including
     * connected UDP, take the loop: each pass under the lock first drops the bytes callbacks
     * consumed, then reads, then either hands recvData and the byte total to callbacks, or grows
     * the buffer and stops when a read returns 0. Unconnected UDP sessions read one datagram
     * together with its sender address.
     */
    private void processRead(SelectionKey key)
    {
        SGNetNioSession nioSession = (SGNetNioSession)key.attachment();
        NioChannelPoolInfo poolInfo = (NioChannelPoolInfo)channelPool[nioSession.getPoolIndex()];
        boolean isError = false;
        byte[] handleBuffer = null;
        int totalRecvlen = 0;

        if (nioSession.isConnected())
        {
            int hasHandlelen = 0;
            for ( ; ; )
            {
                boolean isCallback = false;
                poolInfo.locker.lock();

                readBlock:
                try
                {
                    if (!poolInfo.mapSession.containsKey(nioSession.getId()) ||
                                    nioSession.channelStatus != 3)
                        return;

                    // The buffer counts as free again once a new pass starts; postReceive queues
                    // READ_DATA only while this flag is false.
                    nioSession.isLockRecvbuf = false;

                    if (hasHandlelen > 0)
                    {
                        // Drops consumed bytes: flip sets the limit to the bytes held, position
                        // skips the consumed part, and compact moves the rest to the front. With 9
                        // bytes held and 8 consumed, 1 byte remains at index 0 and the position
                        // becomes 1.
                        nioSession.recvBuffer.flip();
                        nioSession.recvBuffer.position(hasHandlelen);
                        nioSession.recvBuffer.compact();
                        hasHandlelen = 0;
                    }

                    if (nioSession.noticeLen == 0)
                        return;

                    int readlen = nioSession.read0(nioSession.recvBuffer);
                    if (readlen < 0)
                    {
                        isError = true;
                        nioSession.recvBuffer.clear();
                        nioSession.channelStatus = -1;
                        key.cancel();
                        // The labeled break leaves the try, so finally unlocks before the error
                        // callbacks below run.
                        break readBlock;
                    }

                    //读是否可能为空,所以需要判断是否大于零
                    if (readlen != 0)
                    {
                        nioSession.lastRecvTime = System.currentTimeMillis();
                    }

                    totalRecvlen = nioSession.recvBuffer.position();
                    // For example, noticeLen 8 with 3 bytes held and a read of 6 gives 9, so
                    // callbacks get recvData with a length of 9.
                    if (totalRecvlen >= nioSession.noticeLen)
                    {
                        nioSession.isLockRecvbuf = true;
                        isCallback = true;
                        handleBuffer = nioSession.recvData;
                    }

                    //数据还没有读取完毕，需要进行数据缓冲区扩容
                    else
                    {
                        isCallback = false;

                        // Grows storage to exactly noticeLen when it is too small: with capacity
                        // 4, 4 bytes held and noticeLen 10, a 10-byte array receives the 4 bytes
                        // and is wrapped with position 4 and limit 10.
                        if (nioSession.recvBuffer.capacity() < nioSession.noticeLen)
                        {
                            byte[] recvData = new byte[nioSession.noticeLen];
                            System.arraycopy(nioSession.recvData, 0,
                                             recvData, 0, totalRecvlen);

                            nioSession.recvBuffer = ByteBuffer.wrap(recvData, totalRecvlen,
                                                                    nioSession.noticeLen - totalRecvlen);
                            nioSession.recvData = recvData;
                        }

                        if (readlen == 0)
                        {
                            // Stops when the channel has nothing more and the threshold is still
                            // unmet; reading resumes on the next OP_READ.
                            break;
                        }
                    }
                }
                finally
                {
                    poolInfo.locker.unlock();
                }

                //进行回调
                if (isError)
                {
                    if (listenter != null)
                        listenter.onChannelError(SGNetError.FAIL, nioSession);
                    if (nioSession.handler != null)
                        nioSession.handler.onError(SGNetError.FAIL, nioSession);

                    return;
                }
                else if (isCallback)
                {
                    // Bytes consumed is the larger of the listener's and the handler's return
                    // values, and that many bytes are dropped at the start of the next pass; with
                    // 0 the data stays buffered.
                    hasHandlelen = 0;
                    if (listenter != null)
                        hasHandlelen = listenter.onChannelRecv(SGNetError.SUCCESS,
                                                               nioSession,
                                                               handleBuffer,
                                                               totalRecvlen);
                    if (nioSession.handler != null)
                    {
                        int haslen = nioSession.handler.onReceive(SGNetError.SUCCESS,
                                                                  nioSession,
                                                                  handleBuffer,
                                                                  totalRecvlen);

                        hasHandlelen = Math.max(haslen, hasHandlelen);
                    }
                    if (hasHandlelen != 0)
                    {
                        // 记录读取的消息包数量
                        nioSession.readMessages++;
                    }
                }
            }
        }
        else //UDP 接收
        {
            // One datagram per call, together with the address it came from.
            SocketAddress remote = null;
            poolInfo.locker.lock();

            try
            {
                if (!poolInfo.mapSession.containsKey(nioSession.getId()) ||
                                nioSession.channelStatus != 3)
                    return;

                nioSession.isLockRecvbuf = false;

                if (nioSession.noticeLen == 0)
                    return;
                try
                {
                    // 没有数据时返回null。
                    remote = nioSession.receive0(nioSession.recvBuffer);
                    // receive0 gives null when no datagram is waiting, and then nothing is
                    // delivered.
                    if (remote == null || nioSession.recvBuffer.position() <= 0)
                        return;

                    nioSession.lastRecvTime = System.currentTimeMillis();
                    totalRecvlen = nioSession.recvBuffer.position();
                    handleBuffer = nioSession.recvData;
                    nioSession.isLockRecvbuf = true;
                    // The length is kept and the buffer cleared so the next datagram starts at
                    // index 0, while callbacks read recvData up to totalRecvlen.
                    nioSession.recvBuffer.clear();
                }
                catch (IOException e)
                {
                    // 网络原因异常
                    isError = true;
                    nioSession.recvBuffer.clear();
                    nioSession.channelStatus = -1;
                    // An I/O error breaks the session: status -1, key cancelled, and onError with
                    // FAIL once the lock is released.
                    key.cancel();
                }
            }
            finally
            {
                poolInfo.locker.unlock();
            }
            if (isError)
            {
                if (listenter != null)
                {
                    listenter.onChannelError(SGNetError.FAIL, nioSession);
                }
                if (nioSession.handler != null)
                {
                    nioSession.handler.onError(SGNetError.FAIL, nioSession);
                }

                return;
            }
            else
            {
                // Counted before the callbacks run, unlike the stream path, which counts only when
                // a callback consumed bytes.
                nioSession.readMessages++;

                if (listenter != null)
                    listenter.onChannelRecvFrom(SGNetError.SUCCESS,
                                                nioSession,
                                                handleBuffer,
                                                totalRecvlen,
                                                remote);
                if (nioSession.handler != null)
                    nioSession.handler.onReceiveFrom(SGNetError.SUCCESS,
                                                     nioSession,
                                                     handleBuffer,
                                                     totalRecvlen,
                                                     remote);
            }
        }
    }
}
