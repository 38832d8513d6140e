/*
 * An empty subclass that takes all of its behaviour from AbsWXPayCallbackActivity.
 */
package com.syrerix.xiaofang.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
