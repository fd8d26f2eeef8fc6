/*
 * Runs a full-screen text editor that is started for a result. onCreate fills the field from the
 * "before" extra and keeps the caller's "viewId". sendIntent returns the edited text as "after",
 * with that same id, under RESULT_OK and then finishes. The OK button, and a back key press while
 * the keyboard is showing, both reach sendIntent through the shared click listener. The
 * orientation and smallest width recorded in onCreate are the values a later configuration change
 * is compared with.
 */
package com.teltario.collage.floatingview;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.R;

public class EditActivity extends Activity{
    ListenerEditText et;
    
	private int mOldOrientation;
	private int mOldSmallestScreenWidthDp;
	
	/**
	 * Stays -1 when no non-empty "before" string arrives, because the id is read only together
	 * with that string.
	 */
	int viewId = -1;//record which view calls this activity
    
    private View.OnClickListener OCL = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // The edit field uses this listener too, but only the OK button's id leads to
            // sendIntent, so tapping the field does nothing here.
            switch (v.getId()) {
            case R.id.btn_ok:
                sendIntent(et.getText().toString());
                break;
            default:
                break;
            }
        }
    };
    
	/**
	 * A handled configuration change recreates the activity when the smallest width or the
	 * orientation differs from the recorded one.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mOldSmallestScreenWidthDp != newConfig.smallestScreenWidthDp
				|| mOldOrientation != newConfig.orientation) {
			recreate();
		}
	}

    @Override
    public void onCreate(Bundle SavedInstanceState) {
        super.onCreate(SavedInstanceState);
    	Configuration config = getResources().getConfiguration();
		mOldOrientation = config.orientation;
		mOldSmallestScreenWidthDp = config.smallestScreenWidthDp;
        
        // full screen
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Opens the keyboard on entry so the text can be edited at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);//use the setting to initiate edittext

        setContentView(R.layout.edit_page);
        
        et = (ListenerEditText)findViewById(R.id.et);
        et.setOnClickListener(OCL);
        et.setKeyImeChangeListener(new ListenerEditText.KeyImeChange() {//if press the back button when keyboard display
			
			@Override
			public void onKeyIme(int keyCode, KeyEvent event) {
				// Acting only on ACTION_DOWN sends the result once per back press rather than on
				// both the down and the up event.
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
					OCL.onClick(findViewById(R.id.btn_ok));
				}
			}
		});
        
        Button confirmBtn = (Button)findViewById(R.id.btn_ok);
        confirmBtn.setOnClickListener(OCL);
        
        //initiate edittext with original string
        Intent intent = getIntent();
        if(intent != null){
        	Bundle b = intent.getExtras();
        	if(b != null && !b.isEmpty()){
        		String originalString = b.getString("before");
        		if(originalString != null && !originalString.isEmpty()){
        			viewId = b.getInt("viewId");
        			
            		et.setText(originalString);
        		}
        	}
        }
        // Once the text is set, focusing the field selects all of it, so typing replaces it.
        et.setSelectAllOnFocus(true);//select all the words
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		// Reports the screen view to the tracker by its local class name each time the activity
		// starts.
		AsusTracker.sendView(getApplicationContext(), getLocalClassName());
	}
    
	protected void onStop() {
		super.onStop();
	}
	
	private void sendIntent(String s){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("after", s);
		bundle.putInt("viewId", viewId);
		intent.putExtras(bundle);
		
		setResult(RESULT_OK, intent);
		finish();
	}
}
