/*
 * Shows a "rate this app" dialog in one of two layouts and hands the rating itself to
 * EncourageUsUtils.encourageus. newInstance stores the package name and the analytics, style and
 * checkbox flags as fragment arguments, and onCreate copies them into fields that the listeners
 * read later. onCreateDialog inflates the chosen layout, fills in the host app's name and icon,
 * and wires the buttons. Closing the dialog with a rate or cancel button while the checkbox is
 * ticked stores "check" = true in the "faq_setting" preferences. Showing the dialog sends an
 * analytics view event when analytics is on. In the new layout, pressing rate also tells a host
 * activity that implements OnRatedListener.
 */
package com.uservoice.uservoicesdk.encourageus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.ga.GAManager;

public class RecommandDialogFragment extends DialogFragment {

    private static final String TAG = "RecommandDialogFragment";
    /**
     * These four flags and the package name come from the arguments in onCreate and are read by
     * the click and show listeners built in onCreateDialog.
     */
    boolean mUseGA;
    String mPackagename;
    boolean mNewStyle;
    boolean mCheckBox;

    /**
     * Values travel in the arguments bundle so that a fragment the system re-creates still has
     * them; the keys must match the ones read in onCreate, and packagename may be null.
     */
    public static RecommandDialogFragment newInstance(String packagename, boolean useGA, boolean newstyle, boolean checkbox) {
        RecommandDialogFragment dialogFragment = new RecommandDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("packagename", packagename);
        bundle.putBoolean("ga", useGA);
        bundle.putBoolean("new_style", newstyle);
        bundle.putBoolean("checkbox",checkbox);

        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPackagename = getArguments().getString("packagename");
        mUseGA = getArguments().getBoolean("ga", false);
        mNewStyle = getArguments().getBoolean("new_style", false);
        mCheckBox = getArguments().getBoolean("checkbox",false);
        // A null package name means the host app's own package is the one sent to the store.
        if (mPackagename==null) {
            mPackagename = getActivity().getPackageName();
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = null;
        if (mNewStyle) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.uf_sdk_encourageus_newstyle, null);
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.uf_sdk_encourageus, null);
        }

        final TextView recommandText = (TextView) view.findViewById(R.id.recommand_text);
        String appName = "unKnown";
        Drawable drawable = null;
        final PackageManager pm = getActivity().getPackageManager();
        try {
            // The label and icon always come from the host app's package, even when mPackagename
            // names another app; on any failure the name stays "unKnown" and the icon stays null.
            PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_CONFIGURATIONS);
            appName = packageInfo.applicationInfo.loadLabel(pm).toString();
            drawable = packageInfo.applicationInfo.loadIcon(pm);
        } catch (Exception e) {
            appName = "unKnown";
        }

        // The name is put into the detail string here; the new layout replaces this text further
        // down.
        recommandText.setText(getString(R.string.uf_sdk_rate_us_detail, appName));
        // LinkMovementMethod makes any links in the detail text clickable.
        recommandText.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.recommand_check);
        // The code only ever makes the checkbox visible; without the flag it keeps the visibility
        // the layout gives it.
        if (mCheckBox) {
            checkBox.setVisibility(View.VISIBLE);
        }
        builder.setView(view);

        final Dialog dialog;
        if (mNewStyle) {

            int primaryColor = Color.parseColor("#ff8400");
            try {
                // The app's "primary_color" meta-data is read as a color resource id and resolved
                // through getResources; any exception, such as absent meta-data or an id that does
                // not resolve, keeps the default orange.
                Bundle meta = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA).metaData;
                int color = meta.getInt("primary_color");
                primaryColor = getResources().getColor(color);
            } catch (Exception e) {
                primaryColor = Color.parseColor("#ff8400");
                e.printStackTrace();
            }

            recommandText.setText(getString(R.string.uf_sdk_rate_us_detail_new));

            ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon);
            ImageView cancel_icon = (ImageView) view.findViewById(R.id.cancel_icon);
            TextView okButton = (TextView) view.findViewById(R.id.ok_button);
            TextView titleView = (TextView)view.findViewById(R.id.title);
            titleView.setText(getString(R.string.uf_sdk_rate_us_title_new));

            GradientDrawable rateButton = new GradientDrawable();
            rateButton.setShape(GradientDrawable.RECTANGLE);
            // A corner radius of half the button height gives rounded ends; for example, a 40 px
            // height gives a radius of 20 px.
            rateButton.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.uf_sdk_rate_button_high) / 2);
            rateButton.setColor(primaryColor);

            ImageView circle = (ImageView) view.findViewById(R.id.circle);
            GradientDrawable circleDrawable = new GradientDrawable();
            circleDrawable.setShape(GradientDrawable.OVAL);
            circleDrawable.setColor(Color.parseColor(("#e6ffffff")));

            circle.setImageDrawable(circleDrawable);

            // The stroke is set after the drawable is attached, but the ImageView holds this same
            // object, so the stroke still shows.
            circleDrawable.setStroke(3, Color.parseColor("#09090909"));

            // setBackground exists only from API 16 (Jelly Bean); older devices get the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                okButton.setBackgroundDrawable(rateButton);
            } else {
                okButton.setBackground(rateButton);
            }

            if (drawable != null) {
                appIcon.setImageDrawable(drawable);
            }

            // The dialog is created before the listeners so they can capture it as a final
            // variable and dismiss it themselves, since these custom views do not close the
            // dialog.
            dialog = builder.create();

            okButton.setText(R.string.uf_sdk_rate_us_rating);


            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The order is: open the store, store the checkbox choice, close the dialog,
                    // then notify the activity.
                    EncourageUsUtils.encourageus(getActivity(), mPackagename, mUseGA, mNewStyle);

                    if (mCheckBox && checkBox!=null && checkBox.isChecked()) {
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("faq_setting", Context.MODE_PRIVATE);
                        sharedPreferences.edit().putBoolean("check", true).apply();
                    }
                    dialog.dismiss();

                    Activity act = getActivity();
                    // Only a host activity that implements OnRatedListener is told; a detached
                    // fragment returns null here and is skipped.
                    if (act != null && act instanceof OnRatedListener) {
                        ((OnRatedListener) act).onRated();
                    }
                }
            });

            // The close icon only stores the checkbox choice and dismisses; it never opens the
            // store.
            cancel_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mCheckBox && checkBox!=null) {
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("faq_setting", Context.MODE_PRIVATE);
                        if (checkBox.isChecked())
                            sharedPreferences.edit().putBoolean("check", true).apply();
                    }
                    dialog.dismiss();
                }
            });

            // Touching outside does not close the dialog, so the user has to use the buttons.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    // The view event carries the new-style label, matching this branch.
                    if (mUseGA && GAManager.isGAEnable()) {
                        Log.d(TAG, "{" + EncourageUsUtils.RateUsNow.EVENT_CATEGORY + ", " + EncourageUsUtils.RateUsNow.EVENT_ACTION_VIEW + ", " + EncourageUsUtils.RateUsNow.EVENT_LABEL_NEW + "");
                        GAManager.sendGeneralGA(getActivity(), "UA-XXXXXXXX-X", EncourageUsUtils.RateUsNow.EVENT_CATEGORY, EncourageUsUtils.RateUsNow.EVENT_ACTION_VIEW, EncourageUsUtils.RateUsNow.EVENT_LABEL_NEW);
                    }
                }
            });

        } else {

            // The original layout uses the standard AlertDialog title and buttons, which close the
            // dialog after their click handler runs.
            builder.setTitle(R.string.uf_sdk_rate_us_title);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mCheckBox && checkBox!=null) {
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("faq_setting", Context.MODE_PRIVATE);
                        if (checkBox.isChecked())
                            sharedPreferences.edit().putBoolean("check", true).apply();
                    }
                    dialog.dismiss();
                }
            });
            // Unlike the new layout, this rate button does not notify OnRatedListener.
            builder.setPositiveButton(R.string.uf_sdk_rate_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EncourageUsUtils.encourageus(getActivity(), mPackagename, mUseGA, mNewStyle);
                    if (mCheckBox && checkBox!=null) {
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("faq_setting", Context.MODE_PRIVATE);
                        if (checkBox.isChecked())
                            sharedPreferences.edit().putBoolean("check", true).apply();
                    }

                }
            });

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    if (mUseGA && GAManager.isGAEnable()) {
                        // The view event carries the original-style label, matching this branch.
                        Log.d(TAG, "{" + EncourageUsUtils.RateUsNow.EVENT_CATEGORY + ", " + EncourageUsUtils.RateUsNow.EVENT_ACTION_VIEW + ", " + EncourageUsUtils.RateUsNow.EVENT_LABEL_ORIGING + "");
                        GAManager.sendGeneralGA(getActivity(), "UA-XXXXXXXX-X", EncourageUsUtils.RateUsNow.EVENT_CATEGORY, EncourageUsUtils.RateUsNow.EVENT_ACTION_VIEW, EncourageUsUtils.RateUsNow.EVENT_LABEL_ORIGING);
                    }
                }
            });
        }


        return dialog;
    }

    /**
     * A host activity can implement this to learn that the rate button of the new layout was
     * pressed.
     */
    public interface OnRatedListener {
        public void onRated();
    }

}
