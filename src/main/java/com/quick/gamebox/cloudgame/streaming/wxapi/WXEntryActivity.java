/*
 * Empty subclass of the Umeng social library's WXCallbackActivity, so all its behavior comes from
 * that library class.
 */
package com.quick.gamebox.cloudgame.streaming.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{

}
