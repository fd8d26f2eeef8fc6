// Stand-in for the Facebook Messenger SDK (com.facebook.messenger.MessengerUtils): hands an image to
// the Messenger app (package com.facebook.orca) by plain intents, and reads the thread Messenger sent.
package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class MessengerUtils {
    public static final String PACKAGE_NAME = "com.facebook.orca";
    static final String EXTRA_THREAD_TOKEN = "com.facebook.orca.extra.THREAD_TOKEN";
    static final String EXTRA_METADATA = "com.facebook.orca.extra.METADATA";

    /** Sends the image to Messenger; without Messenger installed, opens its store page. */
    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(PACKAGE_NAME)
                .setType(params.mimeType)
                .putExtra(Intent.EXTRA_STREAM, params.uri)
                .putExtra(EXTRA_METADATA, params.metaData)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + PACKAGE_NAME)));
        }
    }

    /** Replies to the Messenger thread that started the activity: returns the image as its result. */
    public static void finishShareToMessenger(Activity activity, ShareToMessengerParams params) {
        Intent result = new Intent().setDataAndType(params.uri, params.mimeType)
                .putExtra(EXTRA_METADATA, params.metaData)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /** Null unless the intent came from a Messenger thread (it carries the thread token). */
    public static MessengerThreadParams getMessengerThreadParamsForIntent(Intent intent) {
        String token = intent.getStringExtra(EXTRA_THREAD_TOKEN);
        if (token == null) {
            return null;
        }
        return new MessengerThreadParams(token, intent.getStringExtra(EXTRA_METADATA));
    }
}
