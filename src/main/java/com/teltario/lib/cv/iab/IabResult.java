/*
 * Pairs a billing response code with a readable message; a code of 0 is success and any other code
 * failure.
 */
package com.teltario.lib.cv.iab;

public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null or blank message uses the code's description alone; otherwise the description is
        // appended in parentheses.
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        }
        else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public String getMessage() { return mMessage; }

    public boolean isSuccess() { return mResponse == 0; }

    public boolean isFailure() { return !isSuccess(); }

    public String toString() { return "IabResult: " + getMessage(); }
}
