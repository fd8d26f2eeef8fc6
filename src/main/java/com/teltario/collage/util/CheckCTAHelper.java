/*
 * Shows a consent dialog before an action runs, but only when GeoInfo reports a CN SKU or CTA
 * mode. In any other case the pass callback runs at once. A grant is remembered in two places: the
 * "CTA-Permission" flag in the named SharedPreferences file, which is written only when the
 * dialog's checkbox is ticked, and the static mCTA_permission flag, which lasts for the process.
 * Either one skips the dialog. Both callbacks may be null.
 */
package com.teltario.collage.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.teltario.collage.R;

public class CheckCTAHelper {

    /**
     * Kept so the negative button can dismiss the shown dialog and drop the reference.
     */
    private AlertDialog mCTADialog;
    /**
     * Static, so it is shared by every instance. It is set true on accept and false on decline,
     * and it is never persisted.
     */
    public static boolean mCTA_permission = false;

    // it decide whether to show CTA dialog or not
    @SuppressLint("InflateParams")
    public void checkCTA(final Context context,
                         String sharedPreferencesName,
                         final Runnable callbackIfPass,
                         final Runnable callbackIfFail) {

        // Outside both modes the preferences are never read and no dialog is shown.
        if (!GeoInfo.isCNSku() && !GeoInfo.isCTA()) {
            if (callbackIfPass != null) {
                callbackIfPass.run();
            }
            return;
        }

        // check sp
        final SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);

        // granted if stored in sp or already accepted in this process
        boolean CTA_permission = sharedPreferences.getBoolean("CTA-Permission", false) || mCTA_permission;

        // check permission
        if (CTA_permission && callbackIfPass != null) {
            // A grant with a null pass callback does nothing; the else-if keeps the dialog from
            // showing in that case.
            callbackIfPass.run();
        } else if (!CTA_permission) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout mCTALayout = (LinearLayout) inflater.inflate(
                    R.layout.dialog_cta_layout, null);
            final CheckBox checkBox = (CheckBox) mCTALayout.findViewById(R.id.cta_checkbox);

            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.dialog_cta_title);
            dialog.setView(mCTALayout);
            // Not cancelable, so the dialog closes only through its two buttons and one of the two
            // callback paths always runs.
            dialog.setCancelable(false);
            dialog.setPositiveButton(2131230936,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // when checkbox is check and ok button has clicked
                            // set do not ask again to sp
                            if (checkBox.isChecked()) {
                                // Persists only when the box is ticked, and apply() writes in the
                                // background. Only "CTA-Permission" is read back here.
                                sharedPreferences.edit().putBoolean("CTA-CheckBox", true).putBoolean("CTA-Permission", true).apply();

                            }
                            // Set even when the box is unticked, so later calls in this process
                            // skip the dialog.
                            mCTA_permission = true;

                            if (callbackIfPass != null) {
                                callbackIfPass.run();
                            }
                        }
                    });
            dialog.setNegativeButton(2131230935,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (mCTADialog != null) {
                                mCTADialog.dismiss();
                                mCTADialog = null;
                            }
                            // A decline clears the in-process grant but leaves any stored
                            // preference untouched.
                            mCTA_permission = false;
                            if (callbackIfFail != null) {
                                callbackIfFail.run();
                            }

                        }
                    });
            mCTADialog = dialog.show();
        }
    }
}
