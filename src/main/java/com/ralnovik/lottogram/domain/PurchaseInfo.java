/*
 * Purchase record stored in the database under short keys, holding the purchase id, time and
 * payment mode. isValid requires all three, and getSummary reports the mode and time only for a
 * valid record.
 */
package com.ralnovik.lottogram.domain;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
public class PurchaseInfo implements Serializable {

    private String purchaseId;
    private long purchaseTs;
    private PaymentMode paymentMode;

    @Exclude
    public boolean isValid(){
        // A zero or negative time, a missing mode or a missing id makes the record invalid.
        return purchaseTs > 0 && paymentMode != null && purchaseId != null;
    }

    /**
     * The payment mode and purchase time, or NO_PAYMENT when no valid purchase is recorded.
     */
    @Exclude
    public String getSummary() {
        // For example PAYPAL at time 1500 gives PAYPAL:1500, while a record with time 0 gives
        // NO_PAYMENT.
        return isValid() ? paymentMode + ":" + purchaseTs : PaymentMode.NO_PAYMENT.name();
    }

    @PropertyName("pm")
    public PaymentMode getPaymentMode() {
        return paymentMode;
    }

    @PropertyName("pid")
    public String getPurchaseId() {
        return purchaseId;
    }

    @PropertyName("p_ts")
    public long getPurchaseTs() {
        return purchaseTs;
    }

    @PropertyName("pm")
    public void setPaymentMode(PaymentMode paymentMode) {
        this.paymentMode = paymentMode;
    }

    @PropertyName("pid")
    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    @PropertyName("p_ts")
    public void setPurchaseTs(long purchaseTs) {
        this.purchaseTs = purchaseTs;
    }

    public enum PaymentMode {
        STRIPE, GOOGLE_PAY, PAYPAL, PAGSEGURO, INTER, BCASH,BOLETO_DIRECT,MERCADO_PAGO, MERCADO_PAGO_WEBVIEW, FREE_DEMO, NO_PAYMENT
    }
}
