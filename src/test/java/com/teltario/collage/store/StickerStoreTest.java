/*
 * Drives the sticker store screens end to end against a local ContentServer that serves
 * stubs/contentserver/data, with HTTP sent to it through the http.proxyHost and http.proxyPort
 * system properties. setUp resets the shared ContentVendor, installs the billing service class and
 * grants GET_ACCOUNTS. tearDown closes whichever activities were opened, deinits the vendor, stops
 * the server and clears the proxy properties. Tests reach the store through openStore() and a
 * set's page through openSetPage(). Because lists, images and downloads arrive asynchronously,
 * every check on them goes through waitFor(), which idles the main looper between polls.
 */
package com.teltario.collage.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.teltario.collage.R;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.Constants;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The sticker store as a new user opens it, against the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerStoreTest {
    private ContentServer mServer;
    /**
     * Every test here sets this, either through openStore() or directly, because tearDown closes
     * it without a null check.
     */
    private ActivityController<StickerStoreMainActivity> mStore;
    /**
     * Stays null unless openSetPage() ran, so tearDown closes the detail page only when there is
     * one.
     */
    private ActivityController<StickerStoreDetailPageActivity> mPage;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, which getPort() then reports for the proxy
        // setting.
        mServer = new ContentServer(new File("stubs/contentserver/data"), 0).start();
        // With the proxy pointed at the local server, the app's HTTP requests reach it whatever
        // host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
        new File(Constants.TEST.PATH_TEST).mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // A vendor left by an earlier test was built for another run; the next one reads the switch.
        ContentVendor.getInstance(app, "PhotoCollage").deinit();
        InAppBillingServiceStandIn.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void tearDown() {
        if (mPage != null) {
            // The page is taken down first, then the store that opened it, each through pause,
            // stop and destroy in order.
            mPage.pause().stop().destroy();
        }
        mStore.pause().stop().destroy();
        // Deinits the vendor this run built, so that the next test's setUp starts from a fresh
        // one.
        ContentVendorHelper.getInstance(RuntimeEnvironment.getApplication(), null).deinit();
        mServer.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void storeListsTheSetsFromTheServer() throws Exception {
        StickerStoreMainActivity store = openStore();
        GridView grid = (GridView) store.findViewById(R.id.sticker_gridview);
        // The server data holds three sets, and all of them appear in the grid.
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void freeSetDownloadsFromItsPageForTheStickerTab() throws Exception {
        final StickerStoreDetailPageActivity page = openSetPage("st_free_cats");
        // The item the store put into the intent gives the set's folder and zip paths used further
        // down.
        ContentDataItem cats = page.getIntent().getParcelableExtra("StickerDetailPageContentDataItem");
        final ImageView avatar = page.findViewById(R.id.iv_avatar);
        final ImageView preview = page.findViewById(R.id.iv_preview);
        // Waits until the first sample is shown and both the avatar and preview have loaded
        // images.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.iv_sample1).getVisibility() == View.VISIBLE
                        && avatar.getDrawable() != null && preview.getDrawable() != null;
            }
        });
        // The thumbnail keeps its shape; the description, and the preview below it, start on screen.
        Bitmap thumbnail = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        assertEquals(thumbnail.getWidth(), thumbnail.getHeight());
        // Runs main-looper work posted up to 100 ms ahead, so that delayed layout has placed the
        // preview before its position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        // The preview's top edge must lie above the bottom of the window, so it starts on screen.
        assertTrue(at[1] < page.getWindow().getDecorView().getHeight());
        page.findViewById(R.id.iv_sample1).performClick();
        Intent sample = shadowOf(page).getNextStartedActivity();
        assertEquals(SampleDetailActivity.class.getName(), sample.getComponent().getClassName());
        // The sample screen is handed a path to a file that already exists, not a URL.
        assertTrue(new File(sample.getStringExtra("sample_path")).isFile());

        page.findViewById(R.id.tv_free_download_btn).performClick();
        final File folder = new File(cats.getFileFolder());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The download is done when the set's folder holds exactly two entries, one of
                // them cat1.png.
                return folder.list() != null && folder.list().length == 2;
            }
        });
        assertTrue(new File(folder, "cat1.png").isFile());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls until the sticker-tab flag has been set and this call clears it, which
                // shows the download raised the flag.
                return Utils.clearUpdateStickerTabFlag(RuntimeEnvironment.getApplication());
            }
        });
        // The downloaded zip is removed once its contents are in the folder.
        assertFalse(new File(cats.getContentZip().getLocalZipPath()).exists());
    }

    @Test
    public void paidSetStaysUnboughtOnItsPage() throws Exception {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // The paid flow needs a Google account on the device, so one is added before the page
        // opens.
        shadowOf(accounts).addAccount(new Account("user@example.com", "com.google"));
        final StickerStoreDetailPageActivity page = openSetPage("st_paid_dogs");
        ContentDataItem dogs = page.getIntent().getParcelableExtra("StickerDetailPageContentDataItem");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The buy button is only pressed once the helper reports the billing state as
                // checked.
                return ContentVendorHelper.getInstance(page, null).checkIabState();
            }
        });
        page.findViewById(R.id.tv_download_btn).performClick();
        final String unpaid = page.getString(R.string.buy_failed_message);
        // The purchase is not completed, so the buy_failed_message toast is the expected outcome.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return unpaid.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // An unpaid set leaves no folder behind.
        assertFalse(new File(dogs.getFileFolder()).exists());
    }

    @Test
    public void bannersOpenTheirSetOrTheirPage() throws Exception {
        final StickerStoreMainActivity store = openStore();
        final View banners = store.findViewById(R.id.banner);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting for tag 1 means both banners, tagged 0 and 1, have been built.
                return banners.findViewWithTag(1) != null;
            }
        });
        // Banner 0 opens the detail page for st_free_cats, and banner 1 opens a web page whose URL
        // ends in the dogs page path.
        banners.findViewWithTag(0).performClick();
        Intent set = shadowOf(store).getNextStartedActivity();
        assertEquals(StickerStoreDetailPageActivity.class.getName(), set.getComponent().getClassName());
        assertEquals("st_free_cats", ((ContentDataItem) set.getParcelableExtra("StickerDetailPageContentDataItem")).getID());
        banners.findViewWithTag(1).performClick();
        Intent page = shadowOf(store).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("/PhotoCollage/pages/dogs.html"));
    }

    private StickerStoreMainActivity openStore() throws Exception {
        // Kept in mStore so tearDown can close the store even when the test fails later.
        mStore = Robolectric.buildActivity(StickerStoreMainActivity.class).setup();
        final StickerStoreMainActivity store = mStore.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                GridView grid = (GridView) store.findViewById(R.id.sticker_gridview);
                // The grid or its adapter can still be null before the first layout, so both are
                // checked before counting.
                return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
            }
        });
        return store;
    }

    /** Opens the store and taps a set in its first page, as the user does. */
    private StickerStoreDetailPageActivity openSetPage(String id) throws Exception {
        StickerStoreMainActivity store = openStore();
        GridView grid = (GridView) store.findViewById(R.id.sticker_gridview);
        // Each item click starts the detail page, and getNextStartedActivity() consumes that
        // intent, so the next click is read fresh.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            shadowOf(grid).performItemClick(i);
            Intent open = shadowOf(store).getNextStartedActivity();
            ContentDataItem item = open.getParcelableExtra("StickerDetailPageContentDataItem");
            if (id.equals(item.getID())) {
                // Only the matching intent is built into a page, and it is kept in mPage for
                // tearDown.
                mPage = Robolectric.buildActivity(StickerStoreDetailPageActivity.class, open).setup();
                return mPage.get();
            }
        }
        // Reached when no item in the grid's adapter carries the wanted id.
        throw new AssertionError(id + " is not in the store");
    }

    @Test
    public void storeWithTheServerStoppedSaysItCannotReachIt() throws Exception {
        // The server is stopped before the store is built, so its first list request cannot
        // connect.
        mServer.stop();
        mStore = Robolectric.buildActivity(StickerStoreMainActivity.class).setup();
        final Application app = RuntimeEnvironment.getApplication();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // The toast must contain the prob_cd_connect_msg text, though it may say more.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.prob_cd_connect_msg)));
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is 15 s; the condition is checked first, so a condition that is already
        // true returns at once without idling.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each failed poll runs the main looper's pending work, so that posted results land,
            // and then sleeps 20 ms to let other threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void bannerSetOpensOnceTheNetworkIsBack() throws Exception {
        final StickerStoreMainActivity store = openStore();
        final View banners = store.findViewById(R.id.banner);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return banners.findViewWithTag(0) != null;
            }
        });
        ConnectivityManager cm = (ConnectivityManager) store.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so it can be put back after the banner is tapped with
        // no network.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        banners.findViewWithTag(0).performClick();
        Intent alert = shadowOf(store).getNextStartedActivity();
        assertEquals(NoNetworkAlertActivity.class.getName(), alert.getComponent().getClassName());
        shadowOf(cm).setActiveNetworkInfo(wifi);
        NoNetworkAlertActivity retry = Robolectric.buildActivity(NoNetworkAlertActivity.class, alert).setup().get();
        retry.findViewById(R.id.no_network_retry).performClick();
        // The retry screen's result is delivered to the store by hand, as the system would, and
        // the store then opens the set.
        shadowOf(store).receiveResult(alert, shadowOf(retry).getResultCode(), shadowOf(retry).getResultIntent());
        Intent set = shadowOf(store).getNextStartedActivity();
        assertEquals(StickerStoreDetailPageActivity.class.getName(), set.getComponent().getClassName());
        assertEquals("st_free_cats", ((ContentDataItem) set.getParcelableExtra("StickerDetailPageContentDataItem")).getID());
    }
}
