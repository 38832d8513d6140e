/*
 * Keeps one stream client and one connected device for the process, and turns the client's
 * listener events into progress and error codes for the caller's callback. connectStream refuses
 * another connection until disconnectStream or this device's disconnect event clears the device
 * field. Its listener drives the connection forward: device info leads to a direct probe, or to a
 * forward-id request when SyrerixConst.forceForward is set. A failed probe also asks for a forward
 * id, whose answer starts a forward probe, and the first successful probe runs the client's
 * after-probe step. BindSurface and UnBindSurface pair a native surface with a thread that decodes
 * the byte frames sent to its handler.
 */
package com.syrerix;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import com.syrerix.audio.SyrerixAudioManager;
import com.syrerix.bean.SyrerixRequestBean;
import com.syrerix.callbacks.LiveConnectListener;
import com.syrerix.net.SyrerixProtocol;
import com.syrerix.net.SyrerixStreamClient;
import com.syrerix.xiaofang.BuildConfig;

import java.net.InetSocketAddress;

/**
 * Joins the modules and widgets to the live client. One device is connected at a time; the steps
 * that the client leaves to its caller (probe, forward id, after-probe tasks) are joined here.
 */
public class SyrerixDeviceManager {
    private final static String TAG = "SyreRix";
    /**
     * Created lazily by instance() and never replaced, so every caller shares one client and one
     * device slot.
     */
    private static SyrerixDeviceManager mInstance = null;

    /**
     * Public and mutable: isDebug reads it on each call, so setting it changes later checks; it
     * starts as the build's debug setting.
     */
    public static boolean debugFlag = BuildConfig.DEBUG;
    // 当前连接的请求参数
    public static SyrerixRequestBean reqBean;

    /**
     * The one client for connect, talk, mode and frame calls.
     */
    private final SyrerixStreamClient streamClient = new SyrerixStreamClient();
    /**
     * Set as soon as connectStream starts, so a second connect is refused while the first is still
     * in progress; cleared by disconnectStream or by this device's disconnect event.
     */
    private volatile SyrerixDevice device;
    /**
     * Alive only between BindSurface and UnBindSurface.
     */
    private HandlerThread decodeThread;

    public static SyrerixDeviceManager instance() {
        if (mInstance == null) {
            synchronized (SyrerixDeviceManager.class) {
                if (mInstance == null) {
                    mInstance = new SyrerixDeviceManager();
                }
            }
        }
        return mInstance;
    }

    private SyrerixDeviceManager() {

    }

    public void Init(Context context) {
        SyrerixLog.d(TAG, "device manager init");
        SyrerixJni.instance().Init();
    }

    public boolean isDebug() {
        return debugFlag;
    }

    public String getSoundTouchVersion() {
        return SyrerixJni.instance().getSoundTouchVersion();
    }

    // 连接设备直播流
    public void connectStream(SyrerixRequestBean bean, SyrerixCallback callback) {
        // A refused call reports RT_CODE_SERVER_ALREADY_CONNECT and leaves the current connection
        // and reqBean untouched.
        if (device != null) {
            SyrerixLog.e(TAG, "device already connected: " + device.getDevId());
            callback.onError(SyrerixCode.RT_CODE_SERVER_ALREADY_CONNECT);
            return;
        }
        reqBean = bean;
        // The listener holds this dev, not the field, so its updates reach the device of this
        // attempt even after the field is cleared or replaced.
        final SyrerixDevice dev = new SyrerixDevice(bean.devId, bean.devToken);
        device = dev;
        streamClient.connectStream(bean.serverIp, bean.serverPort, bean.cliId, bean.cliToken, bean.devId, bean.devToken,
                new LiveConnectListener() {
                    @Override
                    public void onServerConnected() {
                        callback.onProgress(SyrerixCode.CODE_STATUS_CHANNEL_ACTIVE);
                    }

                    @Override
                    public void onServerRegister() {
                        callback.onProgress(SyrerixCode.CODE_STATUS_REGISTER);
                    }

                    @Override
                    public void onDeviceInfo(String devId, String devToken, String devIp, int devPort,
                                             String devNatIp, int devNatPort) {
                        // Both public and NAT addresses are stored before probing; the probe-fail
                        // branch later reuses the public pair.
                        dev.setDevPubIp(devIp);
                        dev.setDevPubPort(devPort);
                        dev.setDevNatIp(devNatIp);
                        dev.setDevNatPort(devNatPort);
                        callback.onProgress(SyrerixCode.CODE_STATUS_DEVICE_INFO);
                        // With forceForward the direct probe is skipped and a forward id is
                        // requested at once.
                        if (SyrerixConst.forceForward) {
                            streamClient.requestForwardId(dev.getDevId(), dev.getDevToken(), devIp, devPort);
                        } else {
                            streamClient.probeDevice(dev);
                        }
                    }

                    @Override
                    public void onDeviceOnline(String devId) {
                        SyrerixLog.d(TAG, "device online: " + devId);
                    }

                    @Override
                    public void onDeviceDisconnect(String devId) {
                        // Only the device of this attempt is cleared, so a late event cannot wipe
                        // a newer connection.
                        if (device == dev) {
                            device = null;
                        }
                    }

                    @Override
                    public void onDeviceProbeSuccess(String devId, InetSocketAddress socketAddress) {
                        // 公网和内网地址同时探测，只处理第一个应答
                        if (dev.isProbed()) {
                            return;
                        }
                        // Marked before the after-probe step, so an answer arriving from here on
                        // returns early.
                        dev.setProbed(true);
                        streamClient.afterDeviceProbed(socketAddress, dev);
                        callback.onProgress(SyrerixCode.CODE_STATUS_SUCCESS);
                    }

                    @Override
                    public void onDeviceProbeFail(String devId) {
                        // 直连失败，申请中转ID
                        streamClient.requestForwardId(dev.getDevId(), dev.getDevToken(), dev.getDevPubIp(), dev.getDevPubPort());
                    }

                    @Override
                    public void onServerRespForwardId(String devTarget, String forwardId) {
                        // The forward id is stored on dev before the forward probe, which is given
                        // dev.
                        dev.setForwardId(forwardId);
                        streamClient.probeForwardDeviceInfo(bean.serverIp, bean.serverPort, dev);
                    }

                    @Override
                    public void onDevicePingTimeout(String devId) {
                        // A ping timeout only reports; device stays set until a disconnect.
                        callback.onError(SyrerixCode.RT_CODE_DEVICE_OFFLINE);
                    }

                    @Override
                    public void onDeviceTimestampCallback(String devId, long delta, int speedGrade) {
                        // The grade is stored on dev first, then the client processes the time
                        // delta for it.
                        dev.setSpeedGrade(speedGrade);
                        streamClient.processDeltaTimestamp(dev, delta);
                    }

                    @Override
                    public void onError(int errCode) {
                        callback.onError(errCode);
                    }
                });
    }

