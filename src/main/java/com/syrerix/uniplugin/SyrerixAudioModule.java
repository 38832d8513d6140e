/*
 * Lets uni-app script drive audio. Each @JSMethod runs on the UI thread and calls the
 * SyrerixAudioManager or SyrerixDeviceManager singleton; where a callback is given, it replies
 * with {"code": 0} on success or -1 on failure. init must come first, because it initializes the
 * audio manager and stores its callback in a static field. onResult later uses that field to push
 * connection results back to script.
 */
package com.syrerix.uniplugin;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixLog;
import com.syrerix.SyrerixNetworkCallback;
import com.syrerix.audio.SyrerixAudioManager;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

/**
 * Weex module that exposes audio controls to uni-app script. It also receives connection results
 * as a SyrerixNetworkCallback.
 */
public class SyrerixAudioModule extends WXSDKEngine.DestroyableModule implements SyrerixNetworkCallback {

    private static final String TAG = "SyreRix";
    /**
     * Static, so all module instances share it, and the most recent init call replaces it.
     */
    private static JSCallback connectCallback;
    private final String soundTouchVersion;

    public SyrerixAudioModule() {
        soundTouchVersion = SyrerixDeviceManager.instance().getSoundTouchVersion();
    }

    @JSMethod(uiThread = true)
    public void init(JSCallback callback){
        SyrerixLog.d(TAG, "a-module uni-app interface: init");

        connectCallback = callback;

        int state = 0;
        // The application context is passed so the manager does not hold the page's activity. The
        // speakerphone is switched on only when Init succeeds.
        if (!SyrerixAudioManager.instance().Init(mUniSDKInstance.getContext().getApplicationContext())) {
            state = -1;
        } else {
            SyrerixAudioManager.instance().setSpeakerphoneOn(true);
        }

        JSONObject res = new JSONObject();
        res.put("code", state);
        callback.invoke(res);
    }

    @JSMethod(uiThread = true)
    public void userCancelSilent(JSCallback callback) {
        SyrerixLog.d(TAG, "a-module uni-app interface: userCancelSilent");
        // Ending silence restarts recording. The reply is 0 whatever the recording call does.
        SyrerixDeviceManager.instance().startAudioRecord();
        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("code", 0);
            callback.invoke(res);
        }
    }

    @JSMethod(uiThread = true)
    public void userBeginSilent(JSCallback callback) {
        SyrerixLog.d(TAG, "a-module uni-app interface: userBeginSilent");
        // Starting silence stops recording. The reply is again always 0.
        SyrerixDeviceManager.instance().stopAudioRecord();
        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("code", 0);
            callback.invoke(res);
        }
    }

    @JSMethod(uiThread = true)
    public void speakerPhoneOn(boolean on, JSCallback callback) {
        SyrerixLog.d(TAG, "a-module uni-app interface: speakerPhoneOn "+on);
        int state = 0;
        if (!SyrerixAudioManager.instance().setSpeakerphoneOn(on))
            state = -1;

        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("code", state);
            callback.invoke(res);
        }
    }

    @JSMethod(uiThread = true)
    public void switchPitchSemiTones(boolean on) {
        SyrerixLog.d(TAG, "a-module uni-app interface: switchPitchSemiTones: " + on);

        // No reply is sent; the flag goes straight to setAudioEffect.
        SyrerixAudioManager.instance().setAudioEffect(on);
    }

    @Override
    public void onResult(int code, String reason) {
        SyrerixLog.d(TAG, "on WebSocket onResult code:" + code + " reason:" + reason);

        // The callback runs on the activity's UI thread, whatever thread reports the result. The
        // cast requires the page's UI context to be an Activity.
        Activity context = (Activity) mWXSDKInstance.getUIContext();
        context.runOnUiThread(() -> {
                SyrerixLog.d(TAG, "a-module onResult code:" + code + " reason:" + reason);

                // Results reported before init has stored a callback are dropped.
                if (null == connectCallback) {
                    return;
                }

                JSONObject res = new JSONObject();
                res.put("code", code);
                // invokeAndKeepAlive keeps the script callback usable, so each later result
                // reaches the same callback.
                connectCallback.invokeAndKeepAlive(res);
        });
    }

    @Override
    public void destroy() {

    }
}
