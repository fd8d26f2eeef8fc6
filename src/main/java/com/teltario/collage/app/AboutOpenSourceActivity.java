/*
 * Shows the open-source notices screen: onCreate inflates the layout, installs the toolbar as the
 * action bar, then fills two text views from string resources. In the second text, every listed
 * URL is turned into a tappable link before it is rendered as HTML. The toolbar's home button
 * leads back through onBackPressed.
 */
package com.teltario.collage.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.teltario.collage.R;

public class AboutOpenSourceActivity extends AppCompatActivity {

    /**
     * URLs that loadLicenses wraps in anchors wherever they appear in the second string. No entry
     * may occur inside another, or it would be wrapped a second time inside the first one's
     * anchor.
     */
    private static final String[] HYPERLINK_STRINGS = {"https://www.facebook.com/legal/terms",
            "https://opensource.org/licenses/BSD-3-Clause",
            "http://opensource.org/licenses/BSD-3-Clause",
            "https://github.com/uservoice/uservoice-android-sdk",
            "http://www.apache.org/licenses/LICENSE-2.0.html",
            "http://logging.apache.org/log4j/2.x/license.html",
            "https://developer.android.com/studio/terms.html",
            "https://developer.android.com/sdk/terms.html",
            "https://github.com/bumptech/glide/blob/master/LICENSE"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source);
        initActionBar();

        loadLicenses();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int action = item.getItemId();
        switch (action) {
            // The toolbar's navigation icon reports this id. After going back, the item is still
            // passed to the superclass, whose result is returned.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.layout_appbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The icon and title are set only when the layout has the toolbar and the support action
        // bar exists; otherwise both are skipped.
        if (actionBar != null && toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.asus_ic_arrow_back);
            actionBar.setTitle(getResources().getString(R.string.open_source_title));
        }

    }

    private void loadLicenses() {
        TextView textView1 = (TextView)findViewById(R.id.textPart1);
        String str1 = getResources().getString(R.string.open_source_part1);
        textView1.setText(str1);

        TextView textView2 = (TextView)findViewById(R.id.textPart2);
        String str2 = getResources().getString(R.string.open_source_part2);
        // Literal text replacement, applied once per URL in array order. A URL that is absent from
        // the string leaves it unchanged.
        for (String hyperlink : HYPERLINK_STRINGS) {
            str2 = str2.replace(hyperlink, "<a href=" + hyperlink + ">"
                    + hyperlink + "</a>");
        }
        textView2.setText(Html.fromHtml(str2));
        // Without this movement method, the anchors produced by Html.fromHtml would render but
        // would not respond to taps.
        textView2.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
