/*
 * Lets the user choose a square region of a stored photo, previews it at 100 by 100, and returns
 * it to a Listener as a Base64 PNG together with the photo id. The photo id comes from the
 * arguments. onViewCreated fetches the photo by id, loads it into the CropImageView and redraws
 * the preview on every crop-window change. save renders the final crop, encodes it, calls the
 * listener and closes. The listener is resolved from the parent fragment or the host in onAttach
 * and cleared in onDetach.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;

public class CropDialogFragment extends DialogFragment {
    private CropImageView cropImageView;
    /**
     * Stays 0 when the fragment was created without arguments.
     */
    private int photoId;
    private Listener mListener;

    public static CropDialogFragment newInstance(int photoId) {
        Bundle args = new Bundle();
        args.putInt("photo_id", photoId);
        CropDialogFragment fragment = new CropDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);

        if (getArguments() != null) {
            photoId = getArguments().getInt("photo_id");
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Fragment fragment = getParentFragment();

        // A parent fragment takes priority over the activity; whichever is used must implement
        // Listener or the cast throws ClassCastException.
        if (fragment != null) {
            mListener = (Listener) getParentFragment();
        } else {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so a detached host is not called back; save checks for null before using it.
        mListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_crop, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.title_crop_photo);

        toolbar.setNavigationOnClickListener(v -> {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        final ImageView avatarView = view.findViewById(R.id.avatar);

        cropImageView = view.findViewById(R.id.crop);
        // Fixing the aspect ratio at 1:1 keeps every crop square. The 100 by 100 minimum matches
        // the size of the preview and of the saved image.
        cropImageView.setMaxZoom(1);
        cropImageView.setAspectRatio(1, 1);
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setMinCropResultSize(100, 100);

        // The preview is re-rendered at 100 by 100 on every move or resize of the crop window.
        // SAMPLING asks the library to downsample rather than decode at full size.
        cropImageView.setOnCropWindowChangedListener(() ->
                avatarView.setImageBitmap(cropImageView.getCroppedImage(100, 100, CropImageView.RequestSizeOptions.SAMPLING)));

        Button saveButton = view.findViewById(R.id.button);

        saveButton.setOnClickListener(v -> save());

        // The response's "dataUrl" is decoded by the helper into a bitmap. The spinner is hidden
        // before the image is set.
        NetHelper.getUserApi().getPhoto(photoId).enqueue(new RetryCallback<>(getActivity(), response -> {
            view.findViewById(R.id.progress).setVisibility(View.INVISIBLE);

            cropImageView.setImageBitmap(Helper.getBitmapFromBase64String(response.getString("dataUrl")));

            // The initial preview uses the library's default size option, not the SAMPLING option
            // used by the listener and save.
            avatarView.setImageBitmap(cropImageView.getCroppedImage(100, 100));
        }));
    }

    private void save() {
        // Null when no image is loaded yet, for example when save is tapped before the photo
        // request returns.
        Bitmap bitmap = cropImageView.getCroppedImage(100, 100, CropImageView.RequestSizeOptions.SAMPLING);

        if (bitmap == null) {
            Helper.toast(R.string.something_went_wrong);
            return;
        }

        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        // For PNG the quality argument is ignored, since the format is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        if (mListener != null) {
            // Base64.DEFAULT wraps its output with line breaks, so the string is multi-line for
            // larger images.
            mListener.onCrop(photoId, Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));
        }

        // The bitmap is recycled only after it has been compressed and the listener called,
        // because both read it first.
        bitmap.recycle();

        try {
            // Guarded because dismiss can throw once the fragment's state has been saved.
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getTheme() {
        // DialogFragment builds its dialog with this theme, so this animated style overrides the
        // one passed to setStyle in onCreate.
        return R.style.MyTheme_App_NoActionBar_Anim;
    }

    /**
     * Receives the photo id from the arguments and the Base64 text of the 100 by 100 PNG crop.
     */
    public interface Listener {
        void onCrop(int photoId, String newDataUrl);
    }
}
