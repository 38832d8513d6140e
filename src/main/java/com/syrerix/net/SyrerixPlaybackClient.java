/*
 * Runs the client side of a camera playback session over one TCP server link, one UDP socket and
 * an optional second TCP link for SD-card data. After the TCP link registers (request 100, reply
 * 101), a UDP thread starts against the same server address. That thread asks for the client's
 * public address (20/21), and then a TCP new-connect request yields the device info. Probing,
 * pinging and SD-card requests are driven by the public methods and by replies passed to the
 * listener. Both TCP links feed processTcpInstruction, which shares one request-timeout timer, the
 * XML reassembly buffer and the retry counters with the timer threads.
 */
package com.syrerix.net;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixDevice;
import com.syrerix.SyrerixLog;
import com.syrerix.bean.SyrerixControlBean;
import com.syrerix.bean.SyrerixSdCardConfigBean;
import com.syrerix.callbacks.PlaybackConnectListener;
import com.syrerix.config.SyrerixSdCardConfigParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 回看连接模块
 */
@SuppressWarnings("unused")
public class SyrerixPlaybackClient {
    private static final String TAG = "SyrerixNet";

    private static final boolean HEART_BEAT = true;
    private static final boolean PING = false;

    /**
     * Reassembly buffer for the SD-card XML file list, 1 MiB. Chunks arriving as cmd 8 are
     * appended at xmlFileOffset until xmlFileSize bytes have arrived.
     */
    private final byte[] xmlBuf = new byte[1024 * 1024];

    /**
     * SAX content handler; after readXmlData parses into it, getConfigBean holds the date and time
     * entries.
     */
    private final SyrerixSdCardConfigParser configParser = new SyrerixSdCardConfigParser();

    /**
     * The three fields below are set by the 403 reply and zeroed by clearXmlVars; a new 403 reply
     * discards any half-received file.
     */
    private int curDate;                //当前数据日期
    private int xmlFileSize;            //xml配置文件大小
    private int xmlFileOffset;          //xml配置文件拼接大小


    /**
     * Looper thread plus handler that send SD-card requests; both exist only while the SD-card
     * socket thread runs.
     */
    private HandlerThread threadSendSdcard;
    private HandlerSendSdcard handlerSendSdcard;  //发送SD卡指令处理器

    /**
     * Public-address requests go out every 500 ms, six times in all, before error 107 is reported.
     */
    private static final long UDP_INTERVAL_REQ_UDP_INFO = 500;
    private static final int UDP_MAX_REQ_NUM = 6;

    /**
     * Spacing of probe sends; UDP_MAX_PROBE_NUM bounds only the forwarded probe, while the direct
     * probe stops after a fixed five ticks.
     */
    private static final long UDP_INTERVAL_PROBE = 500;
    private static final int UDP_MAX_PROBE_NUM = 10;

    /**
     * Device pings go out once a second; more than 12 unanswered pings end the session with
     * onDevicePingTimeout.
     */
    private static final long UDP_INTERVAL_PING = 1000;
    private static final int UDP_PING_MAX = 12;

    /**
     * Heartbeats on both TCP links every 10 s, a 3 s connect timeout, and a 3 s limit on any
     * single TCP request.
     */
    private static final int TCP_INTERVAL_HEART_BEAT = 10000;
    private static final int TCP_MAX_CONNECT = 3;
    private static final int TCP_NET_CONNECT_TIMEOUT = 3000;
    private static final int TCP_NET_REQUEST_TIMEOUT = 3000;
    /**
     * Largest first allocation for a TCP payload; bigger payloads grow by doubling as bytes
     * actually arrive.
     */
    private static final int TCP_PAYLOAD_INITIAL_CAPACITY = 8192;

    /**
     * Lazily opened stream used only by the test PCM writer.
     */
    private OutputStream pcmFileOs;
    private static final String TEST_PCM_FILE = "test.pcm";
    private static final String TEST_FILE = "test.bin";
    private static final String TEST_XML_FILE = "test.xml";

    /**
     * Listener that receives every result and error; each call site checks it for null, so no
     * listener simply means no notifications.
     */
    private PlaybackConnectListener callback;

    /**
     * Receiver threads. Each is set when its task starts and is cleared only by
     * disconnectPlayback, which also keeps later starts from running twice.
     */
    private Thread threadDevice;
    private Thread threadServer;
    private Thread threadSdcard;
    /**
     * Credentials used in register, connect and probe requests; connectPlayback overwrites them on
     * every call.
     */
    private String cliId;
    private String cliToken;
    private String devId;
    private String devToken;
    private int cliNatPort;
    /**
     * The public endpoint comes from UDP reply 21, and the NAT endpoint is the TCP socket's local
     * address; both are sent to the server in connect and forward-ID requests.
     */
    private String cliPubIp;
    private int cliPubPort;
    private String cliNatIp;
    /**
     * Runnable tasks whose stopRun closes their socket; each task sets its own field to null when
     * its loop ends.
     */
    private UdpInstructionTask deviceInstructionTask;
    private ServerInstructionTask serverInstructionTask;
    private SdcardInstructionTask sdcardInstructionTask;
    /**
     * One UDP socket shared by the receive loop and by all probe, ping and request timers.
     */
    private DatagramSocket udpSocket;
    private Timer timerUdpReq;
    private OutputStream output2Server;
    private OutputStream output2Sdcard;
    private Timer timerUdpKeepAlive;
    private Timer timerDevProbe;
    private Timer timerDevForwardProbe;
    private Timer timerDevPing;
    /**
     * Retry counter shared by the public-address request, the direct probe and the forwarded
     * probe; starting any of them resets it to zero.
     */
    private int count;
    /**
     * Count of pings sent since the last heartbeat reply (UDP cmd 102), which resets it.
     */
    private int pingCount;
    private Timer timerServerHeartBeat;
    private Timer timerSdcardHeartBeat;
    /**
     * The single pending TCP request timeout; it is read and written only under this object's
     * monitor.
     */
    private Timer timerTcp;

    private String fifoFullPathName;
    private Timer timerDevTimestamp;

    /**
     * Stores the credentials and listener, then starts the server thread. That thread connects,
     * starts the heartbeat and sends the register request, and the rest of the chain follows from
     * the replies.
     */
    public void connectPlayback(String srvIp, int srvPort, String cliId, String cliToken, String devId, String devToken, PlaybackConnectListener callback) {
        this.cliId = cliId;
        this.cliToken = cliToken;
        this.devId = devId;
        this.devToken = devToken;
        this.callback = callback;

        // The credentials above are already replaced, so a second call while a server thread
        // exists only changes what later requests send.
        if (threadServer != null)
            return;

        serverInstructionTask = new ServerInstructionTask(srvIp, srvPort);
        threadServer = new Thread(serverInstructionTask);
        threadServer.start();
    }

    /**
     * Closes all three links and then waits for their threads to finish.
     */
    public void disconnectPlayback() {
        // Sockets are closed first because the threads are blocked in receive or read. Closing
        // makes those calls throw, so the loops end and join can return.
        closeConnection();

        try {
            if (threadDevice != null)
                threadDevice.join();
            if (threadSdcard != null)
                threadSdcard.join();
            if (threadServer != null)
                threadServer.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            threadDevice = null;
            threadSdcard = null;
            threadServer = null;
        }
    }

    /**
     * Direct UDP probe of the device's NAT and public addresses; a reply with code 51 reaches
     * onDeviceProbeSuccess.
     */
    public void probeDevice(SyrerixDevice device) {
        beginProbeDeviceTask(device);
    }

