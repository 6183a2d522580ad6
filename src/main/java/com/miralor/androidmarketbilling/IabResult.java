package com.miralor.androidmarketbilling;

/**
 * The outcome of a billing operation: a billing service response code, or one of IabHelper's own
 * negative codes, with a message for the logs.
 */
public class IabResult {

    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    /**
     * Only code 0 is success; every other code, the helper's negative ones included, is a failure.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
