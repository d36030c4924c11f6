// Plain stand-in for Google Mobile Ads (play-services-ads), written from the app's calls.
// No ad is ever served: every load fails with "no fill" on the main looper.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** A plain FrameLayout that remembers the asset views and the ad handed to it. */
public class NativeAdView extends FrameLayout {
    private View mCallToActionView;
    private View mHeadlineView;
    private MediaView mMediaView;
    private View mStoreView;
    private View mAdvertiserView;
    private View mStarRatingView;
    private View mBodyView;
    private NativeAd mNativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallToActionView(View view) {
        mCallToActionView = view;
    }

    public void setHeadlineView(View view) {
        mHeadlineView = view;
    }

    public void setMediaView(MediaView view) {
        mMediaView = view;
    }

    public void setStoreView(View view) {
        mStoreView = view;
    }

    public void setAdvertiserView(View view) {
        mAdvertiserView = view;
    }

    public void setStarRatingView(View view) {
        mStarRatingView = view;
    }

    public void setBodyView(View view) {
        mBodyView = view;
    }

    public void setNativeAd(NativeAd nativeAd) {
        mNativeAd = nativeAd;
    }
}
