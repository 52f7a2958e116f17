/*
 * Sends SMS through Android's SmsManager and reports the radio's send result to an optional
 * listener. Each send registers a new BroadcastReceiver on the activity for a fixed action string.
 * It then wraps an Intent with that action in a broadcast PendingIntent and passes it as the sent
 * intent; the receiver reads the result code when the system fires it. sendSmsMessage sends plain
 * text. sendSmsMessage1 sends the text's ISO-8859-1 bytes as a data message to port 0. getSms_bin
 * Base64-decodes a byte array.
 */
package com.ww.platform.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class SmsSendManager {
    private static final String TAG = "Charge SmsSendManager:";
    /**
     * The receivers match on this action string alone, so any receiver registered under it matches
     * each send-result broadcast.
     */
    private static final String SMS_SEND_ACTIOIN = "SMS_SEND_ACTIOIN";

    /**
     * 发送短信
     * 
     * @Title: sendSmsMessage
     * @param destinationAddress
     * @param scAddress
     * @param text
     * @param listener
     * @return void
     */
    public static void sendSmsMessage(String destinationAddress,
            String scAddress, String text,
            final onSmsSendResultListener listener) {
        LogWawa.i(TAG + "----发送短信----sendSmsMessage" + "-----------------------"
                + " destinationAddress=" + destinationAddress + "text=" + text);
        // 注册发送短信结果的广播接收器
        IntentFilter sendFilter = new IntentFilter(SMS_SEND_ACTIOIN);
        PhoneTool.getActivity().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // The result code is the one SmsManager attaches when it fires the sent
                    // PendingIntent. RESULT_OK means the message left the device; any other code,
                    // such as a radio error, leads to onFailed.
                    switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        LogWawa.i(TAG + "----发送短信成功---------------------------");
                        if (listener != null) {
                            listener.onSucceed();
                        }
                        break;
                    default:
                        LogWawa.i(TAG + "----发送短信失败---------------------------"
                                + "getResultCode()=" + getResultCode());
                        if (listener != null) {
                            listener.onFailed();
                        }
                        break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                    LogWawa.i(TAG + "----发送短信---------------------------"
                            + e.getMessage());
                }
            }
        }, sendFilter);
        // The request code is the current time in milliseconds cut to an int, which may be
        // negative. It keeps PendingIntents from different milliseconds distinct; two sends in the
        // same millisecond share one PendingIntent, which FLAG_UPDATE_CURRENT updates.
        int uniqueId = (int) (System.currentTimeMillis());
        PendingIntent sentIntent = PendingIntent.getBroadcast(
                PhoneTool.getContext(), uniqueId, new Intent(
                        SMS_SEND_ACTIOIN), PendingIntent.FLAG_UPDATE_CURRENT);
        // A null delivery intent means no delivery report is requested; only the sent result is
        // observed.
        PendingIntent deliveryIntent = null;

        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(destinationAddress, scAddress, text,
                sentIntent, deliveryIntent);
    }

    /**
     * 发送短信1
     * 
     * @Title: sendSmsMessage1
     * @param destinationAddress
     * @param scAddress
     * @param text
     * @param listener
     * @return void
     */
    public static void sendSmsMessage1(String destinationAddress,
            String scAddress, String text,
            final onSmsSendResultListener listener) {
        LogWawa.i(TAG + "----发送短信----sendSmsMessage" + "-----------------------"
                + " destinationAddress=" + destinationAddress + "text=" + text);
        // 注册发送短信结果的广播接收器
        IntentFilter sendFilter = new IntentFilter(SMS_SEND_ACTIOIN);
        PhoneTool.getActivity().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        LogWawa.i(TAG + "----发送短信成功---------------------------");
                        if (listener != null) {
                            listener.onSucceed();
                        }
                        break;
                    default:
                        LogWawa.i(TAG + "----发送短信失败---------------------------"
                                + "getResultCode()=" + getResultCode());
                        if (listener != null) {
                            listener.onFailed();
                        }
                        break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                    LogWawa.i(TAG + "----发送短信---------------------------"
                            + e.getMessage());
                }
            }
        }, sendFilter);
        int uniqueId = (int) (System.currentTimeMillis());
        PendingIntent sentIntent = PendingIntent.getBroadcast(
                PhoneTool.getContext(), uniqueId, new Intent(
                        SMS_SEND_ACTIOIN), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent deliveryIntent = null;
        // Port 0 is the destination port passed to sendDataMessage.
        short port = 0;
        SmsManager smsManager = SmsManager.getDefault();
        try {
            LogWawa.i("smsdata:字节=" + text.getBytes() + ",字节iso8859-1"
                    + text.getBytes("ISO-8859-1") + "转车源码="
                    + Base64.encode(text.getBytes(), Base64.DEFAULT)
                    + "另一种解码编码方式"
                    + Base64.encode(text.getBytes("ISO-8859-1"), Base64.DEFAULT)
                    + "decode解码："
                    + Base64.decode(Base64.encode(text.getBytes("ISO-8859-1"),
                            Base64.DEFAULT), Base64.DEFAULT));
            // Encoding to Base64 and decoding straight back yields the same bytes, so the payload
            // equals text.getBytes("ISO-8859-1"). Characters outside Latin-1 are replaced by '?'
            // during that conversion.
            smsManager.sendDataMessage(destinationAddress, scAddress, port,
                    Base64.decode(Base64.encode(text.getBytes("ISO-8859-1"),
                            Base64.DEFAULT), Base64.DEFAULT), sentIntent,
                    deliveryIntent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 将短信命令转成data的类型
     * 
     * @Title: getSms_bin
     * @param m_sms_bin
     * @return byte[]
     */
    public static byte[] getSms_bin(byte[] m_sms_bin) {

        byte sms_bin[] = null;

        // A null input returns null. Otherwise the bytes are decoded as Base64; for example, the
        // bytes of "QUJD" become the bytes of "ABC". Malformed Base64 makes Android's decoder
        // throw IllegalArgumentException.
        if (m_sms_bin != null) {
            LogWawa.i("smsdata:转换后的字节是：" + Base64.decode(m_sms_bin, Base64.DEFAULT));
            sms_bin = Base64.decode(m_sms_bin, Base64.DEFAULT);
        }

        return sms_bin;

    }

    /**
     * Receives one call per matching send-result broadcast: onSucceed for RESULT_OK, onFailed for
     * anything else.
     */
    public interface onSmsSendResultListener {
        void onSucceed();

        void onFailed();
    }

}
