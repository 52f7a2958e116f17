/*
 * Forwards WeChat share requests to the share SDK helper on the UI thread. The caller's callback
 * id is stored in a static field, but only when the helper exists. sessiontype arrives as a string
 * and is parsed with Integer.parseInt on the UI thread, so a non-numeric value throws
 * NumberFormatException there.
 */
package com.ww.platform.utils;

import com.obreno.wawapak.party3.WxShareInterface;
import com.obreno.wawapak.sdk.util.SDKConstants;
import com.obreno.wawapak.sdk.util.SdkUtil;

public class WeiXinUtils {

	/**
	 * Stays 0 until a share call finds the helper. It is overwritten by each later share, so only
	 * the newest callback id is kept.
	 */
	public static int wxshareFuctionid=0;
	/**
	 * 微信分享图片
	 * @param url
	 * @param sessiontype
	 * @param wxshareFuctionid
	 */
	public static void shareByPhotos(final String url,final String sessiontype, final int wxshareFuctionid) {
		LogWawa.i("WeiXinUtils  shareByPhotos = "+ "type=1" +",url="+url);
		PhoneTool.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				WxShareInterface wxshare=(WxShareInterface) SdkUtil.getSDKHELPER(SDKConstants.TAG_WXSHARE);
				if (wxshare!=null) {
					// The parameter has the same name as this field, so the class name is needed
					// to assign the static field instead of the parameter.
					WeiXinUtils.wxshareFuctionid=wxshareFuctionid;
					wxshare.shareByPhoto(Integer.parseInt(sessiontype), url);
				}
			}
		});
	}

	/**
	 * 微信分享url
	 * @param sessiontype 分享类型
	 * @param title 分享标题
	 * @param des 分享描述
	 * @param url 分享链接
	 * @param photoUrl 分享图片
	 * @param wxshareFuctionid
	 */
	public static void shareByUrl(final String sessiontype,
			final String title,final String des,final String url,final String photoUrl, final int wxshareFuctionid) {
		LogWawa.i("WeiXinUtils  shareByUrl = " + "type="+sessiontype +",url="+url +"titl="+title
				+",des="+des+",photoUrl="+photoUrl);
		PhoneTool.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				WxShareInterface wxshare=(WxShareInterface) SdkUtil.getSDKHELPER(SDKConstants.TAG_WXSHARE);
				if (wxshare!=null) {
					WeiXinUtils.wxshareFuctionid=wxshareFuctionid;
					// Title, description, link and image URL are passed to the helper unchanged;
					// only sessiontype is converted to an int.
					wxshare.shareByUrl(Integer.parseInt(sessiontype), title, des, url, photoUrl);
				}
			}
		});
	}

	
}
