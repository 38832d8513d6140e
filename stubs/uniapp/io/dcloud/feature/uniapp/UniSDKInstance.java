// Stand-in for the uni-app runtime's page instance (the host program, which no registry serves):
// it hands the page's context to the modules and passes global events on to the page.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Context getUIContext() {
        return context;
    }

    /** The runtime sends the event to the page; the stand-in's host overrides this. */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
    }
}
