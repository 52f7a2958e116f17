/*
 * Routes startup, activity lifecycle, login, payment, exit and analytics calls to optional helper
 * classes that are created by reflection from a numeric tag. Most entry points first ask
 * CustommizeVersionUtil.getSDKPlatform whether a named platform key such as "HuaWei" or "YSDK" is
 * enabled. They then call getSDKHELPER, cast the result to the matching party3 interface, and skip
 * the call when it is null. A helper class that is absent from the build therefore makes its
 * platform a silent no-op rather than an error. getSDKHELPER builds a new instance on every call,
 * so nothing a helper keeps in instance fields survives from one entry point to the next. Context
 * comes mostly from PhoneTool.getActivity() rather than the parameters passed in.
 */
package com.obreno.wawapak.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obreno.wawapak.party3.AliPayInterface;
import com.obreno.wawapak.party3.CMInterface;
import com.obreno.wawapak.party3.DKSingleInterface;
import com.obreno.wawapak.party3.HuaWeiPayInterface;
import com.obreno.wawapak.party3.MeiZuInterface;
import com.obreno.wawapak.party3.QH360PayNewInterface;
import com.obreno.wawapak.party3.UcDjInterface;
import com.obreno.wawapak.party3.UmengAndroidInterface;
import com.obreno.wawapak.party3.UnionPayInterface;
import com.obreno.wawapak.party3.WeiXinLoginInterface;
import com.obreno.wawapak.party3.WiFiSdkInterface;
import com.obreno.wawapak.party3.WxShareInterface;
import com.obreno.wawapak.party3.XiaoMiInterface;
import com.obreno.wawapak.party3.YsdkInterface;
import com.obreno.wawapak.party3.ipayNowInterface;
import com.ww.charge.entity.ChargeFastMenuInfoEntity;
import com.ww.charge.entity.ChargeMenuInfoEntity;
import com.ww.charge.entity.ChargeRequestLXMoneyEntity;
import com.ww.platform.utils.LogWawa;
import com.ww.platform.utils.LoginUtil;
import com.ww.platform.utils.PhoneTool;

public class SdkUtil {
	public static long lastSNSChargeTime = 0;
	public static boolean lewaIsInit = false;
	public static boolean IsInitMM = false;
	static String tips = "\u4eb2\uff0c\u6211\u4eec\u6b63\u5728\u52aa\u529b\u5904\u7406\u60a8\u7684\u8d2d\u4e70\u8bf7\u6c42\uff0c\u6bcf\u4e24\u6b21\u63d0\u4ea4\u7684\u95f4\u9694\u9700\u898130\u79d2\u54e6\uff0c\u8bf7\u7a0d\u7b49\u4e00\u4e0b\u5427O(\u2229_\u2229)O~";

	/**
	 * Resolves pFlag to a fully qualified class name, loads it with Class.forName and instantiates
	 * it through its public no-argument constructor. If the class is missing or cannot be
	 * instantiated, the checked exception is caught, its message is logged and null is returned.
	 * Callers must therefore null-check the result before casting and calling it. Only Exception
	 * subclasses are caught, so an Error raised while loading a helper's own dependencies reaches
	 * the caller.
	 */
	public static Object getSDKHELPER(int pFlag) {
		Object SDKHELPER = null;
		// Reflection keeps this class compiling when a helper class and its SDK are left out of
		// the build.
		try {// 用反射解耦
			switch (pFlag)// 集成第三方支付SDK需要增加case
			{
			case SDKConstants.TAG_ALIPAY:// 支付宝
				Class<?> aliPayHelperclass = Class
						.forName("com.ww.charge.sdkHelp.AliPayHelper");
				SDKHELPER = aliPayHelperclass.newInstance();
				break;

			case SDKConstants.TAG_UNIONPAY:
				Class<?> unionPayHelperClass = Class
						.forName("com.ww.charge.sdkHelp.UnionPayHelper");
				SDKHELPER = unionPayHelperClass.newInstance();
				break;
			case SDKConstants.TAG_IPAYNOW:
				Class<?> ipayNowHelperClass = Class
						.forName("com.ww.charge.sdkHelp.ipayNowHelper");
				SDKHELPER = ipayNowHelperClass.newInstance();
				break;
			case SDKConstants.TAG_SMSNEW:// sdk_smsnew
				Class<?> SmsNewHelperClass = Class
						.forName("com.ww.charge.sdkHelp.SmsNewHelper");
				SDKHELPER = SmsNewHelperClass.newInstance();
				break;
			case SDKConstants.TAG_SMS_DATA:// sdk_Smsnewdata
				Class<?> SmsDataNewHelpClass = Class
						.forName("com.ww.charge.sdkHelp.SmsDataNewHelper");
				SDKHELPER = SmsDataNewHelpClass.newInstance();
				break;
			case SDKConstants.TAG_WXSHARE:
				Class<?> WxShareHelpClass = Class
						.forName("com.ww.charge.sdkHelp.WxShareHelper");
				SDKHELPER = WxShareHelpClass.newInstance();
				break;
			// Both CM tags create the same CMHelp class. Whether a call behaves as the qudao or
			// the tongyong variant depends only on which platform check the caller passed.
			case SDKConstants.TAG_CMSDK_QUDAO:
			case SDKConstants.TAG_CMSDK_TONGYONG:
				Class<?> CMHelpClass = Class
				.forName("com.ww.charge.sdkHelp.CMHelp");
				SDKHELPER = CMHelpClass.newInstance();
				break;
			case SDKConstants.TAG_HUAWEI:
				Class<?> HuaWeiHelpClass = Class
				.forName("com.ww.charge.sdkHelp.HuaWeiPayHelp");
				SDKHELPER = HuaWeiHelpClass.newInstance();
				break;

			case SDKConstants.TAG_DKSINGLE:
				Class<?> DKSingleHelpClass = Class
				.forName("com.ww.charge.sdkHelp.DKSingleHelper");
				SDKHELPER = DKSingleHelpClass.newInstance();
				break;

			case SDKConstants.TAG_WIFISDK:
				Class<?> WifiSdkHelpClass = Class
				.forName("com.ww.charge.sdkHelp.WiFiSdkHelper");
				SDKHELPER = WifiSdkHelpClass.newInstance();
				break;				

			// Unlike the other cases, this helper is loaded from this class's own package, not
			// from com.ww.charge.sdkHelp.
			case SDKConstants.TAG_UMANDROID:
				Class<?> UmengAndroidHelperClass = Class
				.forName("com.obreno.wawapak.sdk.util.UmengAndroidHelper");
				SDKHELPER = UmengAndroidHelperClass.newInstance();
				break;					
				
			case SDKConstants.TAG_UCDJ:
				Class<?> UcDjHelperClass = Class
				.forName("com.ww.charge.sdkHelp.UcDjHelper");
				SDKHELPER = UcDjHelperClass.newInstance();
				break;
			case SDKConstants.TAG_MEIZU:
				Class<?> MeiZuHelperClass = Class
				.forName("com.ww.charge.sdkHelp.MeiZuHelper");
				SDKHELPER = MeiZuHelperClass.newInstance();
				break;
			case SDKConstants.TAG_XIAOMI:
				Class<?> XiaoMiHelperClass = Class
				.forName("com.ww.charge.sdkHelp.XiaoMiHelper");
				SDKHELPER = XiaoMiHelperClass.newInstance();
				break;
			case SDKConstants.TAG_WEIXINLOGIN:
				Class<?> WeiXinLoginHelperClass = Class
				.forName("com.ww.charge.sdkHelp.WeiXinLoginHelper");
				SDKHELPER = WeiXinLoginHelperClass.newInstance();
				break;
			case SDKConstants.TAG_YSDK:
				Class<?> YsdkHelperClass = Class
				.forName("com.ww.charge.sdkHelp.YsdkHelper");
				SDKHELPER = YsdkHelperClass.newInstance();
				break;
			case SDKConstants.TAG_360NEW:
				Class<?> QH360NewPayHelperClass = Class
				.forName("com.ww.charge.sdkHelp.QH360NewPayHelp");
				SDKHELPER = QH360NewPayHelperClass.newInstance();
				break;
			// An unknown tag produces no exception. SDKHELPER stays null, and the final log line
			// below reports null.
			default:// 未匹配的标志，只记录日志
				LogWawa.i("3gsdk:SDKhelper is null!"+pFlag);
				break;
			}
		} catch (Exception e) {
			LogWawa.w(e.getMessage());
		}
		LogWawa.i("SDKhelper=" + SDKHELPER);
		return SDKHELPER;
	}

