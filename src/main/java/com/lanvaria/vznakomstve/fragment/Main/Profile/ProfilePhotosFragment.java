/*
 * Shows the user's own profile photos in a list and handles uploading, setting the avatar, opening
 * and deleting them. The parent fragment, cast to Profile, owns all loading: pull-to-refresh and
 * successful server calls ask it to load(), and the loaded data comes back through the
 * "profile-load-data" event to bind(). Tapping a photo opens a bottom sheet, and its choice
 * arrives at onBottomSheetItemClicked. That method opens crop, confirm or viewer dialogs, and
 * their results come back through onCrop and onConfirm. Each server request shows a progress
 * dialog that its callback dismisses before acting on the response.
 */
package com.lanvaria.vznakomstve.fragment.Main.Profile;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.adapter.JsonRecyclerAdapter;
import com.lanvaria.vznakomstve.fragment.Dialog.AlertDialogFragment;
import com.lanvaria.vznakomstve.fragment.Dialog.BottomSheetDialogFragment;
import com.lanvaria.vznakomstve.fragment.Dialog.ConfirmDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.CropDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.PhotosDialogFragment;
import com.lanvaria.vznakomstve.holder.PhotosViewHolder;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.Profile;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listeners of the bottom sheet, confirm and crop dialogs, which it shows in its
 * child fragment manager. Their results arrive through the three callback methods below.
 */
public class ProfilePhotosFragment extends Fragment implements BottomSheetDialogFragment.Listener, ConfirmDialogFragment.Listener, CropDialogFragment.Listener {

    /**
     * Request code for the image chooser, matched in onActivityResult.
     */
    private final static int UPLOAD_PHOTO = 1;
    /**
     * The READ and WRITE storage checks share this one request code, so onRequestPermissionsResult
     * cannot tell them apart.
     */
    private final static int REQUEST_ACCESS_TO_EXTERNAL_STORAGE = 2;

    /**
     * Set in onViewCreated from the parent fragment, so the parent must implement Profile or the
     * cast throws ClassCastException.
     */
    private Profile profileFragment;

