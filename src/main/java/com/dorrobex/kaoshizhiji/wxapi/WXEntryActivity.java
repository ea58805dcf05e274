package com.dorrobex.kaoshizhiji.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信开放平台中第三方App的回调activity
 */
public class WXEntryActivity extends AbsWXCallbackActivity {// 回调Activity入口
}