    // 断开直播流
    public void disconnectStream(String deviceId) {
        // deviceId is only logged: whatever stream the client holds is closed and both fields are
        // cleared.
        SyrerixLog.d(TAG, "disconnect stream: " + deviceId);
        streamClient.disconnectStream();
        device = null;
        reqBean = null;
    }

    public void startAudioRecord() {
        streamClient.startRecord();
    }

    public void stopAudioRecord() {
        streamClient.stopRecord();
    }

    public void setSpeakerphoneOn(boolean on) {
        SyrerixAudioManager.instance().setSpeakerphoneOn(on);
    }

    public void setAudioEffect(boolean on) {
        SyrerixAudioManager.instance().setAudioEffect(on);
    }

    public void setDeviceOnlyAudioStreamMode(String devUid) {
        requestDeviceMode(devUid, SyrerixProtocol.CODE_FORWARD_OPEN_A_CLOSE_V, 0);
    }

    public void setDeviceAudioVideoStreamMode(String devUid) {
        requestDeviceMode(devUid, SyrerixProtocol.CODE_FORWARD_OPEN_A_OPEN_V, 0);
    }

    public void setDeviceNoneStreamMode(String devUid) {
        requestDeviceMode(devUid, SyrerixProtocol.CODE_FORWARD_CLOSE_A_CLOSE_V, 0);
    }

    public void setDeviceQualityUp(String devUid) {
        requestDeviceMode(devUid, SyrerixProtocol.CODE_FORWARD_DYNAMIC_SPEED, 1);
    }

    public void setDeviceQualityDown(String devUid) {
        requestDeviceMode(devUid, SyrerixProtocol.CODE_FORWARD_DYNAMIC_SPEED, -1);
    }

    public void setDeviceDefaultQuality(String devUid) {
        requestDeviceMode(devUid, SyrerixProtocol.CODE_FORWARD_DYNAMIC_SPEED, 0);
    }

    /**
     * Reads the field once, so a clear between the check and the send cannot change which device
     * is used. Another id, e.g. OTHER while DEV1 is connected, is logged and nothing is sent. The
     * quality setters send the dynamic-speed code with 1, -1 or 0; the stream-mode setters send 0.
     */
    private void requestDeviceMode(String devUid, int mode, int value) {
        SyrerixDevice dev = device;
        if (dev == null || !dev.getDevId().equals(devUid)) {
            SyrerixLog.e(TAG, "device not connected: " + devUid);
            return;
        }
        streamClient.requestDeviceMode(dev, mode, value);
    }

    public void setLiveJpgFrameHandler(Handler handler) {
        streamClient.setLiveJpgFrameHandler(handler);
    }

    // 没有自己解码器的控件通过这里绑定显示
    public void BindSurface(Surface surface) {
        // The native surface is bound before the thread starts and its handler reaches the client,
        // so no frame is decoded before a surface exists.
        SyrerixJni.instance().bindSurface(surface);
        decodeThread = new HandlerThread("JpgDecodeThread");
        decodeThread.start();
        setLiveJpgFrameHandler(new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                byte[] content = (byte[]) msg.obj;
                // A message with no byte array is skipped.
                if (content != null) {
                    SyrerixJni.instance().decodeJpeg(content);
                }
            }
        });
    }

    public void UnBindSurface() {
        // The handler is taken from the client before the thread stops, and the native surface is
        // unbound last.
        setLiveJpgFrameHandler(null);
        if (decodeThread != null) {
            decodeThread.quit();
            try {
                decodeThread.join(); // a decode in progress ends before the surface is unbound
            } catch (InterruptedException e) {
                SyrerixLog.e(TAG, "decode thread join " + e.getMessage());
            }
            decodeThread = null;
        }
        SyrerixJni.instance().unbindSurface();
    }

    public int testFps() {
        return SyrerixJni.instance().testGetFps();
    }

    public int testBytesPerSecond() {
        return streamClient.testBytesPerSecond();
    }

    public int testListSize() {
        return streamClient.testCacheSize();
    }

    // 读取即清零
    public void testClearFps() {
        SyrerixJni.instance().testGetFps();
    }
}