    /**
     * Probe sent through the given relay address, using the device's forward ID in the packet
     * header.
     */
    public void probeForwardDeviceInfo(String remoteAddr, int remotePort, SyrerixDevice device) {
        beginForwardProbeDeviceTask(remoteAddr, remotePort, device);
    }

    public void requestForwardId(String devId, String devToken, String devNatIp, int devNatPort) {
        tcpSendForwardIdReq(devId, devToken, devNatIp, devNatPort);
    }

    /**
     * Called once a probe has succeeded: starts the UDP ping loop to the reached address and tells
     * the server the device is online (status 1).
     */
    public void afterDeviceProbed(String deviceIp, int devicePort, SyrerixDevice device) {
        beginPingDeviceTask(deviceIp, devicePort, device);
        tcpSendOnlineReq(device.getDevId(), device.getDevToken(), 1);
    }

    /**
     * Asks the server for an SD-card forward ID; the 37 reply delivers it through
     * onServerRespSdcardForwardId.
     */
    public void requestSdCardForwardId(String devId) {
        tcpSendSdCardForwardIdReq(devId);
    }

    /**
     * Opens the separate SD-card TCP link. The device's SD-card forward ID must already be set,
     * because the thread registers with it right away.
     */
    public void requestSdCardForwardRegister(String sdcardIp, int sdcardPort, SyrerixDevice device) {
        if (threadSdcard != null)
            return;

        sdcardInstructionTask = new SdcardInstructionTask(sdcardIp, sdcardPort, device);
        threadSdcard = new Thread(sdcardInstructionTask);
        threadSdcard.start();
    }

    /**
     * SD-card requests are queued as messages (400, 402, 404, 406) for the send thread;
     * HandlerSendSdcard maps each to its TCP request.
     */
    public void requestSdCardDateList(SyrerixDevice deviceRef) {
        Message msg = Message.obtain();
        msg.what = 400;
        msg.obj = deviceRef;
        // Without a running SD-card link there is no handler, and the request is silently dropped.
        if (handlerSendSdcard != null)
            handlerSendSdcard.sendMessage(msg);
    }

    /**
     * arg1 carries the date whose file list is wanted; the reply 403 only announces the XML size,
     * and the file itself follows as cmd 8 chunks.
     */
    public void requestSdCardDateFileList(SyrerixDevice deviceRef, int date) {
        Message msg = Message.obtain();
        msg.what = 402;
        msg.obj = deviceRef;
        msg.arg1 = date;
        if (handlerSendSdcard != null)
            handlerSendSdcard.sendMessage(msg);
    }

    /**
     * Date, hour and minute are taken from the device object when the send thread runs.
     */
    public void requestSdCardAviFileInfo(SyrerixDevice deviceRef) {
        Message msg = Message.obtain();
        msg.what = 404;
        msg.obj = deviceRef;
        if (handlerSendSdcard != null)
            handlerSendSdcard.sendMessage(msg);
    }

    public void requestSdCardAviFileStream(SyrerixDevice deviceRef) {
        Message msg = Message.obtain();
        msg.what = 406;
        msg.obj = deviceRef;
        if (handlerSendSdcard != null)
            handlerSendSdcard.sendMessage(msg);
    }

    /**
     * Asks each live task to stop; a task that has already ended has cleared its own field, so it
     * is skipped.
     */
    private void closeConnection() {
        if (deviceInstructionTask != null) {
            deviceInstructionTask.stopRun();
        }
        if (sdcardInstructionTask != null) {
            sdcardInstructionTask.stopRun();
        }
        if (serverInstructionTask != null) {
            serverInstructionTask.stopRun();
        }
    }

    /**
     * Stops every UDP-side timer; the UDP thread calls this when its loop ends so that no timer
     * keeps sending on the closed socket.
     */
    private void cancelUdpTimers() {
        cancelRequestUdpInfoTask(); //取消Udp内网映射公网IP端口请求
        cancelUdpKeepAliveTask();   //取消客户端设备保持连接
        cancelProbeDeviceTask();    //取消客户端探测设备
        cancelForwardProbeDeviceTask();
        cancelPingDeviceTask();     //取消设备心跳
    }


    /**
     * getLooper waits until the started HandlerThread has its looper, so the handler can be built
     * right after start.
     */
    private void createThreadSendSdcard() {
        threadSendSdcard = new HandlerThread("Tcp-Send");
        threadSendSdcard.start();
        handlerSendSdcard = new HandlerSendSdcard(threadSendSdcard.getLooper());
    }

    /**
     * quitSafely lets messages already due run and drops later ones; clearing the handler makes
     * the request methods drop new requests.
     */
    private void destroyThreadSendSdcard() {
        if (threadSendSdcard == null)
            return;

        threadSendSdcard.quitSafely();
        threadSendSdcard = null;
        handlerSendSdcard = null;
    }

    /**
     * Handles a JSON control reply from either TCP link. Any reply with a code cancels the pending
     * request timeout, and the code then selects the listener call. Failure statuses go to
     * onError, with one exception: for 53 a status of 0 means the device is offline, reported as
     * error 105.
     */
    private void processTcpInstruction(String respIp, int respPort, byte[] bytes) {
        String respJson = new String(bytes);
        SyrerixControlBean respBean = JSONObject.parseObject(respJson, SyrerixControlBean.class);
        // A reply without a code is ignored and leaves the request timeout running.
        if (respBean.code == null) {
            SyrerixLog.e(TAG, "tcp processControlCmd JSON not contain 'code' property");
            return;
        }

        SyrerixLog.i(TAG, String.format(Locale.getDefault(),
                "tcp(code:%d)<--%s:%d %s",
                respBean.code, respIp, respPort, respJson));

        // The pending timer is cancelled whatever request armed it, since only one timer exists at
        // a time.
        cancelTcpRequestTimeout(respBean.code);

        switch (respBean.code) {
            case 13:    //设备信息
                if (200 != respBean.status) {
                    if (callback != null)
                        callback.onError(respBean.status);
                    return;
                }
                if (callback != null)
                    callback.onDeviceInfo(
                            devId, devToken,
                            respBean.devIp, respBean.devPort,
                            respBean.devNatIp, respBean.devNatPort);
                break;
            case 31:    //转发ID
                if (200 != respBean.status) {
                    SyrerixLog.e(TAG, "服务端：生成转发ID失败 devId:" + respBean.target);
                    if (callback != null)
                        callback.onError(respBean.status);
                    return;
                }
                if (callback != null)
                    callback.onServerRespForwardId(respBean.target, respBean.forwardId);
                break;
            case 53:    //在线状态
                if (respBean.status == 0) {
                    SyrerixLog.e(TAG, "服务端：设备已下线 devId:" + respBean.target);
                    if (callback != null)
                        callback.onError(105);
                    return;
                }
                if (callback != null)
                    callback.onDeviceOnline(respBean.target);
                break;
            case 37:    //SD卡转发ID
                if (200 != respBean.status) {
                    SyrerixLog.e(TAG, "服务端：生成SD卡转发ID失败 devId:" + respBean.target);
                    if (callback != null)
                        callback.onError(respBean.status);
                    return;
                }
                if (callback != null)
                    callback.onServerRespSdcardForwardId(respBean.target, respBean.forwardId);
                break;
            case 111:   //SD卡注册
                if (200 != respBean.status) {
                    SyrerixLog.e(TAG, "服务端：注册SD卡连接失败 forwardId:" + respBean.forwardId);
                    if (callback != null)
                        callback.onError(respBean.status);
                    return;
                }
                if (callback != null)
                    callback.onServerRespSdcardRegister(devId, respBean.forwardId);
                break;
            // The register reply starts the UDP thread against the same address and port as the
            // TCP server, which begins the public-address exchange.
            case 101:   //客户端注册
                startUdpCommTask(respIp, respPort);
                if (callback != null)
                    callback.onServerRegister();
                break;
            case 401:   //SD卡日期列表
                if (200 != respBean.status) {
                    SyrerixLog.e(TAG, "获取SD卡所有配置失败");
                    if (callback != null)
                        callback.onError(respBean.status);
                    return;
                }
                if (callback != null)
                    callback.onDeviceSdCardDateList(devId, respBean.dates);
                break;
            case 403:   //SD卡某日文件列表
                if (200 != respBean.status) {
                    SyrerixLog.e(TAG, "获取SD卡日期范围配置失败");
                    if (callback != null)
                        callback.onError(respBean.status);
                    return;
                }

                // Only the size is known here. The file content follows on the SD-card link as cmd
                // 8 payloads, which processXmlFileStream appends.
                clearXmlVars();
                curDate = respBean.date;
                xmlFileSize = respBean.fileSize;
                break;
            case 405:   //AVI文件信息
                if (200 != respBean.status) {
                    SyrerixLog.e(TAG, "获取AVI文件失败");
                    if (callback != null)
                        callback.onError(respBean.status);
                    return;
                }
                if (callback != null)
                    callback.onDeviceSdCardAviFileInfo(respBean.devId, respBean.fileSize);
                break;
        }
    }

