/*
 * Runs a client that logs in to a server over TCP, learns its own public UDP address, and connects
 * to a device over UDP. It first probes the device's NAT and public addresses directly, then falls
 * back to a path relayed by the server. connectServer must succeed before connectDevice, because
 * TcpProtoProcessor.channelActive stores tcpChannel and sends the register request. Server replies
 * enter processServerControlCmd and device replies enter processDeviceControlCmd, and each reply
 * starts the next scheduled task. Once the device answers a probe, the client pings it every 4 s,
 * streams microphone audio as G.711 A-law, and reassembles incoming JPEG fragments and A-law
 * audio. Netty loop threads and a recording thread share the state in tmpDevice, udpChannel, the
 * three futures and callback.
 */
package com.syrerix.net;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixCallback;
import com.syrerix.SyrerixJni;
import com.syrerix.SyrerixLog;
import com.syrerix.SyrerixUtils;
import com.syrerix.audio.G711Codec;
import com.syrerix.audio.SyrerixAudioManager;
import com.syrerix.audio.SyrerixAudioPlayer;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.TimerTask;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Netty handlers run on the TCP and UDP event loops, and every repeating task is scheduled on the
 * TCP loop. Microphone capture runs on its own thread, so shared fields are read from several
 * threads.
 */
public class SyrerixClient {

    private static final String TAG = "SyreRix";
    /**
     * Pipeline name for the IdleStateHandler that triggers TCP heartbeats.
     */
    private static final String TCP_CHANNEL_HANDLER_HEART_BEAT = "HeartBeat";
    private static final String TCP_CHANNEL_HANDLER_PROTO_PROCESSOR = "TcpProtoProcessor";
    private static final String UDP_TIMER_PROTO_PROCESSOR = "UdpProtoProcessor";
    private static final String UDP_RECORD_THREAD = "RecordThread";
    /**
     * Writer idle time in milliseconds: after 10 s with no outbound TCP write, userEventTriggered
     * sends a heartbeat.
     */
    private static final int TCP_INTERVAL_HEART_BEAT = 10 * 1000;
    /**
     * Passed to CONNECT_TIMEOUT_MILLIS, so a TCP connect attempt fails after 3 s and counts toward
     * TCP_MAX_CONNECT.
     */
    private static final int TCP_NET_CONNECT_TIMEOUT = 3 * 1000;
    private static final int TCP_NET_REQUEST_TIMEOUT = 3 * 1000;
    /**
     * PingDeviceTask period once a device connection is up.
     */
    private static final long UDP_INTERVAL_PING = 4 * 1000;
    /**
     * RequestServerUdpInfoTask period; with UDP_MAX_REQ_NUM = 6, sends go out at 0, 500, ... 2500
     * ms before the task gives up.
     */
    private static final long UDP_INTERVAL_REQ_UDP_INFO = 500;
    /**
     * Period shared by the direct probe (5 rounds) and the forwarded probe (UDP_MAX_PROBE_NUM
     * rounds).
     */
    private static final long UDP_INTERVAL_PROBE = 500;
    private static final int UDP_MAX_REQ_NUM = 6;
    private static final int UDP_MAX_PROBE_NUM = 10;
    /**
     * Consecutive failed connects allowed: attempts 1 and 2 retry, and the 3rd reports error 2 and
     * resets connectCount to 0.
     */
    private static final int TCP_MAX_CONNECT = 3;
    /**
     * Reorder window for JPEG fragments: a fragment is released only when more than 30 are cached,
     * so the 31st arrival releases the lowest after sorting.
     */
    private static final int SIZE_JPEG_THRESHOLD = 30;
    private static final int SIZE_PCM_THRESHOLD = 10;
    /**
     * Passed to every future cancel, so a task run already in progress is never interrupted.
     */
    private static final boolean mayInterruptIfRunning = false;
    private static final int TEST_FILL_COUNT = 8;
    /**
     * Used in processAudioData as both the dequeue timeout in microseconds (1 ms) and the
     * presentation time of each queued input.
     */
    private static final long TIME_US = 1000;
    private static final int UDP_PAK_THRESHOLD = 50;

    // 8kHz采样下200Hz正弦波的一个周期(40个采样点)
    private static final short[] TEST_SIN_200HZ = {
            0, 5126, 10126, 14876, 19260, 23170, 26509, 29196,
            31163, 32364, 32767, 32364, 31163, 29196, 26509, 23170,
            19260, 14876, 10126, 5126, 0, -5125, -10125, -14875,
            -19259, -23169, -26508, -29195, -31162, -32363, -32766, -32363,
            -31162, -29195, -26508, -23169, -19259, -14875, -10125, -5125
    };

    /**
     * Devices that have answered a probe with status 200, keyed by device id; tcpSendOnline sends
     * only for ids present here, and a new TCP connection clears it.
     */
    private final Map<String, Device> devices = new HashMap<>();
    /**
     * Reorder buffer of JPEG fragment packets; Collections.sort uses SyrerixProtocol's own
     * ordering before the lowest element is handed to appendJpegData.
     */
    private final List<SyrerixProtocol> jpgCache = new ArrayList<>();
    /**
     * Collects the fragments of the current JPEG frame between its start marker and its trailer.
     */
    private final ByteBuf jpegBuf = Unpooled.buffer();

    /**
     * Receives each complete JPEG image as a byte[] in a Message with what = 0; may be null, in
     * which case images are dropped.
     */
    private final Handler jpgHandler;
    /**
     * Native helper used by the recording path for noise suppression and the audio effect, set up
     * in initRecorder as 8 kHz, mono, pitch shifted by -6.5 semitones.
     */
    private final SyrerixJni jniInstanceRef;

    /**
     * Client credentials and callback are stored only after a TCP connect succeeds, and they are
     * cleared on each failed attempt.
     */
    private String cliId;
    private String cliToken;
    private SyrerixCallback callback;

    private EventLoopGroup tcpLoop;
    private EventLoopGroup udpLoop;
    private Channel tcpChannel;
    private Channel udpChannel;
    /**
     * Each future is non-null while its task is scheduled; the begin methods refuse to schedule a
     * second copy, and the cancel methods reset the field so a task can start again.
     */
    private ScheduledFuture<?> udpInfoFuture;
    /**
     * Shared by the direct probe and the forwarded probe, so at most one of them runs at a time.
     */
    private ScheduledFuture<?> probeFuture;
    private ScheduledFuture<?> pingFuture;

