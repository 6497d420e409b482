/*
 * Turns outgoing L2 packages into sequenced L1 packets and writes them to a BLE service in 20-byte
 * frames, and rebuilds incoming frames into L1 packets that it answers with ACK or Err and passes
 * to L2 listeners or waiting callers. One low-priority send thread works through a queue. It pings
 * the device before data packets, waits for the reply that matches each sequence id, and after
 * three failures of one kind asks a handler thread to reconnect, authenticate again and add a new
 * access token to the queued packets. Callers must call init before sending and destroy to stop.
 * Caller threads, the send thread, the receive path and the reconnect handler coordinate only
 * through ThreadWaiter objects and a few locked fields.
 */
package app.im.sdk.manager;

import app.AppContext;
import ak.im.access.AbKeyAuthentication;
import ak.im.blue.intface.ABKeyDisconnectedListener;
import ak.im.blue.intface.FrameReceiveListener;
import ak.im.blue.intface.FrameSendListener;
import ak.im.blue.intface.KeyListener;
import ak.im.blue.intface.L2PackageListener;
import ak.im.blue.intface.OnBluetoothClosedListener;
import ak.im.blue.intface.OnConnectionDisconnectedListener;
import ak.im.blue.intface.OnConnectionSuccessListener;
import ak.im.blue.intface.OnReceiveLogListener;
import ak.im.blue.intface.ReconnectionExceptionListener;
import ak.im.blue.intface.ScanCallback;
import ak.im.blue.protocol.KeyPackage;
import ak.im.blue.protocol.L1Header;
import ak.im.blue.protocol.L1Package;
import ak.im.blue.protocol.L2Header;
import ak.im.blue.protocol.L2Package;
import ak.im.blue.protocol.L2Payload;
import ak.im.blue.service.BluetoothBleService;
import ak.aidl.IBluetoothBle;
import app.im.module.BaseABKey;
import app.im.module.ConnectionDisconnectedException;
import app.chat.utils.AppLogger;
import app.chat.utils.ByteConvert;
import app.chat.utils.StringUtils2;
import app.chat.utils.ThreadLockUtil;
import app.chat.utils.ThreadWaiter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A通行证的蓝牙协议栈，主要职责包括:
 * 1.L1协议管理，将L2数据按L1协议组装发送出去
 * 2.解析从接收缓冲的L0数据，根据实际情况选择发送ack
 * 3.经常发送ping数据，并根据实际情况来管理发送窗口
 * 4.负责感知连接主动和被动断开和重新连接的流程控制
 * <ul>
 * <li>{@link BleProtocolStack#init}初始化.</li>
 * <li>{@link BleProtocolStack#openConnection(String)}开启接连.</li>
 * <li>{@link BleProtocolStack#sendL2Package}发送数据</li>
 * </ul>
 */
public class BleProtocolStack {


    /**
     * Thrown by pickFirstResultMechanism when no caller of obtainedResults is registered. The
     * receive path catches it, logs it and leaves the packet stored.
     */
    public static class NoSendObtainedResultsException extends Exception {
        public NoSendObtainedResultsException() {
            super("NoSendObtainedResultsException");
        }
    }

    private static BleProtocolStack instance;
    /**
     * Lazily created singleton, synchronized so that racing first calls share one instance.
     * reconnectAuthenticate also goes through it.
     */
    public static synchronized BleProtocolStack getInstance() {
        if (instance == null) instance = new BleProtocolStack();
        return instance;
    }

    private BleProtocolStack() {}

    private OnBluetoothClosedListener bluetoothClosedListener;

    /**
     * Resets the destroyed flag, the last received sequence (-1 accepts any id) and the outgoing
     * counter, then registers the key and log listeners. The list accepts duplicates, so calling
     * init again without destroy in between registers each of them one more time.
     */
    public void init() {
        destroyed = false;
        setLastSequenceId((short)(-1));
        sequenceId = 0;
        addOnReceiveL2PackageListener(keyL2Listener);
        addOnReceiveL2PackageListener(logL2Listener);
        // releaseBleService sets sendThread to null when the thread's loop ends after destroy, so
        // a later init starts a new one.
        if(sendThread==null){
            sendThread = new SendThread();
            sendThread.start();
        }
        initHandlerThread();
    }

    /**
     * 创建处理重连消息的HandlerThread，以消息的形式发送指令，让重连在唯一的处理线程下运行
     */
    private void initHandlerThread() {
        // A HandlerThread can be started only once. The state check starts it and builds the
        // handler only while it is NEW, and destroyHandlerThread nulls it so the next call creates
        // a fresh one.
        if (handlerThread == null) handlerThread = new HandlerThread("BleProtocolStack HandlerThread");
        if (handlerThread != null && handlerThread.getState() == Thread.State.NEW) {
            handlerThread.start();
            handler = new ReconnectHandler(handlerThread.getLooper());
        }
    }

    /**
     * Quitting the looper discards any queued reconnection message. triggerReconnection calls
     * initHandlerThread again before posting, so a later reconnect still gets a live handler.
     */
    private void destroyHandlerThread() {
        if (handlerThread != null)
            try {handlerThread.getLooper().quit();} catch (Exception e) {}
        handlerThread = null;
        handler = null;
    }

    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Queue entry for one outgoing L1 packet. Its waiter releases the thread that queued it once
     * sendL1Package has written all frames (data packets only), or when clearSendQueue drains the
     * queue.
     */
    private static class PendingPacket {
        private L1Package packet;
        private ThreadWaiter mechanism = new ThreadWaiter();
        public PendingPacket(L1Package packet) { this.packet = packet; }
        public ThreadWaiter getThreadMechanism() { return mechanism; }

        @Override
        public String toString() {
            return "" + packet == null ? "" : Arrays.toString(packet.getHeader().getSequenceId());
        }
    }

    /**
     * Entry in waitingAckList for as long as a data packet's reply is outstanding. Its waiter
     * releases waitSendSuccess callers when the matching ACK arrives or when disconnectABKey
     * clears the list.
     */
    public static class WaitingAckPacket {
        private L1Package packet;
        private ThreadWaiter mechanism = new ThreadWaiter();
        public WaitingAckPacket(L1Package packet) { this.packet = packet; }
        public ThreadWaiter getThreadMechanism() { return mechanism; }
    }

    /**
     * Last accepted data packet from the device, guarded by lockReceived. obtainedResults takes
     * it, and L2 listeners clear it through cleanUpReceiveL1Package to mark it as already
     * consumed.
     */
    private L1Package receivedL1Package;
    /**
     * Receives each complete or timed-out L1 packet and branches on its type. ACK and Err replies
     * settle waitingAckList, sequence -32767 carries ping or notify, and all other packets are
     * data that get acknowledged, checked for duplicates and delivered.
     */
    public void receiveL1Package(final L1Package packet, boolean errPackage) {
        AppLogger.i(TAG," receive 11 "+StringUtils2.getHexString(packet.toByteArray()));
        // A packet that timed out or fails validation is answered with an Err carrying its own
        // sequence id, so the device can resend it. Nothing else is done with it.
        if (errPackage || !L1Package.validationL1Package(packet)) {
            sendAckAsync(L1Package.createErrPackage(packet.getHeader().getSequenceId()));
            AppLogger.e(TAG, "problem package:" + StringUtils2.getHexString(packet!=null?packet.toByteArray():null));
            return;
        }
        if (!noReceiveListener()) receiveListener.onReceiveL1Package(packet);
        // The reply is matched to waitingAckList by sequence bytes, and the entry is removed in
        // every case. Its waiter is woken only when the packet is the queue head or the
        // authentication packet in flight. Otherwise the send thread and waitSendSuccess just find
        // the entry gone.
        if (L1Package.isL1AckPackage(packet)) {
            final WaitingAckPacket pack = findWaitingAckBySequence(packet.getHeader().getSequenceId());
            if(pack!=null){
                AppLogger.i(TAG,"isL1AckPackage 1");
                final PendingPacket peek = sendQueue.peek();
                synchronized (waitingAckList) {
                    waitingAckList.remove(pack);
                }
                AppLogger.i(TAG,"isL1AckPackage 2");
                if((peek!=null&&L1Package.isL1PackageSequenceIdSame(peek.packet,pack.packet))
                        ||(ongoingPacket!=null&&L1Package.isL1PackageSequenceIdSame(ongoingPacket.packet,pack.packet))){
                    AppLogger.i(TAG,"isL1AckPackage 3");
                    sureNotifyAllThread(pack.getThreadMechanism());
                    AppLogger.i(TAG,"isL1AckPackage 4");
                }else{
                    AppLogger.i(TAG,"peek iq is"+ (peek!=null?Arrays.toString(peek.packet.getHeader().getSequenceId()):null));
                }
            }
        } else if (L1Package.isL1ErrPackage(packet)) {
            //设备返回Err包
            WaitingAckPacket pack = findWaitingAckBySequence(packet.getHeader().getSequenceId());
            // During reconnection an Err only releases the send thread's 2-second ack wait.
            if (isReconnecting()) {
                notifyAllAckThreads();
            } else if (pack != null) {
                PendingPacket peek = sendQueue.peek();
                // Only an Err for the current queue head counts. Storing it in lastAckPackage
                // makes checkAckPacket add to errCount. Turning ping off lets the resend go out
                // without a ping first.
                if (peek != null && L1Package.isL1PackageSequenceIdSame(pack.packet, peek.packet)) {
                    lastAckPackage = pack.packet;
                    notifyAllAckThreads();
                    if(peek!=null){
                        disablePing();
                    }
                } else
                    AppLogger.e(TAG, "pack.mL1Package " + Arrays.toString(pack.packet.getHeader().getSequenceId()));
            }
        } else {
            // Incoming sequence ids are two big-or-little-endian bytes as ByteConvert decodes
            // them. The value -32767 is handled apart from normal data.
            final short shortSequenceId = ByteConvert.ByteArrayToshort(packet.getHeader().getSequenceId());
            AppLogger.e(TAG," shortSequenceId is "+shortSequenceId);
            AppLogger.e(TAG," last seq is "+getLastSequenceId());
            byte[] payload = packet.getPayload();
            // Packets with this id get no ACK and skip the duplicate check. Only those whose L2
            // header is ping or notify are kept, in the single pingOrNotify slot, and anyone
            // blocked in ping or obtainedPingOrNotify is released.
            if(shortSequenceId==Short.MIN_VALUE+1){
                L2Package l2Package = L2Package.parseL2Package(payload);
                if(L2Header.isPingOrNotifyL2Header(l2Package.getHeader())){
                    synchronized (lockPingOrNotify){
                        setPingOrNotifyL1Package(packet);
                        //把所有等待线程放走
                        sureNotifyAllThread(pingOrNotifyMechanism);
                    }
                }
            }else{
                // The ACK is queued before the duplicate check, so a packet the device resends
                // because it missed our ACK is acknowledged again even though it is dropped.
                sendAckAsync(L1Package.createAckPackage(packet.getHeader().getSequenceId()));//发送ACK
                // A sequence not above the last accepted one is dropped, unless the last is -1
                // (nothing received since init, reconnect or disconnect) or Short.MAX_VALUE. For
                // example, with last 5, ids 5 and 3 are dropped and 6 is taken.
                if (getLastSequenceId() >= shortSequenceId && getLastSequenceId()!=-1
                        && getLastSequenceId()!=Short.MAX_VALUE) {
                    //收到重复的数据,丢掉不做处理
                } else {
                    // The packet is stored before the listeners run so that a listener that
                    // consumes it can clear it, and the check below can then tell consumed packets
                    // from results.
                    synchronized (lockReceived) {
                        receivedL1Package = packet;
                    }
                    setLastSequenceId(shortSequenceId);
                    notifyL2Listeners(packet);
                    boolean isNoReceived;
                    synchronized (lockReceived) {
                        isNoReceived = noReceivedL1Package();
                    }
                    // A consumed packet (key or log data) gets no result waiter. Instead a
                    // synthetic ping package is posted so a pending ping sees a reply.
                    if(isNoReceived){
                        //数据已被L2监听器处理，放入Ping包唤醒等待的线程
                        sendPingPackage();
                        AppLogger.i(TAG, "right package.");
                    }else{
                        ThreadWaiter mechanism = null;
                        try {
                            // Only the waiter with the smallest registered key is woken, for
                            // example 4 out of {4, 9}. With none registered, the packet stays
                            // stored and a later obtainedResults returns it without waiting.
                            mechanism = pickFirstResultMechanism();
                        } catch (NoSendObtainedResultsException e) {
                            AppLogger.e(TAG, ""+e.getMessage());
                        }
                        if (mechanism != null) mechanism.notifyThread();
                        else AppLogger.e(TAG, "mThreadMechanisms not mechanism .");
                        AppLogger.i(TAG, "right package.");
                    }
                }
            }
        }
    }
//    最新接收到的序列号，由设备主动发送
    private short lastSequenceId = -1;
 private Object lockLastSequenceId=new Object();
    /**
     * Parses the payload once and calls every listener in order on the receiving thread while
     * holding the list lock. The do-while is reached only for a non-empty list.
     */
    private void notifyL2Listeners(final L1Package packet) {
        synchronized (l2Listeners) {
            if (!l2Listeners.isEmpty()) {
                L2Package l2Package = L2Package.parseL2Package(packet.getPayload());
                Iterator<L2PackageListener> it = l2Listeners.iterator();
                do {
                    L2PackageListener lis = it.next();
                    lis.onReceiveL2Package(l2Package);
                }
                while (it.hasNext());
            }
        }
    }

    /**
     * Set by destroy and cleared by init. Every send entry point and both worker loops check it.
     */
    private boolean destroyed = false;
    /**
     * Writes the packet as fixed 20-byte frames. A 45-byte packet goes out as bytes 0-19, 20-39,
     * then 40-44 followed by 15 zero bytes. It returns true without sending for null input or
     * after destroy, and false as soon as the service rejects a frame or throws, leaving later
     * frames unsent.
     */
    private boolean sendL1Package(PendingPacket preparedPacket, boolean isNotify) throws ConnectInterruptException {
        if (preparedPacket == null || preparedPacket.packet == null||destroyed) {
            AppLogger.e(TAG, "sendL1Package is null! ");
            return true;
        }
        byte[] buffer = preparedPacket.packet.toByteArray();
        AppLogger.e(TAG, "send L1 package:" + StringUtils2.printableBytes(buffer));
        int sendable = buffer.length / BLE_BLOCK_SIZE;
        // Connection is checked once, before the first frame. The send thread reacts to this
        // exception by disconnecting unless a reconnection is already running.
        if (!isConnected()) throw new ConnectInterruptException();
        for (int i = 0; i < sendable; i++) {
            byte[] sendBuffer = new byte[BLE_BLOCK_SIZE];
            System.arraycopy(buffer, i * BLE_BLOCK_SIZE, sendBuffer, 0, BLE_BLOCK_SIZE);
            boolean ret = false;
            try {
                ret = bluetoothBleService.sendL0Frame(sendBuffer);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (!ret) return false;
            if (!noSendListener()) sendListener.onSendL0Package(sendBuffer);
        }
        if (buffer.length % BLE_BLOCK_SIZE != 0) {
            byte[] sendBuffer = new byte[BLE_BLOCK_SIZE];
            System.arraycopy(buffer, buffer.length - buffer.length % BLE_BLOCK_SIZE,
                    sendBuffer, 0, buffer.length % BLE_BLOCK_SIZE);
            boolean ret = false;
            try {
                ret = bluetoothBleService.sendL0Frame(sendBuffer);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (!ret) return false;
            if (!noSendListener()) sendListener.onSendL0Package(sendBuffer);
        }
        if (!noSendListener()) sendListener.onSendL1Package(preparedPacket.packet);
        // isNotify is true only for data packets. It releases the thread blocked in
        // sendPacketAndWait, which means the frames were written, not that an ACK arrived.
        if(isNotify) {
            sureNotifyAllThread(preparedPacket.getThreadMechanism());
            AppLogger.e(TAG, "preparedL1Package.mThreadMechanism notify"+preparedPacket.getThreadMechanism());
        }
        return true;
    }

    /**
     * Registered before the packet enters the queue so an ACK that comes back quickly still finds
     * its entry. Nothing is registered while destroyed or disconnected.
     */
    private void addWaitingAckPackage(L1Package packet) {
        if (packet == null || destroyed) return;
        if(!isConnected()) return;
        WaitingAckPacket array = new WaitingAckPacket(packet);
        synchronized (waitingAckList) {
            AppLogger.i(TAG,"notReceiveAckPackage sq is"+ Arrays.toString(array.packet.getHeader().getSequenceId()));
            waitingAckList.add(array);
        }
    }

    /**
     * Drops the packet without queueing it when destroyed or disconnected.
     */
    private void sendPendingPacket(PendingPacket pendingPacket) {
        if (pendingPacket == null || pendingPacket.packet == null||destroyed) return;
        if(!isConnected()){
            return;
        }
        sendPacket(pendingPacket);
    }

    /**
     * Matches by L1Package.equals. Incoming replies use findWaitingAckBySequence instead, which
     * compares the header sequence bytes.
     */
    private WaitingAckPacket findWaitingAck(L1Package packet) {
        if (packet == null) return null;
        synchronized (waitingAckList) {
            int size = waitingAckList.size();
            for (int index = 0; index < size; index++) {
                WaitingAckPacket array = waitingAckList.get(index);
                if (array.packet.equals(packet)) return array;
            }
        }
        return null;
    }

    private WaitingAckPacket findWaitingAckBySequence(byte[] sequence) {
        if (sequence == null) return null;
        synchronized (waitingAckList) {
            int size = waitingAckList.size();
            for (int index = 0; index < size; index++) {
                WaitingAckPacket array = waitingAckList.get(index);
                if (Arrays.equals(array.packet.getHeader().getSequenceId(), sequence)) return array;
            }
        }
        return null;
    }

    /**
     * Outstanding data packets in send order, guarded by their own monitor.
     */
    private List<WaitingAckPacket> waitingAckList = new ArrayList<>();
    /**
     * Waiters of obtainedResults callers keyed by their short sequence id, guarded by lockResults.
     */
    private Map<Short, ThreadWaiter> resultMechanisms = new HashMap<>();

    /**
     * Returns the assigned sequence id, or null when the payload is too long, after destroy or
     * without a connection. It blocks up to 10 s until the frames are written. Callers then pass
     * the id to waitSendSuccess and obtainedResults, in that order.
     */
    public byte[] sendL2Package(L2Package packet) {
        if (!L1Package.checkPayloadLength(packet)) return null;
        if(destroyed) return null;
        if(!isConnected()) return null;
        L1Package pack = L1Package.createPackage(packet);
        PendingPacket preparedL1Package = new PendingPacket(pack);
        sendPendingPacket(preparedL1Package);
        return pack.getHeader().getSequenceId();
    }

    /**
     * The head stays queued until its reply is settled. The send thread polls it, and so do
     * waitSendSuccess when giving up and clearSendQueue.
     */
    private ConcurrentLinkedQueue<PendingPacket> sendQueue = new ConcurrentLinkedQueue<>();

    // l1 receiver buffer
    private class ReceiveBuffer {
        private L1Header header;
        private byte[] payloadBuffer;
        private int position;

        /**
         * Uses the payload array as it is, so a timed-out partial buffer yields a package whose
         * unfilled tail is zeros. That caller marks it as an error.
         */
        L1Package toPackage() {
            L1Package pack = L1Package.createPackage();
            pack.setHeader(header);
            pack.setPayload(payloadBuffer);
            return pack;
        }

        /**
         * A zero-length payload is complete as soon as the head frame is added.
         */
        private synchronized boolean isComplete() {
            return position == payloadBuffer.length;
        }
    }

    private ReceiveBuffer receiveBuffer;

    /**
     * Appends one frame to the current buffer. With a 30-byte payload, a 20-byte head frame gives
     * 12 bytes after the 8-byte header, and only 18 of the next frame's 20 bytes are copied,
     * because copying is capped at the declared length so padding is ignored.
     */
    public void addL0Frame(byte[] frame, boolean isHead) {
        if (receiveBuffer == null) return;
        if (!noReceiveListener()) receiveListener.onReceiveL0Package(frame);
        int copyLength = frame.length;
        int offset = 0;
        if (isHead) {
            // 首帧前8字节是L1头
            copyLength = frame.length - 8;
            offset = 8;
        }
        if ((receiveBuffer.position + copyLength) > receiveBuffer.payloadBuffer.length)
            copyLength = receiveBuffer.payloadBuffer.length - receiveBuffer.position;
        if (copyLength > 0) {
            System.arraycopy(frame, offset, receiveBuffer.payloadBuffer, receiveBuffer.position, copyLength);
            receiveBuffer.position += copyLength;
        }
        // On completion the buffer is dispatched and cleared first, and only then is the timeout
        // thread released, so it finds the buffer already complete.
        if (receiveBuffer.isComplete()) {
            receiveL1Package(receiveBuffer.toPackage(), false);
            receiveBuffer = null;
            receiveTimeoutMechanism.notifyThread();
            AppLogger.d(TAG, "L1 package recv succ!");
        } else {
            // Only the head frame starts a timeout thread, so each packet gets exactly one.
            if (isHead) new ReceiveTimeoutThread(receiveBuffer).start();
            AppLogger.d(TAG, "L1 package recv more...");
        }
    }

    /**
     * Outgoing counter, reset to 0 by init and disconnectABKey.
     */
    private short sequenceId = 0;
    // next sequence id
    public short nextSequenceId() {
        // Hands out 1 to 32767 and wraps from 32767 back to 1, so it never yields 0, -1 or the
        // reserved -32767.
        synchronized (lockSequenceId){
            if(32767==sequenceId){
                sequenceId = 0;
            }
            sequenceId++;
            return sequenceId;
        }
    }

    /**
     * Entry point for raw frames. When no packet is being assembled, only a frame that passes
     * header validation starts one, and anything else is ignored. Otherwise the frame continues
     * the current packet.
     */
    public void handleFrame(byte[] frame) {
        if (frame == null) return;
        if (receiveBuffer == null) {
            if (L1Header.ValidationL1Header(frame)) {
                if (frame.length < 8) {
                    AppLogger.e(TAG, "L1 head frame too short:" + frame.length);
                    return;
                }
                L1Header header = L1Header.parseL1Header(frame);
                short length = ByteConvert.ByteArrayToshort(header.getPayloadLength());
                // A length read as negative, meaning above 32767, would make the array allocation
                // fail, so the frame is dropped.
                if (length < 0) {
                    AppLogger.e(TAG, "L1 payload length invalid:" + length);
                    return;
                }
                receiveBuffer = new ReceiveBuffer();
                receiveBuffer.header = header;
                receiveBuffer.payloadBuffer = new byte[length];
                receiveBuffer.position = 0;
                addL0Frame(frame, true);
            }
        } else {
            addL0Frame(frame, false);
        }
    }
    private Object lockSequenceId=new Object();
    /**
     * For ACK/Err replies (isNotWaitingAckPackage true) it queues, wakes the send thread twice
     * around a zero sleep, and returns. For data it registers the ack entry, queues, and waits up
     * to 10 s on the packet's waiter unless the ACK already removed the entry.
     */
    private void sendPacketAndWait(PendingPacket packet, boolean isNotWaitingAckPackage) {
        if(destroyed) return;
        if(!isConnected()) return;
        if (!isNotWaitingAckPackage) addWaitingAckPackage(packet.packet);
        sendQueue.add(packet);
        //通知发送线程有新数据应该发送了
        notifySendThread();
        if(isNotWaitingAckPackage) {
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            notifySendThread();
        }
        if(!isNotWaitingAckPackage&&findWaitingAck(packet.packet)==null) {
            //已经收到了，直接返回
            AppLogger.i(TAG, "rec ack not wait!");
            return;
        }
        if(!isNotWaitingAckPackage) {
            AppLogger.e(TAG, "preparedL1Package.mThreadMechanism" + packet.getThreadMechanism());
            packet.getThreadMechanism().threadWait(10000L);
            AppLogger.e(TAG,"isWait 2");
        }
    }

    private void sendPacket(PendingPacket packet) {
        sendPacketAndWait(packet, false);
    }

    /**
     * Runs the send queue. sendCount counts write attempts of the head, pingFailCount counts
     * unanswered pings, and errCount counts Err replies for the head. Any of them reaching 3
     * triggers a reconnection. pingEnabled is cleared after a good ping or an Err and set again
     * after every write.
     */
    private class SendThread extends Thread {
        private ThreadWaiter sendWaitMechanism = new ThreadWaiter();
        private ThreadWaiter ackMechanism = new ThreadWaiter();

        public SendThread() {
            super("Ble SendThread");
            setPriority(Thread.MIN_PRIORITY);
        }

        private int sendCount = 0;
        private int pingFailCount = 0;
        private int errCount = 0;
        private boolean pingEnabled = true;

        /**
         * 启动重连
         */
        private void triggerReconnection(){
            initHandlerThread();
            handler.sendEmptyMessage(MSG_BLUETOOTH_RECONNECTION);
            waitReconnectThread();
        }

        /**
         * errCount is only raised in checkAckPacket when the head got an Err.
         */
        private void checkErrLimit(){
            if (errCount >= 3)  {
                triggerReconnection();
                AppLogger.i(TAG, "err  recon end");
            }
        }

        /**
         * The returned connection state ends the ping loop once the link is down, even if no
         * reconnection was triggered.
         */
        private boolean checkPingLimit(){
            if( pingFailCount>=3){
                triggerReconnection();
                AppLogger.i(TAG, "ping  recon end");
                //退出里路循环，看链接是否正常，
            }
            return isConnected();
        }

        private void checkSendLimit(){
            if (sendCount >= 3&&!destroyed)  {
                triggerReconnection();
                AppLogger.i(TAG, "send  recon end");
            }
        }

        @Override
        public void run() {
            // Every wake-up goes back to the head of the queue. Only ACK/Err packets are polled
            // before being written, because they are sent once and never wait for a reply.
            while (!destroyed) {
                if (sendQueue.isEmpty()&&!destroyed) {
                    AppLogger.i(TAG, "SendThread wait");
                    waitSendThread();
                }
                AppLogger.i(TAG, "OutTime mechanism ");
                PendingPacket preparedL1Package = sendQueue.peek();
                if (preparedL1Package == null) continue;
                //如果发送的是Ack/Err包就不等待确认了
                boolean sendAck = L1Package.isL1AckPackage(preparedL1Package.packet);
                if (sendAck) sendQueue.poll();
                if (L1Package.isL1ErrPackage(preparedL1Package.packet)) {
                    sendQueue.poll();
                    AppLogger.i(TAG, "send ther Package is Err Package");
                    sendAck = true;

                }
                //如果不是发送Error Ack包，先检查当前是否可以发送数据，
                if(isPingEnabled()&&!sendAck){
                    // Pings until one is answered, the stack is destroyed or the link drops.
                    // Timeouts grow with failures: 600, 1200, 1800 ms, and the third failure
                    // triggers reconnection.
                    while (!destroyed&&!ping(pingFailCount)){
                        if(!checkPingLimit()) break;
                    }
                }

                AppLogger.i(TAG, "send number is" + sendCount);
                // 已发送过且已收到ACK，移出队列
                if (sendCount > 0 && findWaitingAck(preparedL1Package.packet) == null) {
                    sendQueue.poll();
                    retset();
                    continue;
                }

                boolean success = true;

                try {
                    success = sendL1Package(preparedL1Package,!sendAck);
                } catch (ConnectInterruptException e) {
                    AppLogger.i(TAG,e.getMessage());
                    // The loop then sees the queue cleared by disconnectABKey and goes back to
                    // waiting.
                    if(!isReconnecting()) disconnectABKey(false);
                    //退回重新
                    continue;
                }
                // Attempts are counted even when the write failed. A failed write skips the limit
                // checks, and the same head is written again on the next pass.
                sendCount++;
                enablePing();
                if(sendAck) {
                    // 如果发送的是ACK包就不需要再等待确认了
                    retset();
                    continue;
                } else {
                    // 发送正常数据后检查是否收到了Err/ACK包
                    if(!success) continue;
                    // True means an Err was counted or the reply arrived, so only the Err limit is
                    // checked. False means no reply within 2 s, which feeds the send limit.
                    if (checkAckPacket(preparedL1Package)) {
                        checkErrLimit();
                    }else {
                        checkSendLimit();
                    }
                }
            }
            // Reached only after destroy. Unbinding here and nulling sendThread lets a later init
            // start everything again.
            releaseBleService();
        }

        /**
         * 发送Ping并等待设备回应
         *
         * @return 收到Ping回应或未连接时返回true，Ping失败返回false
         */
        public boolean ping(int count) {
            AppLogger.i(TAG,"ping start");
            if(!isConnected()) {
                AppLogger.i(TAG,"ping in,no is connectioned!");
                return true;
            }
            if (count == 0) setPingOrNotifyL1Package(null);
            else if (getPingOrNotifyL1Package() != null) return true;
            sendL0Byte((byte) 0xAF);
            L2Package l2Package = obtainedPingOrNotify(count * 600 + 600);
            if (l2Package != null &&
                    L2Header.isPingOrNotifyL2Header(l2Package.getHeader())) {
                disablePing();
                pingFailCount = 0;
                return true;
            } else {
                pingFailCount++;
                AppLogger.i(TAG, "Ping error!");
                return false;
            }
        }

        /**
         * Guarded by the SendThread monitor because the receive path and public callers toggle it
         * from other threads.
         */
        public void disablePing() {
            synchronized (this) { pingEnabled = false; }
        }

        public void enablePing() {
            synchronized (this) { pingEnabled = true; }
        }

        private boolean isPingEnabled() {
            synchronized (this) { return pingEnabled; }
        }

        /**
         * Called when a head is finished and after a successful reconnection.
         */
        public void retset() {
            sendCount = 0;
            pingFailCount = 0;
            errCount = 0;
        }

        /**
         * Settles the head after a write. An Err recorded in lastAckPackage counts once and the
         * head stays for a resend. A reply within 2 s, or an entry already gone, drops the head
         * and resets the counters. Silence returns false.
         */
        private boolean checkAckPacket(PendingPacket preparedL1Package) {
            WaitingAckPacket pack = findWaitingAck(preparedL1Package.packet);
            if (pack != null) {
                // 检查是否收到了Err包
                if (L1Package.isL1PackageSequenceIdSame(lastAckPackage, pack.packet)) {
                    errCount++;
                    lastAckPackage = null;
                    return true;
                }

                // Released by notifyAllAckThreads. After an ACK, waitSendSuccess wakes up, finds
                // the entry gone and calls it if this packet is still the head, so this wait ends
                // early instead of lasting the full 2 s.
                waitAckThread(2000L);
                //检查是否收到
                if (findWaitingAck(preparedL1Package.packet) == null) {
                    //收到
                    dropHeadAndReset();
                    return true;
                }
                //没有收到
                AppLogger.i(TAG, "send no receive to ack!");
                return false;
            }
            //已不在等待ACK的列表中，移出队列
            dropHeadAndReset();
            return true;
        }

        private void dropHeadAndReset() {
            sendQueue.poll();
            retset();
        }
    }

    /**
     * One per incoming packet. It waits up to 3 s on the shared receive waiter, then hands an
     * unfinished buffer to receiveL1Package as an error. The identity check keeps a timer from an
     * older packet from discarding a newer buffer.
     */
    private class ReceiveTimeoutThread extends Thread {
        private ReceiveBuffer receiveBuffer;

        public ReceiveTimeoutThread(ReceiveBuffer buffer) {
            super("RecPackageOutTimeThread");
            receiveBuffer = buffer;
        }

        @Override
        public void run() {
            AppLogger.i(TAG, super.getName());
            if (receiveBuffer.isComplete()) return;
            receiveTimeoutMechanism.threadWait(3000L);
            if (!receiveBuffer.isComplete() && BleProtocolStack.this.receiveBuffer == receiveBuffer) {
                receiveL1Package(receiveBuffer.toPackage(), true);
                BleProtocolStack.this.receiveBuffer = null;
                AppLogger.e(TAG, "rec L1package outtime!");
            }

        }
    }

    private Object lockReceived=new Object();
    private ThreadWaiter receiveTimeoutMechanism = new ThreadWaiter();
    private FrameReceiveListener receiveListener;
    private FrameSendListener sendListener;

    public void setReceiveListener(FrameReceiveListener listener) {
        receiveListener = listener;
    }

    public void setSendListener(FrameSendListener listener) {
        sendListener = listener;
    }

    private boolean noSendListener() {
        return sendListener == null;
    }

    private boolean noReceiveListener() {
        return receiveListener == null;
    }

    private SendThread sendThread;

    private static String TAG = "BlePackageManager";

    private static final int MSG_BLUETOOTH_RECONNECTION = 15;

    /**
     * Default wait of 12 s, with one extra wait if a reconnection is running.
     */
    public boolean waitSendSuccess(byte[] sequenceId) throws ConnectionDisconnectedException {
        return waitSendSuccess(sequenceId, 12000L, true);
    }

    /**
     * True when the reply arrived or nothing is outstanding for this id (null id, or already
     * settled). After a reconnection it waits once more for 6 s without waiting on reconnection
     * again, so the default call waits at most 18 s plus the reconnection. On giving up, it
     * removes the packet from the queue head and from waitingAckList, and throws if the link is
     * down.
     */
    public boolean waitSendSuccess(byte[] sequenceId, long waitTime, boolean trueOrReconed) throws ConnectionDisconnectedException {
        if (sequenceId == null) return true;
        WaitingAckPacket pack = findWaitingAckBySequence(sequenceId);
        if (pack != null) {
            AppLogger.d(TAG,"waitSendSuccess wait");
            pack.getThreadMechanism().threadWait(waitTime);
            // The send thread is released only if this packet is still the head. Otherwise it has
            // already moved on.
            if (findWaitingAckBySequence(sequenceId) == null) {
                //被正确返回了
                PendingPacket peek = sendQueue.peek();
                if(peek!=null&&L1Package.isL1PackageSequenceIdSame(peek.packet,pack.packet)){
                    notifyAllAckThreads();
                }  else {
                    AppLogger.d(TAG,"waitSendSuccess end ok no notify!"+peek);
                }
                return true;
            } else if (trueOrReconed && isReconnecting()) {
                AppLogger.i(TAG,"wait reconing end !");
                waitReconnectThread();
                if (!isConnected()) throw new ConnectionDisconnectedException();
                return waitSendSuccess(sequenceId, 6000L, false);
            } else {
                PendingPacket peek = sendQueue.peek();
                // Compares references, so only this exact packet is removed from the head.
                if(peek!=null&&peek.packet ==pack.packet) {
                    sendQueue.poll();
                    notifyAllAckThreads();
                }
                synchronized (waitingAckList) {
                    waitingAckList.remove(pack);
                }
                AppLogger.d(TAG,"waitSendSuccess err end "+ pack.getThreadMechanism());
                if (!isConnected()) throw new ConnectionDisconnectedException();
                return false;
            }

        } else {
            // An entry already gone still releases the send thread in case it is waiting on this
            // head.
            notifyAllAckThreads();
            AppLogger.d(TAG,"waitSendSuccess ok");
            return true;
        }
    }

    /**
     * sendThread is null before init and after releaseBleService, so these helpers do nothing
     * then.
     */
    private void waitSendThread() {
        if (sendThread != null) sendThread.sendWaitMechanism.threadWait();
    }

    private void notifySendThread() {
        if (sendThread != null) sendThread.sendWaitMechanism.notifyThread();
    }

    private void waitAckThread(long timeOut) {
        if (sendThread != null) sendThread.ackMechanism.threadWait(timeOut);
    }

    private void notifyAllAckThreads() {
        if (sendThread != null) sendThread.ackMechanism.notifyAllThread();
    }

    private void interruptSeparateSendThread() {
        if (separateSendThread != null) {
            try {
                separateSendThread.interrupt();
            } catch (Exception e) {}
        }
    }

    /**
     * Sets destroyed first so every thread woken below sees it. It then wakes the reconnect, ack
     * and send waiters so the send loop ends and releases the service. It does not disconnect the
     * device or empty the queue.
     */
    public void destroy() {
        AppLogger.i(TAG, "destroy");
        destroyed = true;
        destroyHandlerThread();
        interruptSeparateSendThread();
        notifyReconnectWaiters();
        notifyAllAckThreads();
        notifySendThread();
        removeAllOnReceiveL2PackageListener();
    }

    private ServiceConnection serviceConnection;
    /**
     * Runs reconnections one at a time on the handler thread. After the link is rebuilt it resets
     * receive state (last sequence -1, partial buffer, stored result, Err marker), authenticates,
     * puts a new token on queued packets, then clears the flag and releases waiters.
     */
    private class ReconnectHandler extends Handler{
        public ReconnectHandler(Looper looper) { super(looper); }
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==MSG_BLUETOOTH_RECONNECTION){
                setReconnecting(true);
                // With no link there is nothing to rebuild, so waiters are released at once. The
                // send loop then ends its ping loop through checkPingLimit.
                if(!isConnected()){
                    setReconnecting(false);
                    notifyReconnectWaiters();
                    return;
                }
                boolean reconnection = reconnectBle();
                if (reconnection) {
                    setLastSequenceId((short) -1);
                    receiveBuffer = null;
                    cleanUpReceiveL1Package();
                    lastAckPackage = null;
                    boolean accessAuthentication = reconnectAuthenticate();
                    if (accessAuthentication) {
                        resendWithAccessToken();
                        resetSendCounters();
                        setReconnecting(false);
                        notifyReconnectWaiters();
                        // Drops extra reconnection requests posted while this one ran.
                        removeMessages(MSG_BLUETOOTH_RECONNECTION);
                        AppLogger.i(TAG, "recon succ!");
                        return;
                    }
                }
                AppLogger.i(TAG, "runReconnectionMechanism reconnection error!");
                if (reconnectionExceptionListener != null) reconnectionExceptionListener.onException();
                // disconnectABKey quits this handler's own looper, but the rest of this message
                // still runs.
                disconnectABKey(false);
                setReconnecting(false);
                notifyReconnectWaiters();
                removeMessages(MSG_BLUETOOTH_RECONNECTION);
            }
        }
    }

    /**
     * Sends the authentication request outside the queue, because the send thread is blocked in
     * triggerReconnection at this point. After a 500 ms pause it makes up to four attempts
     * (retryCount 0 to 3) and stops early once the entry is gone. Failed writes and lost
     * connections each use up one attempt.
     */
    private class SeparateSendThread extends Thread {
        private PendingPacket pendingPacket;
        private int retryCount = 0;

        public SeparateSendThread(final PendingPacket pendingPacket) {
            super("SeparateSendThread");
            this.pendingPacket = pendingPacket;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (!destroyed && pendingPacket != null && retryCount <= 3) {
                AppLogger.i(TAG, "SeparateSendThread send number is" + retryCount);
                boolean success = false;
                try {
                    success = sendL1Package(pendingPacket,false);
                } catch (ConnectInterruptException e) {
                    e.printStackTrace();
                }
                retryCount++;
                if (!success) continue;
                checkAckReceived(pendingPacket);
            }
        }

        private boolean checkAckReceived(final PendingPacket pendingPacket) {
            WaitingAckPacket waitingPacket = findWaitingAck(pendingPacket.packet);
            if (waitingPacket != null) {
                // An Err clears the marker but keeps pendingPacket, so the loop sends the request
                // again.
                if (L1Package.isL1PackageSequenceIdSame(lastAckPackage, waitingPacket.packet)) {
                    //收到了Err包，清除标记
                    lastAckPackage = null;
                    return true;
                }
                waitAckThread(2000L);
                //检查是否收到
                if (findWaitingAck(pendingPacket.packet) == null) {
                    //收到
                    clearPending();
                    return true;
                }
                //没有收到
                AppLogger.i(TAG, "send no receive to ack!");
                return false;
            } else {
                //已不在等待ACK的列表中，不再发送
                clearPending();
                return true;
            }
        }

        private void clearPending() {
            this.pendingPacket = null;
        }
    }

    /**
     * Waits only if no ping or notify packet is stored yet, then consumes the slot. Returns null
     * when the timeout passes with nothing stored.
     */
    public L2Package obtainedPingOrNotify(long timeOut) {
        L1Package packet;
        if(getPingOrNotifyL1Package()==null){
            pingOrNotifyMechanism.threadWait(timeOut);
            packet = getPingOrNotifyL1Package();
        }else{
            packet = getPingOrNotifyL1Package();
        }
        L2Package l2Package=null;
        if (packet != null) {
            l2Package = L2Package.parseL2Package(packet.getPayload());
            setPingOrNotifyL1Package(null);
        } else
            AppLogger.e(TAG, "obtainedPingOrNotify error");
        return l2Package;
    }
    private Object lockResults=new Object();
    /**
     * Registers a waiter under the id and waits up to 3.5 s unless a packet is already stored. It
     * then takes whatever packet is stored, whichever id it has, because the key only decides wake
     * order. Returns null on timeout while connected, and throws once the link is down.
     */
    public L2Package obtainedResults(byte[] sequenceId) throws ConnectionDisconnectedException {
        ThreadWaiter resultMechanism = new ThreadWaiter();
        short key = ByteConvert.ByteArrayToshort(sequenceId);
        synchronized (lockResults) {
            resultMechanisms.put(key, resultMechanism);
        }
        AppLogger.i(TAG, "mThreadMechanisms key is " + key);
        if(noReceivedL1Package()){
            resultMechanism.threadWait(3500L);
        }else{
            AppLogger.i(TAG,"mReceiveL1Package not null wait end!");
        }
        L1Package packet ;
        synchronized (lockReceived) {
            packet = receivedL1Package;
        }
        synchronized (lockResults) {
            resultMechanisms.remove(key);
        }
        L2Package l2Package = null;
        if (packet != null) {
            cleanUpReceiveL1Package();
            l2Package = L2Package.parseL2Package(packet.getPayload());
        }
        else if (!isConnected()) throw new ConnectionDisconnectedException();
        AppLogger.i(TAG,"obtainedResults  end");
        return l2Package;
    }

    /**
     * Registers under the key ByteConvert derives from the int -1.
     */
    public L2Package obtainedResults() throws ConnectionDisconnectedException {
        return obtainedResults(ByteConvert.intToByteArray(-1));
    }

    /**
     * Service callback for a dropped link. Cleanup runs on a new thread, with true so the service
     * is not asked to disconnect again. If ABKey scanning is configured, the AKeyManager thread
     * and handler are rebuilt after a 2 s pause.
     */
    private final OnConnectionDisconnectedListener disconnectedListener = new OnConnectionDisconnectedListener() {
        @Override
        public void onDisconnected() {
            AppLogger.e(TAG, "onDisconnected");
            new Thread(){
                @Override
                public void run() {
                    BleProtocolStack.this.disconnectABKey(true);
                    if(BleProtocolStack.this.abKeyDisconnectedListener!=null)
                        BleProtocolStack.this.abKeyDisconnectedListener.onDisconnected();
                    if(AppConfigManager.getInstance().isScanABKey()){
                        //如果需要扫描ABKey侧需要重新构造这个线程
                        AKeyManager.getInstance().destroyABKeyThreadAndHandler();
                        try {
                            sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        AKeyManager.getInstance().initABKeyThreadAndHandler();
                    }
                }
            }.start();
        }
    };

    private  final OnConnectionSuccessListener connectionSuccessListener = new OnConnectionSuccessListener() {
        @Override
        public void onSuccess() {
        }
    };

    /**
     * Handles feedback packages that carry key package 16. Every path past the header check clears
     * the stored packet, so receiveL1Package treats it as consumed. Only the first byte of the
     * value goes to the key listener.
     */
    private final L2PackageListener keyL2Listener = new L2PackageListener() {
        @Override
        public void onReceiveL2Package(L2Package l2Package) {
            if (l2Package == null) return;
            if (!L2Header.isFeedbackL2Header(l2Package.getHeader())) return;
            L2Payload payload = L2Payload.parseL2Payload(l2Package.getPayload());
            KeyPackage key = payload.getKeyPackage((byte) 16);
            if (key == null) {
                cleanUpReceiveL1Package();
                return;
            }
            if (KeyPackage.isKeyPackageValueNull(key)) {
                AppLogger.e(TAG,"onKey KeyPackageValueNull!");
                cleanUpReceiveL1Package();
                return;
            }
            if(keyListener!=null){
                AppLogger.e(TAG,"onKey is  dwon!");
                keyListener.onKey(key.getKeyValue()[0]);
            }
            cleanUpReceiveL1Package();
        }
    };

    /**
     * Same pattern for maintenance or test packages carrying key package 18. The whole value goes
     * to the log listener.
     */
    private final L2PackageListener logL2Listener = new L2PackageListener() {
        @Override
        public void onReceiveL2Package(L2Package l2Package) {

            if (l2Package == null) return;
            if (!L2Header.isMaintenanceOrTestL2Header(l2Package.getHeader())) return;
            L2Payload payload = L2Payload.parseL2Payload(l2Package.getPayload());
            KeyPackage key = payload.getKeyPackage((byte) 18);
            if (key == null) {
                cleanUpReceiveL1Package();
                return;
            }
            if (KeyPackage.isKeyPackageValueNull(key)) {
                cleanUpReceiveL1Package();
                return;
            }
            if(receiveLogListener!=null){
                AppLogger.e(TAG,"onReceiveLog KeyPackageValueNull!");
                byte[] keyValue = key.getKeyValue();
                receiveLogListener.onReceiveLog(keyValue);
            }
            cleanUpReceiveL1Package();
        }
    };

    /**
     * Waited on by the send thread and waitSendSuccess, and notified to all by the handler,
     * disconnectABKey and destroy.
     */
    private ThreadWaiter reconnectMechanism = new ThreadWaiter();
    private OnReceiveLogListener receiveLogListener;
    private ABKeyDisconnectedListener abKeyDisconnectedListener;
    private ReconnectionExceptionListener reconnectionExceptionListener;
    private KeyListener keyListener;

    /**
     * No timeout, so the caller stays blocked until something calls notifyReconnectWaiters.
     */
    private void waitReconnectThread() {
        reconnectMechanism.threadWait();
    }

    public void setOnBluetoothClosedListener(OnBluetoothClosedListener l) {
        bluetoothClosedListener = l;
    }

    /**
     * Null is ignored, and the same listener can be added more than once.
     */
    public void addOnReceiveL2PackageListener(L2PackageListener l) {
        synchronized (l2Listeners) {
            if (l != null) l2Listeners.add(l);
        }
    }

    public void removeOnReceiveL2PackageListener(L2PackageListener l) {
        synchronized (l2Listeners) {
            if (l != null) l2Listeners.remove(l);
        }
    }

    public void removeAllOnReceiveL2PackageListener() {
        synchronized (l2Listeners) {
            l2Listeners.clear();
        }
    }

    /**
     * Explicit synchronized blocks lock this same list, so iterating in notifyL2Listeners excludes
     * concurrent add and remove.
     */
    private List<L2PackageListener> l2Listeners = Collections.synchronizedList(new ArrayList<L2PackageListener>());
 /**
  * Single slot for the latest ping or notify reply. A newer one overwrites an unread one.
  */
 private    L1Package pingOrNotifyL1Package;
    private Object lockPingOrNotify=new Object();
    /**
     * Called by L2 listeners to mark the current data packet as consumed, and by obtainedResults
     * after taking it.
     */
    public void cleanUpReceiveL1Package() {
        synchronized (lockReceived) {
            receivedL1Package = null;
        }
    }
    private IBluetoothBle bluetoothBleService;

    /**
     * 校验Binder是否存在，不存在时绑定服务并等待
     *
     * @return Binder是否可用
     */
    public boolean checkBluetoothBleBinder() {
        if (bluetoothBleService == null) {
            bindBleService(true);
        }
        return bluetoothBleService != null;
    }

    /**
     * Replaces any earlier connection, unbinding it only after the new bind is requested.
     * Listeners are handed to the service in onServiceConnected, so a bluetoothClosedListener set
     * after that point reaches the service only on a later bind.
     */
    private void bindBleService(boolean isWaitThread) {
        if (bluetoothBleService != null) return;
        final Lock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();
        Intent intent = new Intent(AppContext.get(), BluetoothBleService.class);
        final ServiceConnection previousConnection = serviceConnection;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bluetoothBleService = IBluetoothBle.BluetoothBleStub.asInterface(service);
                try {
                    bluetoothBleService.setOnDisconnectedListener(disconnectedListener);
                    bluetoothBleService.setOnConnectionSuccessListener(connectionSuccessListener);
                    bluetoothBleService.setOnBluetoothClosedListener(bluetoothClosedListener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if(isWaitThread) ThreadLockUtil.notifyThread(lock, condition);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) { }
        };
        boolean isBind = AppContext.get().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (previousConnection != null) AppContext.get().unbindService(previousConnection);
        // The wait happens only when the bind was accepted, and it ends early once
        // onServiceConnected signals.
        if (isWaitThread && isBind) ThreadLockUtil.waitThread(lock, condition, 1000L);
    }

    /**
     * Detaches the disconnect callback before unbinding, interrupts the handler thread and nulls
     * sendThread so init can create a new one.
     */
    private void releaseBleService() {
        if (bluetoothBleService != null) {
            try {
                bluetoothBleService.setOnDisconnectedListener(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            bluetoothBleService = null;
        }
        if (serviceConnection != null) {
            AppContext.get().unbindService(serviceConnection);
            serviceConnection = null;
        }
        if(handlerThread!=null){
            try{
                handlerThread.interrupt();
            }catch (Exception e){}
        }
        sendThread =null;
    }

    /**
     * 断开ABKey连接并清理发送和接收状态
     *
     * @param noNeedTriggerListener true: 不调用服务断开连接（连接已断开） false: 调用服务断开连接
     */
    public void disconnectABKey(boolean noNeedTriggerListener) {
        AppLogger.i(TAG, "disconnectABKey");
        destroyHandlerThread();
        if (bluetoothBleService != null && !noNeedTriggerListener) {
            try {
                AppLogger.e("BluetoothBleService","disconnectABKey");
                bluetoothBleService.disconnectConnection();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        clearSendQueue();
        notifyAllWaitingAck();
        notifyAllResultsWaiters();
        notifyReconnectWaiters();
        resetSendCounters();
        accessManager.invalidation();
        sequenceId = 0;
        cleanUpReceiveL1Package();
        lastAckPackage = null;
        ongoingPacket = null;
        setLastSequenceId((short)(-1));
    }

    /**
     * Waiters are notified before the list is cleared, so each of them then finds its entry
     * missing.
     */
    private void notifyAllWaitingAck() {
        synchronized (waitingAckList) {
            int size = waitingAckList.size();
            for (int index = 0; index < size; index++)
                waitingAckList.get(index).getThreadMechanism().notifyAllThread();
            waitingAckList.clear();
        }
    }

    private void notifyReconnectWaiters() {
        reconnectMechanism.notifyAllThread();
    }

    /**
     * Notifying each queued packet releases its thread from sendPacketAndWait.
     */
    private void clearSendQueue() {
        PendingPacket pack = null;
        while ((pack = sendQueue.poll()) != null) pack.getThreadMechanism().notifyThread();
        sendQueue.clear();
    }

    private void notifyAllResultsWaiters() {
        synchronized (lockResults) {

            for (ThreadWaiter waiter : resultMechanisms.values()) waiter.notifyThread();
            resultMechanisms.clear();
        }
    }

    public void setOnABKeyDisconnectedListener(ABKeyDisconnectedListener listener) {
        abKeyDisconnectedListener = listener;
    }

    /**
     * The listener is stored only while the service is bound. Otherwise the call is ignored.
     */
    public void setOnReconnectionExceptionListener(ReconnectionExceptionListener l) {
        if (bluetoothBleService != null) reconnectionExceptionListener = l;
    }

    public ABKeyDisconnectedListener getOnABKeyDisconnectedListene() {
        return abKeyDisconnectedListener;
    }

    public ReconnectionExceptionListener getOnReconnectionExceptionListener() {
        return reconnectionExceptionListener;
    }

    /**
     * Binds first if needed. Remote failures are only logged.
     */
    public void stopScan() {
        checkBluetoothBleBinder();
        if (bluetoothBleService != null) {
            try {
                bluetoothBleService.stopScan();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void startScan(ScanCallback callback) {
        checkBluetoothBleBinder();
        if (bluetoothBleService != null) {
            try {
                bluetoothBleService.startScan(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开启蓝牙链接
     *
     * @return 是否开启成功
     */
    public boolean openConnection(String macAddress) {
        // False when binding fails or the remote call throws.
        if (!checkBluetoothBleBinder()) return false;
        try {
            return bluetoothBleService.openConnection(macAddress);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * One binder call per check, and the send path checks it at most steps, which may also trigger
     * binding.
     */
    public boolean isConnected() {
        if (!checkBluetoothBleBinder()) return false;
        try {
            return bluetoothBleService.isConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isConnecting() {
        if (!checkBluetoothBleBinder()) return false;
        try {
            return bluetoothBleService.isConnecting();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getLastConnectionMacAddress() {
        if (!checkBluetoothBleBinder()) return "";
        try {
            return bluetoothBleService.getLastConnectionMacAddress();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends a fresh authentication request. It is registered for an ACK and kept as ongoingPacket
     * so the ACK branch wakes waiters even though the packet is not in the queue.
     */
    private boolean reconnectAuthenticate() {
        L1Package requestPack;
        try {
            requestPack = L1Package.createPackage(accessManager.createImpactRequest());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        addWaitingAckPackage(requestPack);
        //发送请求包
        ongoingPacket = new PendingPacket(requestPack);
        separateSendThread = new SeparateSendThread(ongoingPacket);
        separateSendThread.start();
        byte[] sequenceId = requestPack.getHeader().getSequenceId();
        try {
            // Passes false so it does not wait on reconnectMechanism, which this handler normally
            // releases only after this method returns. Waits up to 10 s for the ACK, then reads
            // the reply with obtainedResults and lets accessManager parse it.
            if (!getInstance().waitSendSuccess(sequenceId, 10000L, false)) {
                notifyReconnectWaiters();
                AppLogger.d(TAG, "runReconnectionMechanism accessAuthentication not ack!");
                return false;
            }
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }
        ongoingPacket = null;
        L2Package l2Package;
        try {
            l2Package = getInstance().obtainedResults(sequenceId);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }
        return accessManager.parseKn(l2Package);
    }

    private boolean reconnectBle() {
        AppLogger.e("BluetoothBleService", "ReconnectionHandler reconnection");
        // Up to four immediate tries with no pause between them. A RemoteException counts as a
        // failed try.
        for (int index = 1; index <= 4; index++) {
            try {
                if (bluetoothBleService.reconnection()) {
                    return true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Writes a single unpadded byte, unlike the 20-byte frames of sendL1Package.
     */
    private boolean sendL0Byte(byte b) {
        if (!checkBluetoothBleBinder()) return false;
        try {
            return bluetoothBleService.sendL0Frame(new byte[]{b});
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void disablePing() {
        if (sendThread != null) sendThread.disablePing();
    }

    public void enablePing() {
        if (sendThread != null) sendThread.enablePing();
    }

    /**
     * Each ACK/Err reply is queued from its own new thread, so the receive path never blocks on
     * queueing.
     */
    private void sendAckAsync(final L1Package response) {
        new Thread() {
            @Override
            public void run() {
                PendingPacket pack = new PendingPacket(response);
                sendPacketAndWait(pack, true);
            }
        }.start();
    }

    /**
     * Uses count 1, so a stored reply counts without sending, and otherwise it waits 1200 ms.
     */
    public boolean ping() {
        if (sendThread != null) return sendThread.ping(1);
        else return false;
    }

    private void resetSendCounters() {
        if (sendThread != null) sendThread.retset();
    }

    public void permissionSupport() {
        try {
            checkBluetoothBleBinder();
            if(bluetoothBleService!=null)
                bluetoothBleService.permissionSupport();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public L1Package getPingOrNotifyL1Package() {
        synchronized (lockPingOrNotify) {
            return pingOrNotifyL1Package;
        }
    }

    public void setPingOrNotifyL1Package(L1Package pingOrNotifyL1Package) {
        synchronized (lockPingOrNotify) {
            this.pingOrNotifyL1Package = pingOrNotifyL1Package;
        }
    }

    /**
     * Set only by the reconnect handler while a reconnection is in progress. Read by the Err
     * branch, waitSendSuccess and the send thread.
     */
    private boolean reconnecting = false;
  private Object lockReconnecting=new Object();
    private void setReconnecting(boolean isReconnecting) {
        synchronized (lockReconnecting){
            this.reconnecting = isReconnecting;
        }
    }

    private boolean isReconnecting() {
        synchronized (lockReconnecting){
            return reconnecting;
        }
    }

    public boolean isReconnectioning() {
        return isReconnecting();
    }

    /**
     * 唤醒所有等待的线程，短暂间隔后再唤醒一次
     */
    public void sureNotifyAllThread(ThreadWaiter threadWaiter){
        threadWaiter.notifyAllThread();
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        threadWaiter.notifyAllThread();
    }

    /**
     * Holds authentication state. disconnectABKey invalidates it, and reconnectAuthenticate builds
     * the request from it and parses the reply with it.
     */
    private AbKeyAuthentication accessManager = new AbKeyAuthentication();
    private ThreadWaiter pingOrNotifyMechanism =new ThreadWaiter();
    /**
     * Non-null only while the reconnection authentication request is outstanding.
     */
    private PendingPacket ongoingPacket;//发送中的数据
      private SeparateSendThread separateSendThread;

    public byte[] getAccessPassword() { return accessManager.getKn(); }

    public boolean isCanAccess() {
        return accessManager != null && accessManager.isEffective();
    }

    public boolean accessAuthentication() {
        return accessManager.accessAuthentication();
    }

    public KeyPackage createAccessTokenKeyPackage() throws BaseABKey.NotAccessException {
        return accessManager.createAccessTokenKeyPackage();
    }

    /**
     * 重连后给发送队列中的数据包加上新的访问Token
     */
    private void resendWithAccessToken() {
        KeyPackage token;
        try {
            token = createAccessTokenKeyPackage();
        } catch (BaseABKey.NotAccessException e) {
            e.printStackTrace();
            return;
        }
        Iterator<PendingPacket> iterator = sendQueue.iterator();
        while (iterator.hasNext()) {
            try {
                PendingPacket packet = iterator.next();
                if (L1Package.isL1AckPackage(packet.packet) || L1Package.isL1ErrPackage(packet.packet))
                    continue;
                L2Package l2Package = L2Package.parseL2Package(packet.packet.getPayload());
                L2Payload payload = L2Payload.parseL2Payload(l2Package.getPayload());
                payload.addKeyPackage(token);
                l2Package.setPayload(payload.toByteArray());
                packet.packet.setPayload(l2Package.toByteArray());
            } catch (Exception e) {
                continue;
            }
        }
    }

    public void setOnReceiveLogListener(OnReceiveLogListener onReceiveLogListener) {
        receiveLogListener = onReceiveLogListener;
    }

    /**
     * Picks the smallest key in Short's natural order, for example -1 out of {-1, 5}.
     */
    private ThreadWaiter pickFirstResultMechanism() throws NoSendObtainedResultsException {
        synchronized (lockResults){
            if (resultMechanisms.isEmpty()) throw new NoSendObtainedResultsException();
            Object[] keys = resultMechanisms.keySet().toArray();
            Arrays.sort(keys);
            AppLogger.i(TAG, "ThreadMechanism is " + keys[0]);
            return resultMechanisms.get(keys[0]);
        }
    }

    private boolean noReceivedL1Package() {
        synchronized (lockReceived) {
            return receivedL1Package == null;
        }
    }

    /**
     * Thrown by sendL1Package when the link is down before the first frame.
     */
    public static class ConnectInterruptException extends Exception {
        public ConnectInterruptException() {
            super("ConnectInterruptException");
        }
    }

    public void setOnKeyListener(KeyListener l) { keyListener = l; }

    public KeyListener getOnKeyListener() { return keyListener; }
   /**
    * Last head packet the device answered with Err. It is consumed by checkAckPacket or
    * checkAckReceived and cleared on reconnect and disconnect.
    */
   private  L1Package lastAckPackage;

    /**
     * Once the stored value has reached Short.MAX_VALUE the next store writes 0 instead of seq.
     * With last 32767, incoming 1 passes the duplicate check but stores 0, so 2 is accepted next.
     */
    private void setLastSequenceId(short seq) {
        synchronized (lockLastSequenceId){
            if(Short.MAX_VALUE<=getLastSequenceId()){
                lastSequenceId = 0;
            }else{
                lastSequenceId =seq;
            }
        }

    }
    private short getLastSequenceId(){
        synchronized (lockLastSequenceId){
            return lastSequenceId;
        }
    }
    /**
     * Posts a synthetic ping package so a pending ping or obtainedPingOrNotify succeeds. Setting
     * and notifying happen under one lock, which setPingOrNotifyL1Package takes again reentrantly.
     */
    private void sendPingPackage() {
        synchronized (lockPingOrNotify) {
            setPingOrNotifyL1Package(L1Package.createPingPackage());
            sureNotifyAllThread(pingOrNotifyMechanism);
        }
    }

    /**
     * Every frame sendL1Package writes has exactly this many bytes, with zero padding at the end
     * of the last one.
     */
    private static final int BLE_BLOCK_SIZE = 20;
}
