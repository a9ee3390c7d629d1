/*
 * Pairs a response code with a message and appends the code when it is not 0; for example, new
 * IabResult(-1005, "User canceled.") gives "User canceled. (response: -1005)". isSuccess holds
 * only for 0.
 */
package com.obterex.sdk.payment.googleiab;

/**
 * Outcome of an IabHelper operation: a Play billing response code (0 is success) or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = response == IabHelper.BILLING_RESPONSE_RESULT_OK ? message : message + " (response: " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