    private String cliNatIp;
    private int cliNatPort;
    /**
     * Client public UDP address as reported by the server's code 21 reply; sent to the server in
     * the forward-id request.
     */
    private String cliPubIp;
    private int cliPubPort;
    private RecordTask recordTask;
    private Thread recordThread;
    private AudioRecord audioRecord;
    /**
     * A-law decoder used synchronously by processAudioData; created when the UDP channel becomes
     * active and released when it goes inactive.
     */
    private MediaCodec g711Codec;
    /**
     * Codec buffer arrays fetched after start; outputBuffers is refreshed when the codec reports
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    /**
     * Running total of received UDP bytes; testBytesPerSecond() reads it and resets it to zero.
     */
    private int testBytesPerSecond;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Device currently being connected: created by connectDevice, given addresses by the code 13
     * reply and a forward id by the code 31 reply, then stored in devices on success.
     */
    private Device tmpDevice;
    /**
     * Consecutive failed TCP connect attempts; reset on success or when the limit is reached.
     */
    private int connectCount;

    /**
     * Asynchronous codec callback that only logs buffer indices and does not queue or release any
     * buffer.
     */
    private class G711DecoderCallback extends MediaCodec.Callback {

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
        }

        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
            SyrerixLog.i(TAG, "decode input buffer available i: " + i);
            ByteBuffer inputBuffer = mediaCodec.getInputBuffer(i);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {
            SyrerixLog.i(TAG, "decode output buffer available i: " + i);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {

        }
    }

    /**
     * Starts the shared audio player here, so decoded PCM from processAudioData can be played as
     * soon as audio packets arrive.
     */
    public SyrerixClient(Handler handler, SyrerixJni jniInstance) {
        this.jpgHandler = handler;
        this.jniInstanceRef = jniInstance;
        SyrerixAudioPlayer.init();
        SyrerixAudioPlayer.start();
    }

    /**
     * Shutting a loop down closes its channels, which runs the channelInactive handlers below; the
     * fields are nulled so connectServer's guard lets a new connection be built.
     */
    public void disconnect() {
        if (tcpLoop != null) {
            tcpLoop.shutdownGracefully();
            tcpLoop = null;
        }
        if (udpLoop != null) {
            udpLoop.shutdownGracefully();
            udpLoop = null;
        }
    }

