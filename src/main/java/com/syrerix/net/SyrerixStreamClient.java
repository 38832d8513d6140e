/*
 * Streams video frames and audio between this app and a device through a relay server. A Netty TCP
 * link carries JSON control messages, and a Netty UDP socket carries probes, pings, JPEG fragments
 * and audio. Control flows from TCP register, to reply 101, to UDP address requests until reply
 * 21, to the TCP connect request, to reply 13 with device addresses for the listener, to a UDP
 * probe answered by 51. afterDeviceProbed then starts ping, timestamp, the online notice and
 * recording. The UDP handler only queues datagrams, and two executor loops drain them while
 * isUDPChannelOpen is true.
 */
package com.syrerix.net;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixCode;
import com.syrerix.SyrerixDevice;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixJni;
import com.syrerix.SyrerixLog;
import com.syrerix.SyrerixUtils;
import com.syrerix.audio.G711Codec;
import com.syrerix.audio.SyrerixAudioConst;
import com.syrerix.audio.SyrerixAudioManager;
import com.syrerix.bean.SyrerixContentBean;
import com.syrerix.bean.SyrerixControlBean;
import com.syrerix.callbacks.LiveConnectListener;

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
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SyrerixStreamClient {
    private final static String TAG = "SyrerixNet";

    /**
     * Receives each reassembled frame as a Message with what 0 and the byte[] in obj. While it is
     * null, finished frames are discarded. If sendMessage throws, the UDP worker loops are told to
     * stop.
     */
    private Handler jpgFrameHandler;
    public void setLiveJpgFrameHandler(Handler handler){
        jpgFrameHandler = handler;
    }

    // 连接建立回调
    private LiveConnectListener callback;

    // 主动任务组Timer句柄
    private Timer timerTcp;
    private Timer timerUdpReq;       // 请求设备公网网络信息
    private Timer timerUdpKeepAlive; // udp保活
    private Timer timerDevProbe;     // 直接探测设备
    private Timer timerDevPing;      // 定时向设备发送ping操作
    private Timer timerDevTimestamp; // 每隔一段时间打印下时延
    private Timer timerDevForwardProbe; // 使用中转id探测设备

    private Timer timerDevSendPcm;      // 定时向设备发送pcm数据（用于降单包模式）

    // udp net任务启停控制
    private volatile boolean isUDPChannelOpen = true;

    // tcp net任务
    private TcpProtoProcessor tcpProtoProcessor;
    private Channel tcpChannel;
    private String cliToken;
    private String cliId;
    private String devId;
    private String devToken;

    // udp 接收缓存池
    private UdpProtoProcessor udpProtoProcessor;
    /**
     * Filled on the Netty event loop by UdpProtoProcessor.channelRead0 and drained from the front
     * by udpCacheDo on an executor thread. Once more than UDP_PAK_THRESHOLD entries are waiting,
     * the whole backlog is discarded rather than processed late.
     */
    private final List<UdpPackEntity> udpCache = new CopyOnWriteArrayList<>();
    private static final int UDP_PAK_THRESHOLD = 100;
    /**
     * JPEG fragments kept sorted by SyrerixProtocol's natural order. The two worker loops only
     * touch this list through the synchronized addOrGetSyrerixProtocol.
     */
    private final List<SyrerixProtocol> jpgCache = new ArrayList<>();
    /**
     * Holds the fragments of the frame in progress. It is cleared when a fragment starts with the
     * start byte pair checked in processUdpJpegData, after each emitted frame, and after a length
     * mismatch or a too-short fragment.
     */
    private final ByteBuf jpgFrameBuf = Unpooled.buffer();
    /**
     * Audio payloads waiting for the play timer. Each tick plays the oldest entry and discards the
     * rest, so playback follows the newest arrivals at the cost of dropped audio.
     */
    private final List<byte[]> pcmCache = new CopyOnWriteArrayList<>(); // 待播放队列

    // 录音相关
    private volatile boolean recording; // 录音任务开关
    private RecordTask recordTask;
    private Thread recordThread;
    private RecordConsumeTask recordConsumeTask; // 速度缓和
    /**
     * Set by RecordTask's mode detection. When true, captured buffers are routed into
     * recordBufList for the 78 ms send timer. When false, each buffer is sent straight from the
     * record thread.
     */
    private boolean recordConsumeFlag; // 缓和标识
    /**
     * Capture backlog for the send timer. RecordTask trims it to six entries before each append,
     * and the timer removes one entry per tick.
     */
    private final List<RecordBufEntity> recordBufList = new CopyOnWriteArrayList<>();
    private final List<RecordBufEntity> recordBufListLocal = new ArrayList<>();
    private long recordConsume_lastSendTime; // 上次发送时间

    // 录音控制、包序号与统计
    private volatile boolean recordCtrl; // 录音控制开关（手动控制）
    /**
     * Sequence number stamped on each outgoing audio packet in sendPcmData. It is reset to 0
     * whenever a RecordConsumeTask is constructed.
     */
    private int pkgId;
    /**
     * Tick counter shared by the public-address request timer, the direct probe timer and the
     * forward probe timer. Each of their begin methods resets it to 0 before scheduling.
     */
    private int count;           // 失败统计
    /**
     * Streak counters used by processDeltaTimestamp. A sample between the two marks resets both,
     * and each counter restarts at 0 after it triggers an adjustment.
     */
    private int lowLatencyCount; // 低延迟统计
    private int highLatencyCount;// 高延迟统计
    /**
     * Last speed grade reported by the device in UDP code 55. The timestamp task also lowers it
     * locally each time it asks for a downgrade.
     */
    private int lastSpeedGrade = 3;  // 当前网速等级
    /**
     * Failed TCP connect attempts in the current connectStream chain. It is reset on success and
     * when the limit is reached.
     */
    private int connectCount;    // 重连次数

    // 当前是否为低带宽模式(关闭视频)
    private boolean isChangeToAudioOnly = false;
    // 是否打开网速自适应处理(默认关闭)
    private boolean isOpenRateFit;

    // 发送PCM数据的最后时间点
    private long lastSendPCMData;
    /**
     * 探测设备发送ping包无回应次数(超过12次则中断UDP通信)
     */
    private int pingCount;

    // 网络配置
    /**
     * 客户端公网ip
     */
    private String cliPubIp;
    /**
     * 客户端公网探测端口
     */
    private int cliPubPort;
    /**
     * 客户端内网ip
     */
    private String cliNatIp;
    /**
     * 客户端内网端口
     */
    private int cliNatPort;

    // 配置参数
    private static final long UDP_INTERVAL_REQ_UDP_INFO = 500L;  // udp向服务器请求公网信息的报文发送间隔
    private static final long UDP_INTERVAL_PING = 1000L;         // udp发送ping包的发送间隔时长
    private static final long UDP_INTERVAL_PROBE = 500L;         // udp探测设备发送指令的时间间隔
    private static final long UDP_INTERVAL_TIMESTAMP = 330L;    // 获取时延（播放）+网速调节（录音）的频率
    private static final long INTERVAL_LOST_SPEED_PAK = 2000L;   // 手机回放最高延迟阈值(单位：ms) 超过则认为网速不好
    private static final long UDP_INTERVAL_AUDIO = 78L;    // 发送pcm定时间隔

    // 判定网络速度的阈值
    private static final int LOW_LATENCY_THRESHOLD = 3;    // 连续延迟3次小于阈值记为流畅
    private static final int LOW_LATENCY_MARK = 250;       // 流畅阈值
    private static final int HIGH_LATENCY_MARK = 600;      // 卡顿标记
    private static final int HIGH_LATENCY_MARK_MAX = 1000; // 超时时延
    private static final int HIGH_LATENCY_THRESHOLD = 3;   // 连续延迟3次大于阈值记为慢速

    private static final int TCP_INTERVAL_HEART_BEAT = 10000; // 客户端发送心跳包的时间间隔
    private static final int UDP_MAX_REQ_NUM = 6; // udp轮询请求次数
    private static final int UDP_MAX_PROBE_NUM = 10; // udp中转探测最大次数
    private static final int TCP_MAX_CONNECT = 3;    // tcp掉线重连次数
    private static final int UDP_PING_MAX = 12;      // 尝试对设备发送ping通信12次（也就是12s）
    private static final int TCP_NET_CONNECT_TIMEOUT = 3000;
    private static final int TCP_NET_REQUEST_TIMEOUT = 3000;
    private static final String TCP_CHANNEL_HANDLER_PROTO_PROCESSOR = "TcpProtoProcessor";
    private static final String TCP_CHANNEL_HANDLER_HEART_BEAT = "HeartBeat";
    private static final String UDP_TIMER_PROTO_PROCESSOR = "UdpProtoProcessor";
    private static final String UDP_RECORD_THREAD = "RecordThread";

    private static final int TEST_FILL_COUNT = 8;
    private static final int THRESHOLD_SIZE_JPEG = 10; // jpeg缓存池处理阈值
    private static final short[] TEST_SIN_200HZ = new short[]{0,5126,10126,14876,19260,23170,26509,29196,31163,
            32364,32767,32364,31163,29196,26509,23170,19260,14876,10126,5126,0,-5125,-10125,-14875,-19259
            ,-23169,-26508,-29195,-31162,-32363,-32766,-32363,-31162,-29195,-26508,
            -23169,-19259,-14875,-10125,-5125};

    /// ///////////////////////////***对外主函数方法***///////////////////////////////

    /**
     * 连接服务器
     *
     * @param host     服务器公网ip
     * @param port     服务器公网tcp端口
     * @param cliId    当前用户的id
     * @param cliToken 当前用户的Token
     * @param devId    目标设备id
     * @param devToken 目标设备Token
     * @param cb       连接回调
     */
    public void connectStream(String host, int port, String cliId, String cliToken, String devId, String devToken, LiveConnectListener cb) {
        // Credentials and the listener are stored before connecting, because channelActive and
        // processTcpInstruction read them once the channel is up. A retry calls this method again
        // with the same values.
        this.cliId = cliId;
        this.cliToken = cliToken;
        this.devId = devId;
        this.devToken = devToken;
        this.callback = cb;
        // Each call builds a new Bootstrap on the shared workerLoop. TcpChannel installs the
        // framing, codec, idle heartbeat and TcpProtoProcessor on every new socket.
        Bootstrap tcpClient = new Bootstrap();
        tcpClient.group(workerLoop)
                .remoteAddress(host,port)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE,true)
                .option(ChannelOption.TCP_NODELAY,true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_CONNECT_TIMEOUT)
                .handler(new TcpChannel())
                .connect().addListener((ChannelFutureListener) future -> {
                    // On failure the attempt is closed, existing UDP and TCP state is torn down,
                    // and the connect is retried. With TCP_MAX_CONNECT at 3: fail gives count 1
                    // and a retry, fail gives 2 and a retry, and a third failure reports
                    // RT_CODE_SERVER_CONNECT_TIMEOUT and resets the count. So a chain makes at
                    // most three attempts.
                    if (!future.isSuccess()){
                        SyrerixLog.w(TAG, "tcp client connect fail reconnect again...");
                        future.channel().close();
                        closeConnection();
                        // 重连
                        connectCount ++;
                        if (TCP_MAX_CONNECT == connectCount){
                            SyrerixLog.e(TAG, "重连次数已达到最大");
                            connectCount = 0;
                            cb.onError(SyrerixCode.RT_CODE_SERVER_CONNECT_TIMEOUT);
                        }else {
                            connectStream(host, port, cliId, cliToken, this.devId, this.devToken, cb);
                        }
                    }else{
                        // 默认使用扬声器播放
                        SyrerixAudioManager.instance().setAudioEffect(false);
                        SyrerixAudioManager.instance().setSpeakerphoneOn(true);
                        recordCtrl = false;
                        // 重置连接次数
                        connectCount = 0;
                        // 起了一个udp socket客户端
                        Bootstrap udpClient = new Bootstrap();
                        // Binding to port 0 lets the OS pick a free local port, and the socket
                        // gets 8 MiB send and receive buffers. Every timer and sender uses the
                        // channel stored here.
                        udpChannel = udpClient.group(workerLoop)
                                .channel(NioDatagramChannel.class)
                                .option(ChannelOption.SO_BROADCAST, true)
                                .option(ChannelOption.SO_RCVBUF,8 * 1024 * 1024)
                                .option(ChannelOption.SO_SNDBUF,8 * 1024 * 1024)
                                .handler(new UdpChannel())
                                .bind(0).channel();
                    }
                });
    }

    /**
     * 主动断开连接
     */
    public void disconnectStream(){
        // Goes through closeConnection, which lowers the worker-loop flag and then closes UDP
        // before TCP. The UDP close runs the full recording, timer and cache teardown.
        closeConnection();
    }

    /**
     * 直接通过局域网探测设备信息
     * @param device 设备实体
     */
    public void probeDevice(SyrerixDevice device){
        // Direct probing only sends while the device has no forward ID. The result arrives as UDP
        // code 51 through onDeviceProbeSuccess, or as onDeviceProbeFail after five unanswered
        // rounds.
        beginProbeDeviceTask(device);
    }

    /**
     * 使用中转id去探测设备的网络
     * @param host 服务器地址
     * @param port 服务器端口
     * @param device 设备实体（主要用于获取forwardId）
     */
    public void probeForwardDeviceInfo(String host, int port, SyrerixDevice device){
        // host and port are the relay server's UDP address. Probes are tagged with the device's
        // forward ID and wait without counting until that ID is set. After UDP_MAX_PROBE_NUM
        // tagged rounds without a reply, RT_CODE_CONNECT_FAIL is reported.
        beginForwardProbeDeviceTask(new InetSocketAddress(host, port), device);
    }


    /**
     * 向服务器请求中转ID
     * @param devId    设备id
     * @param devToken 设备Token
     */
    public void requestForwardId(String devId, String devToken, String wanIp, int port){
        // The reply arrives as TCP code 31 and goes to onServerRespForwardId. This class does not
        // store the ID on the device. Forward probing and tagged pings read it through
        // device.getForwardId.
        tcpRequestForwardId(devId, devToken, wanIp, port);
    }

    /**
     * 发送某些控制指令给设备
     * @param device 设备实体
     * @param mode 操作命令码
     * @param value 备用
     */
    public void requestDeviceMode(SyrerixDevice device, int mode, int value){
        // processDeltaTimestamp and the timestamp task use this with CODE_FORWARD_OPEN_A_OPEN_V
        // and CODE_FORWARD_OPEN_A_CLOSE_V to switch video on and off.
        tcpRequestCmdForward(device, mode, value);
    }

    /**
     * 设备探测成功后，开启相关定时任务
     * @param sender 发送者设备网络地址
     * @param device 发送者设备实体
     */
    public void afterDeviceProbed(InetSocketAddress sender, SyrerixDevice device){
        // 开启网络智能调节
        beginPingDeviceTask(sender, device);
        // sender is the address the probe reply came from, so pings, timestamps and outgoing audio
        // all use whichever route answered. Timestamp probing needs isOpenRateFit, which defaults
        // to false.
        if (isOpenRateFit){
            beginTimestampTask(sender, device);
        }
        tcpSendOnline(SyrerixProtocol.STATUS_CODE_ONLINE);
        // Starts the record thread only if none exists, so calling this method again does not
        // start a second capture.
        startRecordTask(sender, device);
    }

    /**
     * 此接口为对讲按钮的混合调用
     */
    public void startRecord(){
        // startRecord and stopRecord only flip recordCtrl. The record thread keeps running and
        // spins without reading while the flag is false.
        recordCtrl = true;
    }

    public void stopRecord(){
        recordCtrl = false;
    }

    /**
     * 提供时延数据，尝试在这里完成速度调节的一些逻辑
     *
     * @param dt 时延
     */
    public void processDeltaTimestamp(SyrerixDevice device, long dt) {
        // 小于250ms属于流畅，连续多次流畅则提升网速等级
        // 大于600ms属于卡顿，连续多次卡顿或超过1000ms则降低网速等级
        if (LOW_LATENCY_MARK > dt) {
            // 累计流畅次数
            if (LOW_LATENCY_THRESHOLD <= ++lowLatencyCount) {
                // Reached on the third consecutive sample under 250 ms. For example, dt values
                // 200, 180 and 240 raise lowLatencyCount to 3. If video was turned off earlier, it
                // is restored first; otherwise one grade up is requested.
                SyrerixLog.e("Qos", "延迟统计小于阈值: "+LOW_LATENCY_THRESHOLD+"次 "+device.getDevId());
                // 发通知给服务端
                if (isChangeToAudioOnly){
                    // Restoring video takes the place of an upgrade, so leaving audio-only mode
                    // uses up one full streak of three fluent samples.
                    isChangeToAudioOnly = false;
                    requestDeviceMode(device, SyrerixProtocol.CODE_FORWARD_OPEN_A_OPEN_V, 0);
                }else{
                    tcpSendDynamicAdjust(device, 1);
                }
                lowLatencyCount = 0;
            }
        } else if (HIGH_LATENCY_MARK < dt) {
            // 累计卡帧次数
            if (HIGH_LATENCY_THRESHOLD <= ++highLatencyCount || dt > HIGH_LATENCY_MARK_MAX) {
                // Reached on the third consecutive sample above 600 ms, or at once for a single
                // sample above 1000 ms. For example, dt 1200 triggers here even when
                // highLatencyCount has only reached 1.
                SyrerixLog.e("Qos", "延迟统计大于阈值: "+HIGH_LATENCY_THRESHOLD+"次 "+device.getDevId());
                // At a device grade of 0 or below no downgrade is sent. Video is switched off
                // instead, and only once, because of the isChangeToAudioOnly check.
                if (device.getSpeedGrade() <= 0){
                    // 切换为只听模式
                    if (!isChangeToAudioOnly){
                        isChangeToAudioOnly = true;
                        requestDeviceMode(device, SyrerixProtocol.CODE_FORWARD_OPEN_A_CLOSE_V, 0);
                    }
                }else{
                    // 发通知给服务端
                    tcpSendDynamicAdjust(device, -1);
                }
                highLatencyCount = 0;
            }
        }else{
            // A sample from 250 to 600 ms inclusive breaks both streaks. The sequence 200, 200,
            // 400, 200 leaves lowLatencyCount at 1.
            highLatencyCount = 0; // 统计失效
            lowLatencyCount = 0;
        }
    }

    /// ///////////////////////////***内部方法***///////////////////////////////

    /**
     * 断开连接操作
     */
    private void closeConnection(){
        // The flag drops first so udpCacheDo, jpgCacheDo and the play timer stop looping. Each
        // channel is then closed only if its processor was ever created.
        isUDPChannelOpen = false;
        if (udpProtoProcessor != null){
            udpProtoProcessor.disconnected();
        }
        if (tcpProtoProcessor != null){
            tcpProtoProcessor.disconnected();
        }
    }

    /**
     * 关闭各个定时任务timer定时器
     */
    private synchronized void cancelUdpTimers(){
        // Audio send and play timers stop before the timestamp, probe, ping, keep-alive and
        // address-request timers. Each cancel does nothing when its timer is absent, so both UDP
        // close paths can call this in turn.
        cancelPcmSendTask();
        cancelPcmPlayTask();
        cancelTimestampTask();
        cancelForwardProbeDeviceTask();
        cancelProbeDeviceTask();
        cancelPingDeviceTask();
        cancelUdpKeepAliveTask();
        cancelRequestUdpInfoTask();
    }

    /**
     * 清理一些缓存数据
     */
    private void clearUdpCaches(){
        // 临时清空所有缓存池
        pcmByteBuf.clear();
        // Runs when a UDP channel becomes active and at each teardown, so pending audio, fragments
        // and queued datagrams from one session do not reach the next.
        pcmCache.clear();
        jpgCache.clear();
        jpgFrameBuf.clear();
        udpCache.clear();
    }

    /**
     * tcp通道管理指令解析
     * @param channel 服务器tcp渠道
     * @param buffer 字节数组
     */
    private void processTcpInstruction(Channel channel, byte[] buffer){
        // The remote address only feeds the logs, except for code 101, where it becomes the UDP
        // target for public-address requests.
        InetSocketAddress remote =(InetSocketAddress) channel.remoteAddress();
        String strJson = new String(buffer);
        // There is no catch here. Malformed JSON propagates out of channelRead0 to
        // TcpProtoProcessor.exceptionCaught, which closes the TCP channel.
        SyrerixControlBean control = JSONObject.parseObject(strJson, SyrerixControlBean.class);
        // JSON无code属性不进行处理
        if (control.code == null){
            SyrerixLog.e(TAG, "tcp processControlCmd JSON not contain 'code' property");
            return;
        }
        switch (control.code){
            case 13:{
                SyrerixLog.i(TAG, "tcp(code:13)<--"+remote.toString()+" "+strJson);
                // Code 13 answers connect request 10. On a failure, when SyrerixDeviceManager
                // holds a request bean, one more connect request is sent. retryConnect then blocks
                // further retries until TcpChannel.initChannel resets it for a new connection. The
                // error below is still reported.
                if (SyrerixProtocol.STATUS_CODE_SUCCESS != control.status && !retryConnect) {
                    // 请求失败则重新发送一次连接请求
                    if (SyrerixDeviceManager.reqBean != null) {
                        retryConnect = true;
                        tcpRequestNewConnect();
                    }
                }
                if (SyrerixProtocol.STATUS_CODE_SUCCESS != control.status){
                    SyrerixLog.e(TAG, "tcp(13) error status:" + control.status);
                    if (callback != null){
                        callback.onError(control.status);
                    }
                }else{
                    // On success both the device's public and NAT address pairs go to the
                    // listener, which chooses how to probe.
                    if (callback != null){
                        // 获得设备的ip和端口
                        callback.onDeviceInfo(devId, devToken, control.devIp, control.devPort, control.devNatIp, control.devNatPort);
                    }
                }
                break;
            }
            case SyrerixProtocol.CODE_S2C_FORWARD_ID_RSP:{
                SyrerixLog.i(TAG, "tcp(code:31)<--"+remote.toString()+" "+strJson);
                if (SyrerixProtocol.STATUS_CODE_SUCCESS == control.status){
                    if (callback != null){
                        callback.onServerRespForwardId(control.target, control.forwardId);
                    }
                }else{
                    // 服务端异常错误
                    SyrerixLog.e(TAG, "服务端：生成转发ID失败 devId:" + control.target);
                    if (callback != null){
                        callback.onError(control.status);
                    }
                }
                break;
            }
            case SyrerixProtocol.CODE_S2_DEVICE_STATUS:{
                // Any device status message ends the UDP keep-alive to the server, whatever its
                // status.
                cancelUdpKeepAliveTask();
                SyrerixLog.i(TAG, "tcp(code:53)<--"+remote.toString()+" "+strJson);
                if (SyrerixProtocol.STATUS_CODE_OFFLINE == control.status){
                    SyrerixLog.e(TAG, "服务端：设备已下线 devId:" + control.target);
                    // An offline status closes the TCP link. The listener hears
                    // RT_CODE_DEVICE_OFFLINE only when this client did not itself send the offline
                    // notice through tcpSendOnline.
                    tcpProtoProcessor.disconnected(); // 手动关闭tcp连接
                    if (!isUserDisconnect){ // 非手动下线, 通知错误
                        if (callback != null){
                            callback.onError(SyrerixCode.RT_CODE_DEVICE_OFFLINE);
                        }
                    }
                }else {
                    // An online status clears the user-disconnect mark, so a later offline is
                    // reported as an error again.
                    isUserDisconnect = false;
                    if (callback != null){
                        callback.onDeviceOnline(control.target);
                    }
                }
                break;
            }
            case SyrerixProtocol.CODE_S2_REGISTER_RSP:{
                // Registration accepted. The TCP server address is reused as the UDP destination
                // while the client polls for its own public UDP address.
                SyrerixLog.i(TAG, "tcp(code:101)<--"+remote.toString()+" "+strJson);
                // 请求UDP公网信息
                beginRequestUdpInfoTask(remote);
                if (callback != null){
                    callback.onServerRegister();
                }
                break;
            }
            case SyrerixProtocol.CODE_CMD_FORWARD:{
                // Forwarded command replies are only logged.
                SyrerixLog.i(TAG, "tcp(code:301)<--"+remote.toString()+" "+strJson);
                break;
            }
        }
    }

    /// ///////////////////////////***TCP指令发送***///////////////////////////////

    /**
     * 客户端发送注册申请（100）
     */
    private void tcpRequestRegister(){
        // Each TCP sender follows the same pattern: build a control bean, serialise it with
        // fastjson, wrap it with NewControlProtoObj, and write it if tcpChannel is set. Before
        // channelActive or after channelInactive the message is dropped.
        String tcpContent = JSONObject.toJSONString(SyrerixControlBean.NewRegister(cliId, cliToken));
        SyrerixProtocol tcpProtocol = SyrerixProtocol.NewControlProtoObj(tcpContent, null);
        if (tcpChannel != null){
            InetSocketAddress remote = (InetSocketAddress) tcpChannel.remoteAddress();
            SyrerixLog.d(TAG, "tcp(code:100)-->"+remote.toString()+" "+tcpContent);
            tcpChannel.writeAndFlush(tcpProtocol);
        }
    }

    /**
     * 客户端向服务器请求建立连接申请信息（10）
     */
    private void tcpRequestNewConnect(){
        SyrerixLog.v(TAG, "tcp request new connect");
        // The connect request carries the public UDP address learned from code 21 and the local
        // TCP address recorded in channelActive as the NAT address. It therefore has to follow the
        // UDP reply, which calls it.
        String tcpContent = JSONObject.toJSONString(SyrerixControlBean.NewConnect(cliPubIp, cliPubPort,
                cliNatIp, cliNatPort, devId, devToken));
        SyrerixProtocol tcpProtocol = SyrerixProtocol.NewControlProtoObj(tcpContent, null);
        if (tcpChannel != null){
            InetSocketAddress remote = (InetSocketAddress) tcpChannel.remoteAddress();
            SyrerixLog.d(TAG, "tcp(code:10)-->"+remote.toString()+" "+tcpContent);
            tcpChannel.writeAndFlush(tcpProtocol);
        }
    }

    /**
     * 设备上线或者下线（subState == 0为下线 1为上线）
     * @param subState 设备上线标记
     */
    private void tcpSendOnline(int subState){
        SyrerixLog.v(TAG, "tcp发送上线命令:"+subState);
        String tcpContent = JSONObject.toJSONString(SyrerixControlBean.NewOnline(devId, devToken, subState));
        SyrerixProtocol tcpProtocol = SyrerixProtocol.NewControlProtoObj(tcpContent, null);
        if (tcpChannel != null){
            InetSocketAddress remote = (InetSocketAddress) tcpChannel.remoteAddress();
            SyrerixLog.d(TAG, "tcp(code:52)-->"+remote.toString()+" "+tcpContent);
            // Marking the disconnect as user-initiated before writing keeps the resulting offline
            // status 53 and any ping timeout from reaching the listener as errors.
            if (subState == SyrerixProtocol.STATUS_CODE_OFFLINE){
                // 下线时标记为用户主动断开
                isUserDisconnect = true;
            }
            tcpChannel.writeAndFlush(tcpProtocol);
        }
    }

    /**
     * 客户端通过tcp向服务端申请中转ID（用来对设备发送指令）
     * @param devId 目标设备id
     * @param devToken 目标设备token
     */
    private void tcpRequestForwardId(String devId, String devToken, String wanIp, int port){
        SyrerixLog.v(TAG, "开始申请转发ID来探测设备"+devId+" "+wanIp);
        // Sends this client's public UDP address with the device's WAN address and port supplied
        // by the caller. The server answers with code 31.
        String tcpContent = JSONObject.toJSONString(
                SyrerixControlBean.NewRequestForwardId(cliPubIp, cliPubPort, wanIp, port, devId, devToken));
        SyrerixProtocol tcpProtocol = SyrerixProtocol.NewControlProtoObj(tcpContent, null);
        if (tcpChannel != null){
            InetSocketAddress remote =(InetSocketAddress) tcpChannel.remoteAddress();
            SyrerixLog.d(TAG, "tcp(code:30)-->"+remote.toString()+" "+tcpContent);
            tcpChannel.writeAndFlush(tcpProtocol);
        }
    }

    /**
     * 客户端通过tcp向服务端转发设备控制指令
     * @param device 需要调节的设备实体（主要是获取forwardId）
     * @param mode 控制命令码
     * @param value 备用
     */
    private void tcpRequestCmdForward(SyrerixDevice device, int mode, int value){
        // The device ID, mode and value go into the content bean. The forward ID appears in the
        // JSON and in the binary header through NewControlProtoObj.
        SyrerixContentBean contentBean = SyrerixContentBean.NewAdjustContentBean(device.getDevId(), mode, value);
        SyrerixControlBean reqFoward = SyrerixControlBean.NewRequestForward(device.getDevId(), device.getForwardId(), (JSONObject) JSONObject.toJSON(contentBean));
        String tcpContent = JSONObject.toJSONString(reqFoward);
        SyrerixProtocol tcpProtocol = SyrerixProtocol.NewControlProtoObj(tcpContent, device.getForwardId());
        if (tcpChannel != null){
            InetSocketAddress remote =(InetSocketAddress) tcpChannel.remoteAddress();
            SyrerixLog.d(TAG, "tcp(301)-->"+remote.toString()+" "+tcpContent);
            tcpChannel.writeAndFlush(tcpProtocol);
        }
    }

    /**
     * 客户端通过tcp请求服务端转发调节码流（动态码流）
     * @param device 需要调节的设备实体（主要是获取forwardId）
     * @param grade 网速等级调节量（1升级，-1降级）
     */
    private void tcpSendDynamicAdjust(SyrerixDevice device, int grade){
        // Same message shape as tcpRequestCmdForward, carrying a grade change of +1 or -1, with no
        // log line.
        SyrerixContentBean contentBean = SyrerixContentBean.NewSpeedGradeContentBean(grade);
        SyrerixControlBean reqForward = SyrerixControlBean.NewRequestForward(device.getDevId(),
                device.getForwardId(), (JSONObject) JSONObject.toJSON(contentBean));
        String tcpContent = JSONObject.toJSONString(reqForward);
        SyrerixProtocol tcpProtocol = SyrerixProtocol.NewControlProtoObj(tcpContent, device.getForwardId());
        if (tcpChannel != null){
            tcpChannel.writeAndFlush(tcpProtocol);
        }
    }

    /// ///////////////////////////***UDP-cache缓存池管理***///////////////////////////////

    /**
     * 拉取udp接收到的所有消息(转换成动作)，在线程池中运行
     */
    private void udpCacheDo(){
        // Runs on an executor thread and polls without sleeping until isUDPChannelOpen drops. It
        // takes one entry per pass, in arrival order.
        isUDPChannelOpen = true;
        while (isUDPChannelOpen){
                // When more than 100 entries are queued, all of them are discarded, control
                // replies included.
                if (UDP_PAK_THRESHOLD < udpCache.size()) { // 缓存池堆积太多直接不管
                    udpCache.clear();
                    continue;
                }
                if (udpCache.size() > 0) {
                    SyrerixProtocol proto;
                    UdpPackEntity udpPack;
                    // remove(0) throws if the list was emptied between the size check and the
                    // removal, for example by clearUdpCaches. The pass is then skipped.
                    try {
                        udpPack = udpCache.remove(0);
                        proto = udpPack.proto;
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    switch (proto.getCmd()){
                        case SyrerixProtocol.PROTOCOL_CMD_JSON:
                            processUdpInstruction(udpPack.address, proto.getPayload());
                            break;
                        case SyrerixProtocol.PROTOCOL_CMD_JPEG:
                            addOrGetSyrerixProtocol(proto);
                            break;
                        // Each audio payload is queued. The play timer starts on the first one,
                        // and its length sets the timer period.
                        case SyrerixProtocol.PROTOCOL_CMD_PCM:{
                            pcmCache.add(proto.getPayload());
                            beginPcmPlayTask(proto.getPayload().length);
                            break;
                        }
                        // Any pong resets the miss count that beginPingDeviceTask compares against
                        // UDP_PING_MAX.
                        case SyrerixProtocol.PROTOCOL_CMD_PONG:{
                            SyrerixLog.i(TAG, "udp(pong)<--"+udpPack.address.toString()+" "+proto.toString());
                            pingCount = 0;
                            break;
                        }
                        default:{
                            SyrerixLog.e(TAG, "udp unknown cmd type:"+proto.getCmd()+udpPack.address.toString());
                            break;
                        }
                    }
                }
            }
    }

    /**
     * jpg帧缓存池，由于耗时只能把网络数据缓存下来（多线程做这种事）
     */
     private void jpgCacheDo(){
            // Waits until more than ten fragments are buffered, polling every 2 ms, then takes the
            // lowest one. This lets up to ten later fragments arrive and be sorted ahead of it.
            // Any exception ends this loop until a new UDP channel starts another.
            while (isUDPChannelOpen) {
                if (jpgCache.size() <= THRESHOLD_SIZE_JPEG) {
                    try{
                        Thread.sleep(2);
                    }catch (InterruptedException e){
                    }
                    continue;
                }
                try {
                    byte[] b = addOrGetSyrerixProtocol(null).getPayload();
                    processUdpJpegData(b);
                } catch (Exception e) {
                    SyrerixLog.e(TAG, "[close]Exception:" + e.getClass());
                    break;
                }
            }
    }

    /**
     * @param proto 为空时取出缓存池首个数据包，否则加入缓存池并排序
     * @return 取出的数据包对象，加入时返回null
     */
    private synchronized SyrerixProtocol addOrGetSyrerixProtocol(SyrerixProtocol proto){
        // Synchronized so the udpCacheDo thread inserting and the jpgCacheDo thread removing never
        // change the list at the same time. Every insert re-sorts the list, so the head is always
        // the smallest packet. A null argument on an empty list throws, which jpgCacheDo avoids
        // with its size check.
        if (null == proto){
            return jpgCache.remove(0);
        }
        jpgCache.add(proto);
        Collections.sort(jpgCache);
        return null;
    }

    /// ///////////////////////////***UDP-action数据包解析***///////////////////////////////

    /**
     * udp动作数据解析
     * @param buffer 字节数组动作数据
     */
    private void processUdpInstruction(InetSocketAddress remote, byte[] buffer){
        String strJson = new String(buffer);
        SyrerixControlBean control;
        try{
            // A parse failure is logged and the datagram dropped, so one bad packet does not stop
            // the drain loop.
            control = JSONObject.parseObject(strJson, SyrerixControlBean.class);
        }catch (Exception e){
            SyrerixLog.e(TAG, e.getLocalizedMessage());
            return;
        }
        // JSON无code属性不进行处理
        if (control.code == null){
            SyrerixLog.e(TAG, "udp processControlCmd JSON not contain 'code' property");
            return;
        }
        switch (control.code){
            case SyrerixProtocol.CODE_S2C_UDP_RSP:
                SyrerixLog.i(TAG, "udp(code:21)<--"+remote.toString()+" "+strJson);
                // 停止请求udp公网信息任务（不用添加200判定错误才停止）
                cancelRequestUdpInfoTask();
                // 这里从协议体中获取ip和port
                cliPubIp = control.ip;
                // The public address stored here is what tcpRequestNewConnect and
                // tcpRequestForwardId later send to the server.
                cliPubPort = control.port;
                // 告知请求者对方存活
                beginUdpKeepAliveTask(remote);
                // 然后由客户端向服务器发起建立连接申请
                tcpRequestNewConnect();
                break;
            case SyrerixProtocol.CODE_D2C_PROBE_RSP:
                // 客户端对设备的探测回应
                SyrerixLog.i(TAG, "udp(code:51)<--"+remote.toString()+" "+strJson);
                // 结束探测动作（直连与中转）
                cancelProbeDeviceTask();
                // Both probe kinds stop on any code 51 reply, whether it reports success or
                // failure. On success the device target and the reply's source address go to the
                // listener.
                cancelForwardProbeDeviceTask();
                if (SyrerixProtocol.STATUS_CODE_SUCCESS == control.status){
                    if (callback != null){
                        callback.onDeviceProbeSuccess(control.devTarget, remote);
                    }
                }else{
                    SyrerixLog.e(TAG, "code:51 status not 200");
                    if (callback != null){
                        callback.onError(control.status);
                    }
                }
                break;
            case SyrerixProtocol.CODE_D2C_TIMESTAMP:
                SyrerixLog.i(TAG, "udp(code:55)<--"+strJson);
                // lastRecvSpeedTestPakTime feeds the loss check in the timestamp task. The delta
                // uses the same modulo 1,000,000 ms as the code 54 sender: a stamp of 123456 with
                // local time ending in 123690 gives 234.
                lastSpeedGrade = control.speedGrade;
                lastRecvSpeedTestPakTime = System.currentTimeMillis();
                long cutTime = lastRecvSpeedTestPakTime % 1000000;
                long recvDelta = cutTime - control.timerStamp;
                SyrerixLog.w("Qos", "delta timestamp:"+recvDelta);
                if (callback != null) {
                    callback.onDeviceTimestampCallback(control.devId, recvDelta, control.speedGrade);
                }
                break;
        }
    }

    /**
     * 拼接jpeg分包，收到帧尾后校验长度并派发整帧
     */
    private void processUdpJpegData(byte[] b) {
        // A fragment starting with the byte pair -1, -40 clears any partial frame. Every fragment,
        // that one included, is then appended.
        int readLength = 0;
        try {
            if (b[0] == -1 && b[1] == -40) {
                jpgFrameBuf.clear();
            }
            jpgFrameBuf.writeBytes(b);

            // The byte pair -1, -39 at the seventh and sixth bytes from the end marks the final
            // fragment. Its little-endian int at length minus MJPEG_TAIL_OFFSET is the frame
            // length declared by the sender.
            if (b[b.length - 6] == -39 && b[b.length - 7] == -1) {
                ByteBuffer bf = ByteBuffer.wrap(b);
                bf.order(ByteOrder.LITTLE_ENDIAN);
                int result = bf.getInt(b.length - SyrerixProtocol.MJPEG_TAIL_OFFSET);
                readLength = jpgFrameBuf.readableBytes() - SyrerixProtocol.MJPEG_PADDING_LENGTH;// 尾部5字节不属于帧数据，result为帧长度
                // If the declared length differs from the assembled length, for example after a
                // lost middle fragment, the frame is dropped.
                if (result != readLength) {
                    jpgFrameBuf.clear();
                } else {
                    // Copies only readLength bytes, so the trailing MJPEG_PADDING_LENGTH bytes
                    // never reach the handler.
                    byte[] videoBytes = new byte[readLength];
                    jpgFrameBuf.readBytes(videoBytes);
                    sendJpgFrameBuf(videoBytes);
                    jpgFrameBuf.clear();
                }
            }
        } catch (IndexOutOfBoundsException e) {
            SyrerixLog.e(TAG, "udp jpeg frame buf exception:" + e.getMessage());
            jpgFrameBuf.clear();
        }
    }

    private void processUdpAudioData(byte[] audio){
        // Runs on the play timer thread. The payload is decoded with G711Codec and passed through
        // native noise suppression. A null result from the native call skips playback.
        byte[] decodeAudio = G711Codec.G711aDecoder(audio, 0, audio.length);
        // 降噪
        byte[] ssn = SyrerixJni.instance().suppressNoise(decodeAudio);
        // 播放音频
        if (ssn != null){
            playWithData(ssn, 0, ssn.length);
        }
    }

    /// ///////////////////////////***UDP-commands任务***///////////////////////////////

    private void beginTcpRequestTimer(){
        if (timerTcp != null){
            SyrerixLog.e(TAG, "tcp 请求定时器不为空");
            return;
        }
        timerTcp = new Timer("Timer-TcpReq");
        timerTcp.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, SyrerixStreamClient.TCP_NET_REQUEST_TIMEOUT, SyrerixStreamClient.TCP_NET_REQUEST_TIMEOUT);
    }

    private void cancelTcpRequestTimer(){
        if (timerTcp == null){
            SyrerixLog.e(TAG, "tcp request timer null");
            return;
        }
        timerTcp.cancel();
        timerTcp = null;
    }

    /**
     * 请求UDP公网信息
     */
    private void beginRequestUdpInfoTask(InetSocketAddress destination) {
        // Sends request 20 to the server every 500 ms, starting at once. After UDP_MAX_REQ_NUM
        // sends without a reply (the sixth goes out 2500 ms after the first), it cancels itself
        // and reports RT_CODE_PROBE_UDP_FAIL. Reply 21 cancels it earlier.
        if (null != timerUdpReq) {
            SyrerixLog.e(TAG, "udp request udp pub info task running...");
            return;
        }
        count = 0;
        timerUdpReq = new Timer("Timer-UdpReq");
        timerUdpReq.schedule(new TimerTask() {
            @Override
            public void run() {
                // A tick before the UDP bind has set udpChannel returns before counting, so all
                // six tries go out on a live socket.
                if (udpChannel == null){
                    SyrerixLog.e(TAG, "udp channel null (RequestUdpInfoTask)");
                    return;
                }
                SyrerixControlBean control = new SyrerixControlBean();
                control.code = SyrerixProtocol.CODE_C2S_UDP_REQ;
                String tx = JSON.toJSONString(control);
                SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(tx, null);
                ByteBuf buffer = SyrerixProtocol.Proto2ByteBuf(proto);
                SyrerixLog.d(TAG, "udp(code:20)-->"+destination.toString()+" "+tx);
                udpChannel.writeAndFlush(new DatagramPacket(buffer, destination));

                count++;
                if (UDP_MAX_REQ_NUM == count) {
                    SyrerixLog.w(TAG, "udp request udp info timeout");
                    cancelRequestUdpInfoTask();
                    if (callback != null){
                        callback.onError(SyrerixCode.RT_CODE_PROBE_UDP_FAIL);
                    }
                }
            }
        }, 0L, UDP_INTERVAL_REQ_UDP_INFO);
    }

    private void cancelRequestUdpInfoTask() {
        if (null == timerUdpReq) {
            return;
        }
        timerUdpReq.cancel();
        timerUdpReq = null;
    }

    private void beginUdpKeepAliveTask(InetSocketAddress destination) {
        // Started by reply 21 and stopped by any device status message 53. It sends a heartbeat to
        // the server every second.
        if (null != timerUdpKeepAlive) {
            return;
        }
        timerUdpKeepAlive = new Timer("Timer-UdpKeepAlive");
        timerUdpKeepAlive.schedule(new TimerTask() {
            @Override
            public void run() {
                SyrerixProtocol proto = SyrerixProtocol.NewHeartBeatProtoObj(null);
                ByteBuf buffer = SyrerixProtocol.Proto2ByteBuf(proto);
                SyrerixLog.d(TAG, "udp(code:100)-->"+destination.toString());
                udpChannel.writeAndFlush(new DatagramPacket(buffer, destination));
            }
        }, 0L, UDP_INTERVAL_PING); // 保活周期1s
    }

    private void cancelUdpKeepAliveTask() {
        if (null == timerUdpKeepAlive) {
            return;
        }
        timerUdpKeepAlive.cancel();
        timerUdpKeepAlive = null;
    }

    private void beginProbeDeviceTask(SyrerixDevice device) {
        // Each round sends the same probe to the device's public address and then its NAT address.
        // After five rounds at 500 ms, failure is reported following the round at 2000 ms. A null
        // device or a missing udpChannel cancels the task without a callback.
        if (null != timerDevProbe) {
            SyrerixLog.e(TAG, "udp probe device task running...");
            return;
        }
        count = 0;
        timerDevProbe = new Timer("Timer-Probe");
        timerDevProbe.schedule(new TimerTask() {
            @Override
            public void run() {
                if (null == device) {
                    SyrerixLog.e(TAG, "设备对象引用为空");
                    cancelProbeDeviceTask();
                    return;
                }
                String forwardId = device.getForwardId();
                // While the device has a forward ID this task neither sends nor counts, so it
                // keeps idling until it is cancelled.
                if (forwardId != null){
                    SyrerixLog.e(TAG, "转发ID不为空");
                    return;
                }
                if (udpChannel == null){
                    SyrerixLog.e(TAG, "udp channel null (udpSendProbeDevice)");
                    cancelProbeDeviceTask();
                    return;
                }
                String pt = JSONObject.toJSONString(SyrerixControlBean.
                        NewProbeDevice(cliId, cliToken, device.getDevId(), device.getDevToken()));
                SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(pt, null);
                InetSocketAddress destination = new InetSocketAddress(device.getDevNatIp(), device.getDevNatPort());
                SyrerixLog.d(TAG, "udp(code:50 nat)-->"+destination.toString()+" "+pt+proto.toString());
                InetSocketAddress destination_pub = new InetSocketAddress(device.getDevPubIp(), device.getDevPubPort());
                SyrerixLog.d(TAG, "udp(code:50 pub)-->"+destination_pub.toString()+" "+pt+proto.toString());
                // Two ByteBufs are built from one proto because Netty releases a written packet's
                // buffer, so one buffer cannot be written twice.
                ByteBuf buffer_pub = SyrerixProtocol.Proto2ByteBuf(proto);
                udpChannel.writeAndFlush(new DatagramPacket(buffer_pub, destination_pub));
                ByteBuf buffer_nat = SyrerixProtocol.Proto2ByteBuf(proto);
                udpChannel.writeAndFlush(new DatagramPacket(buffer_nat, destination));
                count ++;
                if (5 == count){
                    cancelProbeDeviceTask();
                    if (callback != null){
                        callback.onDeviceProbeFail(device.getDevId());
                    }
                }
            }
        }, 0L, UDP_INTERVAL_PROBE);
    }

    private void cancelProbeDeviceTask() {
        if (null == timerDevProbe) {
            return;
        }
        timerDevProbe.cancel();
        timerDevProbe = null;
    }

    /**
     * 使用签发的中转id去探测设备信息
     * @param destination 服务器地址
     * @param device 设备实体（主要用于获取forwardId）
     */
    private void beginForwardProbeDeviceTask(InetSocketAddress destination, SyrerixDevice device) {
        // Probes go to the server address with the forward ID in the header. Ticks before the ID
        // exists are not counted, so the ten-round limit starts with the first tagged send and
        // fails after the round 4500 ms later.
        if (null != timerDevForwardProbe) {
            SyrerixLog.e(TAG, "udp forward probe device task running...");
            return;
        }
        count = 0;
        timerDevForwardProbe = new Timer("Timer-ForwardProbe");
        timerDevForwardProbe.schedule(new TimerTask() {
            @Override
            public void run() {
                String forwardId = device.getForwardId();
                if (forwardId == null){
                    SyrerixLog.e(TAG, "转发ID为空");
                    return;
                }
                if (udpChannel == null) {
                    SyrerixLog.e(TAG, "udp channel null (udpForwardSendProbeDevice)");
                    cancelForwardProbeDeviceTask();
                    return;
                }
                String content = JSONObject.toJSONString(SyrerixControlBean.
                        NewProbeDevice(cliId, cliToken, device.getDevId(), device.getDevToken()));
                SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(content, forwardId);
                ByteBuf buffer = SyrerixProtocol.Proto2ByteBuf(proto);
                SyrerixLog.d(TAG, "udp(code:50 forward)-->" + destination.toString() + " " + content+proto.toString());
                udpChannel.writeAndFlush(new DatagramPacket(buffer, destination));

                count++;
                if (UDP_MAX_PROBE_NUM == count) {
                    SyrerixLog.w(TAG, "udp forward probe device timeout");
                    cancelForwardProbeDeviceTask();
                    SyrerixLog.e(TAG, "使用转发探测失败:"+forwardId);
                    if (callback != null) {
                        callback.onError(SyrerixCode.RT_CODE_CONNECT_FAIL);
                    }
                }
            }
        }, 0L, UDP_INTERVAL_PROBE);
    }

    private void cancelForwardProbeDeviceTask() {
        if (null == timerDevForwardProbe) {
            return;
        }
        timerDevForwardProbe.cancel();
        timerDevForwardProbe = null;
    }

    /**
     * Pings every second, tagged with the device's forward ID. A pong resets pingCount in
     * udpCacheDo. If 13 pings go unanswered, the check UDP_PING_MAX < pingCount passes at the send
     * 12000 ms after the last reset. The UDP channel is then closed, and the listener hears
     * onDevicePingTimeout unless the user disconnected.
     */
    private void beginPingDeviceTask(InetSocketAddress destination, SyrerixDevice device) {
        if (null != timerDevPing) {
            SyrerixLog.e(TAG, "udp ping device task running...");
            return;
        }
        pingCount = 0;
        timerDevPing = new Timer("Timer-Ping");
        timerDevPing.schedule(new TimerTask() {
            @Override
            public void run() {
                if (device == null) {
                    SyrerixLog.e(TAG, "device ref null (PingDeviceTask)");
                    return;
                }
                if (destination == null) {
                    SyrerixLog.e(TAG, "destination address null (PingDeviceTask)");
                    return;
                }
                SyrerixProtocol proto = SyrerixProtocol.NewPingProtoObj(device.getForwardId()); // 使用设备的中转id
                ByteBuf buffer = SyrerixProtocol.Proto2ByteBuf(proto);
                SyrerixLog.d(TAG, "udp(ping)-->" + destination.toString() +" "+proto.toString());
                if (udpChannel == null){
                    SyrerixLog.e(TAG, "udp channel null (PingDeviceTask)");
                    return;
                }
                udpChannel.writeAndFlush(new DatagramPacket(buffer, destination));
                pingCount ++;
                if (UDP_PING_MAX < pingCount){
                    SyrerixLog.w(TAG, "对设备发送ping已经超时，进行断开操作");
                    isUDPChannelOpen = false;
                    udpProtoProcessor.disconnected(); // 唯一存活的socket确认超时 关闭
                    if (callback != null && !isUserDisconnect){
                        callback.onDevicePingTimeout(devId);
                    }
                }
            }
        }, 0L, UDP_INTERVAL_PING);
    }

    private void cancelPingDeviceTask() {
        if (null == timerDevPing) {
            return;
        }
        SyrerixLog.d(TAG, "取消ping任务");
        timerDevPing.cancel();
        timerDevPing = null;
    }

    /**
     * Send time of the previous timestamp tick, assigned at the end of each run, so the loss check
     * compares the reply time against the tick before the current one.
     */
    private long lastSendSpeedTestPakTime = 0L;
    /**
     * Arrival time of the latest code 55 reply. It stays 0 until the first reply, which keeps the
     * loss check off until then.
     */
    private long lastRecvSpeedTestPakTime = 0L;
    private void beginTimestampTask(InetSocketAddress destination, SyrerixDevice device) {
        // Every 330 ms sends code 54 stamped with local milliseconds modulo 1,000,000. When rate
        // fitting is on, it also acts on missing replies.
        if (null != timerDevTimestamp) {
            SyrerixLog.e(TAG, "udp timestamp device task running...");
            return;
        }
        timerDevTimestamp = new Timer("Timer-Timestamp");
        timerDevTimestamp.schedule(new TimerTask() {
            @Override
            public void run() {
                if (device == null) {
                    SyrerixLog.e(TAG, "device ref null (TimestampDeviceTask)");
                    return;
                }
                if (destination == null) {
                    SyrerixLog.e(TAG, "destination address null (TimestampDeviceTask)");
                    return;
                }
                long timestamp = System.currentTimeMillis() % 1000000;

                String tx = JSONObject.toJSONString(SyrerixControlBean.NewTimestamp(timestamp));
                SyrerixProtocol proto = SyrerixProtocol.NewControlProtoObj(tx, null);
                ByteBuf buffer = SyrerixProtocol.Proto2ByteBuf(proto);
                SyrerixLog.d(TAG, "udp(code:54)-->"+tx);
                if (udpChannel == null){
                    SyrerixLog.e(TAG, "udp channel null (TimestampDeviceTask)");
                    return;
                }
                udpChannel.writeAndFlush(new DatagramPacket(buffer, destination));

                // 自我判断手机低速模式
                if (!isOpenRateFit){
                    return;
                }
                long curTime = System.currentTimeMillis();
                recordConsume_lastSendTime = curTime;
                // Example: last reply at 10000 and previous send at 12100 gives 2100 > 2000, so a
                // downgrade is requested. Without a new reply, each later tick repeats this: from
                // grade 3, three ticks bring lastSpeedGrade to 0 and the fourth switches to
                // audio-only.
                if (0 < lastRecvSpeedTestPakTime
                        && lastSendSpeedTestPakTime - lastRecvSpeedTestPakTime > INTERVAL_LOST_SPEED_PAK){
                    if (lastSpeedGrade <= 0){
                        // 切换到低速模式
                        if (!isChangeToAudioOnly){
                            isChangeToAudioOnly = true;
                            requestDeviceMode(device, SyrerixProtocol.CODE_FORWARD_OPEN_A_CLOSE_V, 0);
                        }
                    }else {
                        tcpSendDynamicAdjust(device, -1);
                        lastSpeedGrade -= 1;
                    }
                    highLatencyCount = 0;
                }
                lastSendSpeedTestPakTime = curTime;
            }
        }, 0L, UDP_INTERVAL_TIMESTAMP);
    }

    private void cancelTimestampTask() {
        if (null == timerDevTimestamp) {
            return;
        }
        SyrerixLog.w(TAG, "udp cancel device timestamp timer");
        timerDevTimestamp.cancel();
        timerDevTimestamp = null;
    }

    private void beginPcmSendTask(InetSocketAddress sender, SyrerixDevice device){
        // Used in capture mode 0. Every 78 ms it takes the oldest captured buffer and sends it,
        // but only once recordConsumeTask exists, which RecordTask creates just before starting
        // this timer. Exceptions are printed and the timer keeps running.
        if (timerDevSendPcm != null){
            return;
        }
        timerDevSendPcm = new Timer("PcmSendTask");
        timerDevSendPcm.schedule(new TimerTask() {
            @Override
            public void run() {
                try{
                    if (recordConsume_lastSendTime == 0){
                        recordConsume_lastSendTime = System.currentTimeMillis();
                    }
                    int size = recordBufList.size();
                    if (0 >= size){
                        return;
                    }
                    RecordBufEntity entity = recordBufList.remove(0);
                    if (entity == null){
                        return;
                    }
                    byte[] buffer = entity.buf;
                    if (buffer != null && recordConsumeTask != null){
                        sendPcmData(buffer, sender, device);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 0L, UDP_INTERVAL_AUDIO);
    }

    private void cancelPcmSendTask(){
        if (timerDevSendPcm == null){
            return;
        }
        SyrerixLog.w(TAG, "取消pcm发送任务");
        timerDevSendPcm.cancel();
        timerDevSendPcm = null;
    }

    private Timer timerPcmPlay;
    /**
     * Replaced by the first payload's computed value before the play timer starts. It serves both
     * as the timer period and as the per-tick wait limit.
     */
    private long playPCMDataFutureInterval = 158;
    private void beginPcmPlayTask(int size){
        // The first payload length sets the period to (size / 160) * 20 - 2. A 320-byte payload
        // gives 38 ms and a 160-byte one gives 18 ms. Later sizes are ignored while the timer
        // runs. A size of 0 leaves the timer unstarted, so the next payload tries again.
        if (timerPcmPlay != null){
            return;
        }
        if (size <= 0){
            return;
        }
        playPCMDataFutureInterval = (size / 160) * 20 - 2;
        timerPcmPlay = new Timer("PcmPlayTimer");
        timerPcmPlay.schedule(new TimerTask() {
            @Override
            public void run() {
                try{
                    // Each tick waits up to the interval in 1 ms sleeps for audio. It plays only
                    // the oldest payload, discards the rest, and stops waiting early if the UDP
                    // flag drops.
                    int i = 0;
                    while (isUDPChannelOpen && i < playPCMDataFutureInterval){
                        if (pcmCache.size() > 0){
                            byte[] buffer = pcmCache.remove(0);
                            pcmCache.clear();
                            processUdpAudioData(buffer);
                            break;
                        }else{
                            i++;
                            Thread.sleep(1);
                        }
                    }
                }catch (InterruptedException e){
                    SyrerixLog.e(TAG, "定时播放pcm: "+e.getLocalizedMessage());
                }
            }
        }, 0L, playPCMDataFutureInterval);
    }

    private void cancelPcmPlayTask(){
        if (timerPcmPlay == null){
            return;
        }
        SyrerixLog.d(TAG, "取消pcm播放任务");
        timerPcmPlay.cancel();
        timerPcmPlay = null;
    }

    private final ByteBuf pcmByteBuf = Unpooled.buffer();
    /**
     * Outgoing audio path for both capture modes. With the audio effect on, capture goes through
     * the native processor and its output is used; otherwise the raw capture is used. Output
     * collects in pcmByteBuf and leaves, G.711-encoded, in chunks of exactly the input length.
     * Example: 640 bytes in and 600 back leaves a false return; the next call tops the buffer up
     * and 640 are sent.
     */
    private boolean sendPcmData(byte[] b, InetSocketAddress destination, SyrerixDevice device){
        if (lastSendPCMData == 0){
            lastSendPCMData = System.currentTimeMillis();
        }
        int readLength;
        ByteBuf buffer = null;
        if (SyrerixAudioManager.instance().isAudioEffect()){
            SyrerixJni.instance().putPcmData(b);
            byte[] stn = SyrerixJni.instance().pullData();
            if (stn == null){
                // 数据不够了
                return false;
            }
            pcmByteBuf.writeBytes(stn);
        }else{
            pcmByteBuf.writeBytes(b);
        }
        if (pcmByteBuf.readableBytes() < b.length){
            return false;
        }
        readLength = b.length;
        byte[] readBuffer = new byte[readLength];
        pcmByteBuf.readBytes(readBuffer);
        // Compacts the buffer so leftover bytes move to the front and do not accumulate across
        // calls.
        pcmByteBuf.discardReadBytes();
        byte[] encode_audio = G711Codec.G711aEncoder(readBuffer, 0, readBuffer.length);
        if (encode_audio == null){
            return false;
        }
        // 发送音频数据（延时5ms再发送一次）
        Channel channel = udpChannel;
        // The local copy keeps the delayed resend on the same channel even if udpChannel is nulled
        // meanwhile. Each packet goes out twice, the second 5 ms later on the executor with its
        // own ByteBuf. Both copies carry the same pkgId, which is advanced afterwards. The resends
        // queue on the one pool thread that the drain loops leave free.
        if (channel != null){
            SyrerixProtocol proto = SyrerixProtocol.NewPcmProtoObj(encode_audio, device.getForwardId(), pkgId);
            pkgId++;
            buffer = SyrerixProtocol.Proto2ByteBuf(proto);
            ByteBuf finalBuffer = SyrerixProtocol.Proto2ByteBuf(proto);
            channel.writeAndFlush(new DatagramPacket(buffer, destination));
            executorService.execute(() -> {
                try{
                    Thread.sleep(5);
                }catch (InterruptedException e){}
                channel.writeAndFlush(new DatagramPacket(finalBuffer, destination));
            });
            lastSendPCMData = System.currentTimeMillis();
        }
        return true;
    }

    /// ///////////////////////////***UDP-recording录音定时任务***///////////////////////////////

    private void startRecordTask(InetSocketAddress destination, SyrerixDevice device) {
        // recording is set before the thread starts so its loop runs. RecordTask's constructor
        // also turns recordCtrl on, which overrides the false set on connect.
        if (null != recordThread) {
            return;
        }
        recording = true;
        recordTask = new RecordTask(destination, device);
        recordThread = new Thread(recordTask, UDP_RECORD_THREAD);
        recordThread.start();
    }

    /**
     * Clears the queues, lowers the flag and joins, so the caller blocks until the loop exits and
     * releases the player and recorder. The loop checks recording even while recordCtrl is false,
     * so it always gets to exit.
     */
    private synchronized void stopRecordTask() throws InterruptedException {
        if (null == recordThread) {
            return;
        }
        recordBufList.clear();
        recordBufListLocal.clear();
        recording = false; // 线程终止标志
        recordTask = null;
        recordThread.join(); // 等线程安全退出
        recordThread = null;
    }

    /**
     * INIT-if not null
     */
    private AudioRecord audioRecord;
    private NoiseSuppressor noiseSuppressor;
    private AcousticEchoCanceler acousticEchoCanceler;
    /**
     * Returns -1 without changes if a recorder already exists. Otherwise it returns the new
     * recorder's session id, which initPlayer passes to its AudioTrack so capture and playback
     * share one audio session.
     */
    private int initRecorder() throws IllegalStateException{
        if (audioRecord != null){
            return -1;
        }
        SyrerixLog.d(SyrerixStreamClient.TAG, "audio AudioRecorder buffer size:" + AudioRecord.getMinBufferSize(SyrerixAudioConst.SAMPLE_RATE_HERTZ, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT));
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SyrerixAudioConst.SAMPLE_RATE_HERTZ, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, SyrerixAudioConst.SAMPLE_BUF_SIZE);
        int sessionId = audioRecord.getAudioSessionId();
        {
            // Platform noise suppression and echo cancellation are attached when the device offers
            // them. An effect that is already enabled only gets a status listener; a disabled one
            // is switched on. If creation returns null, this is logged and capture continues
            // without that effect.
            if (NoiseSuppressor.isAvailable()){
                noiseSuppressor = NoiseSuppressor.create(sessionId);
                if (noiseSuppressor == null) {
                    SyrerixLog.e(TAG, "audio 创建噪声消除器失败");
                }else{
                    if (noiseSuppressor.getEnabled()) {
                        SyrerixLog.d(TAG, "audio AudioRecord noise suppressor enabled");
                        noiseSuppressor.setControlStatusListener(new AudioEffect.OnControlStatusChangeListener() {
                            @Override
                            public void onControlStatusChange(AudioEffect audioEffect, boolean b) {
                                SyrerixLog.e(TAG, "audio ANS " + b);
                            }
                        });
                    } else {
                        noiseSuppressor.setEnabled(true);
                    }
                }
            }

            if (AcousticEchoCanceler.isAvailable()){
                acousticEchoCanceler = AcousticEchoCanceler.create(sessionId);
                if (acousticEchoCanceler == null) {
                    SyrerixLog.e(TAG, "audio 创建回声消除器失败");
                }else{
                    if (acousticEchoCanceler.getEnabled()){
                        SyrerixLog.d(TAG, "audio AudioRecord echo canceler enabled");
                        acousticEchoCanceler.setControlStatusListener(new AudioEffect.OnControlStatusChangeListener() {
                            @Override
                            public void onControlStatusChange(AudioEffect effect, boolean controlGranted) {
                                SyrerixLog.e(TAG, "audio AEC " + controlGranted);
                            }
                        });
                    }else {
                        acousticEchoCanceler.setEnabled(true);
                    }
                }
            }
        }
        // The native sound-touch handle is opened after capture starts. It is configured with the
        // capture rate, the channel count and a fixed pitch shift in semitones. sendPcmData pushes
        // audio through it when the audio effect is on.
        audioRecord.startRecording();
        SyrerixJni.instance().openSoundTouchHandle();
        SyrerixJni.instance().setSampleRate(SyrerixAudioConst.SAMPLE_RATE_HERTZ);
        SyrerixJni.instance().setChannels(SyrerixAudioConst.CHANNEL_NUM);
        SyrerixJni.instance().setPitchSemiTones(-6.5F);
        return sessionId;
    }

    /**
     * release-if your wanted
     */
    private void releaseRecorder() throws IllegalStateException{
        // Undoes initRecorder in reverse order. Nulling audioRecord lets the next initRecorder
        // build a new recorder.
        if(null == audioRecord){
            return;
        }
        SyrerixJni.instance().closeSoundTouchHandle();
        if (noiseSuppressor != null){
            noiseSuppressor.release();
        }
        if (acousticEchoCanceler != null){
            acousticEchoCanceler.release();
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
    }

    /**
     * 播放器实例
     */
    private AudioTrack audioTrack;
    /**
     * Stream-mode AudioTrack on the music stream with four times the minimum buffer, bound to the
     * capture session id. It starts playing at once and is fed by playWithData. An
     * IllegalStateException is logged.
     */
    private void initPlayer(int sessionId){
        if (audioTrack != null){
            return;
        }
        try{
            int size = AudioTrack.getMinBufferSize(SyrerixAudioConst.SAMPLE_RATE_HERTZ, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            SyrerixLog.d(TAG, "audio AudioTrack min buffer size:"+size);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SyrerixAudioConst.SAMPLE_RATE_HERTZ,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    size * 4, AudioTrack.MODE_STREAM, sessionId);
            audioTrack.play();
        }catch (IllegalStateException e){
            SyrerixLog.e(TAG, "audio init() "+e.getMessage());
        }
    }

    // 释放当前播放器资源
    private void releasePlayer(){
        // flush drops queued audio before stop. audioTrack is nulled in finally, so a later
        // initPlayer can always build a new track.
        if(null == audioTrack){
            SyrerixLog.d(TAG, "audio AudioTrack instance null");
            return;
        }
        try{
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
        }catch (IllegalStateException e){
            SyrerixLog.e(TAG, "audio release() "+e.getMessage());
        }finally {
            audioTrack = null;
        }
    }

    // 上层传入的数据并不都是buffer长度整数倍因此需要加入offset和length进行分段播放
    private void playWithData(byte[] data, int offset, int length) {
        // Called from the play timer thread. In stream mode, write blocks until the track accepts
        // the data, which delays that timer's next tick.
        if (audioTrack == null) {
            SyrerixLog.d(TAG, "audio AudioTrack instance null");
            return;
        }
        try {
            audioTrack.write(data, offset, length);
        } catch (IllegalStateException e) {
            SyrerixLog.e(TAG, e.getMessage());
        }
    }

    /**
     * 发送视频帧（jpg）
     */
    private void sendJpgFrameBuf(byte[] data) {
        // Runs on the jpgCacheDo thread and hands each frame to the handler's thread as a pooled
        // Message.
        if (null != jpgFrameHandler) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = data;
            try {
                jpgFrameHandler.sendMessage(msg);
            } catch (Exception e) {
                SyrerixLog.e(TAG, "[close2]Exception:" + e.getClass());
                isUDPChannelOpen = false;
            }
        }
    }

    /**
     * 测试短循环生成正弦声音数据
     */
    private byte[] testGenSimSample(){
        byte[] src = new byte[TEST_SIN_200HZ.length * TEST_FILL_COUNT * 2];
        ByteBuffer byteBuffer = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
        for (int i=0;i<TEST_FILL_COUNT;++i){
            shortBuffer.put(TEST_SIN_200HZ);
        }
        return src;
    }

    private int testBytesPerSecond = 0;
    /**
     * Returns the bytes received since the previous call and resets the counter, so it reads as
     * bytes per second only when polled once a second.
     */
    public int testBytesPerSecond(){
        int last = testBytesPerSecond;
        testBytesPerSecond = 0;
        return last;
    }
    /**
     * Number of JPEG fragments waiting in the reorder buffer.
     */
    public int testCacheSize(){
        return this.jpgCache.size();
    }

    private void testSortArrayList(){
        long cur = System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            SyrerixProtocol p = new SyrerixProtocol();
            p.setPkgId(SyrerixUtils.getNum(99));
            SyrerixLog.d(TAG, "test proto in PkgId:"+p.getPkgId());
            jpgCache.add(p);
            Collections.sort(jpgCache);
        }
        long delta = System.currentTimeMillis() - cur;
        SyrerixLog.w(TAG, "test sort 1~30 loop elem list delta:"+delta);
        cur = System.currentTimeMillis();
        Collections.sort(jpgCache);
        delta = System.currentTimeMillis() - cur;
        SyrerixLog.w(TAG, "test sort 30 elem list delta:"+delta);
        // 输出排好序的
        while (jpgCache.size() > 0) {
            SyrerixProtocol proto = jpgCache.remove(0);
            SyrerixLog.i(TAG, "test proto out pkgId:"+proto.getPkgId());
        }
        SyrerixLog.d(TAG, "test stop");
    }

    private OutputStream pcmFileOs;
    private static final String TEST_PCM_FILE = "test.pcm";
    private static final String TEST_XML_FILE = "test.xml";
    private void testWriteLocalPcmFile(final String filename, byte[] sample, int off, int len){
        try {
            if (pcmFileOs == null){
                File local = new File(Environment.getExternalStorageDirectory(), filename);
                pcmFileOs = new FileOutputStream(local);
            }
            pcmFileOs.write(sample, off, len);
        } catch (IOException e) {
            SyrerixLog.e(TAG, "tcp "+e.getMessage());
        }
    }

    private void testCloseLocalPcmFile(){
        try {
            if (pcmFileOs != null){
                pcmFileOs.flush();
                pcmFileOs.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /// ///////////////////////////***Netty相关***///////////////////////////////

    private final EventLoopGroup workerLoop = new NioEventLoopGroup();
    /**
     * Three threads: udpCacheDo and jpgCacheDo each hold one while the UDP channel is open,
     * leaving the third for sendPcmData's delayed resends.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);

    /**
     * Allows one extra connect request per TCP connection after a failed code 13.
     * TcpChannel.initChannel resets it for each new connection.
     */
    private boolean retryConnect = false;

    /**
     * Last handler in the TCP pipeline. It sends a heartbeat after 10 s without writes, records
     * the local address and starts registration on activation, and passes JSON messages to
     * processTcpInstruction. Other commands are logged and dropped.
     */
    private class TcpProtoProcessor extends SimpleChannelInboundHandler<SyrerixProtocol> {
        ChannelHandlerContext ctx;

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            Channel ch = ctx.channel();
            InetSocketAddress remote =(InetSocketAddress)ch.remoteAddress();
            // The cast expects every user event to come from the IdleStateHandler. Only writer
            // idleness is configured, and only that state sends a heartbeat.
            IdleStateEvent e = (IdleStateEvent)evt;
            switch (e.state()){
                case WRITER_IDLE:{
                    SyrerixProtocol proto = SyrerixProtocol.NewHeartBeatProtoObj(null);
                    SyrerixLog.d(TAG, "tcp(code:100hb)-->"+remote.toString());
                    ch.writeAndFlush(proto);
                    break;
                }
            }
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            super.channelActive(ctx);
            this.ctx = ctx;
            Channel channel = ctx.channel();
            InetSocketAddress local = (InetSocketAddress) channel.localAddress();
            // The local TCP address is recorded as the client's NAT address for the later connect
            // request.
            cliNatIp = local.getHostString();
            cliNatPort = local.getPort();
            SyrerixLog.w(TAG, "tcp channelActive local:"+local+" remote:"+channel.remoteAddress());
            // callback must already be set, which connectStream does before connecting. tcpChannel
            // is assigned before registering because tcpRequestRegister writes through that field.
            callback.onServerConnected();
            // 发送注册信息
            tcpChannel = channel;
            tcpRequestRegister();
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // After onDeviceDisconnect the listener reference is cleared, so later events reach no
            // listener until connectStream sets one again.
            super.channelInactive(ctx);
            Channel ch = ctx.channel();
            InetSocketAddress local = (InetSocketAddress) ch.localAddress();
            InetSocketAddress remote = (InetSocketAddress) ch.remoteAddress();
            SyrerixLog.w(TAG, "tcp channelInactive local:"+local+" remote:"+remote);
            // 设备断开通知上层
            if (callback != null){
                callback.onDeviceDisconnect(devId);
            }
            tcpChannel = null;
            callback = null;
        }

        /**
         * 客户端主动关闭tcp连接
         */
        public void disconnected(){
            // Closing through ctx runs channelInactive. Before activation ctx is null and nothing
            // happens.
            if (ctx != null){
                ctx.close();
            }
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, SyrerixProtocol proto) throws Exception {
            // Only PROTOCOL_CMD_JSON is handled on TCP. Heartbeats and any other commands from the
            // server are logged and dropped.
            switch (proto.getCmd()){
                case SyrerixProtocol.PROTOCOL_CMD_JSON:{
                    processTcpInstruction(ctx.channel(), proto.getPayload());
                    break;
                }
                default:{
                    SyrerixLog.e(TAG, "tcp other cmd type: "+proto.getCmd());
                    break;
                }
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            // Any exception, including a JSON parse failure in processTcpInstruction, closes the
            // connection.
            SyrerixLog.e(TAG, "tcp exception caught "+cause.toString());
            ctx.close();
        }
    }

    private class TcpChannel extends ChannelInitializer<SocketChannel> {
        @Override
        protected void initChannel(SocketChannel ch) throws Exception {
            // Each frame has a 20-byte header: a 4-byte little-endian payload length, a 2-byte
            // command, a message flag byte, a deal flag byte, an 8-byte forward ID and a 4-byte
            // package ID, followed by the payload. The length-field decoder splits the stream
            // using SyrerixProtocol's constants before the custom decoder runs.
            ChannelPipeline pipeline = ch.pipeline();
            // 先按长度字段分帧，再解码协议
            pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, SyrerixProtocol.MAX_BUF_SIZE, SyrerixProtocol.LEN_FIELD_OFFSET,
                    SyrerixProtocol.LEN_FIELD_LEN, SyrerixProtocol.LEN_ADJUSTMENT, 0,true));
            pipeline.addLast(new ByteToMessageDecoder() {
                @Override
                protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
                    // A frame shorter than its declared payload throws here. The input is cleared
                    // and the frame dropped without failing the pipeline.
                    SyrerixProtocol pak = new SyrerixProtocol();
                    try {
                        pak.setPayloadLen(in.readIntLE());
                        pak.setCmd(in.readShortLE());
                        pak.setMsgFlag(in.readByte());
                        pak.setDealFlag(in.readByte());
                        byte[] forwardId = new byte[8];
                        in.readBytes(forwardId);
                        pak.setForwardId(forwardId);
                        pak.setPkgId(in.readIntLE());
                        byte[] payload = new byte[pak.getPayloadLen()];
                        in.readBytes(payload);
                        pak.setPayload(payload);
                        out.add(pak);
                    }catch (IndexOutOfBoundsException e){
                        SyrerixLog.e(TAG, "tcp protocol decoder: "+e.getMessage());
                        in.clear();
                    }
                }
            });
            // 对数据进行编码
            pipeline.addLast(new MessageToByteEncoder<SyrerixProtocol>() {
                @Override
                protected void encode(ChannelHandlerContext ctx, SyrerixProtocol pkg, ByteBuf out) throws Exception {
                    // Writes the same 20-byte little-endian header layout the decoder reads, then
                    // the payload.
                    out.writeIntLE(pkg.getPayloadLen());
                    out.writeShortLE(pkg.getCmd());
                    out.writeByte(pkg.getMsgFlag());
                    out.writeByte(pkg.getDealFlag());
                    out.writeBytes(pkg.getForwardId());
                    out.writeIntLE(pkg.getPkgId());
                    out.writeBytes(pkg.getPayload());
                }
            });
            // 心跳检测与自定义逻辑处理器
            tcpProtoProcessor = new TcpProtoProcessor();
            // A new processor is created for each connection and stored in the field, so
            // closeConnection reaches the current one. The IdleStateHandler ahead of it fires
            // WRITER_IDLE after 10000 ms without a write.
            pipeline.addLast(TCP_CHANNEL_HANDLER_HEART_BEAT, new IdleStateHandler(0, TCP_INTERVAL_HEART_BEAT, 0,
                    TimeUnit.MILLISECONDS));
            pipeline.addLast(TCP_CHANNEL_HANDLER_PROTO_PROCESSOR, tcpProtoProcessor);
            // 这个用于重连的标志
            retryConnect = false;
        }
    }

    /**
     * Handles the UDP socket. On activation it starts the two drain loops; on close it tears down
     * recording, timers and caches. disconnected runs the same teardown directly.
     */
    private class UdpProtoProcessor extends SimpleChannelInboundHandler<DatagramPacket> {
        ChannelHandlerContext ctx;

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            super.channelActive(ctx);
            this.ctx = ctx;
            SyrerixLog.w(TAG, "udp channelActive");
            // 初始化操作
            clearUdpCaches();
            // 先打开开关：上次断开时已置为关闭，jpg线程若先于udp线程启动会直接退出
            isUDPChannelOpen = true;
            // 起另一个线程同时处理udp指令和jpg分包业务
            executorService.execute(() -> udpCacheDo());
            executorService.execute(() -> jpgCacheDo());
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Sends the TCP offline notice first, which also marks the disconnect as
            // user-initiated. It then stops recording, blocking this event-loop thread until the
            // record thread ends, and cancels timers, clears caches and notifies the listener.
            super.channelInactive(ctx);
            SyrerixLog.w(TAG, "udp channelInactive");
            // 告知服务器下线
            tcpSendOnline(SyrerixProtocol.STATUS_CODE_OFFLINE);
            // 停止录音任务
            stopRecordTask();
            // 停止一切udp定时任务
            cancelUdpTimers();
            clearUdpCaches();
            if (callback != null) {
                callback.onDeviceDisconnect(devId);
            }
            // 释放udp通道引用
            udpChannel = null;
            isUDPChannelOpen = false; // 关闭音视频线程
        }

        /**
         * 客户端主动关闭udp通道
         */
        public void disconnected(){
            // 这个操作认为有必要 因为是客户端关闭套接字
            this.ctx.close();
            // Requires an active channel, since ctx is set in channelActive. The ping timer calls
            // this on timeout. When channelInactive runs afterwards, it finds the thread and
            // timers already gone, so its own stop and cancel calls return early.
            try {
                stopRecordTask();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 停止一切udp定时任务
            cancelUdpTimers();
            clearUdpCaches();
            udpChannel = null;
            isUDPChannelOpen = false; // 关闭音视频线程
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
            // Decoding happens on the event loop, but all handling is deferred to udpCacheDo. The
            // sender address travels with the packet so replies and probe results keep their
            // origin.
            ByteBuf buffer = msg.content();
            testBytesPerSecond += buffer.readableBytes(); // 测试网络流量 byte/sec;
            InetSocketAddress sender = msg.sender();
            SyrerixProtocol proto = SyrerixProtocol.ByteBuf2Proto(buffer);
            if (proto == null) {
                SyrerixLog.e(TAG, "udp proto decode error");
                return;
            }
            udpCache.add(new UdpPackEntity(sender, proto));
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            // Closing the channel runs channelInactive, so any UDP error ends the session with the
            // full teardown.
            SyrerixLog.e(TAG, "udp exception caught "+cause.toString());
            ctx.close();
        }

    }

    private class UdpChannel extends ChannelInitializer<NioDatagramChannel> {
        @Override
        protected void initChannel(NioDatagramChannel ch) throws Exception {
            // 获取管道
            ChannelPipeline pipeline = ch.pipeline();
            // 自定义处理器
            udpProtoProcessor = new UdpProtoProcessor();
            // The processor created here is stored so closeConnection and the ping timeout reach
            // the handler of the current socket.
            pipeline.addLast(UDP_TIMER_PROTO_PROCESSOR, udpProtoProcessor);
        }
    }

    /**
     * Pairs a decoded packet with its sender. The sender becomes the remote address in
     * processUdpInstruction and the probe result.
     */
    private class UdpPackEntity{
        private final InetSocketAddress address;
        private final SyrerixProtocol proto;
        public UdpPackEntity(InetSocketAddress address, SyrerixProtocol proto){
            this.address = address;
            this.proto = proto;
        }
    }

    /**
     * Set by tcpSendOnline when it sends the offline notice, and cleared by an online status.
     * While set, it suppresses the offline error and the ping-timeout callback.
     */
    private boolean isUserDisconnect; // 用户主动断开标记
    /**
     * Set in connectStream after bind and nulled by both UDP teardown paths. Timers check it
     * before sending, and sendPcmData takes a local copy.
     */
    private Channel udpChannel;

    private class RecordTask implements Runnable{
        private final InetSocketAddress address;
        private final SyrerixDevice devRef;
        public RecordTask(InetSocketAddress address, SyrerixDevice devRef){
            this.address = address;
            this.devRef = devRef;
            recordCtrl = true; // 每次启动录音都默认开启采样
        }
        @Override
        public void run() {
            // Runs on the record thread. It prepares the recorder and player, then reads capture
            // buffers while recording is true, choosing once how the captured audio leaves.
            int sessionId = initRecorder();
            initPlayer(sessionId);
            recordBufListLocal.clear();
            int modeCaptured = 0;
            boolean isAudioFormat8kStable = false; // 8k稳定对讲模式
            while (recording) {
                // 通过按钮控制采样
                if (!recordCtrl){
                    // While recordCtrl is false the loop spins without reading or sleeping.
                    continue;
                }
                byte[] buffer = new byte[SyrerixAudioConst.SAMPLE_BUF_SIZE];
                long curTime = System.currentTimeMillis();
                audioRecord.read(buffer, 0, buffer.length);
                long duration = (System.currentTimeMillis() - curTime);
                // The first reads choose the route. A read under 5 ms among the first six selects
                // mode 0: a RecordConsumeTask is created, the 78 ms send timer starts and buffers
                // are queued. If the reads at modeCaptured 0 to 4 all take 5 ms or more and the
                // sixth does too, mode 1 sends buffers directly. Setting modeCaptured to 11 ends
                // detection.
                if (modeCaptured < 6){
                    if (duration < 5 && !isAudioFormat8kStable){
                        // 启动聊天模式 0
                        recordConsumeTask = new RecordConsumeTask(address, devRef);
                        beginPcmSendTask(address, devRef);
                        recordConsumeFlag = true;
                        SyrerixLog.e(TAG, "MODE ----------------  0");
                        isAudioFormat8kStable = true;
                        modeCaptured = 11;
                    }else {
                        if (modeCaptured > 4){
                            // 启动小音箱模式 1
                            recordConsumeFlag = false;
                            SyrerixLog.e(TAG, "MODE ----------------  1");
                            modeCaptured = 11;
                        }
                    }
                    modeCaptured ++;
                }
                if (recordConsumeFlag){
                    // Drops the oldest buffer first, so the queue holds at most six.
                    if (recordBufList.size() > 5){
                        recordBufList.remove(0);
                    }
                    recordBufList.add(new RecordBufEntity(buffer, duration));
                }else{
                    sendPcmData(buffer, address, devRef);
                }
            }
            // Reached only after stopRecordTask lowers recording. The player is released before
            // the recorder.
            releasePlayer();
            releaseRecorder();
        }
    }


    // 临时存刚录制的音频
    private class RecordBufEntity{
        /**
         * One captured buffer together with how long its read took, in milliseconds.
         */
        private final byte[] buf;
        private final long readTime;
        public RecordBufEntity(byte[] buf, long readTime){
            this.buf = buf;
            this.readTime = readTime;
        }
    }

    private class RecordConsumeTask implements Runnable{
        private final InetSocketAddress sender;
        private final SyrerixDevice devRef;
        public RecordConsumeTask(InetSocketAddress sender, SyrerixDevice devRef){
            this.sender = sender;
            this.devRef = devRef;
            // Constructing a consume task restarts the audio sequence numbers, so each capture
            // session's packets start again at 0.
            pkgId = 0; // 消息序号每次重置
        }
        @Override
        public void run() {
            recordBufList.clear();
            int stable = 3; // 录音积压稳定数量
            boolean playing = false; // 是否在播放
            long curTime = 0;
            // 用非阻塞式
            SyrerixLog.e(TAG, "================= IN  RecordConsumeTask ===============");
            // 延时播放机制
            while (recordConsumeFlag){
                // Starts sending once more than three buffers have built up. After that, playing
                // stays true and every queued buffer is sent as soon as it appears. The loop runs
                // while recordConsumeFlag is true.
                if (stable < recordBufList.size() || (playing && recordBufList.size() > 0)){
                    if (curTime == 0){
                        curTime = System.currentTimeMillis();
                    }
                    playing = true;
                    RecordBufEntity entity = recordBufList.remove(0);
                    if (entity == null){
                        continue;
                    }
                    byte[] buffer = entity.buf;
                    if (buffer != null){
                        sendPcmData(buffer, sender, devRef);
                    }
                }
            }
        }
    }

    // 编解码test
    private class G711DecoderCallback extends MediaCodec.Callback{
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int i) {
            SyrerixLog.i(TAG, "decode input buffer available i: "+i);
            ByteBuffer bb = codec.getInputBuffer(i);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int i, MediaCodec.BufferInfo bufferInfo) {
            SyrerixLog.i(TAG, "decode output buffer available i: "+i);
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {

        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

        }
    }
}
