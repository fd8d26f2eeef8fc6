/*
 * Checks the Messenger pick round trip. An ACTION_PICK intent carrying the thread token puts the
 * activity into picking mode and makes it open the main tab screen. Once a collage path is stored
 * through the static setter, starting and resuming the activity must answer RESULT_OK with that
 * file's Uri and finish.
 */
package com.teltario.collage.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.teltario.collage.app.CollageMainTabActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FbMessengerActivityTest {

    @Test
    public void aPickFromMessengerOpensTheHomeScreenAndRepliesWithTheChosenImage() {
        Intent pick = new Intent(Intent.ACTION_PICK).putExtra("com.facebook.orca.extra.THREAD_TOKEN", "thread");
        // Only create runs here. Start and resume come after the collage path is stored, and that
        // is where the reply is checked.
        ActivityController<FbMessengerActivity> controller = Robolectric.buildActivity(FbMessengerActivity.class, pick).create();
        FbMessengerActivity activity = controller.get();
        assertTrue(activity.mPicking);
        assertEquals(CollageMainTabActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The file is never created. Only its path matters, compared below as a file Uri.
        File collage = new File(activity.getFilesDir(), "collage.jpg");
        FbMessengerActivity.setSendedData(collage.getPath());
        controller.start().resume();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(collage), shadowOf(activity).getResultIntent().getData());
        assertTrue(activity.isFinishing());
    }
}