    /**
     * Appends one XML chunk and, once the bytes received match the size announced by reply 403,
     * parses the file and hands the first date's entries to the listener. For example, with a size
     * of 5000 and chunks of 4096 and 904, parsing happens after the second chunk.
     */
    private void processXmlFileStream(byte[] buf, int len) {
        if (buf == null || len < 0)
            return;

        // A chunk that would overflow the 1 MiB buffer is dropped and not counted, so the total
        // can no longer reach the announced size.
        if (xmlFileOffset + len > xmlBuf.length) {
            SyrerixLog.e(TAG, "SD卡xml文件超出缓冲区大小");
            return;
        }

        System.arraycopy(buf, 0, xmlBuf, xmlFileOffset, len);
        xmlFileOffset += len;
        SyrerixLog.i(TAG, "接收到SD卡xml文件切块 " + len);

        if (xmlFileOffset == xmlFileSize) {
            if (callback != null) {
                // readXmlData parses xmlFileOffset bytes, so it must run before clearXmlVars
                // zeroes that offset.
                readXmlData();
                clearXmlVars();
                SyrerixSdCardConfigBean configBean = configParser.getConfigBean();
                List<String> list = configBean.getDateTimeStringList(0);
                int curDate = configBean.getDate(0);

                callback.onDeviceSdCardDateAviFileNameList(curDate, list);
            }
        }
    }

    /**
     * AVI blocks are passed on as received, one listener call per cmd 7 payload.
     */
    private void processAviStream(String devId, byte[] bytes) {
        if (callback != null) {
            callback.onDeviceSdCardAviFileBlock(devId, bytes);
        }
    }

    /**
     * Serializes the bean to JSON, wraps it in a control frame with no forward ID, and writes it
     * to the server link. Write failures are only logged.
     */
    private void tcpSendInstruction(SyrerixControlBean bean) {
        try {
            String reqJson = JSONObject.toJSONString(bean);
            SyrerixProtocol protocol = SyrerixProtocol.NewControlProtoObj(reqJson, null);
            // When the server link is closed nothing is sent, but the caller has already armed the
            // timeout, which then reports error 104.
            if (output2Server != null) {
                byte[] reqPkt = protocol.toBytes();
                output2Server.write(reqPkt);
                SyrerixLog.d(TAG, String.format(Locale.getDefault(),
                        "tcp(code:%d)-->%s",
                        bean.code, reqJson));
            }
        } catch (IOException e) {
            SyrerixLog.e(TAG, "tcp " + e.getLocalizedMessage());
        }
    }

    /**
     * The code given to setTcpRequestTimeout appears only in log lines; any reply cancels the
     * timer. The register request here is answered by 101.
     */
    private void tcpSendRegisterReq() {
        SyrerixLog.v(TAG, "向服务端发送客户端注册请求");
        setTcpRequestTimeout(100, TCP_NET_REQUEST_TIMEOUT);
        tcpSendInstruction(SyrerixControlBean.NewRegister(cliId, cliToken));
    }

    /**
     * Sends both the public endpoint learned over UDP and the NAT endpoint of the TCP socket; the
     * server answers with 13 and the device's addresses.
     */
    private void tcpSendNewConnectReq() {
        SyrerixLog.v(TAG, "向服务端发送发起新链接请求");
        setTcpRequestTimeout(10, TCP_NET_REQUEST_TIMEOUT);
        tcpSendInstruction(SyrerixControlBean.NewConnect(cliPubIp, cliPubPort, cliNatIp, cliNatPort, devId, devToken));
    }

    /**
     * Reply 53 carries the device's online status.
     */
    private void tcpSendOnlineReq(String devId, String devToken, int status) {
        SyrerixLog.v(TAG, "向服务端发送在线状态请求 " + status);
        setTcpRequestTimeout(52, TCP_NET_REQUEST_TIMEOUT);
        tcpSendInstruction(SyrerixControlBean.NewOnline(devId, devToken, status));
    }

    private void tcpSendForwardIdReq(String devId, String devToken, String devNatIp, int devNatPort) {
        SyrerixLog.v(TAG, "向服务端发送申请转发ID请求");
        setTcpRequestTimeout(30, TCP_NET_REQUEST_TIMEOUT);
        tcpSendInstruction(SyrerixControlBean.NewRequestForwardId(cliPubIp, cliPubPort, devNatIp, devNatPort, devId, devToken));
    }

    private void tcpSendSdCardForwardIdReq(String devId) {
        SyrerixLog.v(TAG, "向服务端发送申请SD卡转发ID请求");
        setTcpRequestTimeout(36, TCP_NET_REQUEST_TIMEOUT);
        tcpSendInstruction(SyrerixControlBean.NewRequestSdCardForward(devId));
    }

    /**
     * Same framing as tcpSendInstruction, but writes to the SD-card link, so these requests travel
     * over the second TCP connection.
     */
    private void tcpSendSdcardInstruction(SyrerixControlBean bean) {
        try {
            String reqJson = JSONObject.toJSONString(bean);
            SyrerixProtocol protocol = SyrerixProtocol.NewControlProtoObj(reqJson, null);
            if (output2Sdcard != null) {
                byte[] reqPkt = protocol.toBytes();
                output2Sdcard.write(reqPkt);
                SyrerixLog.d(TAG, String.format(Locale.getDefault(),
                        "tcp(code:%d)-->%s",
                        bean.code, reqJson));
            }
        } catch (IOException e) {
            SyrerixLog.e(TAG, "tcp " + e.getLocalizedMessage());
        }
    }

    /**
     * Registers the SD-card link with its forward ID; success arrives as reply 111 on that same
     * link.
     */
    private void tcpSendSdCardRegisterReq(String sdcardForwardId) {
        SyrerixLog.v(TAG, "通过服务端使用转发ID注册请求");
        setTcpRequestTimeout(110, TCP_NET_REQUEST_TIMEOUT);
        tcpSendSdcardInstruction(SyrerixControlBean.NewRequestSdCardRegister(sdcardForwardId));
    }

