package com.uservoice.uservoicesdk;

/**
 * The newer form of ConfigInterface; UserVoice.init takes either.
 */
public interface NewConfigInterface {
    int getTopicID();

    int getForumID();

    int getPrimaryColor();
}
