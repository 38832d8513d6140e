// Stand-in for the uni-app runtime's WeChat payment callback activity: a plain activity.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public class AbsWXPayCallbackActivity extends Activity {
}
