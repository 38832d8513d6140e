/*
 * Hooks the uni-app Application lifecycle so that the device and audio managers are initialized
 * with the Application when the main process starts, while sub-processes only log and initialize
 * nothing.
 */
package com.syrerix.uniplugin;

import android.app.Application;
import android.util.Log;

import com.syrerix.SyrerixDeviceManager;
import com.syrerix.audio.SyrerixAudioManager;

import io.dcloud.feature.uniapp.UniAppHookProxy;

/**
 * uni-app应用生命周期代理
 */
public class SyrerixAppProxy implements UniAppHookProxy {
    private static final String TAG = "SyreRix";

    /**
     * 对应 Application#onCreate()
     */
    @Override
    public void onCreate(Application application) {
        Log.d(TAG, "SyrerixAppProxy onCreate");
        // The device manager is initialized first, then the audio manager; both receive the
        // Application itself rather than an Activity.
        SyrerixDeviceManager.instance().Init(application);
        SyrerixAudioManager.instance().Init(application);
    }

    /**
     * 子进程创建时回调
     *
     * @param application          Application
     */
    @Override
    public void onSubProcessCreate(Application application) {
        Log.d(TAG, "SyrerixAppProxy onSubProcessCreate");
    }
}
