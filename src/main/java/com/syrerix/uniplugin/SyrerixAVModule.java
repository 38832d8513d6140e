/*
 * Exposes streaming, audio and quality controls to uni-app JavaScript by forwarding each call to
 * the SyrerixDeviceManager singleton. startStream turns the JS object into a SyrerixRequestBean
 * and hands over one shared callback. That callback reports connection progress and errors as the
 * global liveConnectEvent, reusing the eventRet map. Most other methods pass a device id through
 * and answer their JS callback with code 0 at once, without waiting for any device outcome.
 * Activity results for REQUEST_CODE carrying a respond extra are only logged.
 */
package com.syrerix.uniplugin;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixCallback;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixLog;
import com.syrerix.bean.SyrerixRequestBean;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class SyrerixAVModule extends UniModule {
    private static final String TAG = "SyreRix";

    private static final String LIVE_CONNECT_EVENT = "liveConnectEvent";        // JSON回调key
    private static final String PLAYBACK_CONNECT_EVENT = "playbackConnectEvent";
    private static final String PLAYBACK_SDCARD_CONFIG_EVENT = "playbackSdcardConfigEvent";
    public static int REQUEST_CODE = 1000;
    /**
     * One map serves every event: each emit overwrites its code key. All writes happen on the UI
     * thread, either inside runOnUiThread or in uiThread methods.
     */
    private final Map<String, Object> eventRet = new HashMap<>();

    /**
     * A single callback instance serves every startStream call, so progress from all connections
     * lands on the same event.
     */
    private final SyrerixCallback syrerixCallback = new SyrerixCallback() {
        /**
         * 设备连接进度
         * @param status 连接状态
         */
        @Override
        public void onProgress(int status) {
            SyrerixLog.d(TAG,"v-component connect status:" + status);
            // The SDK context must be an Activity or the cast fails; the work hops to the UI
            // thread before touching eventRet and firing the event.
            Activity context = (Activity) mUniSDKInstance.getContext();
            context.runOnUiThread(() -> {
                eventRet.put("code", status);
                mUniSDKInstance.fireGlobalEventCallback(LIVE_CONNECT_EVENT, eventRet);
            });
        }

        /**
         * 发生意外错误
         * @param errCode 错误码
         */
        @Override
        public void onError(int errCode) {
            // Errors reuse the live-connect event, so JS can tell them from progress only by the
            // code value.
            Activity context = (Activity) mUniSDKInstance.getContext();
            context.runOnUiThread(() -> {
                eventRet.put("code", errCode);
                mUniSDKInstance.fireGlobalEventCallback(LIVE_CONNECT_EVENT, eventRet);
            });
        }
    };

    /**
     * 开始请求直播流:开始播放
     *
     * @param jsonObject 值参数
     */
    @UniJSMethod(uiThread = true)
    public void startStream(JSONObject jsonObject) {
        SyrerixLog.d(TAG, "av uni_call: startStream " + jsonObject);
        // fastjson maps matching keys onto the bean; if the result is null, code -1 is emitted on
        // the same event and no connection is attempted.
        SyrerixRequestBean requestBean = JSONObject.toJavaObject(jsonObject, SyrerixRequestBean.class);
        if (requestBean == null) {
            eventRet.put("code", -1);
            mUniSDKInstance.fireGlobalEventCallback(LIVE_CONNECT_EVENT, eventRet);
            return;
        }
        SyrerixDeviceManager.instance().connectStream(requestBean, syrerixCallback);
    }

    /**
     * 停止直播拉流
     */
    @UniJSMethod(uiThread = true)
    public void stopStream(String deviceId) {
        SyrerixLog.d(TAG, "av uni_call: stopStream");
        // No JS callback is invoked, so the outcome is not reported back.
        SyrerixDeviceManager.instance().disconnectStream(deviceId);
    }

    // 取消静默 (开始录音)
    @UniJSMethod(uiThread = true)
    public void userCancelSilent(UniJSCallback callback) {
        SyrerixLog.d(TAG,"av uni-app interface: userCancelSilent");
        // Code 0 is sent right after this call, whether or not recording actually started.
        SyrerixDeviceManager.instance().startAudioRecord();

        JSONObject data = new JSONObject();
        data.put("code", 0);
        callback.invoke(data);
    }

    // 开始静默 (停止录音)
    @UniJSMethod(uiThread = true)
    public void userBeginSilent(UniJSCallback callback) {
        SyrerixLog.d(TAG,"av uni-app interface: userBeginSilent");
        SyrerixDeviceManager.instance().stopAudioRecord();

        JSONObject data = new JSONObject();
        data.put("code", 0);
        callback.invoke(data);
    }

    // 扬声器
    @UniJSMethod(uiThread = true)
    public void speakerPhoneOn(boolean isSpeak, UniJSCallback callback) {
        SyrerixLog.d(TAG,"av uni-app interface: speakerPhoneOn " + isSpeak);
        SyrerixDeviceManager.instance().setSpeakerphoneOn(isSpeak);

        JSONObject data = new JSONObject();
        data.put("code", 0);
        callback.invoke(data);
    }

    // 切换变声器状态
    @UniJSMethod(uiThread = true)
    public void switchPitchSemiTones(boolean isChecked) {
        SyrerixLog.d(TAG,"av uni-app interface: switchPitchSemiTones: " + isChecked);
        // No JS callback is invoked for this switch.
        SyrerixDeviceManager.instance().setAudioEffect(isChecked);
    }

    /**
     * 设置设备仅音频流模式
     * @param devUid 设备唯一ID
     * @param callback uni回调
     */
    @UniJSMethod(uiThread = true)
    public void sendStartAudioStream(String devUid, UniJSCallback callback) {
        // Replies code 0 immediately; the stream-mode and quality methods below follow the same
        // pattern.
        SyrerixDeviceManager.instance().setDeviceOnlyAudioStreamMode(devUid);

        JSONObject data = new JSONObject();
        data.put("code", 0);
        callback.invoke(data);
    }

    // 开始推流
    @UniJSMethod(uiThread = true)
    public void sendStartAVStream(String devUid, UniJSCallback callback) {
        SyrerixLog.d(TAG, "av 发送开始音视频流命令");

        SyrerixDeviceManager.instance().setDeviceAudioVideoStreamMode(devUid);

        JSONObject data = new JSONObject();
        data.put("code", 0);
        callback.invoke(data);
    }

    // 关闭推流
    @UniJSMethod(uiThread = true)
    public void sendStopAVStream(String devUid, UniJSCallback callback) {
        SyrerixLog.d(TAG, "av 发送停止音视频流命令");

        SyrerixDeviceManager.instance().setDeviceNoneStreamMode(devUid);

        JSONObject data = new JSONObject();
        data.put("code", 0);
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = true)
    public void requestAdjustUp(String devUid, UniJSCallback callback) {
        SyrerixDeviceManager.instance().setDeviceQualityUp(devUid);

        JSONObject data = new JSONObject();
        data.put("code", 0);
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = true)
    public void requestAdjustDown(String devUid, UniJSCallback callback) {
        SyrerixDeviceManager.instance().setDeviceQualityDown(devUid);

        JSONObject data = new JSONObject();
        data.put("code", 0);
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = true)
    public void requestDeviceDefault(String devUid, UniJSCallback callback) {
        SyrerixDeviceManager.instance().setDeviceDefaultQuality(devUid);

        JSONObject data = new JSONObject();
        data.put("code", 0);
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = true)
    public void gotoNativePage(JSONObject jsonObject) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only REQUEST_CODE results that carry a respond extra, and only logs them; every
        // other result goes to the base module.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            String result = data.getStringExtra("respond");
            SyrerixLog.e(TAG, "原生页面返回----" + result);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
