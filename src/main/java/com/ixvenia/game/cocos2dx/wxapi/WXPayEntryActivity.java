package com.ixvenia.game.cocos2dx.wxapi;

/**
 * WeChat answers pay requests through this activity.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
