/*
 * Follows the home screen's effect grid through the picker to CameraEffectEntry, checking the
 * intents that FxPickerActivity starts. The picker's answer is faked with receiveResult, so
 * FxPickerActivity is the only activity of the flow that runs.
 */
package com.teltario.camerafx;

import com.teltario.phone.ShadowMediaScanner;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.teltario.collage.fx.FxPickerActivity;
import com.teltario.mediapicker.PickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * From the home screen's photo effects: an effect picked in FxPickerActivity, then a photo in the
 * picker, opens CameraEffectEntry with that effect and photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class HomeFlowTest extends EffectTestBase {

    @Test
    public void pickingAnEffectAndAPhotoOpensTheEffectEntry() throws Exception {
        FxPickerActivity activity = Robolectric.buildActivity(FxPickerActivity.class).setup().get();
        settle(500);
        drawScreen(activity);
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // The cell for position 0 is made fresh from the adapter rather than taken from the grid's
        // children. The click works only if the adapter puts its listener on the view it returns.
        View first = grid.getAdapter().getView(0, null, grid);
        first.performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), picker.intent.getComponent().getClassName());

        Intent picked = new Intent();
        picked.putExtra("FilePath", new String[]{photo().getPath()});
        // The picked photo comes back as a one-entry String array under "FilePath".
        shadow.receiveResult(picker.intent, android.app.Activity.RESULT_OK, picked);
        Intent entry = shadow.getNextStartedActivity();
        assertEquals(CameraEffectEntry.class.getName(), entry.getComponent().getClassName());
        // The expected effect is the first name in R.array.template_photo_fx_a, which matches the
        // position 0 clicked above. The photo must arrive as the entry intent's data path.
        String effect = activity.getResources().getStringArray(R.array.template_photo_fx_a)[0];
        assertEquals(effect, entry.getStringExtra(FxConstants.EXTRA_REQUEST_EFFECT));
        assertEquals(photo().getPath(), entry.getData().getPath());
    }
}
