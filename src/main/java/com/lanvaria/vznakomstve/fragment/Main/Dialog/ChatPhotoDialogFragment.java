/*
 * Full-screen viewer for a chat photo. The URL comes from the arguments and is passed through
 * Settings.proxyPhoto, and the result is used both for loading with Picasso and for the reverse
 * image search. A spinner shows until Picasso reports success or error. The toolbar menu's
 * checkPhoto item opens the search in an external app through ACTION_VIEW. Tapping the image or
 * the navigation arrow closes the dialog.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatPhotoDialogFragment extends DialogFragment {
    private String url;

    public static ChatPhotoDialogFragment newInstance(String url) {
        Bundle args = new Bundle();
        // Read back under the same key in onCreate.
        args.putString("url", url);
        ChatPhotoDialogFragment fragment = new ChatPhotoDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyTheme_App_NoActionBar_TranslucentStatus);

        if (getArguments() != null) {
            // The proxied URL, not the raw argument, is what both the image load and the search
            // receive.
            url = Settings.proxyPhoto(getArguments().getString("url"));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_chat_photo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(v -> {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        toolbar.inflateMenu(R.menu.fragment_options_chat_photo);

        // Every menu click is reported as handled, whichever item it is.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.checkPhoto) {
                try {
                    // The url is encoded as one query value; the catch covers devices with no
                    // app that can handle ACTION_VIEW.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/searchbyimage?client=app&image_url=" + Uri.encode(url))));
                } catch (Exception e) {
                    Helper.toast(R.string.something_went_wrong);
                }
            }
            return true;
        });

        final View progress = view.findViewById(R.id.progress);

        progress.setVisibility(View.VISIBLE);

        final ImageView imageView = view.findViewById(R.id.image);

        // INVISIBLE rather than GONE keeps the image's layout space while the photo loads, so
        // nothing shifts when it appears.
        imageView.setVisibility(View.INVISIBLE);

        // Tapping the photo closes the viewer, as the navigation arrow does.
        imageView.setOnClickListener(v -> {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Create the Picasso singleton if it is not initialized yet
        try {
            Picasso.get();
        } catch (Exception e) {
            // A singleton can only be installed once, so setSingletonInstance is reached only when
            // get() has just failed.
            Picasso.setSingletonInstance(new Picasso.Builder(ctx()).build());
        }

        // noFade shows the bitmap at once. On error only the spinner is hidden, and the image
        // stays invisible.
        Picasso.get().load(url).noFade().into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                progress.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception e) {
                progress.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Falls back to the application context so Picasso can still be built when the fragment has no
     * context.
     */
    private Context ctx() {
        if (getContext() != null) {
            return getContext();
        } else {
            return App.getContext();
        }
    }

    @Override
    public int getTheme() {
        // DialogFragment builds its dialog with this theme, so this animated translucent style is
        // what the window uses.
        return R.style.MyTheme_App_NoActionBar_TranslucentStatus_Anim;
    }
}
