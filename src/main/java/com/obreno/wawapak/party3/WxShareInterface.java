package com.obreno.wawapak.party3;

public interface WxShareInterface {
    /**
     * 初始化
     */
    void init();
    /**
     * 微信图片分享
     *
     * @param sceneFlag
     * @param imgPath
     */
    void shareByPhoto(int sceneFlag, String imgPath);

    /**
     * 微信链接分享
     *
     * @param sceneFlag
     * @param imgUrl,title,msg,desc
     */
    void shareByUrl(int sceneFlag, final String imgUrl, final String title, String msg,String desc);
}
