/*
 * The fixture starts a content server on a free port and routes JVM HTTP through it as a proxy. It
 * then discards any earlier vendor, installs the billing service and builds a new vendor, and
 * teardown undoes these steps. Tests start asynchronous vendor calls whose callbacks store their
 * bundles or results in mResults under a key, "list" or "purchase". waitFor polls for that key
 * while idling the main looper, then removes it.
 */
package com.teltario.lib.cv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.google.gson.Gson;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.purchase.result.PMIabPurchaseResult;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The rules under the content jobs, through ContentVendor as the store uses it, against the content
 * server stand-in (stubs/contentserver) reached through the app's test-server switch and the JVM
 * proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentVendorTest {
    private ContentServer mServer;
    private ContentVendor mVendor;
    /**
     * Results are removed as they are read, so each wait on a key needs a new callback.
     */
    private final Map<String, Object> mResults = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        mServer = new ContentServer(new File("stubs/contentserver/data"), 0).start();
        // With the proxy set to the local server, requests for the vendor's remote URLs are
        // answered from the data directory.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
        // Creates the test path directory, so the vendor finds it whatever test ran before.
        new File(Constants.TEST.PATH_TEST).mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // A vendor left by an earlier test was built for another run; the next one reads the switch.
        ContentVendor.getInstance(app, "PhotoCollage").deinit();
        // The billing service is installed before the vendor is built.
        InAppBillingServiceStandIn.install(app);
        // This four-argument form builds the vendor; the two-argument call above only fetches the
        // existing one.
        mVendor = ContentVendor.getInstance(app, "PhotoCollage", "YOUR_BASE64_PUBLIC_KEY", null);
    }

    @After
    public void tearDown() {
        mVendor.deinit();
        mServer.stop();
        // Clearing the proxy keeps later tests from routing HTTP to the stopped server's port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void listLeavesOutSetsRestrictedInTheRegion() throws Exception {
        // With the country code "cn" saved, only the two listed sets are expected, in this order.
        CVUtils.saveCountryCode("cn", RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("st_free_cats", "st_free_birds"), ids(getStickerList()));
    }

    @Test
    public void listReachesTheListenersRegisteredForItsType() throws Exception {
        // The listener is registered for "sticker" and getList gets no callback, so the list must
        // arrive through the registered listener.
        mVendor.registerVendorListner("sticker", vendorCallback());
        mVendor.getList("sticker", null, true);
        ArrayList<ContentDataItem> items = ((Bundle) waitFor("list")).getParcelableArrayList("KEY_ITEMS_DATA");
        assertTrue(ids(items).contains("st_free_cats"));
    }

    @Test
    public void limitedFreeSetIsNotGivenWithoutThePurchaseServer() throws Exception {
        // The item is priced, with a limited-free window starting at 0.
        ContentDataItem item = new Gson().fromJson(
                "{\"id\":\"st_free_for_now\",\"price\":true,\"limited_free\":[0,4102444800000]}", ContentDataItem.class);
        // Waits until checkIabState reports true before purchasing.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mVendor.checkIabState();
            }
        });
        // A plain activity is enough to host the purchase call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mVendor.purchaseItem(activity, item, new ContentVendor.OnPurchaseFinaishedListener() {
            @Override
            public void onPurchaseFinished(ContentDataItem item, PMIabPurchaseResult result) {
                mResults.put("purchase", result);
            }
        }, 1, "");
        PMIabPurchaseResult purchase = (PMIabPurchaseResult) waitFor("purchase");
        // The purchase comes back with this error code, and the item stays unpurchased.
        assertEquals(3586, purchase.mError.mErrorCode);
        assertFalse(item.getIsPurchase());
    }

    /**
     * Unlike the registered-listener test, the callback is passed directly to getList.
     */
    private ArrayList<ContentDataItem> getStickerList() throws Exception {
        mVendor.getList("sticker", vendorCallback(), true);
        return ((Bundle) waitFor("list")).getParcelableArrayList("KEY_ITEMS_DATA");
    }

    private static ArrayList<String> ids(ArrayList<ContentDataItem> items) {
        ArrayList<String> ids = new ArrayList<>();
        for (ContentDataItem item : items) {
            ids.add(item.getID());
        }
        return ids;
    }

    private Object waitFor(final String key) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mResults.containsKey(key);
            }
        });
        return mResults.remove(key);
    }

    /**
     * Calls done every 20 ms, idling the main looper between calls so posted callbacks run, and
     * fails after 15 s.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Only onUpdateContentList records anything, so a list that fails shows up as a timeout in
     * waitFor rather than as an error.
     */
    private ContentVendor.OnVendorCallback vendorCallback() {
        return new ContentVendor.OnVendorCallback() {
            public void onUpdateContentList(Bundle data) {
                mResults.put("list", data);
            }

            public void onErrorOfList(Bundle data) {
            }

            public void onUpdateThumbnail(ContentDataItem item) {
            }

            public void onUpdatePreview(ContentDataItem item) {
            }

            public void onUpdateSample(ContentDataItem item, int index) {
            }

            public void onUpdateIndexFinish() {
            }

            public void onUpdateBanner(ContentDataBanner bannner) {
            }

            public void onErrorOfThumbnail(ContentDataItem item, Bundle data) {
            }

            public void onErrorOfBanner(ContentDataBanner bannner, Bundle data) {
            }

            public void onErrorOfPreview(ContentDataItem item, Bundle data) {
            }

            public void onErrorOfSample(ContentDataItem item, Bundle data, int index) {
            }
        };
    }
}
