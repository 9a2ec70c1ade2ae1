// Stand-in for the Umeng social SDK (com.umeng.socialize.weixin.controller.UMWXHandler).
package com.umeng.socialize.weixin.controller;

/**
 * The WeChat session platform: holds the title its shares carry.
 */
public class UMWXHandler {
    private String title;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