	/**
	 * Each platform block is an independent if, so several enabled platforms can all initialise in
	 * one call. pContext is used only for the first cmsdk_qd check. Every other check and init
	 * call uses PhoneTool.getActivity(), which must be non-null when this runs.
	 */
	public static void initAppActivity(Activity pContext) {// 主画面初始化
		if (CustommizeVersionUtil.getSDKPlatform(
				"cmsdk_qd", pContext)) {
			CMInterface CMHelp = (CMInterface) getSDKHELPER(SDKConstants.TAG_CMSDK_QUDAO);
			if (CMHelp != null) {
				// The CM helper receives an empty string as its second argument here, and loginSdk
				// does the same.
				CMHelp.initApp(PhoneTool.getActivity(),"");
			}
		}

		if (CustommizeVersionUtil.getSDKPlatform("HuaWei",
				PhoneTool.getActivity())) {
			// 华为支付类初始化
			HuaWeiPayInterface huaweiPaySdk = (HuaWeiPayInterface) getSDKHELPER(SDKConstants.TAG_HUAWEI);

			if (huaweiPaySdk != null) {
				huaweiPaySdk.huaweiInit(PhoneTool.getActivity());
			}
		}

		if (CustommizeVersionUtil.getSDKPlatform("DKSingle",
				PhoneTool.getActivity())) {
			// 单机SDK类初始化
			DKSingleInterface DKHelp = (DKSingleInterface) getSDKHELPER(SDKConstants.TAG_DKSINGLE);

			if (DKHelp != null) {
				DKHelp.initSDK(PhoneTool.getActivity());
			}
		}
		
		if(CustommizeVersionUtil.getSDKPlatform("UCdj",
				PhoneTool.getActivity()))
		{
			UcDjInterface ucdjInterface = (UcDjInterface)getSDKHELPER(SDKConstants.TAG_UCDJ);
			if(ucdjInterface != null)
			{
				ucdjInterface.init(PhoneTool.getActivity());
			}
		}
		
		if(CustommizeVersionUtil.getSDKPlatform("YSDK",
				PhoneTool.getActivity()))
		{
			YsdkInterface YsdkHelpInterface = (YsdkInterface)getSDKHELPER(SDKConstants.TAG_YSDK);
			if(YsdkHelpInterface != null)
			{
				YsdkHelpInterface.initMainActivity(PhoneTool.getActivity());
			}
		}
		
		if(CustommizeVersionUtil.getSDKPlatform("360SDKnew1.5.0",
				PhoneTool.getActivity()))
		{
			QH360PayNewInterface qh360Help = (QH360PayNewInterface)getSDKHELPER(SDKConstants.TAG_360NEW);
			if(null != qh360Help)
			{
				qh360Help.qh360init(PhoneTool.getActivity());
			}
		}
		
		// 微信分享类初始化
		WxShareInterface wxShareInterface = (WxShareInterface) getSDKHELPER(SDKConstants.TAG_WXSHARE);
		if (wxShareInterface != null) {
			wxShareInterface.init();
		}
		// 融合支付的初始化
		ipayNowInterface ipayNow = (ipayNowInterface) getSDKHELPER(SDKConstants.TAG_IPAYNOW);
		if (ipayNow != null) {
			LogWawa.i("ipaynow:initAppActivity......");
			ipayNow.init(PhoneTool.getActivity());
		}
	}

