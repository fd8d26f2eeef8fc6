// Stand-in for the Facebook Messenger SDK (com.facebook.messenger.MessengerThreadParams): the thread
// that Messenger opened this app from.
package com.facebook.messenger;

public class MessengerThreadParams {
    public final String threadToken;
    public final String metadata;

    MessengerThreadParams(String threadToken, String metadata) {
        this.threadToken = threadToken;
        this.metadata = metadata;
    }
}
