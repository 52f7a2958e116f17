/*
 * Turns JSON strings from the charge flow into entity objects. getChargeMenuInfo reads three
 * scalar fields and then walks a set of parallel JSON arrays by index up to "count", building one
 * list per key. getChargeFastMenuInfo reads one flat object. Both methods return null when any
 * JSONException is thrown. The class is reached through a lazily created singleton that also holds
 * a list for the OnChargeMenuListener callbacks, which deliver each parsed result together with
 * its orderID.
 */
package com.ww.platform.utils;

import com.ww.charge.entity.ChargeCMLogonParamEntity;
import com.ww.charge.entity.ChargeFastMenuInfoEntity;
import com.ww.charge.entity.ChargeMenuInfoEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 计费菜单
 */
public class ChargeManager {
	/**
	 * Created on the first getInstance call and reused for every later call.
	 */
	private static ChargeManager mInstance;
	private List<OnChargeMenuListener> mListenerList = new ArrayList<OnChargeMenuListener>();
	
	private ChargeManager() {
	}
	
	/**
	 * Hands every caller the same instance, building it only when none exists yet.
	 */
	public static ChargeManager getInstance() {
		if (mInstance == null) {
			mInstance = new ChargeManager();
		}
		return mInstance;
	}
	
	/**
	 * The input must hold int keys selItem, menuId and count, plus 21 arrays that each have at
	 * least count entries. For count=2, index 0 and index 1 are read from every array. If "name"
	 * had only one entry, getString(1) would throw JSONException and the method would return null
	 * rather than a partial menu.
	 */
	public ChargeMenuInfoEntity getChargeMenuInfo(String orderID,
			String jsonString) {
		LogWawa.i("Charge: jsonString" + jsonString + "orderID" + orderID);
		ChargeMenuInfoEntity chargeMenuInfoEntity = new ChargeMenuInfoEntity();
		try {
			JSONObject jsonParser = new JSONObject(jsonString);
			chargeMenuInfoEntity.setSelItem(jsonParser.getInt("selItem"));
			chargeMenuInfoEntity.setMenuId(jsonParser.getInt("menuId"));
			chargeMenuInfoEntity.setCount(jsonParser.getInt("count"));
			// These lists stay parallel: index i in every list describes the same menu item,
			// because each loop pass appends exactly one value to each list.
			List<Integer> itemId = new ArrayList<Integer>();
			List<String> name = new ArrayList<String>();
			List<Integer> hot = new ArrayList<Integer>();
			List<Integer> cashType = new ArrayList<Integer>();
			List<Integer> chargeType = new ArrayList<Integer>();
			List<Integer> toUser = new ArrayList<Integer>();
			List<String> chargeCmd = new ArrayList<String>();
			List<String> menuData = new ArrayList<String>();
			List<Integer> menuFlag = new ArrayList<Integer>();
			List<Integer> money = new ArrayList<Integer>();
			List<Integer> sp = new ArrayList<Integer>();
			List<Integer> spServiceID = new ArrayList<Integer>();
			List<Integer> cash = new ArrayList<Integer>();
			List<Integer> donateCash = new ArrayList<Integer>();
			List<String> menuKey = new ArrayList<String>();
			List<String> description1 = new ArrayList<String>();
			List<String> description2 = new ArrayList<String>();
			List<String> description3 = new ArrayList<String>();
			List<Integer> confirm = new ArrayList<Integer>();
			List<Integer> smsType = new ArrayList<Integer>();
			List<String> smsOrder = new ArrayList<String>();
			// The bound comes from count, not from the array lengths. With count=0 every list
			// stays empty, and array entries past count are ignored.
			for (int i = 0; i < chargeMenuInfoEntity.getCount(); i++) {
				int jitemId = jsonParser.getJSONArray("itemId").getInt(i);
				LogWawa.i("Charge jitemId=" + jitemId);
				itemId.add(jitemId);
				String jname = jsonParser.getJSONArray("name").getString(i);
				LogWawa.i("Charge jname=" + jname);
				name.add(jname);
				int jhot = jsonParser.getJSONArray("hot").getInt(i);
				LogWawa.i("Charge jhot=" + jhot);
				hot.add(jhot);
				int jcashType = jsonParser.getJSONArray("cashType").getInt(i);
				LogWawa.i("Charge jcashType=" + jcashType);
				cashType.add(jcashType);
				int jchargeType = jsonParser.getJSONArray("chargeType").getInt(
						i);
				LogWawa.i("Charge jchargeType=" + jchargeType);
				chargeType.add(jchargeType);
				int jtoUser = jsonParser.getJSONArray("toUser").getInt(i);
				LogWawa.i("Charge jtoUser=" + jtoUser);
				toUser.add(jtoUser);
				String jchargeCmd = jsonParser.getJSONArray("chargeCmd")
						.getString(i);
				LogWawa.i("Charge jchargeCmd=" + jchargeCmd);
				chargeCmd.add(jchargeCmd);
				String jmenuData = jsonParser.getJSONArray("menuData")
						.getString(i);
				LogWawa.i("Charge jmenuData=" + jmenuData);
				menuData.add(jmenuData);
				int jmenuFlag = jsonParser.getJSONArray("menuFlag").getInt(i);
				LogWawa.i("Charge jmenuFlag=" + jmenuFlag);
				menuFlag.add(jmenuFlag);
				int jmoney = jsonParser.getJSONArray("money").getInt(i);
				LogWawa.i("Charge jmoney=" + jmoney);
				money.add(jmoney);
				int jsp = jsonParser.getJSONArray("sp").getInt(i);
				LogWawa.i("Charge jsp=" + jsp);
				sp.add(jsp);
				int jspServiceID = jsonParser.getJSONArray("spServiceID")
						.getInt(i);
				LogWawa.i("Charge jspServiceID=" + jspServiceID);
				spServiceID.add(jspServiceID);
				int jcash = jsonParser.getJSONArray("cash").getInt(i);
				LogWawa.i("Charge jcash=" + jcash);
				cash.add(jcash);
				int jdonateCash = jsonParser.getJSONArray("donateCash").getInt(
						i);
				LogWawa.i("Charge jdonateCash=" + jdonateCash);
				donateCash.add(jdonateCash);
				String jmenuKey = jsonParser.getJSONArray("menuKey").getString(
						i);
				LogWawa.i("Charge jmenuKey=" + jmenuKey);
				menuKey.add(jmenuKey);
				String jdescription1 = jsonParser
						.getJSONArray("description1").getString(i);
				LogWawa.i("jdescription1=" + jdescription1);
				description1.add(jdescription1);
				String jdescription2 = jsonParser
						.getJSONArray("description2").getString(i);
				LogWawa.i("Charge jdescription2=" + jdescription2);
				description2.add(jdescription2);
				String jdescription3 = jsonParser
						.getJSONArray("description3").getString(i);
				LogWawa.i("Charge jdescription3=" + jdescription3);
				description3.add(jdescription3);
				int jconfirm = jsonParser.getJSONArray("confirm").getInt(i);
				LogWawa.i("Charge jconfirm=" + jconfirm);
				confirm.add(jconfirm);

				// smsType is read as a string so that an empty value can map to 0. Any other value
				// goes through Integer.parseInt. A non-numeric value throws NumberFormatException,
				// which the JSONException handler below does not catch, so it reaches the caller.
				int jsmsType;
				if(jsonParser.getJSONArray("smsType").getString(i).equals("")){
					jsmsType = 0;
				}else{
					jsmsType = Integer.parseInt(jsonParser.getJSONArray("smsType").getString(i));
				}
				LogWawa.i("Charge jsmsType=" + jsmsType);
				smsType.add(jsmsType);
				String jsmsOrder = jsonParser
						.getJSONArray("smsOrder").getString(i);
				LogWawa.i("Charge jsmsOrder=" + jsmsOrder);
				smsOrder.add(jsmsOrder);
			}
			// The lists are attached only after the loop finishes, so a failure part way through
			// never leaves some lists on the entity.
			chargeMenuInfoEntity.setItemId(itemId);
			chargeMenuInfoEntity.setName(name);
			chargeMenuInfoEntity.setHot(hot);
			chargeMenuInfoEntity.setCashType(cashType);
			chargeMenuInfoEntity.setChargeType(chargeType);
			chargeMenuInfoEntity.setToUser(toUser);
			chargeMenuInfoEntity.setChargeCmd(chargeCmd);
			chargeMenuInfoEntity.setMenuData(menuData);
			chargeMenuInfoEntity.setMenuFlag(menuFlag);
			chargeMenuInfoEntity.setMoney(money);
			chargeMenuInfoEntity.setSp(sp);
			chargeMenuInfoEntity.setSpServiceID(spServiceID);
			chargeMenuInfoEntity.setCash(cash);
			chargeMenuInfoEntity.setDonateCash(donateCash);
			chargeMenuInfoEntity.setMenuKey(menuKey);
			chargeMenuInfoEntity.setDescription1(description1);
			chargeMenuInfoEntity.setDescription2(description2);
			chargeMenuInfoEntity.setDescription3(description3);
			chargeMenuInfoEntity.setConfirm(confirm);
			chargeMenuInfoEntity.setSmsType(smsType);
			chargeMenuInfoEntity.setSmsOrder(smsOrder);
			LogWawa.i("chargemenuinfo = " + chargeMenuInfoEntity.toString());
			LogWawa.i("chargeMenuInfoEntity=" + chargeMenuInfoEntity);
		} catch (JSONException ex) {
			LogWawa.i("Charge: JSONException ex" + ex.getMessage());
			chargeMenuInfoEntity = null;
		}
		return chargeMenuInfoEntity;
	}
	
