package com.paytm.pgsdk;

import java.util.HashMap;

/**
 * Stand-in for the Paytm payment SDK's PaytmOrder (the SDK isn't served here): the parameters of
 * one transaction, as the store's server signed them.
 */
public class PaytmOrder {

    private final HashMap<String, String> requestParamMap;

    public PaytmOrder(HashMap<String, String> requestParamMap) {
        this.requestParamMap = requestParamMap;
    }

    public HashMap<String, String> getRequestParamMap() {
        return requestParamMap;
    }
}
