package com.uservoice.uservoicesdk.event;

/**
 * Posted on the default EventBus when the user's account changes; the forum reloads its list.
 */
public class UserLogin {
}
