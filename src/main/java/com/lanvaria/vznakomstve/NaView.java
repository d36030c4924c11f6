/*
 * Shows a Google Mobile Ads native ad inside a layout inflated into this frame. initView inflates
 * the layout chosen by the naLayout attribute, and onFinishInflate looks up its child views and
 * hides the ad container. setNativeAd then fills those views, registers them as asset views with
 * the NativeAdView, and reveals the container while hiding the progress bar. destroy releases the
 * last ad passed in.
 */
package com.lanvaria.vznakomstve;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class NaView extends FrameLayout {

    private NativeAdView nativeAdView;
    private TextView primaryView;
    private TextView secondaryView;
    private TextView tertiaryView;
    private RatingBar ratingBar;
    private Button callToActionView;
    private ImageView iconView;
    private MediaView mediaView;
    private ProgressBar progress;

    /**
     * Last ad passed to setNativeAd, held so that destroy can release it.
     */
    private NativeAd nativeAd;

    /**
     * Constructor
     */
    public NaView(Context context) {
        // Unlike the other two constructors, this one does not call initView, so no layout is
        // inflated into the view.
        super(context);
    }

    /**
     * Constructor
     */
    public NaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * Constructor
     */
    public NaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        String headline = nativeAd.getHeadline();
        String body = nativeAd.getBody();
        String cta = nativeAd.getCallToAction();
        Double starRating = nativeAd.getStarRating();
        NativeAd.Image icon = nativeAd.getIcon();

        nativeAdView.setCallToActionView(callToActionView);
        nativeAdView.setHeadlineView(primaryView);
        nativeAdView.setMediaView(mediaView);
        secondaryView.setVisibility(View.VISIBLE);

        String secondaryText;
        // Store is used only when there is no advertiser. For example, store "Play" with
        // advertiser "Acme" shows "Acme" and registers the advertiser view, while both empty leave
        // the line blank with no asset view registered.
        if (!TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser)) {
            secondaryText = store;
            nativeAdView.setStoreView(secondaryView);
        } else if (!TextUtils.isEmpty(advertiser)) {
            secondaryText = advertiser;
            nativeAdView.setAdvertiserView(secondaryView);
        } else {
            secondaryText = "";
        }
        primaryView.setText(headline);
        callToActionView.setText(cta);

        // A positive rating replaces the secondary text line with a five-star bar. A null or zero
        // rating keeps the text and hides the bar.
        if (starRating != null && starRating > 0) {
            secondaryView.setVisibility(View.GONE);
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setMax(5);
            ratingBar.setRating(starRating.floatValue());
            nativeAdView.setStarRatingView(ratingBar);
        } else {
            secondaryView.setText(secondaryText);
            secondaryView.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.GONE);
        }

        if (icon != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(icon.getDrawable());
        } else {
            iconView.setVisibility(View.GONE);
        }

        // The body view may be absent from the inflated layout, so the body asset is set only when
        // that view was found.
        if (tertiaryView != null) {
            tertiaryView.setText(body);
            nativeAdView.setBodyView(tertiaryView);
        }
        // The ad is registered only after every asset view has been assigned; then the container
        // is shown and the loading indicator hidden.
        nativeAdView.setNativeAd(nativeAd);
        nativeAdView.setVisibility(View.VISIBLE);
        progress.setVisibility(GONE);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Styled attributes are read once to pick the layout, defaulting to na_medium, and are
        // recycled in finally even if the lookup throws.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NaView, 0, 0);
        int layout;
        try {
            layout = attributes.getResourceId(R.styleable.NaView_naLayout, R.layout.na_medium);
        } finally {
            attributes.recycle();
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the layout to this view makes its children descendants of this view, which
        // onFinishInflate then finds by id.
        inflater.inflate(layout, this);
    }

    public void destroy() {
        // Does nothing when no ad has been set.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        progress = findViewById(R.id.progress);
        nativeAdView = findViewById(R.id.native_ad_view);
        // The container stays hidden until setNativeAd fills it, so only the progress view shows
        // meanwhile.
        nativeAdView.setVisibility(View.INVISIBLE);
        primaryView = findViewById(R.id.primary);
        secondaryView = findViewById(R.id.secondary);
        tertiaryView = findViewById(R.id.body);
        ratingBar = findViewById(R.id.rating_bar);
        // Disabled so the bar only displays the ad's stars and takes no touch input.
        ratingBar.setEnabled(false);
        callToActionView = findViewById(R.id.cta);
        iconView = findViewById(R.id.icon);
        mediaView = findViewById(R.id.media_view);
    }
}