	/**
	 * Works from a plain Context, so it only needs context-level initialisation. Each platform is
	 * checked independently, not as an else-if chain.
	 */
	public static void initApplication(Context Pcontext) {
		
		// The native library is loaded when either CM variant is enabled.
		if (CustommizeVersionUtil.getSDKPlatform(
				"cmsdk_qd", Pcontext) || CustommizeVersionUtil.getSDKPlatform(
						"cmsdk_ty", Pcontext)) {
			// 咪咕手游sdk加固
			 System.out.println("System.loadLibrary megjb");
			 try{
				 System.loadLibrary("megjb");  
			 }catch(Exception | UnsatisfiedLinkError e){
				 e.printStackTrace();
			 }
		}

		if (CustommizeVersionUtil.getSDKPlatform("DKSingle",
				Pcontext)) {
			DKSingleInterface DKHelp = (DKSingleInterface) getSDKHELPER(SDKConstants.TAG_DKSINGLE);
			if (DKHelp != null) {
				DKHelp.initFrontiaApplication(Pcontext);
			}
		}
		
		if(CustommizeVersionUtil.getSDKPlatform("UCdj",
				Pcontext))
		{
			UcDjInterface ucdjInterface = (UcDjInterface)getSDKHELPER(SDKConstants.TAG_UCDJ);
			if(ucdjInterface != null)
			{
				ucdjInterface.initApplication(Pcontext);
			}
		}
		
		if(CustommizeVersionUtil.getSDKPlatform("MeiZu",
				Pcontext))
		{
			MeiZuInterface MeiZuHelp = (MeiZuInterface)getSDKHELPER(SDKConstants.TAG_MEIZU);
			if(MeiZuHelp != null)
			{
				MeiZuHelp.init(Pcontext);
			}
		}
		
		if(CustommizeVersionUtil.getSDKPlatform("XiaoMi",
				Pcontext))
		{
			XiaoMiInterface xiaoMiHelp = (XiaoMiInterface)getSDKHELPER(SDKConstants.TAG_XIAOMI);
			if(xiaoMiHelp != null)
			{
				xiaoMiHelp.init(Pcontext);
			}		
		}
		
		if(CustommizeVersionUtil.getSDKPlatform("WiFiSdk",
				Pcontext))
		{
			WiFiSdkInterface wifiHelp = (WiFiSdkInterface)getSDKHELPER(SDKConstants.TAG_WIFISDK);
			if(wifiHelp != null)
			{
				wifiHelp.initApp(Pcontext);
			}		
		}
	}

	/**
	 * 普通充值：按充值类型调用对应的第三方SDK
	 * @param pContext
	 * @param pMenu
	 * @param chargeType
	 * @param data
	 */

