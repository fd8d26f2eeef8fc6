package com.uservoice.uservoicesdk;

/**
 * What a host screen hands to UserVoice.init: the help topic, the feedback forum and the colour of
 * the portal's bars.
 */
public interface ConfigInterface {
    int getTopicID();

    int getForumID();

    int getPrimaryColor();
}
