/*
 * Holds a Google Mobile Ads native ad layout inside a RelativeLayout and fills it from a loaded
 * ad. The constructor inflates the given layout once. Its root must be the NativeAdView subtype
 * matching the ad type, since the binders cast it. setAd picks the install or content binder. Each
 * binder looks up the standard child ids, sets text and drawables, makes the views it finds
 * visible, registers them on the ad view, and attaches the ad last.
 */
package com.teltario.collage.ad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.collage.R;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

public class GoogleAd extends RelativeLayout {

    private static final String TAG = GoogleAd.class.getSimpleName();
    private NativeAdView mAdView;

    public GoogleAd(Context context, int layoutRes) {
        super(context);
        // Passing this as parent with attachToRoot false gives the inflated root RelativeLayout
        // layout params before it is added explicitly.
        mAdView = (NativeAdView)LayoutInflater.from(context).inflate(layoutRes, this, false);
        this.addView(mAdView);
    }

    public void setAd(NativeAd ad) {
        // Any ad that is not an install ad is handled as a content ad.
        if (ad instanceof NativeAppInstallAd) {
            setInstallAd((NativeAppInstallAd) ad);
        } else {
            setContentAd((NativeContentAd) ad);
        }
    }

    public void setContentAd(NativeContentAd ad) {
        // A null ad leaves the layout as it is.
        if (ad == null) {
            return;
        }

        NativeContentAdView cadView = (NativeContentAdView) mAdView;
        // icon
        ImageView iconView = (ImageView) cadView.findViewById(R.id.ad_icon);
        // The icon slot shows the ad's logo only when both logo and drawable exist; otherwise the
        // view keeps the layout's default visibility and is not registered.
        if(iconView != null && ad.getLogo() != null && ad.getLogo().getDrawable() != null) {
            Drawable iconDrawable = ad.getLogo().getDrawable();
            iconView.setImageDrawable(iconDrawable);
            iconView.setVisibility(VISIBLE);
            cadView.setLogoView(iconView);
        }
        // image
        ImageView mediaView = (ImageView) cadView.findViewById(R.id.ad_media);
        // Only the first image is shown; with no images the media view is left untouched.
        if(mediaView != null && ad.getImages().size() > 0) {
            Drawable mediaDrawable = ad.getImages().get(0).getDrawable();
            mediaView.setImageDrawable(mediaDrawable);
            mediaView.setVisibility(VISIBLE);
            cadView.setImageView(mediaView);
        }

        TextView tv = null;

        // headline
        tv = (TextView) cadView.findViewById(R.id.ad_headline);
        // Each text slot is optional in the layout; an id that is not found is skipped.
        if(tv != null) {
            tv.setText(ad.getHeadline());
            tv.setVisibility(VISIBLE);
            cadView.setHeadlineView(tv);
        }

        // body
        tv = (TextView) cadView.findViewById(R.id.ad_body);
        if(tv != null) {
            tv.setText(ad.getBody());
            tv.setVisibility(VISIBLE);
            cadView.setBodyView(tv);
        }

        // call button
        Button b = (Button) cadView.findViewById(R.id.ad_call_to_action);
        if(b != null) {
            b.setText(ad.getCallToAction());
            b.setVisibility(VISIBLE);
            cadView.setCallToActionView(b);
        }

        // The SDK expects the asset views to be registered before the ad is set, so this comes
        // last.
        cadView.setNativeAd(ad);
    }

    public void setInstallAd(NativeAppInstallAd ad) {
        if(ad == null) {
            return;
        }

        NativeAppInstallAdView iadView = (NativeAppInstallAdView)mAdView;

        // icon
        ImageView iconView = (ImageView)iadView.findViewById(R.id.ad_icon);
        // The install ad fills the icon slot with its app icon, registered through setIconView
        // rather than as a logo.
        if (iconView != null && ad.getIcon().getDrawable() != null) {
            Drawable iconDrawable = ad.getIcon().getDrawable();
            iconView.setImageDrawable(iconDrawable);
            iconView.setVisibility(VISIBLE);
            iadView.setIconView(iconView);
        }

        // image
        ImageView mediaView = (ImageView) iadView.findViewById(R.id.ad_media);
        // As with content ads, only the first image is used.
        if (ad.getImages().size() > 0 && mediaView != null) {
            Drawable mediaDrawable = ad.getImages().get(0).getDrawable();
            mediaView.setImageDrawable(mediaDrawable);
            mediaView.setVisibility(VISIBLE);
            iadView.setImageView(mediaView);
        }

        TextView tv = null;

        // headline
        tv = ((TextView)iadView.findViewById(R.id.ad_headline));
        if(tv != null) {
            tv.setText(ad.getHeadline());
            tv.setVisibility(VISIBLE);
            iadView.setHeadlineView(tv);
        }

        // body
        tv = ((TextView)iadView.findViewById(R.id.ad_body));
        if(tv != null) {
            tv.setText(ad.getBody());
            tv.setVisibility(VISIBLE);
            iadView.setBodyView(tv);
        }

        // call button
        Button b = (Button) iadView.findViewById(R.id.ad_call_to_action);
        // The call-to-action button is registered so the SDK treats taps on it as ad clicks.
        if(b != null) {
            b.setText(ad.getCallToAction());
            b.setVisibility(VISIBLE);
            iadView.setCallToActionView(b);
        }

        // set to view
        iadView.setNativeAd(ad);
    }
}
