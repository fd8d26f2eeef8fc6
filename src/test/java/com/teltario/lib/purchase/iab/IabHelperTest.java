/*
 * Checks that the billing helper reports an owned purchase only when the purchase's signature
 * verifies against the public key the helper was built with. The test makes a fresh RSA key pair,
 * signs one purchase record and pairs a second record with a signature this key never made. Both
 * records are served through an anonymous InAppBillingServiceStandIn subclass that Robolectric
 * binds in place of the store. Setup runs through the main looper, so the looper must be idled
 * before queryInventory is called. A second helper given a key string that is not the pair's
 * public key then sees no owned SKUs.
 */
package com.teltario.lib.purchase.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * An owned purchase counts only when the store's signature of it checks out against the app's
 * key. The billing service here is set to "paid" by the test itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IabHelperTest {

    @Test
    public void ownedPurchasesNeedAValidSignature() throws Exception {
        // A new key pair on each run means that only signatures made in this test can verify.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String good = "{\"orderId\":\"o1\",\"productId\":\"st_paid_dogs\"}";
        String forged = "{\"orderId\":\"o2\",\"productId\":\"st_paid_cats\"}";
        // Only the good record's bytes are signed, so the forged record has no valid signature
        // under this key.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(good.getBytes());
        final ArrayList<String> data = new ArrayList<>(Arrays.asList(good, forged));
        // The data and signature lists are parallel: index 0 holds the good record with its real
        // signature, and index 1 holds the forged record with an unrelated string. NO_WRAP keeps
        // the Base64 on one line.
        final ArrayList<String> signatures = new ArrayList<>(Arrays.asList(
                Base64.encodeToString(signer.sign(), Base64.NO_WRAP), "Zm9yZ2Vk"));

        Application app = RuntimeEnvironment.getApplication();
        // Registering the store's bind intent sends the helper's bindService call to the service
        // object below, under the component name the test gives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(InAppBillingServiceStandIn.ACTION_BIND).setPackage(InAppBillingServiceStandIn.STORE_PACKAGE),
                new ComponentName(InAppBillingServiceStandIn.STORE_PACKAGE, "Paid"),
                new InAppBillingServiceStandIn() {
                    @Override
                    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                        // Starting from the base bundle keeps its other keys, and only the two
                        // lists the helper reads are replaced.
                        Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
                        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                        owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                        return owned;
                    }
                });

        // The helper gets the public key as Base64 of its encoded (X.509) form, so it can verify
        // the SHA1withRSA signatures made above.
        IabHelper helper = new IabHelper(app, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        helper.startSetup(null);
        // The service connection is delivered on the main looper, and mSetupDone only becomes true
        // after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.mSetupDone);
        // Only st_paid_dogs is expected because the forged entry fails verification and is
        // dropped.
        assertEquals(Collections.singletonList("st_paid_dogs"), helper.queryInventory(false, null).getAllOwnedSkus());

        // This key string cannot decode to the pair's key, so even the good record's signature
        // fails and the inventory is empty.
        IabHelper withoutKey = new IabHelper(app, "YOUR_BASE64_PUBLIC_KEY");
        withoutKey.startSetup(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(withoutKey.queryInventory(false, null).getAllOwnedSkus().isEmpty());
    }
}
