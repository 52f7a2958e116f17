package com.obreno.wawapak.party3;

/**
 * 微信登录调用外部工具类接口
 */
public interface WeiXinLoginInterface {
    /**
     * 微信登录
     */
    public void login();

    /**
     * 上次登录失败后重新授权登录
     */
    public void loginSq();

    /**
     * 游戏服务器登录成功
     *
     * @param openid
     */
    public void loginSuccess(String openid);
}
