/*
 * Shows one user's photos as a full-screen swipeable gallery and lets the viewer act on the photo
 * on screen. The photo list is fetched once the view exists and reordered so the avatar comes
 * first. It is then handed to an anonymous pager adapter, and that adapter's items list is the
 * shared state: every action reads the current photo through getCurrentPhoto, and block or ban
 * remove it from that list. Moderators and admins get block, check and ban buttons, and other
 * users get a complaint button. toggleModerPanel switches the panel holding these buttons per
 * page, and the toolbar title shows the 1-based position out of the total.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.app.ProgressDialog;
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
import androidx.viewpager.widget.ViewPager;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.adapter.ViewPagerAdapter;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosDialogFragment extends DialogFragment implements PhotoComplaintDialogFragment.Listener {

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private ViewPagerAdapter mAdapter;

    /**
     * Both are read from the arguments in onCreate. A photoId of 0 means no photo was requested,
     * so the gallery opens at its first page.
     */
    private int userId;
    private int photoId;

    public static PhotosDialogFragment newInstance(int userId) {
        return newInstance(userId, 0);
    }

    /**
     * Stores the ids in the argument bundle so they survive the fragment being recreated; onCreate
     * reads them back.
     */
    public static PhotosDialogFragment newInstance(int userId, int photoId) {
        Bundle args = new Bundle();

        args.putInt("user_id", userId);
        args.putInt("photo_id", photoId);

        PhotosDialogFragment fragment = new PhotosDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.MyTheme_App_NoActionBar_TranslucentStatus);

        if (getArguments() != null) {
            userId = getArguments().getInt("user_id");
            photoId = getArguments().getInt("photo_id");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_photos, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbar = view.findViewById(R.id.toolbar);
        // Closing is guarded so that a dismiss that throws, for example after the state has been
        // saved, is only logged.
        mToolbar.setNavigationOnClickListener(v -> {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        mToolbar.inflateMenu(R.menu.fragment_options_photos);
        // Both menu entries act on whichever photo the pager currently shows. The listener always
        // returns true, consuming every click, including items it does not handle.
        mToolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {

                case R.id.checkPhoto:
                    checkPhoto();
                break;

                case R.id.complainOnPhoto:
                    complaintPhoto();
                    break;
            }

            return true;
        });

        // The role is checked once, when the view is created, so the listeners wired here match
        // the role at that moment. The complaint button is wired only for regular users.
        if (Settings.isModer() || Settings.isAdmin()) {
            view.findViewById(R.id.blockPhoto).setOnClickListener(v -> {
                ProgressDialog dialog = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_loading));
                // Sends the id of the photo on screen. On success the photo is dropped from the
                // gallery, the server's text is toasted, and the progress dialog is closed last,
                // with its dismiss guarded like the toolbar's.
                NetHelper.getUserApi().blockPhoto(getCurrentPhoto().optInt("id")).enqueue(new RetryCallback<>(getActivity(), object -> {
                    removeCurrentItem(view);

                    Helper.toast(object.optString("text"));

                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }));
            });

            view.findViewById(R.id.checkPhoto).setOnClickListener(v -> checkPhoto());

            view.findViewById(R.id.banPhoto).setOnClickListener(v -> {
                ProgressDialog dialog = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_loading));
                // Same flow as blocking, only with the ban request.
                NetHelper.getUserApi().banPhoto(getCurrentPhoto().optInt("id")).enqueue(new RetryCallback<>(getActivity(), object -> {
                    removeCurrentItem(view);

                    Helper.toast(object.optString("text"));

                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }));
            });
        } else {
            view.findViewById(R.id.complainPhoto).setOnClickListener(v -> complaintPhoto());
        }

        mViewPager = view.findViewById(R.id.pager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The title is 1-based, so page index 0 shows as 1. The panel is re-evaluated
                // because the new photo may be the id-0 placeholder.
                changeTitle(position + 1);
                toggleModerPanel(view);
            }

        });

        // The request goes out only after the pager and its listener exist, since the success
        // handler sets the adapter, page, title and panel.
        NetHelper.getUserApi().getPhotos(userId).enqueue(new RetryCallback<>(getActivity(), object -> {
            JSONArray photos = new JSONArray();

            JSONArray items = object.getJSONArray("items");

            // The avatar goes first, the other photos follow in their order
            for (int index = 0; index < items.length(); index++) {
                // Only the first item flagged as avatar is taken here. For example, items A
                // (avatar 0), B (avatar 1), C (avatar 0) end up as B, A, C.
                if (items.getJSONObject(index).getInt("avatar") == 1) {
                    photos.put(items.getJSONObject(index));
                    break;
                }
            }

            for (int index = 0; index < items.length(); index++) {
                if (items.getJSONObject(index).getInt("avatar") != 1) {
                    photos.put(items.getJSONObject(index));
                }
            }

            mAdapter = new ViewPagerAdapter(R.layout.pager_photo, photos) {

                @Override
                protected void bind(@NonNull final View view, JSONObject item) {
                    // Each page starts with the spinner shown and the image hidden, so a
                    // half-loaded or failed image is never displayed.
                    final View progress = view.findViewById(R.id.progress);

                    progress.setVisibility(View.VISIBLE);

                    final ImageView imageView = view.findViewById(R.id.image);
                    imageView.setVisibility(View.INVISIBLE);

                    // Tapping the photo closes the gallery, the same as the toolbar's navigation
                    // button.
                    imageView.setOnClickListener(v -> {
                        try {
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    try {
                        // If Picasso.get() throws, a singleton is built from ctx() and installed,
                        // so the load below has an instance to use.
                        Picasso.get();
                    } catch (Exception e) {
                        Picasso.setSingletonInstance(new Picasso.Builder(ctx()).build());
                    }

                    // The large version of the photo is loaded through Settings.proxyPhoto. On
                    // error only the spinner is hidden, and the image stays invisible.
                    Picasso.get().load(Settings.proxyPhoto(item.optString("big"))).noFade().into(imageView, new Callback() {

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

                // Returning POSITION_NONE makes the ViewPager rebuild every page on
                // notifyDataSetChanged. removeCurrentItem relies on this so a removed photo does
                // not stay on screen.
                @Override
                public int getItemPosition(Object object) {
                    return POSITION_NONE;
                }

            };

            mViewPager.setAdapter(mAdapter);

            int position = 0;

            // Looks up the requested photo by id. If no item matches, position stays 0 and the
            // first page is shown.
            if (photoId != 0) {
                for (int index = 0; index < mAdapter.getCount(); index++) {
                    if (mAdapter.getItems().get(index).getInt("id") == photoId) {
                        position = index;
                        break;
                    }
                }

                mViewPager.setCurrentItem(position);
            }

            // Set here as well, because onPageSelected is not called when the pager stays on page
            // 0.
            changeTitle(position + 1);
            toggleModerPanel(view);
        }));
    }

    /**
     * Shows at most one of the two panels: forModer for moderators and admins, forUser for
     * everyone else. Neither is shown when the current photo's id is 0, which covers the
     * placeholder and the empty object getCurrentPhoto returns on failure.
     */
    private void toggleModerPanel(View view) {
        if (Settings.isModer() || Settings.isAdmin()) {
            view.findViewById(R.id.forUser).setVisibility(View.GONE);

            if (getCurrentPhoto().optInt("id") == 0) {
                view.findViewById(R.id.forModer).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.forModer).setVisibility(View.VISIBLE);
            }
        } else {
            view.findViewById(R.id.forModer).setVisibility(View.GONE);

            if (getCurrentPhoto().optInt("id") == 0) {
                view.findViewById(R.id.forUser).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.forUser).setVisibility(View.VISIBLE);
            }
        }
    }

    private void removeCurrentItem(View view) {
        // Removes the item at the pager's current index directly from the adapter's list, so the
        // adapter must already be set.
        mAdapter.getItems().remove(mViewPager.getCurrentItem());

        // Show a placeholder when the last photo is gone
        if(mAdapter.getItems().size() == 0){
            try {
                JSONObject item = new JSONObject();

                // The placeholder has id 0, so toggleModerPanel hides both action panels and no
                // action can target it. It is flagged as avatar and points to a fixed image
                // through the proxy.
                item.put("id", 0);
                item.put("avatar", 1);
                item.put("big", Settings.proxyPhoto("https://photos.example/big.png"));

                mAdapter.getItems().add(item);

                // getCurrentPhoto reads the items list directly, so the panel already sees the
                // placeholder before the pager is notified.
                toggleModerPanel(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Because getItemPosition returns POSITION_NONE, this rebuilds all pages from the updated
        // list before the title is recomputed.
        mAdapter.notifyDataSetChanged();

        // For example, after the only photo is removed, the placeholder is the sole item, the
        // pager is clamped to index 0, and the title is built from 1 and 1.
        changeTitle(mViewPager.getCurrentItem() + 1);
    }

    /**
     * Returns the photo at the pager's current index, or an empty object if the adapter is not set
     * yet or the index is out of range. Callers then read an id of 0 through optInt.
     */
    private JSONObject getCurrentPhoto() {
        try {
            return mAdapter.getItems().get(mViewPager.getCurrentItem());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    @Override
    public void onPhotoComplaint() {
        ProgressDialog dialog = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_loading));
        NetHelper.getUserApi().sendComplaintOnPhoto(getCurrentPhoto().optInt("id")).enqueue(new RetryCallback<>(getActivity(), object -> {
            Helper.toast(object.optString("text"));

            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }

    private void complaintPhoto() {
        try {
            // showNow commits the complaint dialog immediately in the child fragment manager. Any
            // exception, such as one thrown after the state is saved, is logged through
            // Helper.logException instead of crashing.
            PhotoComplaintDialogFragment.newInstance().showNow(getChildFragmentManager(), "photo-complaint");
        } catch (Exception e) {
            Helper.logException(e, true);
        }
    }

    private void checkPhoto() {
        // Uses the same proxied large-image URL that the pager loads, so the external search sees
        // the picture the viewer sees.
        String photo = Settings.proxyPhoto(getCurrentPhoto().optString("big"));

        try {
            // The photo URL is encoded as one query value. If no activity can handle the intent,
            // a generic error toast is shown.
            startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/searchbyimage?client=app&image_url=" + Uri.encode(photo)))
            );
        } catch (Exception e) {
            Helper.toast(R.string.something_went_wrong);
        }
    }

    private void changeTitle(int currentPosition) {
        // Does nothing until the photos have loaded and the adapter is set, since there is no
        // total to show before that.
        if (mViewPager.getAdapter() != null) {
            try {
                // The current position and the total are passed as strings to the R.string.of
                // format. If formatting fails, the title is cleared.
                mToolbar.setTitle(ctx().getString(R.string.of, Integer.toString(currentPosition), Integer.toString(mViewPager.getAdapter().getCount())));
            } catch (Exception e) {
                e.printStackTrace();

                mToolbar.setTitle("");
            }
        }
    }

    /**
     * Falls back to the application context when the fragment is detached, so network callbacks
     * that arrive later can still read strings and build Picasso.
     */
    private Context ctx() {
        if(getContext() != null){
            return getContext();
        } else {
            return App.getContext();
        }
    }

    /**
     * DialogFragment builds its dialog with getTheme(), so the dialog uses this animated variant
     * rather than the theme given to setStyle in onCreate.
     */
    @Override
    public int getTheme() {
        return R.style.MyTheme_App_NoActionBar_TranslucentStatus_Anim;
    }

}