    /**
     * The devId argument is not sent; the request is addressed by forward ID alone, and the answer
     * is 401 with the date list.
     */
    private void tcpSendSdCardAllConfigReq(String devId, String sdcardForwardId) {
        SyrerixLog.v(TAG, "通过服务端向设备请求SD卡所有配置");
        setTcpRequestTimeout(400, TCP_NET_REQUEST_TIMEOUT);
        tcpSendSdcardInstruction(SyrerixControlBean.NewRequestSdCardDateList(sdcardForwardId));
    }

    private void tcpSendSdCardAviFileNameListReq(String sdcardForwardId, int date) {
        SyrerixLog.v(TAG, "通过服务端向设备请求SD卡该日文件列表 " + date);
        setTcpRequestTimeout(402, TCP_NET_REQUEST_TIMEOUT);
        tcpSendSdcardInstruction(SyrerixControlBean.NewRequestSdCardDateAviFileList(sdcardForwardId, date));
    }

    /**
     * Asks for the AVI file covering the given date, hour and minute; reply 405 returns its size.
     */
    private void tcpSendSdCardAviFileInfoReq(String devId, String sdcardForwardId, int date, int hour, int min) {
        SyrerixLog.v(TAG, "通过服务端向设备请求SD卡某个时刻AVI文件信息");
        setTcpRequestTimeout(404, TCP_NET_REQUEST_TIMEOUT);
        tcpSendSdcardInstruction(SyrerixControlBean.NewRequestSdCardAviFileInfo(devId, sdcardForwardId, date, hour, min));
    }

    /**
     * The file's blocks then arrive as cmd 7 payloads on the SD-card link.
     */
    private void tcpSendSdCardAviFileStreamReq(String devId, String sdcardForwardId, int date, int hour, int min) {
        SyrerixLog.v(TAG, "通过服务端向设备请求SD卡某个时刻AVI文件流");
        setTcpRequestTimeout(406, TCP_NET_REQUEST_TIMEOUT);
        tcpSendSdcardInstruction(SyrerixControlBean.NewRequestSdCardAviFileStream(devId, sdcardForwardId, date, hour, min));
    }

    /**
     * Resets the reassembly state so the next file starts at offset 0.
     */
    private void clearXmlVars() {
        curDate = 0;
        xmlFileSize = 0;
        xmlFileOffset = 0;
    }

    /**
     * Returns a buffer that never exceeds len. The first call gives min(len, 8192), and each later
     * call doubles the size, capped at len. For len 20000 the sizes go 8192, 16384, 20000, so the
     * finished buffer is exactly len long.
     */
    private static byte[] growPayloadBuffer(byte[] buf, int len) {
        if (buf == null)
            return new byte[Math.min(len, TCP_PAYLOAD_INITIAL_CAPACITY)];
        // The long multiplication keeps the doubling from overflowing int before the cap to len
        // applies.
        return Arrays.copyOf(buf, (int) Math.min(len, (long) buf.length * 2));
    }

    /**
     * Reads exactly len bytes, growing the buffer only once the current one is full. It returns
     * null if the stream ends early; for len 0 it returns an empty array.
     */
    private static byte[] readPayload(InputStream ins, int len) throws IOException {
        byte[] buf = growPayloadBuffer(null, len);
        int off = 0;
        while (off < len) {
            // Each read is limited to the space left, and the space never exceeds len, so no bytes
            // of the next frame are consumed.
            if (off == buf.length)
                buf = growPayloadBuffer(buf, len);
            int n = ins.read(buf, off, buf.length - off);
            if (n < 0)
                return null;
            off += n;
        }
        return buf;
    }

