/*
 * Gives the Graph API error kinds the values of CloudStateCode.ERROR. A CloudException's code is
 * then the same kind of number that listeners receive as their error.
 */
package com.teltario.lite.facebook;

/** Codes a CloudException carries, from the Graph API's error text. */
public class ERROR_CODE {
    public static final int TOKEN_EXPIRED = CloudStateCode.ERROR.ENGINE_TOKEN_EXPIRED;
    public static final int PASSWORD_CHANGED = CloudStateCode.ERROR.ENGINE_PASSWORD_CHANGED;
    public static final int UNAUTHORIZATION = CloudStateCode.ERROR.ENGINE_UNAUTHORIZATION;
    public static final int PERMISSION_LESS = CloudStateCode.ERROR.PERMISSION_DENY;
    public static final int UNKNOW_ERROR = CloudStateCode.ERROR.ENGINE_OTHER;
}
