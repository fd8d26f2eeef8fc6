// Stand-in for the Facebook Android SDK 4.x (com.facebook.CallbackManager). Nothing here starts a
// Facebook screen, so no activity result is ever the SDK's own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