	public static void charge(Activity pContext,
			ChargeMenuInfoEntity pMenu, int chargeType, String data) {// 普通充值

		LogWawa.i("wawa sdkutil...charge() 普通充值方法开始..........");
		LogWawa.i("charge flag=" + chargeType + " data=" + data);
		// Dispatches on chargeType. A value with no matching case does nothing except write the
		// start and end log lines.
		switch (chargeType) {
		// 执行相应的sdk充值
		case 12:// 基础计费点
			if (CustommizeVersionUtil.getSDKPlatform("DKSingle", PhoneTool.getActivity())) {//单机sdk 
				DKSingleInterface DKSingleHelper = (DKSingleInterface) getSDKHELPER(SDKConstants.TAG_DKSINGLE);
				if (DKSingleHelper != null) {
					DKSingleHelper.pay(PhoneTool.getActivity(), 0, pMenu, data);
				}
			} else if (CustommizeVersionUtil.getSDKPlatform("360SDKnew1.5.0", PhoneTool.getActivity())) {
				QH360PayNewInterface qh360Help = (QH360PayNewInterface) getSDKHELPER(SDKConstants.TAG_360NEW);

				// These four values are read from parallel lists at the same getSelItem() index,
				// so each list must have an entry there. For example, with selItem 2, the amount,
				// id, name and URL all come from element 2. The reads happen before the helper
				// null check, so an index outside a list throws even when the 360 helper is
				// missing.
				String moneyAmount=String.valueOf(pMenu.getMoney().get(pMenu.getSelItem()));
				String productId=String.valueOf(pMenu.getItemId().get(pMenu.getSelItem()));
				String productName=pMenu.getName().get(pMenu.getSelItem());
				String url=pMenu.getMenuData().get(pMenu.getSelItem());
				Log.i("fastcharge","moneyAmount="+moneyAmount+",productId="+productId+",productName="+productName+",url="+url);
				
				if (qh360Help != null) {
					qh360Help.qh360Pay(PhoneTool.getActivity(),
							pMenu, moneyAmount, data,productId,productName,url);
				}
		    } else if(CustommizeVersionUtil.getSDKPlatform("XiaoMi",PhoneTool.getActivity())){
		    	XiaoMiInterface xiaoMiHelp = (XiaoMiInterface) getSDKHELPER(SDKConstants.TAG_XIAOMI);
		    	if(xiaoMiHelp != null){
		    		xiaoMiHelp.charge(pMenu, data);
		    	}
			}
			break;
		// The FLAG_ALIPAY, FLAG_UNIONPAY and FLAG_IPAYNOW cases have no platform check. They rely
		// only on the helper class being present.
		case ChargeMenu.FLAG_ALIPAY:// 支付宝
			AliPayInterface aliPayHelp = (AliPayInterface) getSDKHELPER(SDKConstants.TAG_ALIPAY);
			if (aliPayHelp != null) {
				aliPayHelp.mobilePay(PhoneTool.getActivity(),
						pMenu, data);
			}
			break;
		case ChargeMenu.FLAG_UNIONPAY:
			UnionPayInterface unionPayHelp = (UnionPayInterface) getSDKHELPER(SDKConstants.TAG_UNIONPAY);
			if (unionPayHelp != null) {
				unionPayHelp.pay(PhoneTool.getActivity(),
						pMenu, data);
			}
			break;

		case ChargeMenu.FLAG_IPAYNOW:
			ipayNowInterface ipayNow = (ipayNowInterface) getSDKHELPER(SDKConstants.TAG_IPAYNOW);
			if (ipayNow != null) {
				ipayNow.charge(PhoneTool.getActivity(),
						pMenu, data);
			}
			break;

		// cmsdk_qd is checked before cmsdk_ty, so qd wins if both are enabled. The billing command
		// passed in is the chargeCmd entry at the selected index.
		case ChargeMenu.FLAG_CMSDK:// 中国移动基地
			if (CustommizeVersionUtil.getSDKPlatform(
					"cmsdk_qd", PhoneTool.getActivity())) {
				CMInterface CMSdkQudaoHelp = (CMInterface) getSDKHELPER(SDKConstants.TAG_CMSDK_QUDAO);
				if (CMSdkQudaoHelp != null) {
					CMSdkQudaoHelp.charge(PhoneTool.getActivity(), data,
							pMenu.getChargeCmd().get(
									pMenu.getSelItem()),
							pMenu);
				}
			} else if (CustommizeVersionUtil.getSDKPlatform(
					"cmsdk_ty", PhoneTool.getActivity())) {
				CMInterface CMSdkTongyongHelp = (CMInterface) getSDKHELPER(SDKConstants.TAG_CMSDK_TONGYONG);
				if (CMSdkTongyongHelp != null) {
					CMSdkTongyongHelp.charge(PhoneTool.getActivity(), data,
							pMenu.getChargeCmd().get(pMenu.getSelItem()),
							pMenu);
				}
			}
			break;
		case ChargeMenu.FLAG_HUAWEI: // 华为支付

			if (CustommizeVersionUtil.getSDKPlatform("HuaWei",
					PhoneTool.getActivity())) {
				HuaWeiPayInterface HuaweiPayHelp = (HuaWeiPayInterface) getSDKHELPER(SDKConstants.TAG_HUAWEI);
				if (HuaweiPayHelp != null) {
					HuaweiPayHelp.pay(PhoneTool.getActivity(),
							pMenu, data);
				}
			}

			break;

		case ChargeMenu.FLAG_UCDJ:

			if (CustommizeVersionUtil.getSDKPlatform("UCdj",
					PhoneTool.getActivity())) {
				UcDjInterface ucdjPayHelp = (UcDjInterface) getSDKHELPER(SDKConstants.TAG_UCDJ);
				if (ucdjPayHelp != null) {
					ucdjPayHelp.charge(PhoneTool.getActivity(),
							pMenu, data);
				}
			}
			break;
			
		case ChargeMenu.FLAG_YSDK:
			if (CustommizeVersionUtil.getSDKPlatform("YSDK",
					PhoneTool.getActivity())) {
				YsdkInterface ysdkPayHelp = (YsdkInterface) getSDKHELPER(SDKConstants.TAG_YSDK);
				if (ysdkPayHelp != null) {
					ysdkPayHelp.pay(PhoneTool.getActivity(),
							pMenu, data);
				}
			}
			break;
			

		// Unlike MeiZu's init and lifecycle calls, this charge is not gated on the "MeiZu"
		// platform key.
		case ChargeMenu.FLAG_MEIZU:
				MeiZuInterface MeiZuHelp = (MeiZuInterface) getSDKHELPER(SDKConstants.TAG_MEIZU);
				if (MeiZuHelp != null) {
					MeiZuHelp.charge(PhoneTool.getActivity(),
							pMenu, data);
				}
			break;
			
		case ChargeMenu.FLAG_WIFI:
			if (CustommizeVersionUtil.getSDKPlatform("WiFiSdk",
					PhoneTool.getActivity())) {
				WiFiSdkInterface WiFiSdkHelp = (WiFiSdkInterface) getSDKHELPER(SDKConstants.TAG_WIFISDK);
				if (WiFiSdkHelp != null) {
					// This is the only payment call in this method that passes the pContext
					// argument instead of PhoneTool.getActivity().
					WiFiSdkHelp.charge(pContext, pMenu, data);
				}
			}
	    	break;


		default:
			break;
		}
		LogWawa.i("wawa sdkutil...charge() 普通充值方法结束..........");
	}

	/**
	 * 
	 * 
	 * 快充计费点
	 * 
	 * @param pContext
	 * @param pMenu
	 * @param chargeType
	 * @param data
	 */

