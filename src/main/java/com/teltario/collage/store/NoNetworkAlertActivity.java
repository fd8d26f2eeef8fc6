package com.teltario.collage.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.teltario.collage.R;
import com.teltario.collage.util.Utils;

/**
 * Shown instead of a store page when there is no network. Retry hands the caller's extras back
 * with result 5566 once the network is there, so the caller opens the page it meant to open;
 * cancel just closes.
 */
public class NoNetworkAlertActivity extends Activity {
    public static final int RESULT_NETWORK_BACK = 5566;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_network_alert);
        findViewById(R.id.no_network_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.hasNetwork(NoNetworkAlertActivity.this)) {
                    Intent data = new Intent();
                    if (getIntent().getExtras() != null) {
                        data.putExtras(getIntent().getExtras());
                    }
                    setResult(RESULT_NETWORK_BACK, data);
                    finish();
                }
            }
        });
        findViewById(R.id.no_network_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
