/*
 * Checks the SMS sender against Robolectric's SMS manager, the parser for JSON SMS instructions,
 * and that the share calls leave their state alone when no share helper exists. A send result
 * arrives as the broadcast of the sent PendingIntent, which radioReports replays with a chosen
 * result code.
 */
package com.wawagame.qmgd.mz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.ww.charge.entity.SmsResultInfo;
import com.ww.platform.utils.SmsSendManager;
import com.ww.platform.utils.WeiXinUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessagingTest extends GameHost {

    /** what the radio reports for a sent message: the sent intent broadcast with its result code */
    private void radioReports(PendingIntent sent, int resultCode) {
        // Sending as an ordered broadcast lets the receiver read the code through getResultCode,
        // as it would from the radio. Idling delivers the broadcast before the listener is
        // checked.
        app.sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, resultCode, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records ok or failed for each callback, so a test can check that exactly one fired.
     */
    private static SmsSendManager.onSmsSendResultListener recorder(final List<String> results) {
        return new SmsSendManager.onSmsSendResultListener() {
            public void onSucceed() {
                results.add("ok");
            }

            public void onFailed() {
                results.add("failed");
            }
        };
    }

    @Test
    public void smsAreSentAndTheirResultReported() {
        launch();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        List<String> text = new ArrayList<String>();
        SmsSendManager.sendSmsMessage("10658", null, "BUY 60", recorder(text));
        assertEquals("10658", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("BUY 60", sms.getLastSentTextMessageParams().getText());
        radioReports(sms.getLastSentTextMessageParams().getSentIntent(), Activity.RESULT_OK);
        assertEquals(Arrays.asList("ok"), text);

        List<String> data = new ArrayList<String>();
        SmsSendManager.sendSmsMessage1("10659", null, "PAY\u00e9", recorder(data));
        ShadowSmsManager.DataMessageParams sent = sms.getLastSentDataMessageParams();
        assertEquals("10659", sent.getDestinationAddress());
        // The expected payload has one byte per character, so é becomes the single byte 0xe9
        // rather than a two-byte UTF-8 sequence.
        assertArrayEquals(new byte[]{'P', 'A', 'Y', (byte) 0xe9}, sent.getData());
        radioReports(sent.getSentIntent(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(Arrays.asList("failed"), data);
    }

    @Test
    public void smsInstructionsParse() {
        SmsResultInfo info = new SmsResultInfo().getSmsResultInfo("{result:0,chargeType:76,orderId:'o1',comCount:["
                + "{Port:'106',Command:'A1',intervalTime:5,Type:1},{Port:'107',Command:'A2',intervalTime:0,Type:2}]}");
        // Each comCount object becomes one entry in the parallel Port, Command, intervalTime and
        // Type lists, and the count is the array length.
        assertEquals(2, info.getComCount());
        assertEquals(Arrays.asList("106", "107"), info.getPort());
        assertEquals(Arrays.asList("A1", "A2"), info.getCommand());
        assertEquals(Arrays.asList(5, 0), info.getIntervalTime());
        assertEquals(Arrays.asList(1, 2), info.getType());
        // An instruction missing Command, intervalTime or Type makes the whole parse return null.
        assertNull(new SmsResultInfo().getSmsResultInfo("{result:0,chargeType:76,orderId:'o1',comCount:[{Port:'106'}]}"));
    }

    @Test
    public void wechatShareIsSkippedWithoutAShareHelper() {
        launch();
        WeiXinUtils.wxshareFuctionid = 5;
        WeiXinUtils.shareByPhotos("/sdcard/shot.png", "1", 9);
        WeiXinUtils.shareByUrl("0", "title", "desc", "http://127.0.0.1/", "http://127.0.0.1/p.png", 9);
        // Both calls pass function id 9, yet the stored id is still 5, so neither call stored its
        // id.
        assertEquals(5, WeiXinUtils.wxshareFuctionid);
    }
}
