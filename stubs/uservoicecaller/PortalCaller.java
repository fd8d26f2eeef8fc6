/*
 * Example caller of the help portal (com.uservoice.uservoicesdk), not the app's code: it does the
 * host's part as the older menu's "Feedback & Help" did (collage.MenuHelper), UserVoice.init with
 * the host's config, then UserVoice.launchUserVoice. The portal talks to its server setting
 * (uv_server_url, or -Duservoice.server). Run by the launcher:
 *   start uservoicecaller.PortalCaller int:type=N      N: 0 portal, 1 contact us, 2 article list, 3 cross search
 *   start uservoicecaller.PortalCaller int:backend_id=ID   the article list of one topic
 */
package uservoicecaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.uservoice.uservoicesdk.NewConfigInterface;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.activity.PortalActivity;

public class PortalCaller extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserVoice.init(new NewConfigInterface() {
            @Override
            public int getTopicID() {
                return 7;
            }

            @Override
            public int getForumID() {
                return 1;
            }

            @Override
            public int getPrimaryColor() {
                return 0xff1e88e5;
            }
        }, this);
        if (getIntent().hasExtra("backend_id")) {
            startActivity(new Intent(this, PortalActivity.class).setType(PortalActivity.ARTICLE_LIST)
                    .putExtra("backend_id", getIntent().getIntExtra("backend_id", -1)));
        } else {
            UserVoice.launchUserVoice(this, getIntent().getIntExtra("type", 0));
        }
        finish();
    }
}
