/*
 * Single-photo entry that sends the image to CameraEffectEntry and, for shared input, on to
 * ShareActivity. onCreate caps input at one photo before super.onCreate, so the base class parses
 * at most one URI. The effect screen returns with request code 1. A share flow then waits for
 * request code 2 before returning the saved effect result. Theme-DIY launches also send tracking
 * events on open, save and leave.
 */
package com.teltario.collage.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.teltario.camerafx.CameraEffectEntry;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.share.ShareActivity;
import com.teltario.collage.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class EffectEntryActivity extends CollageEditEntry {
  private String mAction;
  private String mSrcPath;
  private boolean mShare;
  private Intent mData;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Intent intent = getIntent();
    mAction = intent.getAction();
    // ACTION_SEND or ACTION_SEND_MULTIPLE means the image was shared in, which routes a saved
    // result through ShareActivity.
    mShare = Intent.ACTION_SEND.equals(mAction) || Intent.ACTION_SEND_MULTIPLE.equals(mAction);

    setMaxPhoto(1);
    super.onCreate(savedInstanceState);
  }

  protected void launchActivity(ArrayList<String> paths) {
    if (paths.size() == 0) {
      finish();
    } else {
      mSrcPath = paths.get(0);
      Intent intent = new Intent(this, CameraEffectEntry.class);
      // Only this app's Effect action forwards the caller's package. From theme DIY it also picks
      // one of the three effects at random, since nextInt(3) yields an index from 0 to 2.
      if ("com.teltario.collage.Effect".equals(mAction)) {
        intent.putExtra("CallingPackageName", getCallingPackage());
        if (mFromThemeDiy) {
          String effects[] = new String[] {"BOKEH", "MOTIONBLUR", "COLORLAB"};
          Random random = new Random();
          int randomIndex = random.nextInt(3);
          String effect = effects[randomIndex];

          intent.putExtra("request_camera_effect", effect);
        }
      }

      intent.setAction(mAction);
      intent.setData(Uri.fromFile(new File(mSrcPath)));

      // PHOTOINPHOTO is the default whenever no effect was chosen above.
      if (!intent.hasExtra("request_camera_effect")) {
        intent.putExtra("request_camera_effect", "PHOTOINPHOTO");
      }

      trackGaOfThemeDiy("Action Open", "Effect");
      startActivityForResult(intent, 1);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 1 && resultCode == RESULT_OK) {

      // Kept so the request-code-2 branch can still return the effect result after sharing.
      mData = data;

      if (data != null && mShare) {
        String resultPath = data.getDataString();
        Intent it = new Intent();
        it.setClass(getApplicationContext(), ShareActivity.class);
        it.putExtra("INTENT_EXTRA_IMAGE_PATH", Utils.getMediaItemPathFromProvider(this, resultPath));
        it.putExtra("INTENT_EXTRA_IMAGE_FROM_FILEMANAGER", false);
        it.putExtra("INTENT_EXTRA_IMAGE_FROM_SEND", mShare);
        it.putExtra("INTENT_EXTRA_IMAGE_FROM_EDIT", !mShare);
        it.putExtra("INTENT_EXTRA_PHOTO_ID", mSrcPath);
        it.putExtra("INTENT_EXTRA_ACTIVIT_NAME", 4);
        it.putExtra("INTENT_EXTRA_MAGAZINE_RESTYPE_LIST", new String[0]);
        startActivityForResult(it, 2);
      } else {
        if (mData != null) {
          String label = "Effect: ";
          // The label is "Effect: " plus the saved effect name when the result carries one, e.g.
          // "Effect: BOKEH".
          if (mData.hasExtra("fx_final_save_effect")) {
            label += mData.getStringExtra("fx_final_save_effect");
          }

          trackGaOfThemeDiy("Action Save", label);
        }
        setResult(RESULT_OK, mData);
        finish();
      }
    } else if (requestCode == 2) {
      setResult(RESULT_OK, mData);
      finish();
    } else {
      trackGaOfThemeDiy("Action Leave", "Effect");
      finish();
    }

  }

  private void trackGaOfThemeDiy(String action, String label) {
    if (mFromThemeDiy) {
      AsusTracker.sendEvents(this, "From Theme DIY", action, label, null);
    }
  }
}
