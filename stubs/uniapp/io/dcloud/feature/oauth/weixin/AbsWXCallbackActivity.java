// Stand-in for the uni-app runtime's WeChat login callback activity: a plain activity.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
