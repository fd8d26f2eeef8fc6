/*
 * A forum read from JSON, with its id, name and categories.
 */
package com.uservoice.uservoicesdk.bean;

import java.util.List;

public class Forum extends BaseModel {
    public static final Creator<Forum> CREATOR = creator(Forum.class);

    private int id;
    private String name;
    /**
     * Has no default, so it stays null when the JSON lacks the key.
     */
    private List<Topic.Category> categories;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Topic.Category> getCategories() {
        return categories;
    }
}
