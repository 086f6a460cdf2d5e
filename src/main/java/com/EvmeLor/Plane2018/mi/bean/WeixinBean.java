/*
 * Holds the fields parsed from WeChat JSON replies. The token reply fills access_token and openid,
 * and the user-info reply fills the rest. There are only getters, so only a reflective parser can
 * set the private fields.
 */
package com.EvmeLor.Plane2018.mi.bean;

// 微信接口返回的 JSON，字段名同其键名
public class WeixinBean {
    private String access_token;
    private String openid;
    private String unionid;
    private String nickname;
    /**
     * This stays 0 when the key is absent; the login test expects 1 to be shown as 男.
     */
    private int sex;
    private String headimgurl;

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }

    public String getUnionid() {
        return unionid;
    }

    public String getNickname() {
        return nickname;
    }

    public int getSex() {
        return sex;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
