/*
 * Checks how the charge layer turns the JSON menus that Lua sends into entities, how it answers
 * Lua when a menu does not parse, and what the serialized payment report holds. In MENU the arrays
 * run in parallel and selItem picks index 1; FAST_MENU describes one item. The report test builds
 * each entity through ChargeManager, passes it to SdkUtil.genChargeRequestLXMoneyEntity, and reads
 * the serialized string back as JSON.
 */
package com.wawagame.qmgd.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obreno.wawapak.sdk.util.SdkUtil;
import com.ww.charge.entity.ChargeFastMenuInfoEntity;
import com.ww.charge.entity.ChargeMenuInfoEntity;
import com.ww.charge.entity.ChargeRequestLXMoneyEntity;
import com.ww.platform.utils.ChargeManager;
import com.ww.platform.utils.ChargeUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

public class ChargeTest extends GameHost {
    /** a two-item menu as the game's Lua sends it; item 1 is selected */
    static final String MENU = "{selItem:1,menuId:7,count:2,itemId:[11,12],name:['60 coins','200 coins'],hot:[0,1],"
            + "cashType:[3,5],chargeType:[54,54],toUser:[0,0],chargeCmd:['c1','c2'],menuData:['d1','d2'],menuFlag:[0,0],"
            + "money:[600,1999],sp:[8,9],spServiceID:[80,90],cash:[60,200],donateCash:[0,20],menuKey:['k1','k2'],"
            + "description1:['a1','a2'],description2:['b1','b2'],description3:['e1','e2'],confirm:[0,1],smsType:['','2'],"
            + "smsOrder:['o1','o2']}";
    /**
     * spServiceID is the text '12.345'; the report test expects it split at the dot into sp 12 and
     * spServiceID 345.
     */
    static final String FAST_MENU = "{flag:54,sendTo:'s',command:'cmd',description:'d',midURL:'u',spServiceID:'12.345',"
            + "tips:'t',money:6,loopTimes:1,fortune:60,menuID:3,moneyType:4,menuName:'60 coins',serviceCode:5,"
            + "depFromAct:0,confirm:1,description3:'e',moneyFen:600,smsType:0,smsOrder:'o'}";

    @Test
    public void menusParseIntoParallelLists() {
        ChargeMenuInfoEntity menu = ChargeManager.getInstance().getChargeMenuInfo("order1", MENU);
        assertEquals(1, menu.getSelItem());
        assertEquals(Arrays.asList(11, 12), menu.getItemId());
        assertEquals(Arrays.asList("60 coins", "200 coins"), menu.getName());
        assertEquals(Arrays.asList(600, 1999), menu.getMoney());
        // Item 0's empty smsType text comes back as 0, and '2' comes back as the number 2.
        assertEquals(Arrays.asList(0, 2), menu.getSmsType());
        assertEquals(Arrays.asList("o1", "o2"), menu.getSmsOrder());

        ChargeFastMenuInfoEntity fast = ChargeManager.getInstance().getChargeFastMenuInfo("order2", FAST_MENU);
        assertEquals(6, fast.getMoney());
        assertEquals(600, fast.getMoneyFen());
        assertEquals("60 coins", fast.getMenuName());
        // Dropping the tips key makes the fast-menu parse return null instead of an entity.
        assertNull(ChargeManager.getInstance().getChargeFastMenuInfo("order2", FAST_MENU.replace("tips:'t',", "")));
    }

    @Test
    public void aMenuThatDoesNotParseIsAnsweredAtOnce() {
        launch();
        // The answer for a callback id is code;chargeType;message. A menu without its hot array is
        // answered synchronously, since lua(21) is read with no looper run.
        ChargeUtils.charge(21, "order1", MENU.replace("hot:[0,1],", ""), 54, "order1,SIGN,1700000000");
        assertEquals("1;54;menu error", lua(21));
        // An empty fast menu is refused the same way, and the answer echoes the chargeType 13
        // passed in.
        ChargeUtils.fastCharge(22, "order2", "{}", 13, "x");
        assertEquals("1;13;menu error", lua(22));
    }

    @Test
    public void chargeReportCarriesTheMenuAndTheResult() throws Exception {
        ChargeMenuInfoEntity menu = ChargeManager.getInstance().getChargeMenuInfo("order1", MENU);
        JSONObject report = new JSONObject(ChargeUtils.serializeChargeRequestLXMoneyEntity(SdkUtil.genChargeRequestLXMoneyEntity(
                "order1", menu, "sig", ChargeRequestLXMoneyEntity.RESULT.FAILED, "CANCEL")));
        // Selected item 1 costs 1999 fen. The report keeps 1999 as moneyFen and the whole-yuan
        // part, 1999 / 100 = 19, as money. sp, spServiceID and moneyType come from index 1 of sp,
        // spServiceID and cashType.
        assertEquals(19, report.getInt("money"));
        assertEquals(1999, report.getInt("moneyFen"));
        assertEquals(9, report.getInt("sp"));
        assertEquals(90, report.getInt("spServiceID"));
        assertEquals(5, report.getInt("moneyType"));
        // parameter1 carries the item's chargeType, and signedData carries the order id. A FAILED
        // result gives type 24, with the message CANCEL in strPram2.
        assertEquals(54, report.getInt("parameter1"));
        assertEquals("order1", report.getString("signedData"));
        assertEquals(24, report.getInt("type"));
        assertEquals("CANCEL", report.getString("strPram2"));

        ChargeFastMenuInfoEntity fast = ChargeManager.getInstance().getChargeFastMenuInfo("order2", FAST_MENU);
        report = new JSONObject(ChargeUtils.serializeChargeRequestLXMoneyEntity(SdkUtil.genChargeRequestLXMoneyEntity(
                "order2", fast, "", ChargeRequestLXMoneyEntity.RESULT.SUCCEED, "SUCCESS")));
        assertEquals(6, report.getInt("money"));
        assertEquals(600, report.getInt("moneyFen"));
        assertEquals(12, report.getInt("sp"));
        assertEquals(345, report.getInt("spServiceID"));
        assertEquals(4, report.getInt("moneyType"));
        // For this SUCCEED result, strPram2 stays empty even though SUCCESS was passed in.
        assertEquals("", report.getString("strPram2"));

        // A plain string given in place of a menu entity serializes to the empty string.
        assertEquals("", ChargeUtils.serializeChargeRequestLXMoneyEntity(SdkUtil.genChargeRequestLXMoneyEntity(
                "order3", "not a menu", "", 0, "")));
    }
}
