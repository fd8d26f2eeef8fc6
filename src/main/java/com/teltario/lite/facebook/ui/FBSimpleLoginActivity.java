package com.teltario.lite.facebook.ui;

/**
 * The login screen of the Facebook SDK, used when the official Facebook app is not installed.
 * It is FBLoginActivity under the name Facebook.loginBySDK starts.
 */
public class FBSimpleLoginActivity extends FBLoginActivity {
}
