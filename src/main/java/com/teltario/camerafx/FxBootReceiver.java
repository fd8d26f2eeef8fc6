/*
 * Runs FxUtility.pushDefaultImages on a new thread whenever a broadcast reaches this receiver,
 * without checking the intent's action.
 */
package com.teltario.camerafx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.camerafx.utils.FxUtility;

public class FxBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("FxBootReceiver", "onReceive");
        // A plain thread keeps the work off the main thread that calls onReceive, which returns
        // right after starting it.
        Thread t = new Thread()
        {
            public void run()
            {
                FxUtility.pushDefaultImages(context);

            }
        };
        t.start();

    }

}
