package com.obreno.wawapak.sdk.util;

import java.io.Serializable;

/**
 * 计费通道flag，每个计费通道对应一个值
 */

public final class ChargeMenu implements Serializable {

    public static final int FLAG_ALIPAY = 13;        //支付宝
    public static final int FLAG_Google = 12;        //google
    public static final int FLAG_MEIZU = 54;            //MEiZu sdk
    public static final int FLAG_YSDK = 100;            //YSDK sdk


    public static final int FLAG_CMSDK = 23;            //CMSDK
    public static final int FLAG_IPAYNOW = 55;    //快付sdk
    public static final int FLAG_SMSNEW = 76;
    public static final int FLAG_UCDJ = 90;        //UCdj sdk
    public static final int FLAG_HUAWEI = 32;        //HuaWei sdk
    public static final int FLAG_SMSDATA = 83;    //短信储值卡

    public static final int FLAG_WIFI = 112;    //USER WIFI

    public static final int FLAG_UNIONPAY = 50;                    //UNION PAY SDK

}
