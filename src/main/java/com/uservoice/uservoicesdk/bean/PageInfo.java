/*
 * Paging data sent with a list: the page number, its size and the total count, read from JSON keys
 * of the same names.
 */
package com.uservoice.uservoicesdk.bean;

public class PageInfo extends BaseModel {
    public static final Creator<PageInfo> CREATOR = creator(PageInfo.class);

    private int page;
    private int per_page;
    private int total_records;

    public int getPage() {
        return page;
    }

    public int getPer_page() {
        return per_page;
    }

    public int getTotal_records() {
        return total_records;
    }
}
