/*
 * Shows one image full-screen, taken from the string extra "previewuri", parsed into a Uri that
 * the preview, the info text and the discard action all share. onCreate sets the info text at once
 * but posts the bitmap load to the view, so the load runs after the first layout and can size its
 * frame to the view. Discard, share, exit and the back key all go through backImagePicker, which
 * starts LocalEntryActivity and finishes this one. Discard first deletes the image through the
 * content resolver.
 */
package com.teltario.camerafx;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.view.FxImageView;

public class PreviewActivity extends Activity {
    private FxImageView mPreview;
    private TextView mInfo;
    private ActionBar mActionBar;
    private Uri mPreviewUri;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asus_camerafx_preview);
        
        // Hides the status bar so the image can use the whole screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setTitle(getResources().getText(R.string.asus_camerafx_title));
        
        Intent intent = getIntent();
        if(null != intent){
            mPreviewUri = Uri.parse(intent.getStringExtra("previewuri")); 
        } else {
            backImagePicker();
        }
        
        mPreview = (FxImageView)findViewById(R.id.preview);
        mInfo = (TextView)findViewById(R.id.info);      
        // setInfo still fills this view below, but GONE keeps it hidden and takes it out of the
        // layout.
        mInfo.setVisibility(View.GONE);
        // The view has its size once the first layout has run, which is when posted work runs.
        mPreview.post(new Runnable() {
            @Override
            public void run() {
                setPreview(mPreviewUri);
            }
        });
        // Runs at once, before the posted preview load.
        setInfo(mPreviewUri);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.asus_camerafx_preview_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Opens LocalEntryActivity with its launch flag set and the tutorial off, then finishes this
     * activity so it is not left on the back stack.
     */
    private void backImagePicker(){
        Intent localEntryActivityIntent = new Intent(this, LocalEntryActivity.class);
        localEntryActivityIntent.putExtra("launchbymyself", true);
        localEntryActivityIntent.putExtra("showtoturial", false);
        startActivity(localEntryActivityIntent);
        finish();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        super.onOptionsItemSelected(item);
        switch(item.getItemId()){
            case R.id.discard_button:
                deleteImage(mPreviewUri);
                break;
            case R.id.share_button:
            case R.id.exit_button:
                backImagePicker();
                break;
        }
        
        // Returns true for any item, so every selection counts as handled; share and exit both
        // only go back.
        return true;
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            backImagePicker();
            break;
        }
        // For the back key, LocalEntryActivity has already been started and this activity finished
        // before the default handling runs.
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * A null uri does nothing and the activity stays open; otherwise the row is deleted and the
     * picker is shown.
     */
    private void deleteImage(Uri uri){
        if(null != uri){
            getContentResolver().delete(uri, null, null);
            backImagePicker();
        }
    }
    
    private void setPreview(Uri uri){
        if (null != uri) {
            // Decodes with a sample factor of 1, bounded by IMAGE_PREVIEW_SIZE, cast to int, in
            // both dimensions.
            Bitmap bitmap = FxImageLoader.loadPreviewOriginalImage(getApplicationContext(), uri, 1,
                    (int)FxConstants.IMAGE_PREVIEW_SIZE, (int)FxConstants.IMAGE_PREVIEW_SIZE);  
            
            // The whole view serves as both frames; getWidth and getHeight are only nonzero after
            // layout, which is why this runs from the posted Runnable.
            RectF frame = new RectF(0,0, mPreview.getWidth(), mPreview.getHeight());
            mPreview.initialize(bitmap, frame, frame, 0);
            mPreview.setEditMode(FxConstants.MODE_PREVIEW);
        }
    }
    
    private void setInfo(Uri uri){
        if (null != uri) {
            // The columns are read below by position 0 to 3, so this order must match those reads.
            String[] projection = {Images.Media.WIDTH, Images.Media.HEIGHT, Images.Media.SIZE, Images.Media.ORIENTATION};
            StringBuilder sb = new StringBuilder();
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            // Text is written only when the query finds exactly one row; otherwise the view gets
            // an empty string.
            if(null != cursor && 1 == cursor.getCount()){
                cursor.moveToFirst();
                sb.append("W x H: ");
                sb.append(cursor.getInt(0));
                sb.append(" X ");
                sb.append(cursor.getInt(1));
                sb.append("\n");
                
                sb.append("Size: ");
                sb.append(cursor.getLong(2));
                sb.append("\n");
                
                sb.append("ORIENTATION: ");
                sb.append(cursor.getInt(3));
                sb.append("\n");
            }
            if(null != cursor){
                cursor.close();
            }
            mInfo.setText(sb.toString());
        }
    }
}