    /**
     * onConfirm reads its item count to choose between a full reload and removing one row locally.
     */
    private JsonRecyclerAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Receiver for the profile-load event, kept so onDestroyView can unregister it and bind()
     * stops running against a destroyed view.
     */
    private BroadcastReceiver mEvent;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_photos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts empty; rows appear only when bind() receives loaded data.
        mAdapter = new JsonRecyclerAdapter(new JSONArray()) {
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new PhotosViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_profile_photo, parent, false));
            }

            @Override
            protected void bind(RecyclerView.ViewHolder viewHolder, JSONObject json) {
                PhotosViewHolder holder = ((PhotosViewHolder)viewHolder);
                BindHelper.photo(holder.mPhoto, json, "small", getContext());

                // Captured at bind time so the click handler picks the avatar menu for the photo
                // that was bound.
                final boolean isAvatar = json.optInt("avatar") == 1;

                // Avatar
                if (json.optInt("avatar") == 1) {
                    holder.mMain.setVisibility(View.VISIBLE);
                } else {
                    holder.mMain.setVisibility(View.GONE);
                }

                // Status

                // Active
                if (json.optInt("status") == Settings.PHOTO_STATUS_ACTIVE) {
                    holder.mPhotoStatus.setText(R.string.info_photo_status_active);
                    holder.mPhotoStatus.setTextColor(getResources().getColor(R.color.colorStatusActiveText));
                }

                // Approved
                else if (json.optInt("status") == Settings.PHOTO_STATUS_APPROVED) {
                    holder.mPhotoStatus.setText(R.string.info_photo_status_approved);
                    holder.mPhotoStatus.setTextColor(getResources().getColor(R.color.colorStatusApproveText));
                }

                // Banned
                else if (json.optInt("status") == Settings.PHOTO_STATUS_BANNED) {
                    holder.mPhotoStatus.setText(R.string.info_photo_status_banned);
                    holder.mPhotoStatus.setTextColor(getResources().getColor(R.color.colorStatusBannedText));
                }

                // Wait
                else if (json.optInt("status") == Settings.PHOTO_STATUS_WAIT) {
                    holder.mPhotoStatus.setText(R.string.info_photo_status_wait);
                    holder.mPhotoStatus.setTextColor(getResources().getColor(R.color.colorStatusWaitText));
                }


                // Stores the row's position at click time, not at bind time, so it stays correct
                // after earlier rows were removed. It travels in the JSON through the bottom sheet
                // and confirm dialog to onConfirm, so tapping the third row stores 2.
                holder.mPhoto.setOnClickListener(v -> {
                    try {
                        json.put("position", holder.getAdapterPosition());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Active and approved photos get the full menu, or its avatar variant. Banned,
                    // waiting or unknown statuses get the restricted menu.
                    if (json.optInt("status") == Settings.PHOTO_STATUS_ACTIVE || json.optInt("status") == Settings.PHOTO_STATUS_APPROVED) {
                        int menu = R.menu.bottom_sheet_photo;

                        if (isAvatar) {
                            menu = R.menu.bottom_sheet_photo_avatar;
                        }
                        // showNow throws IllegalStateException if the fragment state is already
                        // saved; the exception is logged rather than crashing the tap.
                        try {
                            BottomSheetDialogFragment.newInstance(menu, json)
                                    .showNow(getChildFragmentManager(), "menu");
                        } catch (Exception e) {
                            Helper.logException(e, true);
                        }
                    } else {
                        try {
                            BottomSheetDialogFragment.newInstance(R.menu.bottom_sheet_photo_banned, json)
                                    .showNow(getChildFragmentManager(), "menu");
                        } catch (Exception e) {
                            Helper.logException(e, true);
                        }
                    }
                });
            }
        };

        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setAdapter(mAdapter);

        // Add Photo
        view.findViewById(R.id.addButton).setOnClickListener(v -> uploadPhoto());

        // Assigned before the refresh listener below, which calls it.
        profileFragment = (Profile) getParentFragment();

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        // Only asks the parent to reload; the spinner stops in bind() when the event arrives.
        mSwipeRefreshLayout.setOnRefreshListener(() -> profileFragment.load());

        // Rebind whenever the profile data is loaded
        mEvent = Helper.onEvent(getActivity(), "profile-load-data", this::bind);
    }

    // Pick Upload Photo
    private void uploadPhoto() {


        // On Android 13 and later the media-images permission replaces storage access. Older
        // versions need both read and write, and because of && the write check runs only after
        // read passes. The chooser opens only when every check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getActivity() != null && ActionHelper.checkPermission(this, Manifest.permission.READ_MEDIA_IMAGES, R.string.access_to_external_storage, REQUEST_ACCESS_TO_EXTERNAL_STORAGE)) {

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, ctx().getString(R.string.title_select_photo)), UPLOAD_PHOTO);
            }
        } else {
            if (getActivity() != null && ActionHelper.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, R.string.access_to_external_storage, REQUEST_ACCESS_TO_EXTERNAL_STORAGE) && ActionHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, REQUEST_ACCESS_TO_EXTERNAL_STORAGE)){
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, ctx().getString(R.string.title_select_photo)), UPLOAD_PHOTO);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_ACCESS_TO_EXTERNAL_STORAGE) {
            // Only the first result is inspected; an empty array, as from a cancelled request,
            // falls to the toast. On a grant, uploadPhoto runs again, re-checks and opens the
            // chooser.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                uploadPhoto();
            } else {
                Helper.toast(R.string.something_went_wrong);
            }


        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onViewCreated so the event no longer reaches this view.
        Helper.unEvent(getActivity(), mEvent);
    }

    // On Data Bind
    private void bind(JSONObject result) {

        mSwipeRefreshLayout.setRefreshing(false);

        // UI work is skipped when the view no longer exists.
        if (getView() != null) {

            if (result.optJSONArray("photos").length() > 0) {

                JsonRecyclerAdapter adapter = ((JsonRecyclerAdapter)((RecyclerView)getView().findViewById(R.id.recycler)).getAdapter());
                if (adapter != null) {
                    // Clearing before adding keeps repeated loads from duplicating rows.
                    adapter.clear();
                    adapter.addItems(result, "photos");
                }

                getView().findViewById(R.id.recycler).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.empty).setVisibility(View.GONE);
            }
            // Empty
            else {
                getView().findViewById(R.id.recycler).setVisibility(View.GONE);
                getView().findViewById(R.id.empty).setVisibility(View.VISIBLE);
            }
        }
    }

    // Results
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a completed pick is handled; a cancelled chooser returns another result code and is
        // ignored.
        if (requestCode == UPLOAD_PHOTO && resultCode == Activity.RESULT_OK) {
            try {
                Uri imageUri = data.getData();

                MainActivity activity = ((MainActivity)getActivity());

                if (activity != null && imageUri != null) {

                    // Streams the picked content through the content resolver under form field
                    // "file" with the fixed name "photo.jpg". A failure to open the stream, such
                    // as FileNotFoundException, lands in the catch below as a toast.
                    MultipartBody.Part file = MultipartBody.Part.createFormData("file", "photo.jpg", Helper.getRequestBodyFromInputStream(activity.getContentResolver().openInputStream(imageUri)));

                    ProgressDialog progress = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_uploading));

                    // The server's "msg" is shown when present. The list reloads through the
                    // parent only when the response has no "error" key.
                    NetHelper.getUploadApi().uploadPhoto(file).enqueue(new RetryCallback<>(getActivity(), result -> {

                        // Dismiss progress dialog
                        try {
                            progress.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (result.has("msg")) {
                            Helper.toast(result.getString("msg"));
                        }

                        if (!result.has("error")) {
                            profileFragment.load();
                        }
                    }));
                }
            } catch (Exception e) {
                // Covers a null intent, an unreadable URI or a failure while building the upload
                // request.
                Helper.toast(R.string.something_went_wrong);
            }

        }
    }

    // Bottom Sheet clicked
    @Override
    public void onBottomSheetItemClicked(int item, int position, JSONObject data) {

        // Both avatar actions fall through to the crop dialog with the photo id, and its result
        // returns to onCrop.
        switch (item) {

            // Crop avatar
            case R.id.setAvatar:
            case R.id.changeAvatar:

                try {
                    CropDialogFragment.newInstance(data.optInt("id"))
                            .showNow(getChildFragmentManager(), "dialog");
                } catch (Exception e) {
                    Helper.logException(e, true);
                }
                break;

            // Remove photo
            case R.id.removePhoto:

                // Deleting the avatar is refused while other photos exist. With three photos the
                // avatar gets the alert; with one photo (count 1) it goes to the confirm dialog
                // like any other.
                if (data.optInt("avatar") == 1 && mAdapter.getItemCount() > 1) {
                    try {
                        AlertDialogFragment.newInstance(ctx().getString(R.string.alert_cant_remove_main_photo))
                                .showNow(getChildFragmentManager(), "alert");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                } else {
                    try {
                        // Passes the clicked JSON, including its stored id and position, on to
                        // onConfirm.
                        ConfirmDialogFragment.newInstance(ctx().getString(R.string.confirm_remove_photo), data)
                                .showNow(getChildFragmentManager(), "confirm");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                }
                break;


            case R.id.openPhoto:

                try {
                    // Opens the viewer for the parent's user, starting at this photo's id.
                    PhotosDialogFragment.newInstance(profileFragment.getUserId(), data.optInt("id"))
                            .showNow(getChildFragmentManager(), "dialog");
                } catch (Exception e) {
                    Helper.logException(e, true);
                }
                break;


            default:
                break;
        }
    }

    // Crop Dialog Finished
    @Override
    public void onCrop(int id, String cropHash) {

        // Sends the chosen photo id with the crop hash from the dialog. On a response it reloads
        // the profile so the avatar marker moves, then shows a toast.
        ProgressDialog progress = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_saving));

        NetHelper.getUploadApi().setAvatar(id, cropHash).enqueue(new RetryCallback<>(getActivity(), result -> {

            // Dismiss progress dialog
            try {
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            profileFragment.load();
            Helper.toast(R.string.toast_photo_set_as_main);
        }));
    }

    // Confirm remove photo
    @Override
    public void onConfirm(JSONObject data, String tag) {

        ProgressDialog progress = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_deleting));

        // Removes the photo by id, then updates the list.
        NetHelper.getUserApi().removePhoto(data.optInt("id")).enqueue(new RetryCallback<>(getActivity(), result -> {

            // Dismiss progress dialog
            try {
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reload page if last photo removed
            if (mAdapter.getItemCount() == 1) {
                profileFragment.load();
            } else {
                mAdapter.remove(data.optInt("position"));
            }
            Helper.toast(R.string.toast_photo_deleted);
        }));
    }

    /**
     * Falls back to the application context when this fragment is detached, so string lookups in
     * late network callbacks still resolve.
     */
    private Context ctx() {

        if (getContext() != null)
            return getContext();

        return App.getContext();
    }

}
