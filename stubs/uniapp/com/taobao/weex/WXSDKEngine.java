// Stand-in for the Weex engine of the uni-app runtime: only its destroyable module base class,
// which sees the page instance under both of the names the modules use.
package com.taobao.weex;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

public class WXSDKEngine {
    public abstract static class DestroyableModule extends UniDestroyableModule {
        public UniSDKInstance mWXSDKInstance;
    }
}