	/**
	 * Reads a single flat object; every key is required. Note that spServiceID is read as a string
	 * here, while the menu version reads it as an int array. Any missing or mistyped key makes the
	 * method return null.
	 */
	public ChargeFastMenuInfoEntity getChargeFastMenuInfo(String orderID,
			String jsonString) {
		ChargeFastMenuInfoEntity chargeFastMenuInfoEntity = null;
		try {
			// The entity is created inside the try block so that the catch can reset it to null
			// and discard fields that were already set.
			chargeFastMenuInfoEntity = new ChargeFastMenuInfoEntity();
			JSONObject jsonParser = new JSONObject(jsonString);
			chargeFastMenuInfoEntity.setFlag(jsonParser.getInt("flag"));
			chargeFastMenuInfoEntity.setSendTo(jsonParser.getString("sendTo"));
			chargeFastMenuInfoEntity
					.setCommand(jsonParser.getString("command"));
			chargeFastMenuInfoEntity.setDescription(jsonParser
					.getString("description"));
			chargeFastMenuInfoEntity.setMidURL(jsonParser.getString("midURL"));
			chargeFastMenuInfoEntity.setSpServiceID(jsonParser.getString("spServiceID"));
			chargeFastMenuInfoEntity.setTips(jsonParser.getString("tips"));
			chargeFastMenuInfoEntity.setMoney(jsonParser.getInt("money"));
			chargeFastMenuInfoEntity
					.setLoopTimes(jsonParser.getInt("loopTimes"));
			chargeFastMenuInfoEntity.setFortune(jsonParser.getInt("fortune"));
			chargeFastMenuInfoEntity.setMenuID(jsonParser.getInt("menuID"));
			chargeFastMenuInfoEntity.setMoneyType(jsonParser
					.getInt("moneyType"));
			chargeFastMenuInfoEntity.setMenuName(jsonParser
					.getString("menuName"));
			chargeFastMenuInfoEntity.setServiceCode(jsonParser
					.getInt("serviceCode"));
			chargeFastMenuInfoEntity.setDepFromAct(jsonParser
					.getInt("depFromAct"));
			chargeFastMenuInfoEntity.setConfirm(jsonParser.getInt("confirm"));
			chargeFastMenuInfoEntity.setDescription3(jsonParser.getString("description3"));
			chargeFastMenuInfoEntity.setMoneyFen(jsonParser.getInt("moneyFen"));
			chargeFastMenuInfoEntity.setSmsType(jsonParser.getInt("smsType"));
			chargeFastMenuInfoEntity.setSmsOrder(jsonParser.getString("smsOrder"));
			LogWawa.i("chargefastmenuinfo=" + chargeFastMenuInfoEntity.toString());
		} catch (JSONException e) {
			chargeFastMenuInfoEntity = null;
		}
		return chargeFastMenuInfoEntity;
	}
	/**
	 * Callbacks for the three kinds of parsed charge data, each keyed by the orderID of the
	 * request it answers.
	 */
	public interface OnChargeMenuListener {
		void onChargeMenuInfo(String orderID,
				ChargeMenuInfoEntity chargeMenuInfoEntity);

		void onChargeFastMenuInfo(String orderID,
				ChargeFastMenuInfoEntity fastMenuInfoEntity);

		void onChargeCMLogonParam(String orderID,
				ChargeCMLogonParamEntity chargeCMLogonParamEntity);
	}

}
