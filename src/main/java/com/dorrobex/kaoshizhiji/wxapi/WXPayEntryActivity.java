package com.dorrobex.kaoshizhiji.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 微信开放平台中第三方App的回调activity
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {// 回调Activity入口
}
