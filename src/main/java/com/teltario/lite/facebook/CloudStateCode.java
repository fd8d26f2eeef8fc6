/*
 * Defines integer result codes for login, service and engine states, split into success values,
 * ERROR codes and EXCEPTION codes, with each of the two failure groups pairing its codes with
 * message strings in a nested MSG class. getCodeMsg turns a code into its message through a switch
 * over those constants, and returns a fixed fallback text for any code it does not list.
 */
package com.teltario.lite.facebook;

/**
 * No instance state; every member is static and can be used without creating an object.
 */
public class CloudStateCode {

    /**
     * The success codes have no case in getCodeMsg, so passing either one returns
     * CODE_NOT_DEF_MSG.
     */
    public static final int OK_REQUEST_SUCCESS = 1;
    public static final int OK_REQUEST_ALL = 2;

    /**
     * Zero also has no case in getCodeMsg and yields CODE_NOT_DEF_MSG.
     */
    public static final int CODE_NOT_DEF = 0;

    /**
     * Error codes sit in three blocks of nearby values, and each must stay distinct from every
     * other code used in getCodeMsg, because duplicate case labels in a switch fail to compile.
     */
    public static class ERROR {

        public static final int PERMISSION_DENY = 57601;
        public static final int LOGIN_CANCEL = 57602;
        public static final int LOGIN_FAIL = 57603;
        public static final int LOGIN_ALREADY = 57604;
        public static final int LOGIN_ACCOUNT_ERROR = 57605;

        public static final int SERVICE_NOT_BIND = 57345;
        public static final int NETWORK_NOT_CONNECTION = 57346;
        public static final int ENGINE_NOT_LOGIN = 57347;
        public static final int ENGINE_NOT_SUPPORT = 57348;

        public static final int ENGINE_TOKEN_EXPIRED = 57617;
        public static final int ENGINE_PASSWORD_CHANGED = 57618;
        public static final int ENGINE_UNAUTHORIZATION = 57619;
        public static final int ENGINE_OTHER = 57631;

        /**
         * MSG is an inner (non-static) class, but its fields are compile-time String constants,
         * which Java allows, and callers read them through the class name without any instance.
         */
        public class MSG {
            public static final String PERMISSION_DENY = "PermissionDeny";
            public static final String ENGINE_TOKEN_EXPIRED = "Token need expire, please login again.";
            public static final String ENGINE_PASSWORD_CHANGED = "Account password had been changed, please login again";
            public static final String ENGINE_UNAUTHORIZATION = "Token is illegal, please login again";
            public static final String ENGINE_OTHER = "EngineOther";
            public static final String LOGIN_FAIL = "LoginFAIL";
            public static final String LOGIN_CANCEL = "LoginCancel";
            public static final String LOGIN_ALREADY = "This source is already login";
            public static final String SERVICE_NOT_BIND = "SocialNetwork service is not been bound!";
            public static final String NETWORK_NOT_CONNECTION = "Device network is not connected!";
            public static final String ENGINE_NOT_LOGIN = "Engine has not been login!";
            public static final String ENGINE_NOT_SUPPORT = "Engine is not support!";
        }
    }

    /**
     * These codes run from 60929 to 60932, above every ERROR code.
     */
    public static class EXCEPTION {

        public static final int DATA_CONVERT = 60929;
        public static final int DATA_TRANSIT = 60930;
        public static final int DATA_NULL = 60931;
        public static final int ACCOUNT_UNAVIABLE = 60932;

        public class MSG {
            public static final String DATA_CONVERT = "DataConvertException";
            public static final String DATA_TRANSIT = "DataTransitException";
            public static final String DATA_NULL = "NullPointException";
            public static final String ACCOUNT_UNAVIABLE = "AccountWrapExecption";
        }

    }

    /**
     * Returned for any code without a case, so the text alone cannot tell an unknown code apart
     * from 0.
     */
    public static final String CODE_NOT_DEF_MSG = "Code Not Found!";

    /**
     * Matches the code exactly, so the order of cases has no effect: getCodeMsg(57617) returns the
     * token-expired text, while getCodeMsg(2) reaches default.
     */
    public static String getCodeMsg(int code) {

        switch (code) {
            case ERROR.PERMISSION_DENY:
                return ERROR.MSG.PERMISSION_DENY;
            case ERROR.ENGINE_PASSWORD_CHANGED:
                return ERROR.MSG.ENGINE_PASSWORD_CHANGED;
            case ERROR.ENGINE_TOKEN_EXPIRED:
                return ERROR.MSG.ENGINE_TOKEN_EXPIRED;
            case ERROR.ENGINE_UNAUTHORIZATION:
                return ERROR.MSG.ENGINE_UNAUTHORIZATION;
            case ERROR.ENGINE_OTHER:
                return ERROR.MSG.ENGINE_OTHER;
            case ERROR.LOGIN_FAIL:
                return ERROR.MSG.LOGIN_FAIL;
            case ERROR.LOGIN_CANCEL:
                return ERROR.MSG.LOGIN_CANCEL;
            case ERROR.LOGIN_ALREADY:
                return ERROR.MSG.LOGIN_ALREADY;
            case ERROR.SERVICE_NOT_BIND:
                return ERROR.MSG.SERVICE_NOT_BIND;
            case ERROR.NETWORK_NOT_CONNECTION:
                return ERROR.MSG.NETWORK_NOT_CONNECTION;
            case ERROR.ENGINE_NOT_LOGIN:
                return ERROR.MSG.ENGINE_NOT_LOGIN;
            case ERROR.ENGINE_NOT_SUPPORT:
                return ERROR.MSG.ENGINE_NOT_SUPPORT;

            case EXCEPTION.DATA_CONVERT:
                return EXCEPTION.MSG.DATA_CONVERT;
            case EXCEPTION.DATA_TRANSIT:
                return EXCEPTION.MSG.DATA_TRANSIT;
            case EXCEPTION.DATA_NULL:
                return EXCEPTION.MSG.DATA_NULL;

            default:
                return CODE_NOT_DEF_MSG;
        }
    }

}
