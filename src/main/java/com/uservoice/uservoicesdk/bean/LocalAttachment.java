/*
 * A file to send with a ticket; all three values are set once in the constructor and never change.
 */
package com.uservoice.uservoicesdk.bean;

/**
 * A file sent with a ticket, its content in Base64.
 */
public class LocalAttachment {
    private final String fileName;
    private final String contentType;
    private final String data;

    public LocalAttachment(String fileName, String contentType, String data) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.data = data;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public String getData() {
        return data;
    }
}
