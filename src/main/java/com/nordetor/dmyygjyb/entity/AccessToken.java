/*
 * Keeps only openid from the token reply; other keys have no field here.
 */
package com.nordetor.dmyygjyb.entity;

/**
 * 微信 oauth2/access_token 返回的 JSON。
 */
public class AccessToken {
    private String openid;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }
}
