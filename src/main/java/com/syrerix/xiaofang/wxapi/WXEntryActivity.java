/*
 * Inherits all behavior from the weixin OAuth callback activity and adds nothing.
 */
package com.syrerix.xiaofang.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity { 
   
}
