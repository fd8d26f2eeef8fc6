/*
 * Callback contract for receiving an android.os.Message.
 */
package com.teltario.collage.util;

import android.os.Message;

public interface MessageHandler {
	public void handleMessage(Message msg);
}
