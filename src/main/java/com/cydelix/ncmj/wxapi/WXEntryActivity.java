/*
 * Entry activity with no members of its own; all behavior is inherited from WechatHandlerActivity.
 */
package com.cydelix.ncmj.wxapi;

import com.cydelix.ncmj.third.wx.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {

}