	public static void fastCharge(Activity pContext, ChargeFastMenuInfoEntity pMenu, int chargeType,
			String data) {// 快充充值
		// Mirrors charge but takes a ChargeFastMenuInfoEntity, which carries a single item instead
		// of indexed lists. It has no cases for 12, UCDJ, YSDK or MEIZU, so those types fall to
		// default and do nothing.
		switch (chargeType) {
		case ChargeMenu.FLAG_ALIPAY:// 支付宝
			AliPayInterface aliPayHelp = (AliPayInterface) getSDKHELPER(SDKConstants.TAG_ALIPAY);
			if (aliPayHelp != null) {
				aliPayHelp.mobilePay(PhoneTool.getActivity(),
						pMenu, data);
			}
			break;
		case ChargeMenu.FLAG_UNIONPAY:
			UnionPayInterface unionPayHelp = (UnionPayInterface) getSDKHELPER(SDKConstants.TAG_UNIONPAY);
			if (unionPayHelp != null) {
				unionPayHelp.pay(PhoneTool.getActivity(),
						pMenu, data);
			}
			break;
		case ChargeMenu.FLAG_IPAYNOW:
			ipayNowInterface ipayNow = (ipayNowInterface) getSDKHELPER(SDKConstants.TAG_IPAYNOW);
			if (ipayNow != null) {
				ipayNow.charge(PhoneTool.getActivity(),
						pMenu, data);
			}
			break;
		case ChargeMenu.FLAG_CMSDK:// 中国移动基地
			if (CustommizeVersionUtil.getSDKPlatform(
					"cmsdk_qd", PhoneTool.getActivity())) {
				CMInterface CMSdkQudaoHelp = (CMInterface) getSDKHELPER(SDKConstants.TAG_CMSDK_QUDAO);
				if (CMSdkQudaoHelp != null) {
					// The fast menu supplies its command directly through getCommand() rather than
					// through a selected index.
					CMSdkQudaoHelp.charge(PhoneTool.getActivity(), data,
							pMenu.getCommand(),
							pMenu);
				}
			} else if (CustommizeVersionUtil.getSDKPlatform(
					"cmsdk_ty", PhoneTool.getActivity())) {
				CMInterface CMSdkTongyongHelp = (CMInterface) getSDKHELPER(SDKConstants.TAG_CMSDK_TONGYONG);
				if (CMSdkTongyongHelp != null) {
					CMSdkTongyongHelp.charge(PhoneTool.getActivity(), data,
							pMenu.getCommand(),
							pMenu);
				}
			}
			break;

		case ChargeMenu.FLAG_HUAWEI: // 华为支付

			if (CustommizeVersionUtil.getSDKPlatform("HuaWei",
					PhoneTool.getActivity())) {
				HuaWeiPayInterface HuaweiPayHelp = (HuaWeiPayInterface) getSDKHELPER(SDKConstants.TAG_HUAWEI);
				if (HuaweiPayHelp != null) {
					HuaweiPayHelp.pay(PhoneTool.getActivity(),
							pMenu, data);
				}
			}

			break;
		case ChargeMenu.FLAG_WIFI:
			if (CustommizeVersionUtil.getSDKPlatform("WiFiSdk",
					PhoneTool.getActivity())) {
				WiFiSdkInterface WiFiSdkHelp = (WiFiSdkInterface) getSDKHELPER(SDKConstants.TAG_WIFISDK);
				if (WiFiSdkHelp != null) {
					WiFiSdkHelp.charge(pContext, pMenu, data);
				}
			}
			break;
		default:
			break;
		}
		LogWawa.i("wawa sdkutil...charge() 快充充值方法结束..........");
	}

	/**
	 * The YSDK forward is gated on its platform key. The UnionPay and ipayNow helpers receive
	 * every result whenever their classes are present, with the same three arguments unchanged.
	 */
	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (CustommizeVersionUtil.getSDKPlatform("YSDK",
				PhoneTool.getActivity())) {
			YsdkInterface ysdkHelp = (YsdkInterface) getSDKHELPER(SDKConstants.TAG_YSDK);
			if (ysdkHelp != null) {
				ysdkHelp.onActivityResult(requestCode, resultCode, data);
			}
		}
		//银联
		UnionPayInterface unionPayHelper = (UnionPayInterface) getSDKHELPER(SDKConstants.TAG_UNIONPAY);
		if (unionPayHelper != null) {
				unionPayHelper.onActivityResult(requestCode, resultCode, data);
		}
		
