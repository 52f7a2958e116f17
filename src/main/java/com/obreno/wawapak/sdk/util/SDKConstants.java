/*
 * Holds integer tags and string names that identify third-party SDK channels. The TAG values are
 * all distinct, and every NAME has a matching TAG, but not the reverse.
 */
package com.obreno.wawapak.sdk.util;

/**
 * SDKConstants.java 三方sdk常量信息类
 */
public class SDKConstants {

    /** 渠道列表对应sdk常量信息 */

    /** TAG定义 */
    public static final int TAG_ALIPAY = 0x1001;          //支付宝
    /**
     * SMSNEW and SMS_DATA, like ALIPAY, UNIONPAY and IPAYNOW, have a TAG but no NAME constant
     * below.
     */
    public static final int TAG_SMSNEW = 0x1004;
    public static final int TAG_SMS_DATA = 0x1005;
    public static final int TAG_WXSHARE = 0x1006;
    public static final int TAG_CMSDK_QUDAO = 0x1007;
    public static final int TAG_CMSDK_TONGYONG = 0x1008;
    public static final int TAG_UNIONPAY = 0x1002;
    public static final int TAG_HUAWEI = 0x1009;
    public static final int TAG_IPAYNOW = 0x1003; 				//快付
    public static final int TAG_XIAOMI = 0x1047;                //小米
    public static final int TAG_MEIZU = 0x1068;                 //魅族
    public static final int TAG_UCDJ = 0x1102;         		 //UC单机
    /**
     * These tags are not the ChargeMenu flags for the same channel: YSDK is 0x1109 here and 100
     * there, so the two sets must not be mixed.
     */
    public static final int TAG_YSDK = 0x1109;         		 //腾讯应用宝
    public static final int TAG_360NEW = 0x1117;         		 //360 sdk 1.5.0
    public static final int TAG_DKSINGLE = 0x1010;         		 //豆壳单机
    public static final int TAG_WIFISDK = 0x1011;         		 //wifi

    public static final int TAG_UMANDROID = 0x1067;         		//umeng计费api，非单独计费渠道
    public static final int TAG_WEIXINLOGIN = 0x1081;         		//微信登录

    /** NAME定义 */
    public static final String NAME_CMSDK_QUDAO = "cmsdk_qd";
    public static final String NAME_CMSDK_TONGYONG = "cmsdk_ty";
    /**
     * Names keep the mixed case written here, which matters to any case-sensitive String
     * comparison.
     */
    public static final String NAME_HUAWEI = "HuaWei";
    public static final String NAME_WXSHARE = "weixinshare";      //微信分享
    public static final String NAME_UCDJ = "UCdj";               //UC单机
    public static final String NAME_DKSINGLE = "DKSingle";               //豆壳单机
    public static final String NAME_360NEW = "360SDKnew1.5.0";               //360new
    public static final String NAME_XIAOMI = "XiaoMi";               // 小米
    public static final String NAME_YSDK = "YSDK";               // 腾讯应用宝
    public static final String NAME_WIFISDK = "WiFiSdk";         // WIFI
    public static final String NAME_MEIZU = "MeiZu";  // 魅族
    public static final String NAME_UMANDROID = "UMANDROID";  // umeng计费api，非单独计费渠道
    public static final String NAME_WEIXINLOGIN = "WeixinLogin";        //微信登录



}
