package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

import app.paytm.PaytmCallback;

/**
 * Stand-in for the Paytm payment SDK's service (the SDK isn't served, and payments are not
 * rebuilt). It opens no payment page and answers unpaid: each transaction ends with STATUS
 * TXN_FAILURE, unless a test has called {@link #payNextOrder()} first. The response of a finished
 * transaction, paid or not, goes to onTransactionSuccess, whose caller tells them apart by STATUS.
 */
public class PaytmPGService {

    private static PaytmPGService service;
    private static boolean nextOrderPaid;

    private PaytmOrder order;

    public static synchronized PaytmPGService getProductionService() {
        if (service == null) {
            service = new PaytmPGService();
        }
        return service;
    }

    /** For tests only: the next transaction ends paid (STATUS TXN_SUCCESS). */
    public static synchronized void payNextOrder() {
        nextOrderPaid = true;
    }

    /** The client certificate is not used by the stand-in. */
    public synchronized void initialize(PaytmOrder order, Object certificate) {
        this.order = order;
    }

    public synchronized void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllChecksumResponseParamsToPG,
                                                     PaytmCallback callback) {
        HashMap<String, String> params = order.getRequestParamMap();
        boolean paid = nextOrderPaid;
        nextOrderPaid = false;
        Bundle response = new Bundle();
        response.putString("ORDERID", params.get("ORDER_ID"));
        response.putString("TXNAMOUNT", params.get("TXN_AMOUNT"));
        response.putString("STATUS", paid ? "TXN_SUCCESS" : "TXN_FAILURE");
        response.putString("RESPMSG", paid ? "Txn Success" : "Txn Failure");
        callback.onTransactionSuccess(response);
    }
}
