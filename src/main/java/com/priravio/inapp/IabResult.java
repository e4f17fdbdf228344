package com.priravio.inapp;

/**
 * The outcome of an in-app billing operation: a response code (0 is success) and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }
    public String getMessage() { return mMessage; }
    /**
     * Only 0 succeeds; every other code, negative ones too, is a failure.
     */
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + mResponse + " " + mMessage; }
}