		//融合支付
		ipayNowInterface ipayNow = (ipayNowInterface) getSDKHELPER(SDKConstants.TAG_IPAYNOW);
		if (ipayNow != null) {
				ipayNow.onActivityResult(requestCode, resultCode, data);
		}
	}

	// 第三方登录SDK相关的在这里添加函数
	/**
	 * 第三方登录sdk
	 * 
	 * @param Mcontext
	 */
	public static void loginSdk(Activity Mcontext) {
		// Uses an else-if chain, so at most one login runs. The priority is cmsdk_ty, MeiZu,
		// HuaWei, WeixinLogin, YSDK, 360SDKnew1.5.0, XiaoMi. If none is enabled, the method
		// returns without doing anything.
		if (CustommizeVersionUtil.getSDKPlatform("cmsdk_ty",Mcontext)) {//基地登录
			CMInterface CMSdkTongyongHelp = (CMInterface) getSDKHELPER(SDKConstants.TAG_CMSDK_TONGYONG);
			if (CMSdkTongyongHelp != null) {
				// For the cmsdk_ty platform, login is performed by calling initApp with an empty
				// string.
				CMSdkTongyongHelp.initApp(PhoneTool.getActivity(),"");
				
			}	
		}
		
		else if (CustommizeVersionUtil.getSDKPlatform("MeiZu",
				PhoneTool.getActivity())) {//魅族
			
			MeiZuInterface meizuhelper = (MeiZuInterface) getSDKHELPER(SDKConstants.TAG_MEIZU);
			
			if (meizuhelper != null)
			{
				meizuhelper.login(PhoneTool.getActivity());
			}
			
		} else if (CustommizeVersionUtil.getSDKPlatform("HuaWei",
				PhoneTool.getActivity())) {

			HuaWeiPayInterface huaweiPaySdk = (HuaWeiPayInterface) getSDKHELPER(SDKConstants.TAG_HUAWEI);
			if (huaweiPaySdk != null) {
				huaweiPaySdk.login(PhoneTool.getActivity());
			}

		} else if (CustommizeVersionUtil.getSDKPlatform("WeixinLogin",
				PhoneTool.getActivity())) {
			WeiXinLoginInterface wxLoginHelper = (WeiXinLoginInterface) getSDKHELPER(SDKConstants.TAG_WEIXINLOGIN);
			if (wxLoginHelper != null) {
				// After a recorded failure, the next login uses loginSq once and then clears the
				// flag. Later calls go back to login() until something sets the flag again. If
				// loginSq throws, the flag stays set.
				if (PhoneTool.isWxLoginFailed) {
					wxLoginHelper.loginSq();
					PhoneTool.isWxLoginFailed = false;
				} else {
					wxLoginHelper.login();
				}
			}
		}
		else if(CustommizeVersionUtil.getSDKPlatform("YSDK",PhoneTool.getActivity()))
		{
			YsdkInterface ysdkHelp = (YsdkInterface)getSDKHELPER(SDKConstants.TAG_YSDK);
			if(ysdkHelp != null)
			{
				// The stored YSDK preference decides between the QQ and the Wx login path on each
				// call.
				if(PhoneTool.getYSDKIsQQLogin())
				{
					ysdkHelp.loginforQQ();
				}
				else {
					ysdkHelp.loginforWx();
				}
			}
		}
		else if (CustommizeVersionUtil.getSDKPlatform("360SDKnew1.5.0",PhoneTool.getActivity()))
		{
			QH360PayNewInterface qh360Help = (QH360PayNewInterface)getSDKHELPER(SDKConstants.TAG_360NEW);
			
			if (null != qh360Help)
			{
				qh360Help.qh360Login(PhoneTool.getActivity());
			}
		}
		else if(CustommizeVersionUtil.getSDKPlatform("XiaoMi", PhoneTool.getActivity())){
			XiaoMiInterface xiaomihelper = (XiaoMiInterface) getSDKHELPER(SDKConstants.TAG_XIAOMI);
			if(xiaomihelper != null){
				xiaomihelper.login();
			}
		}
	}

	/**
	 * 空实现
	 * 
	 * @param Mcontext
	 */

	public static void loginSdkSwitch(Activity Mcontext) {
	}

	/**
	 * 第三方退出游戏sdk 作用：添加后可以在游戏的退出过程中调用sdk的退出
	 * 
	 * @param pContext
	 */
	public static void exit(Activity pContext) {
		// Only the first matching platform exits, in the order cmsdk_ty, cmsdk_qd, DKSingle, UCdj.
		// The final else also runs when a platform matched but its helper class was missing only
		// in the sense that no branch matched at all. When no platform key matches, the local
		// session is logged out instead.
		if (CustommizeVersionUtil.getSDKPlatform("cmsdk_ty",
				pContext)) {
			CMInterface CMSdkTongyongHelp = (CMInterface) getSDKHELPER(SDKConstants.TAG_CMSDK_TONGYONG);
			if (CMSdkTongyongHelp != null) {
				CMSdkTongyongHelp.exitGame(pContext);
				
			}	
		} else if (CustommizeVersionUtil.getSDKPlatform("cmsdk_qd",
				pContext)) {
			CMInterface qudao = (CMInterface) getSDKHELPER(SDKConstants.TAG_CMSDK_QUDAO);
			if (qudao != null) {
				qudao.exitGame(PhoneTool.getActivity());
			}
		} else if (CustommizeVersionUtil.getSDKPlatform("DKSingle",
				PhoneTool.getActivity())) {
			DKSingleInterface dksingle = (DKSingleInterface) getSDKHELPER(SDKConstants.TAG_DKSINGLE);
			if (dksingle != null) {
				dksingle.exitGame(PhoneTool.getActivity());
			}
		} else if (CustommizeVersionUtil.getSDKPlatform("UCdj",
				PhoneTool.getActivity())) {
			UcDjInterface ucdj = (UcDjInterface) getSDKHELPER(SDKConstants.TAG_UCDJ);
			if(ucdj != null)
			{
				ucdj.exit();
			}
		}
		else{
			
	            // This fallback runs only when no exit platform is enabled. An enabled platform
	            // whose helper is null gets neither its exit call nor this logout.
	            LoginUtil.logoutLocal();
	            
		}

	}
	/**
	 * Chooses the create overload from the runtime type of menu. Any other type, including a null
	 * menu (instanceof is false for null), returns null, so callers must check the result.
	 */
	public static ChargeRequestLXMoneyEntity genChargeRequestLXMoneyEntity( String orderID, Object menu, String signData,int resultCode, String result)
    {
		ChargeRequestLXMoneyEntity entity=null;
		if (menu instanceof ChargeMenuInfoEntity) {
			ChargeMenuInfoEntity chargeMenuInfoEntity=(ChargeMenuInfoEntity) menu;
			entity=ChargeRequestLXMoneyEntity.create(orderID, chargeMenuInfoEntity, signData, resultCode, result);
		}else if (menu instanceof ChargeFastMenuInfoEntity) {
			ChargeFastMenuInfoEntity chargeFastMenuInfoEntity=(ChargeFastMenuInfoEntity) menu;
			entity=ChargeRequestLXMoneyEntity.create(orderID, chargeFastMenuInfoEntity, signData, resultCode, result);
		}
		return entity;
    }
	
	

	/**
	 * Lifecycle forwarder. Each platform is checked on its own, so several enabled platforms all
	 * receive the event. The checks and calls use PhoneTool.getActivity(), not Mcontext.
	 */
	public static void onResume(Activity Mcontext) {
		if (CustommizeVersionUtil.getSDKPlatform("HuaWei", PhoneTool.getActivity())) 
		{
			HuaWeiPayInterface huaweiPay = (HuaWeiPayInterface) getSDKHELPER(SDKConstants.TAG_HUAWEI);
			if(huaweiPay != null)
			{
				huaweiPay.HWOnResume(PhoneTool.getActivity());
			}
		}
		if (CustommizeVersionUtil.getSDKPlatform("DKSingle",
				PhoneTool.getActivity())) {//单机sdk 
			DKSingleInterface DKSingleHelper = (DKSingleInterface) getSDKHELPER(SDKConstants.TAG_DKSINGLE);
			if (DKSingleHelper != null) {
				DKSingleHelper.dkOnResume(PhoneTool.getActivity());
			}
		}
		if (CustommizeVersionUtil.getSDKPlatform("MeiZu", PhoneTool.getActivity())) 
		{
			MeiZuInterface MeiZuhelper = (MeiZuInterface) getSDKHELPER(SDKConstants.TAG_MEIZU);
			if(MeiZuhelper != null)
			{
				MeiZuhelper.onReSume();
			}
		}
		if (CustommizeVersionUtil.getSDKPlatform("YSDK",
				PhoneTool.getActivity())) {
			YsdkInterface ysdkHelp = (YsdkInterface) getSDKHELPER(SDKConstants.TAG_YSDK);
			if (ysdkHelp != null) {
				ysdkHelp.onResume(PhoneTool.getActivity());
			}
		}
		
	}

	public static void onPause(Activity Mcontext) {
		if (CustommizeVersionUtil.getSDKPlatform("HuaWei", PhoneTool.getActivity())) 
		{
			HuaWeiPayInterface huaweiPay = (HuaWeiPayInterface) getSDKHELPER(SDKConstants.TAG_HUAWEI);
			if(huaweiPay != null)
			{
				huaweiPay.HWOnPause(PhoneTool.getActivity());
			}
		}
		// DKSingle gets two pause calls on the same helper instance, dkOnPause followed by
		// pinxuanOnpause.
		if (CustommizeVersionUtil.getSDKPlatform("DKSingle", PhoneTool.getActivity())) {//单机sdk
			DKSingleInterface DKSingleHelper = (DKSingleInterface) getSDKHELPER(SDKConstants.TAG_DKSINGLE);
			if (DKSingleHelper != null) {
				DKSingleHelper.dkOnPause(PhoneTool.getActivity());
			}
			if (DKSingleHelper != null) {
				DKSingleHelper.pinxuanOnpause(PhoneTool.getActivity());
			}
		}
		
		if (CustommizeVersionUtil.getSDKPlatform("MeiZu", PhoneTool.getActivity())) 
		{
			MeiZuInterface MeiZuhelper = (MeiZuInterface) getSDKHELPER(SDKConstants.TAG_MEIZU);
			if(MeiZuhelper != null)
			{
				MeiZuhelper.onPause();
			}
		}
		if (CustommizeVersionUtil.getSDKPlatform("YSDK",
				PhoneTool.getActivity())) {
			YsdkInterface ysdkHelp = (YsdkInterface) getSDKHELPER(SDKConstants.TAG_YSDK);
			if (ysdkHelp != null) {
				ysdkHelp.onPause(PhoneTool.getActivity());
			}
		}
		
	}

	/**
	 * Only YSDK is forwarded onStop, and it takes no Activity parameter, so
	 * PhoneTool.getActivity() supplies one.
	 */
	public static void onStop() {
		if (CustommizeVersionUtil.getSDKPlatform("YSDK",
				PhoneTool.getActivity())) {
			YsdkInterface ysdkHelp = (YsdkInterface) getSDKHELPER(SDKConstants.TAG_YSDK);
			if (ysdkHelp != null) {
				ysdkHelp.onStop(PhoneTool.getActivity());
			}
		}
	}
	
	/**
	 * Only HuaWei and MeiZu receive the destroy event here. DKSingle and YSDK, which get resume
	 * and pause, are not forwarded this one.
	 */
	public static void OnDestroy(Activity Mcontext) {
		if (CustommizeVersionUtil.getSDKPlatform("HuaWei", PhoneTool.getActivity())) 
		{
			HuaWeiPayInterface huaweiPay = (HuaWeiPayInterface) getSDKHELPER(SDKConstants.TAG_HUAWEI);
			if(huaweiPay != null)
			{
				huaweiPay.HWOnDestory(PhoneTool.getActivity());
			}
		}
		
		if (CustommizeVersionUtil.getSDKPlatform("MeiZu", PhoneTool.getActivity())) 
		{
			MeiZuInterface MeiZuhelper = (MeiZuInterface) getSDKHELPER(SDKConstants.TAG_MEIZU);
			if(MeiZuhelper != null)
			{
				MeiZuhelper.onDestroy();
			}
		}
	}

	public static void onRestart(Activity pContext) {
		if (CustommizeVersionUtil.getSDKPlatform("YSDK",
				PhoneTool.getActivity())) {
			YsdkInterface ysdkHelp = (YsdkInterface) getSDKHELPER(SDKConstants.TAG_YSDK);
			if (ysdkHelp != null) {
				// The restart call hands the helper the pContext argument, while the platform
				// check uses PhoneTool.getActivity().
				ysdkHelp.onRestart(pContext);
			}
		}
	}

	public static void onNewIntent(Intent intent) {
		LogWawa.i("wawa:onNewIntent....intent="+intent);
		if (CustommizeVersionUtil.getSDKPlatform("YSDK",
				PhoneTool.getActivity())) {
			YsdkInterface ysdkHelp = (YsdkInterface) getSDKHELPER(SDKConstants.TAG_YSDK);
			if (ysdkHelp != null) {
				ysdkHelp.onNewIntent(intent);
			}
		}
	}
	/**
	 * getSimOperator returns the SIM's MCC+MNC as a string, and it can be empty when no SIM is
	 * ready. For example, "46002" yields true, while "" or any code outside the three listed
	 * yields false. Requires PhoneTool.getActivity() to be non-null.
	 */
	public static boolean isYDOperator() {
		// SIM卡运营商代码(MCC+MNC)
		TelephonyManager tm = (TelephonyManager) PhoneTool.getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String SimOperator = tm.getSimOperator();
		System.out.println("移动运营商代码：" + SimOperator);
		// 中国移动
		return SimOperator != null && !SimOperator.equals("")
				&& (SimOperator.equals("46000")|| SimOperator.equals("46002")||SimOperator.equals("46007"));
	}
	
	/**
	 * @description 中国联通验证
	 * @return
	 */

	public static boolean isLTOperator() {
		// SIM卡运营商代码(MCC+MNC)
		TelephonyManager tm = (TelephonyManager) PhoneTool.getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Same lookup as isYDOperator, but true only for the single code "46001".
		String SimOperator = tm.getSimOperator();
		System.out.println("移动运营商代码：" + SimOperator);
		// 中国联通
		return SimOperator != null && !SimOperator.equals("")
				&& SimOperator.equals("46001");
	}
	
	/**
	 * @description 中国电信验证
	 * @return
	 */
	public static boolean isDXOperator() {
		// SIM卡运营商代码(MCC+MNC)
		TelephonyManager tm = (TelephonyManager) PhoneTool.getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Same lookup, true for either of the two listed codes, for example "20404".
		String SimOperator = tm.getSimOperator();
		System.out.println("移动运营商代码：" + SimOperator);
		// 中国电信
		return SimOperator != null && !SimOperator.equals("")
				&& (SimOperator.equals("46003") || SimOperator.equals("20404"));
	}
	
	/**
	 * 【友盟】统计用户点击事件
	 * 
	 * @param eventKey
	 */
	public static void sendUmengEvent(String eventKey) {
		
		// None of the analytics senders check a platform key. Each one builds a fresh helper and
		// sends only if the helper class is present in the build.
		UmengAndroidInterface umAndroidSdk = (UmengAndroidInterface) getSDKHELPER(SDKConstants.TAG_UMANDROID);
		if (umAndroidSdk != null) {
			umAndroidSdk.sendUmengEvent(eventKey);
			System.out.println("umeng send in " + eventKey);
		}
		// This line prints whether or not the helper existed, so seeing it does not mean an event
		// was sent.
		System.out.println("umeng send in 22222");

	}

	public static void sendUmengevent2(String eventKey, String eventValue){
		UmengAndroidInterface umAndroidSdk = (UmengAndroidInterface) getSDKHELPER(SDKConstants.TAG_UMANDROID);
		if (umAndroidSdk != null) {
			umAndroidSdk.sendUmengEvent2(eventKey, eventValue);
			System.out.println("umeng send in " + eventKey);
		}
		System.out.println("umeng send in 22222");
	}
	public static void sendUmengEventBuy(String item, String amount, String price)
	{
		System.out.println("call sendUmengEventBuy");
		// Forwards the three purchase strings unchanged. The success message only means the helper
		// accepted the call.
		UmengAndroidInterface umAndroidSdk = (UmengAndroidInterface) getSDKHELPER(SDKConstants.TAG_UMANDROID);
		if (umAndroidSdk != null) {
			umAndroidSdk.sendUmengEventBuy(item, amount, price);
		    System.out.println("umeng sendUmengEventBuy success ");
		}
	}
	/**
	 * All seven strings are passed through unchanged, in this order, to the helper's
	 * sendUmengEventPay.
	 */
	public static void sendUmengEventPay(String eventType, String cash, String source, String coin, String item, String amount, String price){
		UmengAndroidInterface umAndroidSdk = (UmengAndroidInterface) getSDKHELPER(SDKConstants.TAG_UMANDROID);
		if (umAndroidSdk != null) {
			umAndroidSdk.sendUmengEventPay(eventType, cash, source, coin, item, amount, price);
		    System.out.println("umeng sendUmengEventPay success ");
		}
	}

	public static void sendUmengEventWithString(String eventKey,String eventInfo)
    {
		UmengAndroidInterface umAndroidSdk = (UmengAndroidInterface) getSDKHELPER(SDKConstants.TAG_UMANDROID);
		if (umAndroidSdk != null) {
			umAndroidSdk.sendUmengEventWithString(eventKey,eventInfo);
		}
    }

	/**
	 * jsonInfo is forwarded as a raw string. No parsing or validation happens in this method.
	 */
	public static void sendUmengEventWithJson(String eventKey,String jsonInfo)
    {
		UmengAndroidInterface umAndroidSdk = (UmengAndroidInterface) getSDKHELPER(SDKConstants.TAG_UMANDROID);
		if (umAndroidSdk != null) {
			umAndroidSdk.sendUmengEventWithJson(eventKey,jsonInfo);
		}
	}

	public static void sendUmengErrorReport(String errorString)
    {
 		// Like the other senders, it reports nothing back, so a missing helper drops the error
 		// string without notice.
 		UmengAndroidInterface umAndroidSdk = (UmengAndroidInterface) getSDKHELPER(SDKConstants.TAG_UMANDROID);
		if (umAndroidSdk != null) {
			umAndroidSdk.sendUmengErrorReport(errorString);
		}
    }
	
}
