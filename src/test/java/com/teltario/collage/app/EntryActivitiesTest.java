/*
 * Checks how GridEntryActivity handles images shared to it: several streams, one stream with or
 * without an action, a file that is not an image, and a send with no stream. Each test builds the
 * entry through share, which waits until the entry has finished or has started an activity for
 * result. The test then reads that started intent or the finishing state. Photos are made with
 * GridCollageTest.photo, and setUp grants both storage permissions first.
 */
package com.teltario.collage.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.teltario.collage.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EntryActivitiesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted on the application's shadow before any entry is
        // built, so any permission check in the entry finds them granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private GridEntryActivity share(Intent intent) throws Exception {
        GridEntryActivity entry = Robolectric.buildActivity(GridEntryActivity.class, intent).setup().get();
        // peekNextStartedActivityForResult looks without removing, so the tests can still take the
        // same intent with getNextStartedActivityForResult. The wait fails once
        // GridCollageTest.await's limit is reached.
        GridCollageTest.await(() -> entry.isFinishing() || shadowOf(entry).peekNextStartedActivityForResult() != null);
        return entry;
    }

    @Test
    public void twoImagesSentTogetherOpenTheGridEditorWithBoth() throws Exception {
        String first = GridCollageTest.photo(app, "one", Color.RED);
        String second = GridCollageTest.photo(app, "two", Color.BLUE);
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(Uri.fromFile(new File(first)));
        streams.add(Uri.fromFile(new File(second)));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);

        ShadowActivity.IntentForResult started = shadowOf(share(send)).getNextStartedActivityForResult();
        assertEquals(CollageActivity.class.getName(), started.intent.getComponent().getClassName());
        // The file uris must reach CollageActivity as plain paths, in the order they were sent.
        ArrayList<String> paths = started.intent.getStringArrayListExtra("CollageStringPathArray");
        assertEquals(2, paths.size());
        assertEquals(first, paths.get(0));
        assertEquals(second, paths.get(1));
        assertTrue(started.intent.getBooleanExtra("FromActionSendMultiple", false));
    }

    @Test
    public void aSentFileThatIsNoImageIsTurnedAway() throws Exception {
        // The file is text saved under a .jpg name, so only its content shows that it is no image.
        File text = new File(app.getExternalFilesDir(null), "note.jpg");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not a picture");
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text));

        GridEntryActivity entry = share(send);
        assertTrue(entry.isFinishing());
        assertNull(shadowOf(entry).getNextStartedActivityForResult());
        // ShadowToast gives the latest toast's text, which must be R.string.unsupported_image.
        assertEquals(app.getString(R.string.unsupported_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSendWithoutAnyStreamClosesTheEntry() throws Exception {
        // Without EXTRA_STREAM, the entry must finish without starting anything for result.
        GridEntryActivity entry = share(new Intent(Intent.ACTION_SEND).setType("image/*"));
        assertTrue(entry.isFinishing());
        assertNull(shadowOf(entry).getNextStartedActivityForResult());
    }

    @Test
    public void aPhotoSentToTheEntryWithoutAnActionOpensTheGridEditor() throws Exception {
        String photo = GridCollageTest.photo(app, "alone", Color.GREEN);
        // No action is set, only EXTRA_STREAM. The entry must still open the editor with one path
        // and ask it to exit after saving.
        Intent explicit = new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photo)));

        ShadowActivity.IntentForResult started = shadowOf(share(explicit)).getNextStartedActivityForResult();
        assertEquals(CollageActivity.class.getName(), started.intent.getComponent().getClassName());
        ArrayList<String> paths = started.intent.getStringArrayListExtra("CollageStringPathArray");
        assertEquals(1, paths.size());
        assertEquals(photo, paths.get(0));
        assertTrue(started.intent.getBooleanExtra("INTENT_EXIT_AFTER_SAVE", false));
    }
}