    /**
     * 连接到一个NaxClow API服务器
     *
     * @param host     服务器地址
     * @param port     服务器端口（TCP）
     * @param id       客户端ID
     * @param token    客户端令牌
     * @param callback 回调
     */
    public void connectServer(String host, int port, String id, String token, SyrerixCallback callback) {
        // A non-null loop means a connection exists or is in progress, so a second call reports
        // error 1 instead of building another loop.
        if (tcpLoop != null) {
            SyrerixLog.w(TAG, "tcp NioEventLoopGroup not null");
            if (callback != null)
                callback.onConnectError(1, "");
            return;
        }

        tcpLoop = new NioEventLoopGroup();
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.remoteAddress(host, port)
                .group(tcpLoop)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_CONNECT_TIMEOUT)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline pipeline = ch.pipeline();
                        // 小端序4字节载荷长度，其后还有16字节头部，帧内保留完整头部
                        pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, 4096, 0, 4, 16, 0, true));
                        // Splits a frame from LengthFieldBasedFrameDecoder into its 20-byte
                        // little-endian header (4 length, 2 cmd, 1 msgFlag, 1 dealFlag, 8
                        // forwardId, 4 pkgId) and the payload; a payload length of 5 gives a
                        // 25-byte frame.
                        pipeline.addLast(new ByteToMessageDecoder() {
                            @Override
                            protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
                                SyrerixProtocol proto = new SyrerixProtocol();
                                try {
                                    proto.setPayloadLen(in.readIntLE());
                                    proto.setCmd(in.readShortLE());
                                    proto.setMsgFlag(in.readByte());
                                    proto.setDealFlag(in.readByte());
                                    byte[] forwardId = new byte[8];
                                    in.readBytes(forwardId);
                                    proto.setForwardId(forwardId);
                                    proto.setPkgId(in.readIntLE());
                                    byte[] payload = new byte[proto.getPayloadLen()];
                                    in.readBytes(payload);
                                    proto.setPayload(payload);
                                    out.add(proto);
                                } catch (IndexOutOfBoundsException e) {
                                    SyrerixLog.e(TAG, "tcp protocol decoder: " + e.getMessage());
                                    in.clear();
                                }
                            }
                        });
                        // Writes the same 20-byte little-endian header layout the decoder reads,
                        // followed by the payload, so the payload length must match
                        // getPayload().length.
                        pipeline.addLast(new MessageToByteEncoder<SyrerixProtocol>() {
                            @Override
                            protected void encode(ChannelHandlerContext ctx, SyrerixProtocol msg, ByteBuf out) throws Exception {
                                out.writeIntLE(msg.getPayloadLen());
                                out.writeShortLE(msg.getCmd());
                                out.writeByte(msg.getMsgFlag());
                                out.writeByte(msg.getDealFlag());
                                out.writeBytes(msg.getForwardId());
                                out.writeIntLE(msg.getPkgId());
                                out.writeBytes(msg.getPayload());
                            }
                        });
                        // Only writer idleness is watched (reader and all-idle are 0), so
                        // TcpProtoProcessor.userEventTriggered receives only WRITER_IDLE events.
                        pipeline.addLast(TCP_CHANNEL_HANDLER_HEART_BEAT, new IdleStateHandler(0, TCP_INTERVAL_HEART_BEAT, 0, TimeUnit.MILLISECONDS));
                        pipeline.addLast(TCP_CHANNEL_HANDLER_PROTO_PROCESSOR, new TcpProtoProcessor());
                    }
                })
                .connect().addListener((ChannelFutureListener) f -> {
            // Runs when the connect attempt finishes; on failure the loop is shut down and nulled
            // so the recursive connectServer call passes the guard.
            if (!f.isSuccess()) {
                SyrerixLog.w(TAG, "tcp client connect fail reconnect again...");
                cliId = null;
                cliToken = null;
                this.callback = null;
                f.channel().close();
                disconnect();
                // The pre-increment makes the 3rd consecutive failure hit the limit; callback here
                // is the method parameter, because the field was just cleared.
                if (TCP_MAX_CONNECT == ++connectCount) {
                    SyrerixLog.e(TAG, "重连次数已达到最大");
                    connectCount = 0;
                    if (callback != null)
                        callback.onConnectError(2, "");
                } else {
                    connectServer(host, port, id, token, callback);
                }
            } else {
                // On success the credentials and callback are kept for the register request and
                // later replies, and a UDP channel is bound to an ephemeral port (bind(0)) with 8
                // MiB socket buffers.
                connectCount = 0;
                this.cliId = id;
                this.cliToken = token;
                this.callback = callback;
                udpLoop = new NioEventLoopGroup(8);
                udpChannel = new Bootstrap()
                        .group(udpLoop)
                        .channel(NioDatagramChannel.class)
                        .option(ChannelOption.SO_BROADCAST, true)
                        .option(ChannelOption.SO_RCVBUF, 8 * 1024 * 1024)
                        .option(ChannelOption.SO_SNDBUF, 8 * 1024 * 1024) // 设置缓冲区为 8M
                        .handler(new ChannelInitializer<NioDatagramChannel>() {
                            @Override
                            protected void initChannel(NioDatagramChannel ch) throws Exception {
                                ch.pipeline().addLast(UDP_TIMER_PROTO_PROCESSOR, new UdpProtoProcessor());
                            }
                        })
                        .bind(0).channel();
            }
        });
    }

    /**
     * 连接到一个指定设备
     *
     * @param host 服务器地址
     * @param port 服务器端口
     * @param id   设备ID
     * @param code 设备连接码
     */
    public void connectDevice(String host, int port, String id, String code) {
        // tcpChannel is set only while the TCP channel is active, so this must follow a successful
        // connectServer.
        if (tcpChannel == null) {
            SyrerixLog.e(TAG, "client TCP channel null");
            if (null != callback)
                callback.onConnectError(10003, "server not connected");
            return;
        }

        // Replaces any earlier pending device; the server's code 13 reply is matched against this
        // device id.
        tmpDevice = new Device();
        tmpDevice.devId = id;
        tmpDevice.devToken = code;
        setTcpRequestTimeout(t -> {
            SyrerixLog.e(TAG, "tcp request device info interchange TIMEOUT!!!");
            tmpDevice = null;
            if (null != callback)
                callback.onConnectError(2, "");
        });
        // Sends the local TCP address along with the target host, port, id and code; the server
        // answers with code 13, handled in processServerControlCmd.
        InetSocketAddress local = (InetSocketAddress) tcpChannel.localAddress();
        String connect = SyrerixControlBean.NewConnect(host, port, local.getHostString(), local.getPort(), id, code);
        SyrerixProtocol proto = SyrerixProtocol.NewTcpControlProtoObj(connect);
        SyrerixLog.d(TAG, "tcp(code:10)-->" + ((InetSocketAddress) tcpChannel.remoteAddress()).toString() + " " + connect);
        tcpChannel.writeAndFlush(proto);
    }

    /**
     * 断开一个设备连接
     */
    public void disconnectDevice() {
        // Sends an offline report (code 0) for the current device; tcpSendOnline sends nothing
        // unless the device completed a probe and is in devices.
        if (tmpDevice == null) {
            SyrerixLog.e(TAG, "连接对象为空");
        } else {
            tcpSendOnline(tmpDevice.devId, 0);
        }
        // Shutting the UDP loop closes udpChannel, and UdpProtoProcessor.channelInactive then
        // stops recording and cancels the UDP tasks.
        if (udpLoop != null) {
            udpLoop.shutdownGracefully();
        }
    }

    public void pauseStream() {
    }

    public void resumeStream() {
    }

    /**
     * Resumes capture on the recorder created by the recording thread; does nothing before that
     * thread has run initRecorder.
     */
    public void startRecord() {
        if (audioRecord == null) {
            return;
        }
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            SyrerixLog.e(TAG, "audio record:" + e.getMessage());
        }
    }

    /**
     * Pauses capture; RecordTask keeps looping but skips reads while the recorder is not
     * recording.
     */
    public void stopRecord() {
        if (audioRecord == null) {
            return;
        }
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            SyrerixLog.e(TAG, "audio record:" + e.getMessage());
        }
    }

    /**
     * Parses the JSON payload into a SyrerixControlBean and dispatches on its code: 101 answers
     * register, 13 answers connectDevice, 31 answers the forward-id request, 53 carries a device
     * online state, and 301 carries forwarded content.
     */
    private void processServerControlCmd(Channel channel, byte[] payload) {
        InetSocketAddress sender = (InetSocketAddress) channel.remoteAddress();
        String jsonStr = new String(payload);
        SyrerixControlBean control = JSONObject.parseObject(jsonStr, SyrerixControlBean.class);
        // Replies without a code field are dropped with a log entry only.
        if (control.code == null) {
            SyrerixLog.e(TAG, "tcp processControlCmd JSON not contain 'code' property");
            return;
        }
        switch (control.code) {
            case 101:
                SyrerixLog.i(TAG, "tcp(code:" + 101 + ")<--" + sender.toString() + " " + jsonStr);
                cancelTcpRequestTimeout();

                if (control.status == null) {
                    SyrerixLog.e(TAG, "tcp register status==null");
                    return;
                }
                // The server's TCP remote address is also used as the UDP destination for the
                // public-address requests.
                beginRequestUdpInfoTask(sender);
                // Status 20 is reported once the register reply arrives and the UDP info requests
                // have started.
                if (null != callback)
                    callback.onConnectStatus(20, null);
                break;

            case 13:
                SyrerixLog.i(TAG, "tcp(code:" + 13 + ")<--" + sender.toString() + " " + jsonStr);
                cancelTcpRequestTimeout();

                if (control.status == null) {
                    SyrerixLog.e(TAG, "tcp get device info status==null");
                    return;
                } else if (500 == control.status) {
                    SyrerixLog.e(TAG, "服务端：设备在线数已满");
                    if (null != callback)
                        callback.onConnectError(10001, "");
                } else if (400 == control.status) {
                    SyrerixLog.e(TAG, "服务端：设备不在线");
                    if (null != callback)
                        callback.onConnectError(10003, "");
                } else if (200 == control.status) {
                    if (tmpDevice == null) {
                        SyrerixLog.e(TAG, "临时连接对象为空");
                        return;
                    }
                    // Rejects a reply for a device other than the one connectDevice asked for.
                    if (!control.devTarget.equals(tmpDevice.devId)) {
                        SyrerixLog.e(TAG, "code:13 device not equal protoDevice:" + control.devTarget + " tmpDevice:" + tmpDevice.devId);
                        if (null != callback)
                            callback.onConnectError(30001, "");
                        return;
                    }
                    // Stores both public and NAT addresses, because ProbeDeviceInfoTask sends
                    // every probe to each of them.
                    tmpDevice.devPubIp = control.devIp;
                    tmpDevice.devPubPort = control.devPort;
                    tmpDevice.devNatIp = control.devNatIp;
                    tmpDevice.devNatPort = control.devNatPort;
                    // A device that already has a forward id is not probed directly again; this
                    // path reports 30001.
                    if (tmpDevice.forwardId != null) {
                        SyrerixLog.e(TAG, "已有转发ID，不作内网和穿透探测");
                        if (null != callback)
                            callback.onConnectError(30001, "");
                        return;
                    }
                    beginProbeDeviceTask();
                    if (null != callback)
                        callback.onConnectStatus(40, null);
                } else {
                    SyrerixLog.e(TAG, "tcp error status:" + control.status);
                    if (null != callback)
                        callback.onConnectError(30001, "");
                }
                break;

            case 31:
                SyrerixLog.i(TAG, "tcp(code:" + 31 + ")<--" + sender.toString() + " " + jsonStr);
                cancelTcpRequestTimeout();

                if (control.status == null) {
                    SyrerixLog.e(TAG, "tcp get forward id status==null");
                    return;
                }
                if (200 != control.status) {
                    SyrerixLog.e(TAG, "服务端：生成转发ID失败 devId:" + control.target);
                    if (null != callback)
                        callback.onConnectError(10007, "");
                    return;
                }
                // The forward id is kept only when the reply's target matches the pending device.
                if (!control.target.equals(tmpDevice.devId)) {
                    SyrerixLog.e(TAG, "code:31 device not equal protoDevice:" + control.devTarget + " tmpDevice:" + tmpDevice.devId);
                    if (null != callback)
                        callback.onConnectError(30001, "");
                    return;
                }
                tmpDevice.forwardId = control.forwardId;
                // The forwarded probe is sent over UDP to the TCP server's remote address,
                // carrying the forward id for the server to relay.
                beginForwardProbeDeviceTask(((InetSocketAddress) tcpChannel.remoteAddress()));

                if (null != callback)
                    callback.onConnectStatus(50, null);
                break;

            case 53:
                SyrerixLog.i(TAG, "tcp(code:" + 53 + ")<--" + sender.toString() + " " + jsonStr);
                // Status 0 reports error 10005; any other status asks the server to forward
                // command 3 to the target device.
                if (0 == control.status.intValue()) {
                    SyrerixLog.e(TAG, "服务端：设备已下线 devId:" + control.target);
                    if (null != callback)
                        callback.onConnectError(10005, "");
                } else {
                    tcpRequestCmdForward(control.target, 3);
                }
                break;

            case 301:
                SyrerixLog.i(TAG, "tcp(code:" + 301 + ")<--" + sender.toString() + " " + jsonStr);
                String target = control.target;
                SyrerixControlBean forward = JSONObject.toJavaObject(control.content, SyrerixControlBean.class);
                break;

            default:
                break;
        }
    }

    /**
     * Handles JSON control replies that arrive over UDP: code 21 from the server with this
     * client's public address, and code 51 from the device, either directly or relayed, confirming
     * the probe.
     */
    private void processDeviceControlCmd(InetSocketAddress sender, byte[] payload) {
        String jsonStr = new String(payload);
        SyrerixControlBean control = JSONObject.parseObject(jsonStr, SyrerixControlBean.class);
        if (control.code == null) {
            SyrerixLog.e(TAG, "udp processControlCmd JSON not contain 'code' property");
            return;
        }
        switch (control.code) {
            case 21:
                SyrerixLog.i(TAG, "udp(code:" + 21 + ")<--" + sender.toString() + " " + jsonStr);
                // Stops the repeating code 20 requests; the address is stored and reported as
                // status 30 only when a callback is set.
                cancelRequestUdpInfoTask();
                if (callback != null) {
                    cliPubIp = control.ip;
                    cliPubPort = control.port;
                    JSONObject udpInfo = new JSONObject();
                    udpInfo.put("ip", control.ip);
                    udpInfo.put("port", control.port);
                    callback.onConnectStatus(30, udpInfo);
                }
                break;

            case 51:
                SyrerixLog.i(TAG, "udp(code:" + 51 + ")<--" + sender.toString() + " " + jsonStr);
                // Any code 51 reply ends probing, so a non-200 status or a device mismatch ends
                // the attempt instead of retrying.
                cancelProbeDeviceTask();
                if (200 != control.status) {
                    SyrerixLog.e(TAG, "code:51 status not 200");
                    if (null != callback)
                        callback.onConnectError(-1, "");
                    return;
                }
                if (!control.devTarget.equals(tmpDevice.devId)) {
                    SyrerixLog.e(TAG, "code:51 device not equal protoDevice:" + control.devTarget + " tmpDevice:" + tmpDevice.devId);
                    if (null != callback)
                        callback.onConnectError(30001, "");
                    return;
                }

                // 连接成功
                devices.remove(control.devTarget);
                // The device must be in devices before tcpSendOnline, which looks it up there.
                devices.put(control.devTarget, tmpDevice);
                // sender is where the code 51 reply came from, so pings and audio go to the device
                // directly after a direct probe, or to the server after a forwarded one.
                beginPingDeviceTask(sender);
                tcpSendOnline(control.devTarget, 1);
                startRecordTask(sender);
                if (null != callback)
                    callback.onConnectStatus(100, null);
                break;
        }
    }

    /**
     * A fragment starting FF D8 starts a new frame. A fragment whose bytes at length-7 and
     * length-6 are FF D9 ends it, with a little-endian int in its last 4 bytes giving the image
     * length. For example, 900 buffered bytes plus a 100-byte final fragment give 1000 readable
     * bytes; minus the 5 trailing bytes this is 995, and the frame is posted only if the trailer
     * int is 995.
     */
    private void appendJpegData(byte[] data) {
        try {
            if ((byte) 0xFF == data[0] && (byte) 0xD8 == data[1])
                jpegBuf.clear();
            jpegBuf.writeBytes(data);
            if ((byte) 0xD9 == data[data.length - 6] && (byte) 0xFF == data[data.length - 7]) {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                int lenNum = buffer.getInt(data.length - 4);
                int bufLen = jpegBuf.readableBytes() - 5;
                // A length mismatch means fragments were lost or duplicated, so the whole frame is
                // discarded.
                if (lenNum != bufLen) {      // 少包or多包舍弃
                    jpegBuf.clear();
                    return;
                }
                byte[] imgBuf = new byte[bufLen];
                // Reads only the image bytes ending in FF D9; the 5 trailing bytes stay in the
                // buffer until the clear below.
                jpegBuf.readBytes(imgBuf);
                if (jpgHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = imgBuf;
                    jpgHandler.sendMessage(msg);
                }
                jpegBuf.clear();
            }
        } catch (IndexOutOfBoundsException e) {
            SyrerixLog.e(TAG, "udp jpeg " + e.getMessage());
            jpegBuf.clear();
        }
    }

    private void cacheJpegData(byte[] data) {

    }

    /**
     * Feeds one A-law packet to the decoder and then tries to take one decoded output. Each
     * dequeue waits up to TIME_US microseconds, and if no input buffer is free in that time the
     * packet is dropped.
     */
    private void processAudioData(byte[] data) {
        int inIndex = g711Codec.dequeueInputBuffer(TIME_US);
        if (inIndex >= 0) {
            ByteBuffer buffer = inputBuffers[inIndex];
            buffer.put(data);
            g711Codec.queueInputBuffer(inIndex, 0, data.length, TIME_US, 0);
        }

        int outIndex = g711Codec.dequeueOutputBuffer(bufferInfo, TIME_US);
        switch (outIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                SyrerixLog.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                outputBuffers = g711Codec.getOutputBuffers();
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                SyrerixLog.d(TAG, "New format " + g711Codec.getOutputFormat());
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                SyrerixLog.d(TAG, "dequeueOutputBuffer timed out!");
                break;
            // A non-negative index is a decoded buffer: bufferInfo.size bytes of PCM are copied
            // out, played, and the buffer is returned to the codec.
            default:
                ByteBuffer buffer = outputBuffers[outIndex];
                byte[] pcmBuffer = new byte[bufferInfo.size];
                buffer.get(pcmBuffer); // 这样出来的数据就是PCM格式了。
                SyrerixAudioPlayer.playWithData(pcmBuffer, 0, pcmBuffer.length);
                g711Codec.releaseOutputBuffer(outIndex, false);
                break;
        }
    }

    /**
     * Sends the register request (code 100) with the stored client id and token; the server
     * answers with code 101.
     */
    private void tcpRequestRegister(Channel channel) {
        SyrerixLog.w(TAG, "tcpRequestRegister");
        setTcpRequestTimeout(t -> {
            SyrerixLog.e(TAG, "tcp request register TIMEOUT!!!");
            if (null != callback)
                callback.onConnectError(-1, "");
        });
        String register = SyrerixControlBean.NewRegister(cliId, cliToken);
        SyrerixProtocol proto = SyrerixProtocol.NewTcpControlProtoObj(register);
        SyrerixLog.d(TAG, "tcp(code:" + 100 + ")-->" + ((InetSocketAddress) channel.remoteAddress()).toString() + " " + register);
        channel.writeAndFlush(proto);
    }

    /**
     * Reports a device online state to the server: 1 after a successful probe, 0 from
     * disconnectDevice.
     */
    private void tcpSendOnline(String devId, int code) {
        SyrerixLog.w(TAG, "tcpSendOnline " + code);
        if (tcpChannel == null) {
            SyrerixLog.e(TAG, "tcp tcpSendOnline channel null");
            return;
        }

        if (!devices.containsKey(devId)) {
            SyrerixLog.e(TAG, "tcpSendOnline devices not contain device:" + devId);
            return;
        }

        Device dev = devices.get(devId);
        String content = SyrerixControlBean.NewOnline(dev.devId, dev.devToken, code);
        SyrerixProtocol proto = SyrerixProtocol.NewTcpControlProtoObj(content);
        SyrerixLog.d(TAG, "tcp(code:" + 52 + ")-->" + ((InetSocketAddress) tcpChannel.remoteAddress()).toString() + " " + content);
        tcpChannel.writeAndFlush(proto);
    }

    /**
     * Asks the server for a forward id (code 30), sending the client public address learned from
     * code 21 and the device public address from code 13; the reply is code 31.
     */
    private void tcpRequestForwardId(Device device) {
        SyrerixLog.w(TAG, "tcpRequestForwardId");
        if (tcpChannel == null) {
            SyrerixLog.e(TAG, "tcp requestForwardId channel null");
            return;
        }
        setTcpRequestTimeout(t -> {
            SyrerixLog.e(TAG, "tcp request forwardId TIMEOUT!!!");
            if (null != callback)
                callback.onConnectError(-1, "");
        });
        String forwardIdContent = SyrerixControlBean.NewRequestForwardId(cliPubIp, cliPubPort, device.devPubIp, device.devPubPort, device.devId, device.devToken);
        SyrerixProtocol proto = SyrerixProtocol.NewTcpControlProtoObj(forwardIdContent);
        SyrerixLog.d(TAG, "tcp(code:" + 30 + ")-->" + ((InetSocketAddress) tcpChannel.remoteAddress()).toString() + " " + forwardIdContent);
        tcpChannel.writeAndFlush(proto);
    }

    /**
     * Asks the server to relay command cmd to targetId; called with 3 when a code 53 reply reports
     * a non-zero status.
     */
    private void tcpRequestCmdForward(final String targetId, final int cmd) {
        SyrerixLog.w(TAG, "tcpRequestCmdForward");
        if (tcpChannel == null) {
            SyrerixLog.e(TAG, "tcp requestCmdForward channel null");
            return;
        }
        String cmdForward = SyrerixControlBean.NewRequestForward(targetId, cmd);
        SyrerixProtocol proto = SyrerixProtocol.NewTcpControlProtoObj(cmdForward);
        SyrerixLog.d(TAG, "tcp(" + 301 + ")-->" + ((InetSocketAddress) tcpChannel.remoteAddress()).toString() + " " + cmdForward);
        tcpChannel.writeAndFlush(proto);
    }

    /**
     * Starts sending code 20 at once and then every 500 ms; the task runs on the TCP loop but
     * sends through udpChannel.
     */
    private void beginRequestUdpInfoTask(InetSocketAddress sender) {
        if (udpInfoFuture != null) {
            SyrerixLog.e(TAG, "udp request udp pub info task running...");
            return;
        }
        udpInfoFuture = tcpLoop.scheduleAtFixedRate(new RequestServerUdpInfoTask(sender), 0, UDP_INTERVAL_REQ_UDP_INFO, TimeUnit.MILLISECONDS);
    }

    private void cancelRequestUdpInfoTask() {
        if (udpInfoFuture == null)
            return;
        udpInfoFuture.cancel(mayInterruptIfRunning);
        udpInfoFuture = null;
    }

    /**
     * synchronized because probe tasks cancel themselves on the TCP loop while
     * processDeviceControlCmd cancels from the UDP loop, and both touch probeFuture.
     */
    private synchronized void beginProbeDeviceTask() {
        if (udpChannel == null) {
            SyrerixLog.e(TAG, "udp beginProbeDeviceTask channel null");
            return;
        }
        // 任务进行中
        if (probeFuture != null) {
            SyrerixLog.e(TAG, "udp probe device task running...");
            return;
        }
        probeFuture = tcpLoop.scheduleAtFixedRate(new ProbeDeviceInfoTask(), 0, UDP_INTERVAL_PROBE, TimeUnit.MILLISECONDS);
    }

    private synchronized void cancelProbeDeviceTask() {
        if (probeFuture == null)
            return;
        probeFuture.cancel(mayInterruptIfRunning);
        probeFuture = null;
    }

    /**
     * Shares probeFuture with the direct probe, so it refuses to start while a direct probe is
     * still scheduled.
     */
    private synchronized void beginForwardProbeDeviceTask(InetSocketAddress sender) {
        // 任务进行中
        if (probeFuture != null) {
            SyrerixLog.e(TAG, "udp forward probe device task running...");
            return;
        }
        probeFuture = tcpLoop.scheduleAtFixedRate(new ForwardProbeDeviceInfoTask(sender), 0, UDP_INTERVAL_PROBE, TimeUnit.MILLISECONDS);
    }

    private synchronized void cancelForwardProbeDeviceTask() {
        if (probeFuture == null)
            return;
        probeFuture.cancel(false);
        probeFuture = null;
    }

    /**
     * Pings start immediately and repeat every 4 s until the UDP channel goes inactive.
     */
    private void beginPingDeviceTask(InetSocketAddress sender) {
        if (pingFuture != null) {
            SyrerixLog.e(TAG, "udp ping device task running...");
            return;
        }
        pingFuture = tcpLoop.scheduleAtFixedRate(new PingDeviceTask(sender), 0, UDP_INTERVAL_PING, TimeUnit.MILLISECONDS);
    }

    private void cancelPingDeviceTask() {
        if (pingFuture == null)
            return;
        pingFuture.cancel(false);
        pingFuture = null;
    }

    private void cancelTcpRequestTimeout() {

    }

    private void setTcpRequestTimeout(TimerTask timerTask) {

    }

    /**
     * Only one recording thread exists at a time; the address is fixed for that thread's lifetime.
     */
    private void startRecordTask(InetSocketAddress address) {
        if (recordThread != null)
            return;
        recordTask = new RecordTask(address);
        recordThread = new Thread(recordTask, UDP_RECORD_THREAD);
        recordThread.start();
    }

    /**
     * Clears the flag and then joins, so this returns only after RecordTask has left its loop and
     * released the recorder; it blocks the calling thread meanwhile.
     */
    private void stopRecordTask() throws InterruptedException {
        if (recordThread == null)
            return;
        recordTask.recording = false;
        recordTask = null;
        recordThread.join();
        recordThread = null;
    }

    /**
     * Builds an 8 kHz mono 16-bit recorder with the platform minimum buffer and starts it
     * immediately. If that throws IllegalStateException, the method returns before the native
     * effect is configured.
     */
    private void initRecorder() {
        try {
            if (audioRecord == null) {
                int bufAudio = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                SyrerixLog.d(TAG, "audio AudioRecorder buffer size:" + bufAudio);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufAudio);
                audioRecord.startRecording();
            }
        } catch (IllegalStateException e) {
            SyrerixLog.e(TAG, "audio " + e.getMessage());
            return;
        }
        jniInstanceRef.openSoundTouchHandle();
        jniInstanceRef.setSampleRate(8000);
        jniInstanceRef.setChannels(1);
        jniInstanceRef.setPitchSemiTones(-6.5f);
    }

    /**
     * The native handle is closed first, even when no recorder was created.
     */
    private void releaseRecorder() {
        jniInstanceRef.closeSoundTouchHandle();
        if (audioRecord == null)
            return;
        try {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        } catch (IllegalStateException e) {
            SyrerixLog.e(TAG, "audio " + e.getMessage());
        }
    }

    /**
     * Configures a synchronous A-law decoder for 8 kHz mono; repeated calls do nothing once the
     * codec exists.
     */
    private void initG711Decoder() throws Exception {
        if (g711Codec != null)
            return;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_ALAW, 8000, 1);
        g711Codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_G711_ALAW);
        g711Codec.configure(format, null, null, 0);
        g711Codec.start();
        inputBuffers = g711Codec.getInputBuffers();
        outputBuffers = g711Codec.getOutputBuffers();
        bufferInfo = new MediaCodec.BufferInfo();
    }

    private void releaseG711Decoder() {
        if (g711Codec == null)
            return;
        g711Codec.stop();
        g711Codec.release();
        g711Codec = null;
    }

    /**
     * Repeats the 40-sample table 8 times as little-endian 16-bit PCM: 40 × 8 × 2 = 640 bytes,
     * which is 320 samples or 40 ms at 8 kHz.
     */
    private byte[] testGenSimSample() {
        byte[] data = new byte[TEST_SIN_200HZ.length * TEST_FILL_COUNT * 2];
        ShortBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        for (int i = 0; i < TEST_FILL_COUNT; ++i)
            buffer.put(TEST_SIN_200HZ);
        return data;
    }

    /**
     * Read-and-reset, so calling it at a fixed interval gives the UDP bytes received since the
     * previous call.
     */
    public int testBytesPerSecond() {
        int rst = testBytesPerSecond;
        testBytesPerSecond = 0;
        return rst;
    }

    public int testCacheSize() {
        return jpgCache.size();
    }

    /**
     * Times inserting 30 packets with pkgIds from SyrerixUtils.getNum(99) and sorting after each
     * insert, then times one sort of the full list, then drains the list in sorted order while
     * logging each pkgId.
     */
    private void testSortArrayList() {
        long start = System.currentTimeMillis();
        for (int i = 0; i < 30; i++) {
            SyrerixProtocol proto = new SyrerixProtocol();
            proto.setPkgId(SyrerixUtils.getNum(99));
            SyrerixLog.d(TAG, "test proto in PkgId:" + proto.getPkgId());
            jpgCache.add(proto);
            Collections.sort(jpgCache);
        }
        SyrerixLog.w(TAG, "test sort 1~30 loop elem list delta:" + (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();
        Collections.sort(jpgCache);
        SyrerixLog.w(TAG, "test sort 30 elem list delta:" + (System.currentTimeMillis() - start));

        while (jpgCache.size() > 0) {
            SyrerixProtocol out = jpgCache.remove(0);
            SyrerixLog.i(TAG, "test proto out pkgId:" + out.getPkgId());
        }
        SyrerixLog.d(TAG, "test stop");
    }

    /**
     * Handles datagrams on the UDP channel and ties the decoder, the JPEG buffers and the
     * recording thread to that channel's lifetime.
     */
    class UdpProtoProcessor extends SimpleChannelInboundHandler<DatagramPacket> {

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            super.channelActive(ctx);
            SyrerixLog.d(TAG, "udp channelActive");
            jpegBuf.clear();
            // Exceptions from creating the decoder propagate out of channelActive.
            initG711Decoder();
        }

        /**
         * Cleanup order: stopRecordTask joins the sender thread, then every scheduled task is
         * cancelled and the codec and buffers are released. Nulling udpChannel makes any later
         * task run skip sending.
         */
        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            super.channelInactive(ctx);
            SyrerixLog.d(TAG, "udp channelInactive");
            stopRecordTask();
            cancelRequestUdpInfoTask();
            cancelProbeDeviceTask();
            cancelPingDeviceTask();
            releaseG711Decoder();
            jpegBuf.clear();
            jpgCache.clear();
            udpChannel = null;
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) throws Exception {
            ByteBuf buf = packet.content();
            // Bytes are counted before decoding, so packets that fail to decode are counted too.
            testBytesPerSecond += buf.readableBytes();
            InetSocketAddress sender = packet.sender();
            SyrerixProtocol proto = SyrerixProtocol.ByteBuf2Proto(buf);
            if (proto == null) {
                SyrerixLog.e(TAG, "udp proto decode error");
                return;
            }
            switch (proto.getCmd()) {
                case 0:             // 设备(服务端)控制信息
                    processDeviceControlCmd(sender, proto.getPayload());
                    break;

                case 4:             // 音频
                    processAudioData(proto.getPayload());
                    break;

                case 1:     // jpg图片
                    // The first 30 fragments are only cached; from the 31st on, each arrival sorts
                    // the cache and passes the lowest fragment to appendJpegData, so frames are
                    // delayed by 30 packets.
                    jpgCache.add(proto);
                    if (SIZE_JPEG_THRESHOLD < jpgCache.size()) {
                        Collections.sort(jpgCache);
                        appendJpegData(jpgCache.remove(0).getPayload());
                    }
                    break;

                case 102:
                    SyrerixLog.i(TAG, "udp(pong)<--" + sender.toString() + " " + proto.toString());
                    break;

                default:
                    SyrerixLog.e(TAG, "udp unknown cmd type:" + proto.getCmd() + sender.toString());
                    break;
            }
        }

        /**
         * Closing the channel runs channelInactive, which stops recording and cancels the UDP
         * tasks.
         */
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            SyrerixLog.e(TAG, "udp exception caught " + cause.toString());
            ctx.close();
        }
    }

    /**
     * Handles decoded TCP frames. Only command 0 (JSON control) is processed; everything else is
     * logged.
     */
    class TcpProtoProcessor extends SimpleChannelInboundHandler<SyrerixProtocol> {

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            Channel channel = ctx.channel();
            InetSocketAddress remote = (InetSocketAddress) channel.remoteAddress();
            // The cast assumes every user event comes from the IdleStateHandler in this pipeline.
            IdleState state = ((IdleStateEvent) evt).state();
            if (state == IdleState.WRITER_IDLE) {
                SyrerixProtocol heart = SyrerixProtocol.NewHeartBeatProtoObj();
                SyrerixLog.d(TAG, "tcp(HearBeat)-->" + remote.toString());
                channel.writeAndFlush(heart);
            }
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            super.channelActive(ctx);
            // Storing the channel here is what lets connectDevice and the TCP senders work, and
            // register follows at once.
            tcpChannel = ctx.channel();
            SyrerixLog.d(TAG, "tcp channelActive " + tcpChannel.remoteAddress());
            devices.clear();
            if (null != callback)
                callback.onConnectStatus(10, null);
            tcpRequestRegister(tcpChannel);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            super.channelInactive(ctx);
            SyrerixLog.d(TAG, "tcp channelInactive");
            // Once nulled, connectDevice and the TCP send methods refuse to send.
            tcpChannel = null;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, SyrerixProtocol msg) throws Exception {
            switch (msg.getCmd()) {
                case 0:
                    processServerControlCmd(ctx.channel(), msg.getPayload());
                    break;

                default:
                    SyrerixLog.e(TAG, "tcp other cmd type: " + msg.getCmd());
                    break;
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            SyrerixLog.e(TAG, "tcp exception caught " + cause.toString());
            ctx.close();
        }
    }

    /**
     * Asks the server for this client's public UDP address by sending code 20 to the server's
     * address; the server replies with code 21, which cancels this task.
     */
    private class RequestServerUdpInfoTask implements Runnable {

        private int count = 0;
        private final InetSocketAddress address;

        public RequestServerUdpInfoTask(InetSocketAddress address) {
            this.address = address;
        }

        @Override
        public void run() {
            // Returns without counting, so while the UDP channel is missing the task keeps running
            // and never reaches its limit.
            if (udpChannel == null) {
                SyrerixLog.e(TAG, "udp channel null (RequestUdpInfoTask)");
                return;
            }
            SyrerixControlBean about = new SyrerixControlBean();
            about.code = 20;
            String cont = JSON.toJSONString(about);
            ByteBuf buf = SyrerixProtocol.Proto2ByteBuf(SyrerixProtocol.NewUdpControlProtoObj(cont, null));
            SyrerixLog.d(TAG, "udp(code:20)-->" + address.toString() + " " + cont);
            udpChannel.writeAndFlush(new DatagramPacket(buf, address));

            // The 6th send reaches the limit and the task cancels its own future and reports
            // 10009; it still runs if a code 21 reply cancels it first.
            if (UDP_MAX_REQ_NUM == ++count) {
                SyrerixLog.w(TAG, "udp request udp info timeout");
                udpInfoFuture.cancel(mayInterruptIfRunning);
                udpInfoFuture = null;

                if (null != callback)
                    callback.onConnectError(10009, "");
            }
        }
    }

    /**
     * Each run sends the same code 50 probe to the device's public and NAT addresses. The first
     * code 51 reply cancels the task through cancelProbeDeviceTask.
     */
    private class ProbeDeviceInfoTask implements Runnable {

        private int count = 0;

        @Override
        public void run() {
            if (tmpDevice == null) {
                SyrerixLog.e(TAG, "临时连接为空");
                cancelProbeDeviceTask();
                return;
            }
            // With a forward id set this returns without counting, so the direct probe cannot
            // reach its limit on this path.
            if (tmpDevice.forwardId != null) {
                SyrerixLog.e(TAG, "转发ID不为空");
                return;
            }
            if (udpChannel == null) {
                SyrerixLog.e(TAG, "udp channel null (udpSendProbeDevice)");
                cancelProbeDeviceTask();
                return;
            }
            String content = SyrerixControlBean.NewProbeDevice(cliId, cliToken, tmpDevice.devId, tmpDevice.devToken);
            SyrerixProtocol proto = SyrerixProtocol.NewUdpControlProtoObj(content, null);
            InetSocketAddress natAddress = new InetSocketAddress(tmpDevice.devNatIp, tmpDevice.devNatPort);
            SyrerixLog.d(TAG, "udp(code:" + 50 + " nat)-->" + natAddress.toString() + " " + content + proto.toString());
            InetSocketAddress udpAddress = new InetSocketAddress(tmpDevice.devPubIp, tmpDevice.devPubPort);
            SyrerixLog.d(TAG, "udp(code:" + 50 + " pub)-->" + udpAddress.toString() + " " + content + proto.toString());
            udpChannel.writeAndFlush(new DatagramPacket(SyrerixProtocol.Proto2ByteBuf(proto), udpAddress));
            udpChannel.writeAndFlush(new DatagramPacket(SyrerixProtocol.Proto2ByteBuf(proto), natAddress));
            SyrerixLog.i(TAG, "[NAT]" + natAddress.toString() + "\t;[PUB]" + udpAddress.toString());
            // 内网与公网各探测5次后改为申请转发
            if (5 == ++count) {
                cancelProbeDeviceTask();
                // The forward id is still null on this path, so after 5 rounds (0 to 2000 ms) the
                // client asks the server for one; code 31 then starts the forwarded probe.
                if (tmpDevice.forwardId == null) {
                    tcpRequestForwardId(tmpDevice);
                } else {
                    SyrerixLog.e(TAG, "使用转发探测失败:" + tmpDevice.forwardId);
                    if (null != callback)
                        callback.onConnectError(10007, "");
                }
            }
        }
    }

    /**
     * Sends the probe with the forward id to the server address so the server relays it; a code 51
     * reply cancels it, and otherwise the 10th send (at 4500 ms) reports 10007.
     */
    private class ForwardProbeDeviceInfoTask implements Runnable {

        private int count = 0;
        private final InetSocketAddress address;

        public ForwardProbeDeviceInfoTask(InetSocketAddress address) {
            this.address = address;
        }

        @Override
        public void run() {
            if (tmpDevice == null) {
                SyrerixLog.e(TAG, "临时连接为空");
                cancelForwardProbeDeviceTask();
                return;
            }
            // Returns without counting while no forward id is set.
            if (tmpDevice.forwardId == null) {
                SyrerixLog.e(TAG, "转发ID为空");
                return;
            }
            if (udpChannel == null) {
                SyrerixLog.e(TAG, "udp channel null (udpForwardSendProbeDevice)");
                cancelForwardProbeDeviceTask();
                return;
            }
            String content = SyrerixControlBean.NewProbeDevice(cliId, cliToken, tmpDevice.devId, tmpDevice.devToken);
            SyrerixProtocol proto = SyrerixProtocol.NewUdpControlProtoObj(content, tmpDevice.forwardId);
            ByteBuf buf = SyrerixProtocol.Proto2ByteBuf(proto);
            SyrerixLog.d(TAG, "udp(code:" + 50 + " forward)-->" + address.toString() + " " + content + proto.toString());
            udpChannel.writeAndFlush(new DatagramPacket(buf, address));
            if (UDP_MAX_PROBE_NUM == ++count) {
                SyrerixLog.w(TAG, "udp forward probe device timeout");
                cancelForwardProbeDeviceTask();
                SyrerixLog.e(TAG, "使用转发探测失败:" + tmpDevice.forwardId);
                if (null != callback)
                    callback.onConnectError(10007, "");
            }
        }
    }

    /**
     * Keeps the path to the device active by sending a ping every UDP_INTERVAL_PING; the ping
     * carries the forward id, which is null on a direct path.
     */
    private class PingDeviceTask implements Runnable {
        private int count = 0;
        private final InetSocketAddress address;

        public PingDeviceTask(InetSocketAddress address) {
            this.address = address;
        }

        @Override
        public void run() {
            if (tmpDevice == null) {
                SyrerixLog.e(TAG, "tmpDevice null");
                pingFuture.cancel(false);
                pingFuture = null;
            }
            if (udpChannel == null) {
                SyrerixLog.e(TAG, "udp channel null (PingDeviceTask)");
                return;
            }
            SyrerixProtocol proto = SyrerixProtocol.NewPingProtoObj(tmpDevice.forwardId);
            ByteBuf buf = SyrerixProtocol.Proto2ByteBuf(proto);
            SyrerixLog.d(TAG, "udp(ping)-->" + address.toString() + " " + proto.toString());
            udpChannel.writeAndFlush(new DatagramPacket(buf, address));
            ++count;
        }
    }

    /**
     * Captures microphone audio on its own thread and sends each A-law block to the device address
     * until recording is cleared by stopRecordTask.
     */
    private class RecordTask implements Runnable {
        private volatile boolean recording;
        private final InetSocketAddress address;

        public RecordTask(InetSocketAddress address) {
            this.address = address;
            this.recording = true;
        }

        @Override
        public void run() {
            initRecorder();
            // buf holds 640 16-bit samples (1280 bytes, 80 ms at 8 kHz); std holds 320 samples
            // (640 bytes, 40 ms) for the effect path.
            byte[] buf = new byte[640 * 2];
            byte[] std = new byte[640];
            // G711a编码 8bit
            while (recording) {
                // Skips reads while stopRecord has paused the recorder, so startRecord resumes
                // streaming without restarting the thread.
                if (AudioRecord.RECORDSTATE_RECORDING != audioRecord.getRecordingState()) {
                    SyrerixLog.d(TAG, "audio recorder stopped");
                    continue;
                }
                byte[] data;
                if (SyrerixAudioManager.instance().isAudioEffect()) {
                    audioRecord.read(std, 0, std.length);
                    jniInstanceRef.suppressNoise(std);
                    jniInstanceRef.putPcmData(std);
                    // The native effect may not yet have output for the block just pushed; a null
                    // result skips sending.
                    data = jniInstanceRef.pullData();
                    if (data == null) continue;
                } else {
                    audioRecord.read(buf, 0, buf.length);
                    jniInstanceRef.suppressNoise(buf);
                    data = buf;
                }

                // A-law stores one byte per 16-bit sample, so 1280 PCM bytes become 640 bytes on
                // the wire.
                data = G711Codec.G711aEncoder(data, 0, data.length);
                if (data == null) continue;
                // After the UDP channel closes, captured blocks are discarded until the loop is
                // stopped.
                if (udpChannel == null || address == null) continue;
                ByteBuf pcmBuf = SyrerixProtocol.Proto2ByteBuf(SyrerixProtocol.NewPcmProtoObj(data, tmpDevice.forwardId));
                udpChannel.writeAndFlush(new DatagramPacket(pcmBuf, address));
            }
            // Runs on this thread after the loop exits, which is what stopRecordTask's join waits
            // for.
            releaseRecorder();
        }
    }

    /**
     * Connection data for one device: id and connect code from connectDevice, public and NAT
     * addresses from code 13, and the forward id from code 31.
     */
    private class Device {
        private String devId;
        private String devToken;
        private String devPubIp;
        private int devPubPort;
        private String devNatIp;
        private int devNatPort;
        private String forwardId;

        @Override
        public String toString() {
            return "Device{" + "devId='" + devId + '\'' + ", devToken='" + devToken + '\'' + ", devPubIp='" + devPubIp + '\'' + ", devPubPort=" + devPubPort + ", devNatIp='" + devNatIp + '\'' + ", devNatPort=" + devNatPort + ", forwardId='" + forwardId + '\'' + '}';
        }
    }

    /**
     * Pairs a decoded packet with the address it came from.
     */
    private class UdpPackEntity {
        private final InetSocketAddress address;
        private final SyrerixProtocol proto;

        public UdpPackEntity(InetSocketAddress address, SyrerixProtocol proto) {
            this.address = address;
            this.proto = proto;
        }
    }
}
