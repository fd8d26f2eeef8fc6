/*
 * Delivers messages to a MessageHandler held only through a weak reference, so queued messages do
 * not keep the target alive. Once the target is collected, messages are dropped silently and
 * isCleared returns true.
 */
package com.teltario.collage.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler holds weak reference to MessageHandler
 *
 */
public final class WeakReferenceHandler extends Handler{

    public interface MessageHandler{
        void handleMessage(Message msg);
    }

    private final WeakReference<MessageHandler> mMessageHandler;

    @Override
    public void handleMessage(Message msg) {
        // Read once into a local so the target cannot be cleared between the null check and the
        // call.
        final MessageHandler messageHandler = mMessageHandler.get();
        if (messageHandler != null) {
            messageHandler.handleMessage(msg);
        }
    }

    public WeakReferenceHandler(MessageHandler messageHandler){
        mMessageHandler = new WeakReference<>(messageHandler);
    }

    /**
     * @return true if MessageHandler was cleared by GC
     */
    public boolean isCleared(){
        return null == mMessageHandler.get();
    }
}
