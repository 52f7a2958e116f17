/*
 * Parses a JSON reply into a result code, a charge type, an order ID and a list of entries, each
 * made of a port, a command, an interval and a type. getSmsResultInfo reads the top-level fields,
 * then walks the comCount array and fills four lists in step. As a result, index i of port,
 * command, intervalTime and type always describes the same entry.
 */
package com.ww.charge.entity;

import com.ww.platform.utils.LogWawa;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsResultInfo {

    private int result;
    private int ChargeType;
    private String orderId;
    /**
     * Holds the length of the comCount array, not a number read from the JSON.
     */
    private int comCount;
    private List<String> port;
    private List<String> command;
    private List<Integer> intervalTime;
	private List<Integer> type;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getChargeType() {
        return ChargeType;
    }

    public void setChargeType(int chargeType) {
        ChargeType = chargeType;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getComCount() {
        return comCount;
    }

    public void setComCount(int comCount) {
        this.comCount = comCount;
    }

    public List<String> getPort() {
        return port;
    }

    public void setPort(List<String> port) {
        this.port = port;
    }

    public List<String> getCommand() {
        return command;
    }

    public void setCommand(List<String> command) {
        this.command = command;
    }

    public List<Integer> getIntervalTime() {
        return intervalTime;
    }

    public List<Integer> getType() {
        return type;
    }

    public void setType(List<Integer> type) {
        this.type = type;
    }

    public void setIntervalTime(List<Integer> intervalTime) {
        this.intervalTime = intervalTime;
    }

    @Override
    public String toString() {
        return "SmsResultInfo [result=" + result + ", ChargeType="
                + ChargeType + ", orderId=" + orderId + ", comCount="
                + comCount + ", port=" + port + ", command=" + command
                + ", intervalTime=" + intervalTime + ", type=" + type + "]";
    }
    
    
    /**
     * Returns a new instance and leaves the receiver's own fields untouched, so any instance can
     * act as the parser. On any exception, such as a missing key, a wrong value type or malformed
     * JSON, it returns null rather than a partly filled object.
     */
    public SmsResultInfo getSmsResultInfo(String smsjson) {
        SmsResultInfo info = null;
        try {
            info = new SmsResultInfo();
            JSONObject jsonParser = new JSONObject(smsjson);
            info.setResult(jsonParser.getInt("result"));
            info.setChargeType(jsonParser.getInt("chargeType"));
            info.setOrderId(jsonParser.getString("orderId"));
            JSONArray jsonCount = jsonParser.getJSONArray("comCount");
            // An empty array gives a count of 0, so the loop is skipped and all four lists are set
            // empty rather than left null.
            info.setComCount(jsonCount.length());
            List<String> port = new ArrayList<String>();
            List<String> command = new ArrayList<String>();
            List<Integer> intervalTime = new ArrayList<Integer>();
			List<Integer> type = new ArrayList<Integer>();
            for (int i = 0; i < info.getComCount(); i++) {
                // An element that is not a JSON object makes this cast throw ClassCastException,
                // which the catch below turns into a null return.
                JSONObject jobj = (JSONObject) jsonCount.get(i);
                port.add(jobj.getString("Port"));
                command.add(jobj.getString("Command"));
                intervalTime.add(jobj.getInt("intervalTime"));
                type.add(jobj.getInt("Type"));
            }
            // The lists are attached only after the loop ends, which it does only when every entry
            // has parsed.
            info.setPort(port);
            info.setCommand(command);
            info.setIntervalTime(intervalTime);
			info.setType(type);
            LogWawa.i("smsnew:smsinfo=" + info.toString());
            LogWawa.i("smsnew:smsinfo=" + info);
        } catch (Exception e) {
            e.printStackTrace();
            info = null;
        }
        return info;
    }
}
