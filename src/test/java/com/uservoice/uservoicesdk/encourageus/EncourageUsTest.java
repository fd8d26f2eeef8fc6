/*
 * Shows the rate-us dialog on a bare activity, ticks its checkbox and presses OK. It then checks
 * three results: the store page for this package opens in the store app, the choice is saved as
 * "check" in the faq_setting preferences, and a toast confirms. The looper is idled once so the
 * dialog appears, and once with 2 s of looper time so work posted after the click runs.
 */
package com.uservoice.uservoicesdk.encourageus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.uservoice.uservoicesdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EncourageUsTest {

    @Test
    public void rateNowOpensTheStorePageAndRemembersTheChoice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EncourageUsUtils.showEncourageUsDialog(activity, activity.getFragmentManager(), activity.getPackageName(), true);
        // The dialog is shown through the fragment manager, so it only exists after the main
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.recommand_check)).setChecked(true);
        dialog.findViewById(R.id.ok_button).performClick();
        // The store launch and the toast may be posted with a delay, and advancing 2 s of looper
        // time runs them before they are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent store = shadowOf(activity).getNextStartedActivity();
        // The market: URI uses this app's package name, and the intent is pinned to the store
        // app's package.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertEquals("com.android.vending", store.getComponent().getPackageName());
        // The default is false, so true shows that the ticked checkbox was saved.
        assertTrue(activity.getSharedPreferences("faq_setting", Context.MODE_PRIVATE).getBoolean("check", false));
        assertEquals(activity.getString(R.string.uf_sdk_rate_us_hud), ShadowToast.getTextOfLatestToast());
    }
}
