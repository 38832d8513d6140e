/*
 * Hosts a SyrerixLiveStreamView as the native view of a uni-app component. The framework calls
 * initComponentHostView with a context, and the created view is both returned as the host and kept
 * in a field.
 */
package com.syrerix.uniplugin;

import android.content.Context;

import com.syrerix.SyrerixLog;
import com.syrerix.widget.SyrerixLiveStreamView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

/**
 * Exposes SyrerixLiveStreamView as a uni-app native component.
 */
public class SyrerixVideoComponent extends UniComponent<SyrerixLiveStreamView> {
    private static final String TAG = "SyrerixUI";

    private SyrerixLiveStreamView liveStreamView;

    public SyrerixVideoComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        SyrerixLog.d(TAG, "v-component constructor");
    }

    @Override
    protected SyrerixLiveStreamView initComponentHostView(Context context) {
        SyrerixLog.d(TAG, "v-component initComponentHostView");
        liveStreamView = new SyrerixLiveStreamView(context);
        return liveStreamView;
    }
}
