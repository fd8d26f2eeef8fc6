package com.uservoice.uservoicesdk.event;

/**
 * Posted on the default EventBus when an idea has been posted; the forum reloads its list.
 */
public class PostComplete {
}
