package com.uservoice.uservoicesdk.bean;

/**
 * An article's topic, or a suggestion's topic with its forum.
 */
public class Topic extends BaseModel {
    public static final Creator<Topic> CREATOR = creator(Topic.class);

    private int id;
    private String name;
    private Forum forum;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Forum getForum() {
        return forum;
    }

    /**
     * A forum's category; the spinner shows its name.
     */
    public static class Category extends BaseModel {
        public static final Creator<Category> CREATOR = creator(Category.class);

        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
