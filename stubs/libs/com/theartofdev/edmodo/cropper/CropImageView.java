// Plain stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), written from the app's calls.
// Shows the bitmap and crops it to a fixed crop window: the largest rectangle of the set aspect ratio,
// centred in the bitmap (the whole bitmap when the aspect ratio is not fixed). The window cannot be moved.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CropImageView extends FrameLayout {
    private final ImageView mImageView;
    private Bitmap mBitmap;
    private Rect mCropRect;
    private int mAspectRatioX = 1;
    private int mAspectRatioY = 1;
    private boolean mFixedAspectRatio;
    private int mMaxZoom = 4;
    private int mMinCropResultWidth;
    private int mMinCropResultHeight;
    private OnSetCropWindowChangeListener mOnCropWindowChangedListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setAdjustViewBounds(true);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Shows the bitmap, places the crop window and tells the crop window listener. */
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mImageView.setImageBitmap(bitmap);
        updateCropWindow();
        if (mOnCropWindowChangedListener != null) {
            mOnCropWindowChangedListener.onCropWindowChanged();
        }
    }

    /** Sets the aspect ratio and fixes it, as the library does. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
        mFixedAspectRatio = true;
        updateCropWindow();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        mFixedAspectRatio = fixAspectRatio;
        updateCropWindow();
    }

    public void setMaxZoom(int maxZoom) {
        // The value is stored but never used here. In the library it limits how far the image can
        // be zoomed.
        mMaxZoom = maxZoom;
    }

    /**
     * The values are stored but never used here. The library stops the crop window shrinking below
     * this size.
     */
    public void setMinCropResultSize(int minCropResultWidth, int minCropResultHeight) {
        mMinCropResultWidth = minCropResultWidth;
        mMinCropResultHeight = minCropResultHeight;
    }

    public void setOnCropWindowChangedListener(OnSetCropWindowChangeListener listener) {
        mOnCropWindowChangedListener = listener;
    }

    /** Same as getCroppedImage(reqWidth, reqHeight, RequestSizeOptions.RESIZE_INSIDE). */
    public Bitmap getCroppedImage(int reqWidth, int reqHeight) {
        return getCroppedImage(reqWidth, reqHeight, RequestSizeOptions.RESIZE_INSIDE);
    }

    /**
     * The crop window cut out of the bitmap, sized by options: NONE keeps the cropped size;
     * SAMPLING and RESIZE_EXACT scale to exactly reqWidth x reqHeight; RESIZE_INSIDE shrinks (never
     * enlarges) and RESIZE_FIT scales, keeping the aspect ratio, to fit inside reqWidth x reqHeight.
     * Null while no bitmap is set.
     */
    public Bitmap getCroppedImage(int reqWidth, int reqHeight, RequestSizeOptions options) {
        if (mBitmap == null || mCropRect == null) {
            return null;
        }
        Bitmap cropped = Bitmap.createBitmap(mBitmap, mCropRect.left, mCropRect.top,
                mCropRect.width(), mCropRect.height());
        if (options == null || options == RequestSizeOptions.NONE || reqWidth <= 0 || reqHeight <= 0) {
            return cropped;
        }
        int width = cropped.getWidth();
        int height = cropped.getHeight();
        int newWidth;
        int newHeight;
        // SAMPLING scales to exactly the requested size here. The library only samples the bitmap
        // down, so its size is not exact.
        if (options == RequestSizeOptions.SAMPLING || options == RequestSizeOptions.RESIZE_EXACT) {
            newWidth = reqWidth;
            newHeight = reqHeight;
        } else {
            float scale = Math.min(reqWidth / (float) width, reqHeight / (float) height);
            if (options == RequestSizeOptions.RESIZE_INSIDE && scale > 1f) {
                scale = 1f;
            }
            newWidth = Math.max(1, Math.round(width * scale));
            newHeight = Math.max(1, Math.round(height * scale));
        }
        if (newWidth == width && newHeight == height) {
            return cropped;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, newWidth, newHeight, true);
        if (scaled != cropped && cropped != mBitmap) {
            cropped.recycle();
        }
        return scaled;
    }

    private void updateCropWindow() {
        if (mBitmap == null) {
            mCropRect = null;
            return;
        }
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (mFixedAspectRatio) {
            // Largest rectangle of ratio mAspectRatioX : mAspectRatioY inside the bitmap.
            if ((long) width * mAspectRatioY <= (long) height * mAspectRatioX) {
                cropHeight = (int) ((long) width * mAspectRatioY / mAspectRatioX);
            } else {
                cropWidth = (int) ((long) height * mAspectRatioX / mAspectRatioY);
            }
            cropWidth = Math.max(1, cropWidth);
            cropHeight = Math.max(1, cropHeight);
        }
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        mCropRect = new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    public interface OnSetCropWindowChangeListener {
        void onCropWindowChanged();
    }

    public enum RequestSizeOptions {
        NONE,
        SAMPLING,
        RESIZE_INSIDE,
        RESIZE_FIT,
        RESIZE_EXACT
    }
}
