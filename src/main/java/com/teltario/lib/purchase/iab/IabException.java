package com.teltario.lib.purchase.iab;

/**
 * Thrown by IabHelper when a billing call fails; carries the IabResult.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult result) {
        super(result.getMessage());
        mResult = result;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabResult getResult() {
        return mResult;
    }
}
