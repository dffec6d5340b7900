/*
 * Turns one order JSON record into display-ready fields. The total is sale amount plus tax, the
 * pay method becomes a label, and four UTC timestamps are reformatted to minute precision by
 * timeFormat. Payment and shipping status are not read directly; they are inferred from whether
 * the paid and ship timestamps parsed.
 */
package co.bramelio.cart.order;

import co.bramelio.Consts;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONObject;

public class Order {
    private int poID;
    private String poNo;
    private Integer price;
    private String remittanceNo;
    private String remittance;
    private String payMethod;
    private int pmID;
    private String createTime;
    private String paidTime;
    private String deadline;
    private String shipTime;
    private JSONObject src;

    private String receiver;
    private String receiverPhone;
    private String receiverAddr;

    public Order(JSONObject obj) {
        src = obj;
        poID = obj.optInt("poID");
        poNo = (obj.isNull("poNo")) ? null : obj.optString("poNo");

        // Missing amounts count as 0, e.g. sales 450 and tax 50 give 500; the result is never
        // null.
        price = obj.optInt("salesAmount") + obj.optInt("taxAmount");

        remittanceNo = (obj.isNull("remittance_no")) ? null : obj.optString("remittance_no");

        remittance = (obj.isNull("remittance")) ? null : obj.optString("remittance");

        receiver = (obj.isNull("receiver")) ? null : obj.optString("receiver");
        receiverAddr = (obj.isNull("receiverAddr")) ? null : obj.optString("receiverAddr");
        receiverPhone = (!obj.isNull("receiverPhone")) ? obj.optString("receiverPhone") : null;

        // 5:ATM;2:credit card
        pmID = obj.optInt("pmID", -1);
        // Any pmID other than these two constants, including -1 when absent, leaves payMethod
        // null.
        if (pmID == Consts.PAY_METHOD_ATM) {
            payMethod = "ATM匯款";
        } else if (pmID == Consts.PAY_METHOD_CREDITCARD) {
            payMethod = "信用卡付款";
        }
        createTime = timeFormat(obj.optString("createTime"));
        paidTime = timeFormat(obj.optString("paidTime"));
        deadline = timeFormat(obj.optString("deadline_time"));
        shipTime = timeFormat(obj.optString("shipTime"));
    }

    /**
     * Parses the UTC pattern with milliseconds and a literal Z, then formats in the device's
     * default zone as year/month/day hour:minute. A missing field arrives as an empty string and
     * fails the parse. A timestamp without the milliseconds part fails too. Every such failure is
     * swallowed and yields null.
     */
    String timeFormat(String in) {
        String s = null;
        if (in != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                s = (new SimpleDateFormat("yyyy/MM/dd HH:mm")).format(sdf.parse(in));
            } catch (Exception e) {
            }
        }

        return s;
    }

    public int getPoID() {
        return poID;
    }

    public int getPmID() {
        return pmID;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getPoNo() {
        return poNo;
    }

    public Integer getPrice() {
        return price;
    }

    public String getRemittanceNo() {
        return remittanceNo;
    }

    public String getRemittance() {
        return remittance;
    }

    /**
     * True only when paidTime parsed, so a malformed paid time reads as unpaid.
     */
    public boolean isPaid() {
        return paidTime != null;
    }

    /**
     * Same rule for shipTime: null means not shipped.
     */
    public boolean isGot() {
        return shipTime != null;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public String getPaidTime() {
        return paidTime;
    }

    public String getDeadline() {
        return deadline;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getReceiverPhone() {
        return receiverPhone;
    }

    public String getReceiverAddr() {
        return receiverAddr;
    }
}
