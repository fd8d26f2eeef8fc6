package com.teltario.lite.facebook.exception;

/** A failed Graph API call: an ERROR_CODE and the server's (or a localized) message. */
public class CloudException extends Exception {
    private int code;
    private String message;

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