    /**
     * Parses the reassembled XML into configParser with a fresh SAX reader; parse errors are only
     * printed, and configParser then keeps whatever it collected.
     */
    private void readXmlData() {
        XMLReader xmlReader;
        try {
            xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // External entity references are resolved to an empty reader, so parsing reads only
            // the buffered bytes.
            xmlReader.setContentHandler(configParser);
            // 不解析外部实体
            xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            // Only the first xmlFileOffset bytes are parsed, not the whole 1 MiB buffer.
            ByteArrayInputStream baiStream = new ByteArrayInputStream(xmlBuf, 0, xmlFileOffset);
            xmlReader.parse(new InputSource(baiStream));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the UDP receive thread once; later calls while threadDevice is set do nothing.
     */
    private void startUdpCommTask(String deviceIp, int devicePort) {
        if (threadDevice != null)
            return;

        deviceInstructionTask = new UdpInstructionTask(deviceIp, devicePort);
        threadDevice = new Thread(deviceInstructionTask);
        threadDevice.start();
    }

    /**
     * Handles JSON replies arriving over UDP: 21 ends the public-address retries and triggers the
     * TCP new-connect request, and 51 ends the direct probe and reports its result.
     */
    private void processUdpInstruction(String devIp, int devPort, byte[] pkgBody) {
        String respJson = new String(pkgBody);
        SyrerixControlBean respBean = JSONObject.parseObject(respJson, SyrerixControlBean.class);
        if (respBean.code == null) {
            SyrerixLog.e(TAG, "udp processControlCmd JSON not contain 'code' property");
            return;
        }

        SyrerixLog.i(TAG, String.format(Locale.getDefault(),
                "udp(code:%d)<--%s:%d %s",
                respBean.code, devIp, devPort, respJson));

        switch (respBean.code) {
            case 21:    //客户端公网信息
                cancelRequestUdpInfoTask();
                cliPubIp = respBean.ip;
                cliPubPort = respBean.port;
                tcpSendNewConnectReq();
                break;
            case 51:    //探测应答
                cancelProbeDeviceTask();
                if (200 != respBean.status) {
                    SyrerixLog.e(TAG, "code:51 status not 200");
                    if (callback != null)
                        callback.onError(respBean.status);
                    return;
                }

                if (callback == null)
                    break;

                callback.onDeviceProbeSuccess(respBean.devTarget, devIp, devPort);
                break;
        }
    }

    /**
     * Sends one ping frame tagged with the forward ID to the given address; it does nothing while
     * the UDP socket is absent.
     */
    private void udpSendHeartBeat(String deviceIp, int devicePort, String forwardId) {
        SyrerixProtocol ping = SyrerixProtocol.NewPingProtoObj(forwardId);
        byte[] bytes = ping.toBytes();
        if (udpSocket != null) {
            try {
                DatagramPacket datagram = new DatagramPacket(
                        bytes,
                        bytes.length,
                        new InetSocketAddress(
                                deviceIp,
                                devicePort)
                );
                udpSocket.send(datagram);
                SyrerixLog.d(TAG, String.format(Locale.getDefault(),
                        "udp(ping)-->%s:%d",
                        deviceIp, devicePort));
            } catch (IOException e) {
                SyrerixLog.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Serializes the bean into a control frame without forward ID and sends it as one datagram;
     * send errors are only logged.
     */
    private void udpSendInstruction(String deviceIp, int devicePort, SyrerixControlBean bean) {
        String reqJson = JSON.toJSONString(bean);
        SyrerixProtocol protocol = SyrerixProtocol.NewControlProtoObj(reqJson, null);
        byte[] bytes = protocol.toBytes();

        if (udpSocket != null) {
            try {
                DatagramPacket datagram = new DatagramPacket(
                        bytes,
                        bytes.length,
                        new InetSocketAddress(
                                deviceIp,
                                devicePort)
                );
                udpSocket.send(datagram);
                SyrerixLog.d(TAG, String.format(Locale.getDefault(),
                        "udp(code:%d)-->%s:%d %s",
                        bean.code, deviceIp, devicePort, reqJson));
            } catch (IOException e) {
                SyrerixLog.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Splits a datagram into a 20-byte header and a payload, checking that the header's payload
     * length matches what arrived. For example, 55 received bytes need a header length of 35.
     */
    private void processUdpPacket(DatagramPacket datagram) {
        String devIp = datagram.getAddress().getHostAddress();
        int devPort = datagram.getPort();
        int pkgLen = datagram.getLength();
        byte[] udpPacketCmd = datagram.getData();
        //设备端
        SyrerixProtocol protocol = SyrerixProtocol.NewProtocolHeader(udpPacketCmd, 0, 20);
        // A datagram shorter than the header gives a negative body length and is dropped.
        int bodyLen = pkgLen - 20;
        if (bodyLen < 0 || bodyLen != protocol.getPayloadLen()) {
            SyrerixLog.e(TAG, "协议负载长度不一致");
            return;
        }

        byte[] pkgBody = new byte[bodyLen];
        System.arraycopy(udpPacketCmd, 20, pkgBody, 0, bodyLen);
        protocol.setPayload(pkgBody);
        // Cmd 0 is a JSON control reply. Cmd 102 is a ping answer, which only resets the miss
        // counter.
        switch (protocol.getCmd()) {
            case 0:     //控制指令
                processUdpInstruction(devIp, devPort, protocol.getPayload());
                break;
            case 102:   //心跳
                pingCount = 0;  //ping计数清零
                break;
            default:
                SyrerixLog.e(TAG, "udp unknown cmd type:" + protocol.getCmd());
        }
    }

    /**
     * Writes a heartbeat frame to the server link every 10 s, starting 10 s after the call; a
     * second call while the timer exists is refused.
     */
    private void beginServerHeartBeatTask(String serverIp, int serverPort) {
        if (timerServerHeartBeat != null) {
            SyrerixLog.e(TAG, "tcp " + "heart beat task running...");
            return;
        }

        timerServerHeartBeat = new Timer("Timer-TcpHb");
        timerServerHeartBeat.schedule(new TimerTask() {
            @Override
            public void run() {
                SyrerixProtocol hbProtocol = SyrerixProtocol.NewHeartBeatProtoObj(null);
                try {
                    output2Server.write(hbProtocol.toBytes());
                    SyrerixLog.d(TAG, String.format(Locale.getDefault(),
                            "服务端心跳-->%s:%d",
                            serverIp, serverPort));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, TCP_INTERVAL_HEART_BEAT, TCP_INTERVAL_HEART_BEAT);
    }

    /**
     * Timer.cancel stops future runs, and clearing the field lets a new task start later.
     */
    private void cancelServerHeartBeatTask() {
        if (timerServerHeartBeat == null)
            return;

        timerServerHeartBeat.cancel();
        timerServerHeartBeat = null;
    }

    /**
     * Same heartbeat as for the server, but on the SD-card link; the SD-card thread stops it when
     * the link ends.
     */
    private void beginSdcardHeartBeatTask(String sdcardIp, int sdcardPort) {
        if (timerSdcardHeartBeat != null) {
            SyrerixLog.e(TAG, "tcp " + "heart beat task running...");
            return;
        }

        timerSdcardHeartBeat = new Timer("Timer-TcpHb");
        timerSdcardHeartBeat.schedule(new TimerTask() {
            @Override
            public void run() {
                SyrerixProtocol hbProtocol = SyrerixProtocol.NewHeartBeatProtoObj(null);
                try {
                    output2Sdcard.write(hbProtocol.toBytes());
                    SyrerixLog.d(TAG, String.format(Locale.getDefault(),
                            "SD卡心跳-->%s:%d",
                            sdcardIp, sdcardPort));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, TCP_INTERVAL_HEART_BEAT, TCP_INTERVAL_HEART_BEAT);
    }

    private void cancelSdcardHeartBeatTask() {
        if (timerSdcardHeartBeat == null)
            return;

        timerSdcardHeartBeat.cancel();
        timerSdcardHeartBeat = null;
    }

    /**
     * Sends request 20 at once and then every 500 ms until reply 21 cancels it. With no reply, the
     * sixth send (about 2.5 s in) cancels the timer and reports error 107.
     */
    private void beginRequestUdpInfoTask(String deviceIp, int devicePort) {
        if (timerUdpReq != null) {
            SyrerixLog.e(TAG, "udp request udp pub info task running...");
            return;
        }

        count = 0;
        timerUdpReq = new Timer("Timer-UdpReq");
        timerUdpReq.schedule(new TimerTask() {
            @Override
            public void run() {
                SyrerixControlBean reqBean = new SyrerixControlBean();
                reqBean.code = 20;
                udpSendInstruction(deviceIp, devicePort, reqBean);

                ++count;
                if (UDP_MAX_REQ_NUM == count) {
                    SyrerixLog.w(TAG, "udp请求客户端公网信息超时");
                    cancelRequestUdpInfoTask();
                    if (callback != null)
                        callback.onError(107);
                }
            }
        }, 0, UDP_INTERVAL_REQ_UDP_INFO);
    }

    private void cancelRequestUdpInfoTask() {
        if (timerUdpReq == null)
            return;

        timerUdpReq.cancel();
        timerUdpReq = null;
    }

    private void beginUdpKeepAliveTask(String deviceIp, int devicePort) {
        if (timerUdpKeepAlive != null) {
            return;
        }

        timerUdpKeepAlive = new Timer("Timer-UdpKeepAlive");
        timerUdpKeepAlive.schedule(new TimerTask() {
            @Override
            public void run() {
                SyrerixProtocol.NewHeartBeatProtoObj(null);
            }
        }, 0, UDP_INTERVAL_PING);
    }

    private void cancelUdpKeepAliveTask() {
        if (timerUdpKeepAlive == null)
            return;

        timerUdpKeepAlive.cancel();
        timerUdpKeepAlive = null;
    }

    /**
     * Every 500 ms sends the same probe to both the device's NAT and public endpoints. After the
     * fifth tick without reply 51 (about 2 s), it stops and reports onDeviceProbeFail.
     */
    private void beginProbeDeviceTask(SyrerixDevice device) {
        if (timerDevProbe != null) {
            SyrerixLog.e(TAG, "udp " + "probe device task running...");
            return;
        }

        count = 0;
        timerDevProbe = new Timer("Timer-Probe");
        timerDevProbe.schedule(new TimerTask() {
            @Override
            public void run() {
                // A null device cancels the task at once, since no addresses can be built.
                if (device == null) {
                    SyrerixLog.e(TAG, "设备对象引用为空");
                    cancelProbeDeviceTask();
                    return;
                }

                // A device that already has a forward ID is not probed directly; such ticks return
                // before counting, so they never reach the failure limit.
                if (device.getForwardId() != null) {
                    SyrerixLog.e(TAG, "转发ID不为空");
                    return;
                }

                try {
                    SyrerixControlBean controlBean = SyrerixControlBean.NewProbeDevice(cliId, cliToken, device.getDevId(), device.getDevToken());
                    String reqJason = JSONObject.toJSONString(controlBean);
                    SyrerixProtocol protocol = SyrerixProtocol.NewControlProtoObj(reqJason, null);
                    byte[] bytes = protocol.toBytes();

                    //同时向内网和公网地址发送探测
                    InetSocketAddress inetSocketAddressNat = new InetSocketAddress(
                            device.getDevNatIp(),
                            device.getDevNatPort()
                    );
                    SyrerixLog.d(TAG, "udp(code:50 nat)-->" + inetSocketAddressNat.toString() + " " + reqJason + protocol.toString());

                    InetSocketAddress inetSocketAddressPub = new InetSocketAddress(
                            device.getDevPubIp(),
                            device.getDevPubPort()
                    );
                    SyrerixLog.d(TAG, "udp(code:50 pub)-->" + inetSocketAddressPub.toString() + " " + reqJason + protocol.toString());

                    DatagramPacket datagramNat = new DatagramPacket(bytes, bytes.length, inetSocketAddressNat);
                    DatagramPacket datagramPub = new DatagramPacket(bytes, bytes.length, inetSocketAddressPub);
                    udpSocket.send(datagramNat);
                    udpSocket.send(datagramPub);
                } catch (IOException e) {
                    SyrerixLog.e(TAG, "发送探测失败 " + e.getLocalizedMessage());
                    cancelProbeDeviceTask();
                }

                // A send failure cancels the timer, but this tick still counts toward the five.
                ++count;
                if (5 == count) {
                    cancelProbeDeviceTask();
                    if (callback != null)
                        callback.onDeviceProbeFail(device.getDevId());
                }
            }
        }, 0, UDP_INTERVAL_PROBE);
    }

    private void cancelProbeDeviceTask() {
        if (timerDevProbe == null)
            return;

        timerDevProbe.cancel();
        timerDevProbe = null;
    }

    /**
     * Sends the probe through the relay with the device's forward ID in the frame header, every
     * 500 ms. After ten sends (about 4.5 s) it stops and reports error 108.
     */
    private void beginForwardProbeDeviceTask(String serverIp, int serverPort, SyrerixDevice device) {
        if (timerDevForwardProbe != null) {
            SyrerixLog.e(TAG, "udp forward probe device task running...");
            return;
        }

        count = 0;
        timerDevForwardProbe = new Timer("Timer-ForwardProbe");
        timerDevForwardProbe.schedule(new TimerTask() {
            @Override
            public void run() {
                String forwardId = device.getForwardId();
                // Until a forward ID is known, ticks return early without counting, so the
                // ten-send limit starts with the first real send.
                if (forwardId == null) {
                    SyrerixLog.e(TAG, "转发ID为空");
                    return;
                }

                SyrerixControlBean controlBean = SyrerixControlBean.NewProbeDevice(
                        cliId,
                        cliToken,
                        device.getDevId(),
                        device.getDevToken()
                );

                String reqJason = JSONObject.toJSONString(controlBean);
                SyrerixProtocol protocol = SyrerixProtocol.NewControlProtoObj(reqJason, forwardId);
                byte[] reqPkt = protocol.toBytes();

                SyrerixLog.d(TAG, "udp(code:50 forward)-->" + serverIp + ":" + serverPort + " " + reqJason + protocol.toString());
                try {
                    DatagramPacket packet = new DatagramPacket(reqPkt, reqPkt.length, new InetSocketAddress(serverIp, serverPort));
                    udpSocket.send(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                ++count;
                if (UDP_MAX_PROBE_NUM == count) {
                    SyrerixLog.w(TAG, "udp forward probe device timeout");
                    cancelForwardProbeDeviceTask();

                    SyrerixLog.e(TAG, "使用转发探测失败:" + forwardId);
                    if (callback != null)
                        callback.onError(108);
                }

            }
        }, 0, UDP_INTERVAL_PROBE);
    }

    private void cancelForwardProbeDeviceTask() {
        if (timerDevForwardProbe == null)
            return;

        timerDevForwardProbe.cancel();
        timerDevForwardProbe = null;
    }

    /**
     * Pings the probed address every second. Each send raises pingCount, and each heartbeat reply
     * resets it to zero.
     */
    private void beginPingDeviceTask(String devIp, int devPort, SyrerixDevice devRef) {
        if (timerDevPing != null) {
            SyrerixLog.e(TAG, "udp ping device task running...");
            return;
        }

        pingCount = 0;
        timerDevPing = new Timer("Timer-Ping");
        timerDevPing.schedule(new TimerTask() {
            @Override
            public void run() {
                if (devRef == null) {
                    SyrerixLog.e(TAG, "device ref null (PingDeviceTask)");
                    return;
                }

                // A send failure stops pinging without notifying the listener.
                try {
                    SyrerixProtocol ping = SyrerixProtocol.NewPingProtoObj(devRef.getForwardId());
                    byte[] bytesPing = ping.toBytes();
                    DatagramPacket packet = new DatagramPacket(bytesPing, bytesPing.length, new InetSocketAddress(devIp, devPort));
                    udpSocket.send(packet);
                    ++pingCount;
                } catch (IOException e) {
                    cancelPingDeviceTask();
                    return;
                }

                // The check is strictly greater than, so the timeout fires on the 13th send with
                // no answer in between, about 12 s after the last reply.
                if (UDP_PING_MAX < pingCount) {
                    cancelPingDeviceTask();

                    SyrerixLog.w(TAG, "对设备发送ping已经超时，进行断开操作");

                    if (callback != null)
                        callback.onDevicePingTimeout(devId);
                }
            }
        }, 0, UDP_INTERVAL_PING);
    }

    private void cancelPingDeviceTask() {
        if (timerDevPing == null)
            return;

        SyrerixLog.w(TAG, "取消设备ping任务");
        timerDevPing.cancel();
        timerDevPing = null;
    }

    /**
     * Arms a one-shot request timeout: if no control reply cancels it within delay ms, the
     * listener gets error 104. While a timer is pending, a new request gets no timer of its own
     * and is covered by the existing one.
     */
    private synchronized void setTcpRequestTimeout(int code, long delay) {
        if (timerTcp != null) {
            SyrerixLog.e(TAG, "tcp request timeout task running...");
            return;
        }
        // 开启 timer
        // 如果在 delay 时间内没能取消定时器，
        // 则触发 timer 的 run，判定该终端请求超时
        timerTcp = new Timer("Timer-Req");
        // The local copy lets the task recognize whether it is still the current timer once it
        // holds the lock.
        Timer timer = timerTcp;
        timerTcp.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (SyrerixPlaybackClient.this) {
                    // A timer already cancelled by a reply, or replaced since, reports nothing.
                    if (timer != timerTcp)
                        return;
                    SyrerixLog.e(TAG, "tcp请求超时 code:" + code);
                    // Cancelling on the first run makes the periodic schedule fire only once.
                    cancelTcpRequestTimeout(code);
                }
                // The listener runs after the lock is released, so it does not run while this
                // object's monitor is held.
                if (callback != null)
                    callback.onError(104);
            }
        }, delay, delay);
    }

    /**
     * Called for every control reply with a code and by the timer itself; without a pending timer
     * it does nothing.
     */
    private synchronized void cancelTcpRequestTimeout(int code) {
        if (timerTcp == null)
            return;

        SyrerixLog.v(TAG, "取消tcp超时任务 code:" + code);
        timerTcp.cancel();
        timerTcp = null;
    }

    /**
     * One period of 40 signed 16-bit samples, used to fill the test buffer below.
     */
    private static final short[] TEST_SIN_200HZ = new short[]{
            0, 5126, 10126, 14876, 19260, 23170, 26509, 29196, 31163, 32364,
            32767, 32364, 31163, 29196, 26509, 23170, 19260, 14876, 10126, 5126,
            0, -5125, -10125, -14875, -19259, -23169, -26508, -29195, -31162, -32363,
            -32766, -32363, -31162, -29195, -26508, -23169, -19259, -14875, -10125, -5125,
    };
    private static final int TEST_FILL_COUNT = 8;

    /**
     * Packs the table eight times as little-endian 16-bit samples: 40 × 2 × 8 = 640 bytes.
     */
    private byte[] testGenSimSample() {
        byte[] bytes = new byte[TEST_SIN_200HZ.length * 2 * TEST_FILL_COUNT];
        ByteBuffer wrap = ByteBuffer.wrap(bytes);
        ShortBuffer asShortBuffer = wrap.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        for (int i = 0; i < TEST_FILL_COUNT; i++) {
            asShortBuffer.put(TEST_SIN_200HZ);
        }
        return bytes;
    }

    private int testBytesPerSecond = 0;

    /**
     * Returns the count accumulated since the previous call and resets it to zero.
     */
    public int testBytesPerSecond() {
        int result = testBytesPerSecond;
        testBytesPerSecond = 0;
        return result;
    }

    /**
     * The first call opens the named file under external storage; every later call appends to that
     * same stream, whatever filename it passes.
     */
    private void testWriteLocalPcmFile(String filename, byte[] buf, int offset, int len) {
        try {
            if (pcmFileOs == null) {
                File testFile = new File(Environment.getExternalStorageDirectory(), filename);
                pcmFileOs = new FileOutputStream(testFile);
            }

            pcmFileOs.write(buf, offset, len);
        } catch (IOException e) {
            SyrerixLog.e(TAG, "写入文件失败 " + e.getLocalizedMessage());
        }
    }

    /**
     * Flushes and closes the test stream; errors are only printed.
     */
    private void testCloseLocalPcmFile() {
        try {
            if (pcmFileOs != null) {
                pcmFileOs.flush();
                pcmFileOs.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receive loop for the shared UDP socket. It binds an ephemeral port, starts the
     * public-address requests, and hands every datagram to processUdpPacket until the socket is
     * closed.
     */
    private class UdpInstructionTask implements Runnable {
        private boolean udpLoopFlag;
        private final String deviceIp;
        private final int devicePort;

        public UdpInstructionTask(String deviceIp, int devicePort) {
            this.deviceIp = deviceIp;
            this.devicePort = devicePort;
        }

        /**
         * Closing the socket is what ends the blocking receive; clearing the flag alone would
         * leave the loop waiting.
         */
        public void stopRun() {
            udpLoopFlag = false;
            if (udpSocket != null)
                udpSocket.close();
        }

        @Override
        public void run() {
            udpLoopFlag = true;
            try {
                // Port 0 lets the system choose a free local port; the server learns its public
                // mapping from request 20.
                udpSocket = new DatagramSocket(0);

                beginRequestUdpInfoTask(deviceIp, devicePort);
                // One 2048-byte packet is reused for each receive, and processUdpPacket copies the
                // body out before the next receive overwrites it.
                byte[] udpPacketCmd = new byte[2048];
                DatagramPacket datagram = new DatagramPacket(udpPacketCmd, udpPacketCmd.length);
                while (udpLoopFlag) {
                    udpSocket.receive(datagram);
                    processUdpPacket(datagram);
                }
            } catch (IOException e) {
                SyrerixLog.e(TAG, "udp线程循环出错 " + e.getLocalizedMessage());
            } finally {
                SyrerixLog.e(TAG, "跳出设备端socket(udp)处理循环圈");
                // Runs on both normal and error exits, so no UDP timer outlives the socket.
                cancelUdpTimers();
                deviceInstructionTask = null;
            }
        }
    }

    /**
     * Server link. It connects, records its local endpoint as the client's NAT address, starts the
     * heartbeat and registration, then reads framed replies until the stream ends or the socket is
     * closed.
     */
    private class ServerInstructionTask implements Runnable {
        private boolean loopFlag;
        private Socket socketServer;
        private final String srvIp;
        private final int srvPort;

        public ServerInstructionTask(String srvIp, int srvPort) {
            this.srvIp = srvIp;
            this.srvPort = srvPort;
        }

        /**
         * Synchronized with the SD-card task's lock pattern. Closing the socket makes the blocked
         * read fail, and nulling output2Server makes later sends do nothing.
         */
        public synchronized void stopRun() {
            loopFlag = false;
            try {
                if (socketServer != null)
                    socketServer.close();
                if (output2Server != null)
                    output2Server.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                output2Server = null;
                socketServer = null;
            }
        }

        @Override
        public void run() {
            // Guards against running the same task object twice while its socket is open.
            if (socketServer != null)
                return;

            try {
                socketServer = new Socket();
                socketServer.connect(new InetSocketAddress(srvIp, srvPort), TCP_NET_CONNECT_TIMEOUT);
                socketServer.setKeepAlive(true);
                output2Server = socketServer.getOutputStream();
                InputStream ins = socketServer.getInputStream();

                // The local address of the connected socket is the client's address inside its own
                // network; tcpSendNewConnectReq sends it as the NAT endpoint.
                InetSocketAddress addr = (InetSocketAddress) socketServer.getLocalSocketAddress();
                cliNatIp = addr.getHostString();
                cliNatPort = addr.getPort();
                SyrerixLog.i(TAG, "socket信息(server):" + addr.getHostString() + ":" + addr.getPort());

                if (callback != null)
                    callback.onServerConnected();

                beginServerHeartBeatTask(srvIp, srvPort); //开始与服务端的心跳，以表活着
                tcpSendRegisterReq();               //注册与服务端的连接请求

                loopFlag = true;
                while (loopFlag) {
                    // Each frame is a 20-byte header followed by the payload length it declares; a
                    // stream that ends mid-frame ends the loop.
                    byte[] header = readPayload(ins, 20);
                    if (header == null) {
                        SyrerixLog.e(TAG, "接收服务端控制指令协议头出错");
                        return;
                    }

                    SyrerixProtocol ctrlProtocol = SyrerixProtocol.NewProtocolHeader(header, 0, 20);

                    // A negative declared length is treated as a broken stream rather than passed
                    // to readPayload.
                    int pkgLen = ctrlProtocol.getPayloadLen();
                    if (pkgLen < 0) {
                        SyrerixLog.e(TAG, "接收服务端控制指令负载数据出错");
                        return;
                    }
                    byte[] buf = readPayload(ins, pkgLen);
                    if (buf == null) {
                        SyrerixLog.e(TAG, "接收服务端控制指令负载数据出错");
                        return;
                    }

                    switch (ctrlProtocol.getCmd()) {
                        case 0:    //服务端控制协议
                            processTcpInstruction(srvIp, srvPort, buf);
                            break;
                        default:
                            SyrerixLog.w(TAG, "收到来自服务端未知协议类型: " + ctrlProtocol.getCmd());
                            break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                SyrerixLog.e(TAG, "跳出服务端socket(tcp)处理循环圈");
                cancelServerHeartBeatTask();
                // Closes the socket even after a normal return, so the heartbeat and all later
                // sends stop together.
                stopRun();
                serverInstructionTask = null;
            }
        }
    }

    /**
     * SD-card link, opened to the address given by the caller. It registers with the device's
     * SD-card forward ID, runs the request send thread and heartbeat, and decodes control replies,
     * XML chunks and AVI blocks with a two-state reader.
     */
    private class SdcardInstructionTask implements Runnable {
        private boolean loopFlag;
        private Socket socketSdcard;
        private final String srvIp;
        private final int srvPort;
        private final SyrerixDevice devRef;

        public SdcardInstructionTask(String srvIp, int srvPort, SyrerixDevice devRef) {
            this.srvIp = srvIp;
            this.srvPort = srvPort;
            this.devRef = devRef;
        }

        /**
         * Same shutdown pattern as the server task: closing the socket unblocks the read in run,
         * and nulling output2Sdcard turns later sends into no-ops.
         */
        public synchronized void stopRun() {
            loopFlag = false;
            try {
                if (socketSdcard != null)
                    socketSdcard.close();
                if (output2Sdcard != null)
                    output2Sdcard.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                output2Sdcard = null;
                socketSdcard = null;
            }
        }

        @Override
        public void run() {
            try {
                /* 设备端Sdcard连接 ************************************************************** */
                socketSdcard = new Socket();
                socketSdcard.connect(new InetSocketAddress(srvIp, srvPort), TCP_NET_CONNECT_TIMEOUT);
                socketSdcard.setKeepAlive(true);
                output2Sdcard = socketSdcard.getOutputStream();
                InputStream ins = socketSdcard.getInputStream();

                InetSocketAddress addr = (InetSocketAddress) socketSdcard.getLocalSocketAddress();
                SyrerixLog.i(TAG, "socket信息(sdcard):" + addr.getHostString() + ":" + addr.getPort());

                // The send thread is created before registration, so requests posted after the
                // register reply find a handler.
                createThreadSendSdcard();

                beginSdcardHeartBeatTask(srvIp, srvPort);
                tcpSendSdCardRegisterReq(devRef.getSdCardForwardId());

                // Header bytes, payload buffer and hadLen persist across loop passes because one
                // read may return only part of a header or payload.
                byte[] header = new byte[20];
                byte[] bufRef = null;
                SyrerixProtocol protoRef = null;
                int allocLen = 0;
                int hadLen = 0;

                int state = 0;  // 0: 等待协议头, 1: 已收到协议头，接收负载
                loopFlag = true;
                loop:
                while (loopFlag) {
                    int readLen;

                    switch (state) {
                        case 0:
                            // State 0 reads only the header bytes still missing, so a short read
                            // continues where the last one stopped.
                            readLen = ins.read(header, hadLen, header.length - hadLen);
                            if (readLen < 0) {
                                SyrerixLog.e(TAG, "接收sd卡协议头出错");
                                break loop;
                            }

                            hadLen += readLen;
                            if (20 > hadLen) {
                                SyrerixLog.w(TAG, "接收sd卡协议头的长度不足 " + hadLen);
                                continue;
                            }

                            protoRef = SyrerixProtocol.NewProtocolHeader(header, 0, header.length);

                            allocLen = protoRef.getPayloadLen();
                            if (allocLen < 0) {
                                SyrerixLog.e(TAG, "接收sd卡协议头出错");
                                break loop;
                            }
                            // The payload buffer starts small and grows only as data arrives, up
                            // to exactly allocLen bytes.
                            bufRef = growPayloadBuffer(null, allocLen);
                            state = 1;
                            hadLen = 0;
                            break;
                        case 1:
                            // A full but still short buffer is grown before reading. For a
                            // zero-length payload the buffer stays empty and the frame completes
                            // without reading.
                            if (hadLen == bufRef.length)
                                bufRef = growPayloadBuffer(bufRef, allocLen);
                            // The read never asks for more than the payload still expected, so the
                            // next frame's header stays in the stream.
                            readLen = ins.read(bufRef, hadLen, bufRef.length - hadLen);
                            if (readLen < 0) {
                                SyrerixLog.e(TAG, "接收sd卡负载数据出错");
                                break loop;
                            }

                            hadLen += readLen;
                            // Growth is capped at allocLen, so when hadLen reaches allocLen the
                            // buffer holds exactly one payload.
                            if (allocLen > hadLen) {
                                continue;
                            }
                            protoRef.setPayload(bufRef);

                            switch (protoRef.getCmd()) {
                                case 0:    //指令协议
                                    processTcpInstruction(srvIp, srvPort, bufRef);
                                    break;
                                case 8:    //配置文件协议
                                    // The declared payload length equals the buffer length here,
                                    // since the buffer was grown exactly to allocLen.
                                    processXmlFileStream(bufRef, protoRef.getPayloadLen());
                                    break;
                                case 7:    //AVI文件流
                                    SyrerixLog.i(TAG, "avi pkgId:" + protoRef.getPkgId() + " blockSize:" + protoRef.getPayloadLen());
                                    processAviStream(devId, bufRef);
                                    break;
                                default:
                                    SyrerixLog.w(TAG, "收到来自SD卡未知协议类型: " + protoRef.getCmd());
                                    break;
                            }

                            // Returning to state 0 with hadLen 0 starts the next frame's header.
                            state = 0;
                            hadLen = 0;
                            break;
                    }
                }
                SyrerixLog.w(TAG, "跳出SD卡socket(tcp)处理循环圈");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                SyrerixLog.d(TAG, "释放SD卡socket(tcp)资源");

                // Stops the send thread and heartbeat before closing, so nothing keeps writing to
                // the closed stream.
                destroyThreadSendSdcard();
                cancelSdcardHeartBeatTask();
                stopRun();

                sdcardInstructionTask = null;
            }
        }
    }

    /**
     * 发送SD卡指令处理器
     */
    private class HandlerSendSdcard extends Handler {
        public HandlerSendSdcard(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be a SyrerixDevice. For 404 and 406 the date, hour and minute are read
            // from it when the send thread handles the message, not when the request was posted.
            SyrerixDevice deviceRef = (SyrerixDevice) msg.obj;
            // Messages run one at a time on the send thread in posting order, so SD-card requests
            // go out in the order they were made.
            switch (msg.what) {
                case 400:      //SD卡日期范围查询
                    tcpSendSdCardAllConfigReq(deviceRef.getDevId(), deviceRef.getSdCardForwardId());
                    break;
                case 402: //查询一整天的文件列表
                    tcpSendSdCardAviFileNameListReq(deviceRef.getSdCardForwardId(), msg.arg1);
                    break;
                case 404:  //查询某个时刻AVI文件信息
                    int date = deviceRef.getDate();
                    int hour = deviceRef.getHour();
                    int minute = deviceRef.getMinute();
                    tcpSendSdCardAviFileInfoReq(deviceRef.getDevId(), deviceRef.getSdCardForwardId(), date, hour, minute);
                    break;
                case 406: //查询某个时刻AVI文件流
                    date = deviceRef.getDate();
                    hour = deviceRef.getHour();
                    minute = deviceRef.getMinute();
                    tcpSendSdCardAviFileStreamReq(deviceRef.getDevId(), deviceRef.getSdCardForwardId(), date, hour, minute);
                    break;
                default:
                    SyrerixLog.w(TAG, "发送未知的SD卡指令:" + msg.what);
                    break;
            }
        }
    }

    /**
     * MediaCodec asynchronous callbacks; input and output availability are only logged, and errors
     * and format changes are ignored.
     */
    private class G711DecoderCallback extends MediaCodec.Callback {
        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
            SyrerixLog.i(TAG, "decode input buffer available i: " + i);
            mediaCodec.getInputBuffer(i);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {
            SyrerixLog.i(TAG, "decode output buffer available i: " + i);
        }

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {

        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {

        }
    }
}
