/*
 * Displays another user's profile inside a parent Profile fragment and turns taps into likes,
 * chat, gifts, paid social links and admin moderation. onViewCreated routes every
 * "profile-load-data" event to bind and wires the buttons that do not depend on the payload. A
 * pull-to-refresh asks the parent to load again, which leads back into bind. bind stores the
 * user's id and JSON in fields that click handlers and onConfirm read later, then fills or hides
 * each info row. Confirmation dialogs report back through onConfirm with an event key that picks
 * the network call to make.
 */
package com.lanvaria.vznakomstve.fragment.Main.Profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.NaView;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.fragment.Dialog.AlertDialogFragment;
import com.lanvaria.vznakomstve.fragment.Dialog.ConfirmDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.BuyMonetsDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.LastMessagesDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.MessagesDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.PhotosDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.SendGiftDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.UsersClonesDialogFragment;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.Profile;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONObject;

public class ProfileInfoUserFragment extends Fragment implements ConfirmDialogFragment.Listener {
    /**
     * Id of the user from the last bind. It keeps the int default 0 until the first bind, so taps
     * made before any payload arrives act on id 0.
     */
    private int mUserId;
    /**
     * Receiver returned by Helper.onEvent in onViewCreated, kept so onDestroyView can unregister
     * that same instance.
     */
    private BroadcastReceiver mEvent;
    /**
     * The raw "item" object from the last bind, passed whole to the chat dialog.
     */
    private JSONObject mUserJson;
    /**
     * Native ad view obtained from MainActivity. It stays null when that call fails, which is why
     * onDestroyView checks it before destroying.
     */
    private NaView naView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, because the fragment manager adds the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_profile_info_user, container, false);
    }

    /**
     * Assigned in onViewCreated only when a parent fragment exists. bind turns its spinner off at
     * the end of every bind that reaches the views.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Content root that bind makes visible after a payload has been drawn into the rows.
     */
    private View mContainer;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Every "profile-load-data" broadcast is handed to bind. This registration is paired with
        // Helper.unEvent in onDestroyView.
        mEvent = Helper.onEvent(getActivity(), "profile-load-data", this::bind);

        // The cast throws if the parent is not a Profile. A null parent only skips the refresh
        // wiring below.
        final Profile parentFragment = (Profile) getParentFragment();

        mContainer = view.findViewById(R.id.container);

        if (null != parentFragment) {
            mSwipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
            // A swipe only asks the parent to load. The refreshed data comes back through the
            // event registered above and into bind.
            mSwipeRefreshLayout.setOnRefreshListener(parentFragment::load);
        }

        // getView already returns the inflated view here, because onCreateView has returned. The
        // activity check covers the getActivity calls made while wiring.
        if (null != getView() && getActivity() != null) {
            // Like and rapture read mUserId when tapped, not when wired, so they target the user
            // from the latest bind.
            getView().findViewById(R.id.sendLike).setOnClickListener((v) -> ActionHelper.sendLikeAction(getActivity(), mUserId));
            getView().findViewById(R.id.sendRapture).setOnClickListener((v) -> ActionHelper.sendRaptureAction(getActivity(), mUserId));
            getView().findViewById(R.id.openChat).setOnClickListener((v) -> {
                if (getActivity() != null) {
                    // The chat dialog lives in the activity's fragment manager under the tag
                    // "chat". Any earlier one is dismissed first, so a single chat dialog holds
                    // that tag.
                    DialogFragment old = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("chat");
                    if (old != null) {
                        try {
                            // Dismissing can throw if the state is already saved. The error is
                            // printed and showing the new dialog is still attempted.
                            old.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    {
                        try {
                            // showNow commits at once and throws when the state is saved, so the
                            // failure is caught and printed. mUserJson is still null before the
                            // first bind.
                            MessagesDialogFragment.newInstance(mUserJson).showNow(getActivity().getSupportFragmentManager(), "chat");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            getView().findViewById(R.id.addToFavorites).setOnClickListener((v) -> {
                ActionHelper.addToFavoritesConfirm(getActivity(), getChildFragmentManager());
            });
            getView().findViewById(R.id.sendGift).setOnClickListener((v) -> {
                try {
                    // The gift dialog goes into the child fragment manager, so it belongs to this
                    // fragment rather than to the activity.
                    SendGiftDialogFragment.newInstance(mUserId).showNow(getChildFragmentManager(), "send-gift");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            getView().findViewById(R.id.buyFacebookLink).setOnClickListener((v) -> {
                try {
                    // The price is passed twice to getQuantityString: once to choose the plural
                    // form and once as the number formatted into it. Html.fromHtml renders markup
                    // in the final string. Confirming delivers EVENT_BUY_FB_LINK to onConfirm.
                    ConfirmDialogFragment.newInstance(Html.fromHtml(ctx().getString(R.string.confirm_buy_solial_link, ctx().getResources().getQuantityString(R.plurals.monets, Settings.PRICE_BUY_LINK, Settings.PRICE_BUY_LINK))), ProfileInfoUserFragment.this.EVENT_BUY_FB_LINK).showNow(getChildFragmentManager(), "confirm");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            getView().findViewById(R.id.buyVkLink).setOnClickListener((v) -> {
                try {
                    // Same prompt as the Facebook link. Only the event key differs, and it decides
                    // which id request onConfirm makes.
                    ConfirmDialogFragment.newInstance(Html.fromHtml(ctx().getString(R.string.confirm_buy_solial_link, ctx().getResources().getQuantityString(R.plurals.monets, Settings.PRICE_BUY_LINK, Settings.PRICE_BUY_LINK))), ProfileInfoUserFragment.this.EVENT_BUY_VK_LINK).showNow(getChildFragmentManager(), "confirm");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            try {
                // Any failure here, including a ClassCastException when the host is not a
                // MainActivity, is swallowed and leaves naView null.
                naView = ((MainActivity) getActivity()).nativeAd(getView().findViewById(R.id.nativeAd));
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters the receiver from onViewCreated, so broadcasts stop reaching bind once the
        // views are gone.
        Helper.unEvent(getActivity(), mEvent);
        if (naView != null) {
            naView.destroy();
        }
    }

    /**
     * Binds one profile payload. It assumes the "item" key is present, because a missing "item"
     * makes user null and the next line throws. Every view update is skipped when the view or
     * activity is gone, but mUserId and mUserJson are still updated first, so later clicks and
     * confirmations use the newest user.
     */
    private void bind(JSONObject json) {
        JSONObject user = json.optJSONObject("item");
        // optInt yields 0 when "id" is missing or cannot be read as a number.
        mUserId = user.optInt("id");
        mUserJson = user;

        if (null != getView() && getActivity() != null) {
            // The admin block is only ever made visible here. On the non-admin path its visibility
            // stays as the layout defines it.
            if (Settings.isAdmin()) {
                getView().findViewById(R.id.adminBlock).setVisibility(View.VISIBLE);

                final View adminBlockInfo = getView().findViewById(R.id.adminBlockInfo);
                final TextView adminBlockText = getView().findViewById(R.id.adminBlockText);

                // A banned account (active 0) is checked before a deleted one, so a user who is
                // both banned and deleted shows the banned text.
                if (0 == user.optInt("active")) {
                    adminBlockText.setText(R.string.info_moder_user_banned);
                    adminBlockInfo.setVisibility(View.VISIBLE);

                } else if (1 == user.optInt("deleted")) {
                    adminBlockText.setText(R.string.info_moder_user_deleted);
                    adminBlockInfo.setVisibility(View.VISIBLE);

                } else {
                    adminBlockInfo.setVisibility(View.GONE);
                }

                ((TextView) getView().findViewById(R.id.agent)).setText(user.optString("agent"));
                ((TextView) getView().findViewById(R.id.ip)).setText(Helper.merge(user.optString("ip"), user.optString("ip_country")));

                // Flagged users get their ip and agent lines drawn in the warning color.
                if (1 == user.optInt("suspicious")) {
                    ((TextView) getView().findViewById(R.id.ip)).setTextColor(getResources().getColor(R.color.colorScammerText));
                    ((TextView) getView().findViewById(R.id.agent)).setTextColor(getResources().getColor(R.color.colorScammerText));
                }

                final Button banUser = getView().findViewById(R.id.banUser);
                final Button unbanUser = getView().findViewById(R.id.unbanUser);

                // Exactly one of the ban and unban buttons is shown, based on "active". Each
                // button captures this bind's user.
                if (0 == user.optInt("active")) {
                    banUser.setVisibility(View.GONE);
                    unbanUser.setVisibility(View.VISIBLE);

                    unbanUser.setOnClickListener(v -> ActionHelper.unbanUserConfirm(getActivity(), getChildFragmentManager(), user));

                } else {
                    unbanUser.setVisibility(View.GONE);
                    banUser.setVisibility(View.VISIBLE);

                    banUser.setOnClickListener(v -> ActionHelper.banUserConfirm(getActivity(), getChildFragmentManager(), user));
                }

                getView().findViewById(R.id.showLastMessages).setOnClickListener(v -> {
                    try {
                        // The admin dialogs read mUserId at tap time. Failures are logged through
                        // Helper.logException instead of just printed.
                        LastMessagesDialogFragment.newInstance(mUserId).showNow(getChildFragmentManager(), "show-last-messages");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                });

                // Works like the last-messages button, with its own dialog and tag.
                getView().findViewById(R.id.showUserClones).setOnClickListener(v -> {
                    try {
                        UsersClonesDialogFragment.newInstance(mUserId).showNow(getChildFragmentManager(), "show-user-clones");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                });

                // Reset user name
                getView().findViewById(R.id.resetUserName).setOnClickListener(v -> {
                    try {
                        // The whole payload is passed as the dialog's data, but onConfirm ignores
                        // that data and acts on mUserId.
                        ConfirmDialogFragment.newInstance(ctx().getString(R.string.confirm_reset_user_name), EVENT_BLOCK_USER_NAME, json).showNow(getChildFragmentManager(), "confirm");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                });

                // Hide text fields
                getView().findViewById(R.id.hideTextFields).setOnClickListener(v -> {
                    try {
                        ConfirmDialogFragment.newInstance(ctx().getString(R.string.confirm_hide_text_fields), EVENT_BLOCK_TEXT_FIELDS, json).showNow(getChildFragmentManager(), "confirm");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                });

                // Change user sex
                getView().findViewById(R.id.changeSex).setOnClickListener(v -> {
                    try {
                        ConfirmDialogFragment.newInstance(ctx().getString(R.string.confirm_change_user_sex), EVENT_CHANGE_USER_SEX, json).showNow(getChildFragmentManager(), "confirm");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                });

                // Admins see a marker row when this user's text fields are already hidden.
                if (1 == user.optInt("hide_text_fields")) {
                    getView().findViewById(R.id.adminBlockTextFields).setVisibility(View.VISIBLE);

                } else {
                    getView().findViewById(R.id.adminBlockTextFields).setVisibility(View.GONE);
                }

            } else {
                // Non-admins never see the hidden-text marker.
                getView().findViewById(R.id.adminBlockTextFields).setVisibility(View.GONE);
            }

            // Header parts are drawn by BindHelper from the same user object. smallAvatar and
            // avatarVip both write to the avatar view, in that order.
            BindHelper.name(getView().findViewById(R.id.name), user);
            BindHelper.info(getView().findViewById(R.id.info), user, getContext());
            BindHelper.vip(getView().findViewById(R.id.vip), user);
            BindHelper.status(getActivity(), getView().findViewById(R.id.statusIcon), getView().findViewById(R.id.statusText), user, true);
            BindHelper.reputation(getView().findViewById(R.id.reputation), user);
            BindHelper.photosCount(getView().findViewById(R.id.photosCount), user);

            BindHelper.smallAvatar(getView().findViewById(R.id.avatar), user, getContext());
            BindHelper.avatarVip(getView().findViewById(R.id.avatar), user);

            // The VK link offer shows only when the user has a VK link that is not hidden. bind
            // never changes the Facebook button's visibility.
            if (1 == user.optInt("has_vk_link") && 0 == user.optInt("vk_hide")) {
                getView().findViewById(R.id.buyVkLink).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.buyVkLink).setVisibility(View.GONE);
            }

            // Tapping the avatar opens the photo dialog for the mUserId current at tap time.
            getView().findViewById(R.id.avatar).setOnClickListener(v -> {
                try {
                    PhotosDialogFragment.newInstance(mUserId).showNow(getChildFragmentManager(), "dialog");
                } catch (Exception e) {
                    Helper.logException(e, true);
                }
            });

            ((TextView) getView().findViewById(R.id.userId)).setText(user.optString("id"));
            // The rating needs an activity. In the next lines, sex 0 reads as not specified, 1 as
            // female and any other value as male. reason is a comma list of codes 1 to 4, each
            // replaced by its text. For example, "1,3" becomes the reason1 text, then ", ", then
            // the reason3 text.
            if (getActivity() != null) {
                BindHelper.ratingWithScores(getActivity(), getView().findViewById(R.id.rating), user);
            }
            ((TextView) getView().findViewById(R.id.sex)).setText(user.optInt("sex") == 0 ? ctx().getString(R.string.info_not_specified) : (user.optInt("sex") == 1 ? ctx().getString(R.string.info_female) : ctx().getString(R.string.info_male)));
            ((TextView) getView().findViewById(R.id.reason)).setText(user.optString("reason").replace("1", ctx().getString(R.string.info_dating_reason1)).replace("2", ctx().getString(R.string.info_dating_reason2)).replace("3", ctx().getString(R.string.info_dating_reason3)).replace("4", ctx().getString(R.string.info_dating_reason4)).replace(",", ", "));

            // Each row from here to residence follows one rule. A positive code shows the server's
            // ready-made *_text and reveals its box. A zero or missing code hides the box, so a
            // row from an earlier bound user never stays visible.
            if (user.optInt("marriage") > 0) {
                ((TextView) getView().findViewById(R.id.marriage)).setText(user.optString("marriage_text"));
                getView().findViewById(R.id.marriageBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.marriageBox).setVisibility(View.GONE);
            }

            if (user.optInt("children") > 0) {
                ((TextView) getView().findViewById(R.id.children)).setText(user.optString("children_text"));
                getView().findViewById(R.id.childrenBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.childrenBox).setVisibility(View.GONE);
            }

            if (user.optInt("character") > 0) {
                ((TextView) getView().findViewById(R.id.character)).setText(user.optString("character_text"));
                getView().findViewById(R.id.characterBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.characterBox).setVisibility(View.GONE);
            }

            if (user.optInt("status") > 0) {
                ((TextView) getView().findViewById(R.id.status)).setText(user.optString("status_text"));
                getView().findViewById(R.id.statusBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.statusBox).setVisibility(View.GONE);
            }

            if (user.optInt("communication") > 0) {
                ((TextView) getView().findViewById(R.id.communication)).setText(user.optString("communication_text"));
                getView().findViewById(R.id.communicationBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.communicationBox).setVisibility(View.GONE);
            }

            if (user.optInt("fitness") > 0) {
                ((TextView) getView().findViewById(R.id.fitness)).setText(user.optString("fitness_text"));
                getView().findViewById(R.id.fitnessBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.fitnessBox).setVisibility(View.GONE);
            }

            // Growth and weight show the raw number with a unit appended instead of a text field.
            // For example, growth 175 displays as "175см.".
            if (user.optInt("growth") > 0) {
                ((TextView) getView().findViewById(R.id.growth)).setText(user.optString("growth") + "см.");
                getView().findViewById(R.id.growthBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.growthBox).setVisibility(View.GONE);
            }

            if (user.optInt("weight") > 0) {
                ((TextView) getView().findViewById(R.id.weight)).setText(user.optString("weight") + "кг.");
                getView().findViewById(R.id.weightBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.weightBox).setVisibility(View.GONE);
            }

            if (user.optInt("hair") > 0) {
                ((TextView) getView().findViewById(R.id.hair)).setText(user.optString("hair_text"));
                getView().findViewById(R.id.hairBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.hairBox).setVisibility(View.GONE);
            }

            if (user.optInt("eye") > 0) {
                ((TextView) getView().findViewById(R.id.eye)).setText(user.optString("eye_text"));
                getView().findViewById(R.id.eyeBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.eyeBox).setVisibility(View.GONE);
            }

            if (user.optInt("smoking") > 0) {
                ((TextView) getView().findViewById(R.id.smoking)).setText(user.optString("smoking_text"));
                getView().findViewById(R.id.smokingBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.smokingBox).setVisibility(View.GONE);
            }

            if (user.optInt("alcohol") > 0) {
                ((TextView) getView().findViewById(R.id.alcohol)).setText(user.optString("alcohol_text"));
                getView().findViewById(R.id.alcoholBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.alcoholBox).setVisibility(View.GONE);
            }

            if (user.optInt("education") > 0) {
                ((TextView) getView().findViewById(R.id.education)).setText(user.optString("education_text"));
                getView().findViewById(R.id.educationBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.educationBox).setVisibility(View.GONE);
            }

            if (user.optInt("job") > 0) {
                ((TextView) getView().findViewById(R.id.job)).setText(user.optString("job_text"));
                getView().findViewById(R.id.jobBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.jobBox).setVisibility(View.GONE);
            }

            if (user.optInt("finances") > 0) {
                ((TextView) getView().findViewById(R.id.finances)).setText(user.optString("finances_text"));
                getView().findViewById(R.id.financesBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.financesBox).setVisibility(View.GONE);
            }

            if (user.optInt("residence") > 0) {
                ((TextView) getView().findViewById(R.id.residence)).setText(user.optString("residence_text"));
                getView().findViewById(R.id.residenceBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.residenceBox).setVisibility(View.GONE);
            }

            // Any nonzero has_car shows the car row. car_text is appended after a comma only when
            // it is non-empty; has_car_text "yes" with car_text "sedan" gives "yes, sedan".
            if (0 != user.optInt("has_car")) {
                ((TextView) getView().findViewById(R.id.hasCar)).setText(user.optString("car_text").isEmpty() ? user.optString("has_car_text") : user.optString("has_car_text") + ", " + user.optString("car_text"));
                getView().findViewById(R.id.hasCarBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.hasCarBox).setVisibility(View.GONE);
            }

            // Free-text rows are shown only when their string is non-empty. optString returns an
            // empty string for a missing key, which hides the box.
            if (!user.optString("interests").isEmpty()) {
                ((TextView) getView().findViewById(R.id.interests)).setText(user.optString("interests"));
                getView().findViewById(R.id.interestsBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.interestsBox).setVisibility(View.GONE);
            }

            if (!user.optString("quality").isEmpty()) {
                ((TextView) getView().findViewById(R.id.quality)).setText(user.optString("quality"));
                getView().findViewById(R.id.qualityBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.qualityBox).setVisibility(View.GONE);
            }

            if (!user.optString("aspirations").isEmpty()) {
                ((TextView) getView().findViewById(R.id.aspirations)).setText(user.optString("aspirations"));
                getView().findViewById(R.id.aspirationsBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.aspirationsBox).setVisibility(View.GONE);
            }

            if (!user.optString("music").isEmpty()) {
                ((TextView) getView().findViewById(R.id.music)).setText(user.optString("music"));
                getView().findViewById(R.id.musicBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.musicBox).setVisibility(View.GONE);
            }

            if (!user.optString("films").isEmpty()) {
                ((TextView) getView().findViewById(R.id.films)).setText(user.optString("films"));
                getView().findViewById(R.id.filmsBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.filmsBox).setVisibility(View.GONE);
            }

            if (!user.optString("books").isEmpty()) {
                ((TextView) getView().findViewById(R.id.books)).setText(user.optString("books"));
                getView().findViewById(R.id.booksBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.booksBox).setVisibility(View.GONE);
            }

            if (!user.optString("about").isEmpty()) {
                ((TextView) getView().findViewById(R.id.about)).setText(user.optString("about"));
                getView().findViewById(R.id.aboutBox).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(R.id.aboutBox).setVisibility(View.GONE);
            }

            // Stops the refresh spinner and reveals the content only after every row has been set,
            // so a half-filled profile is not shown.
            mSwipeRefreshLayout.setRefreshing(false);
            mContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Event keys given to ConfirmDialogFragment. onConfirm matches these same values as literals
     * in its switch, so a key changed here must also change there.
     */
    private final String EVENT_BLOCK_TEXT_FIELDS = "block-text-fields";
    private final String EVENT_BLOCK_USER_NAME = "block-user-name";
    private final String EVENT_CHANGE_USER_SEX = "change-user-sex";
    private final String EVENT_BUY_VK_LINK = "buy-vk-link";
    private final String EVENT_BUY_FB_LINK = "buy-fb-link";

    @Override
    public void onConfirm(@Nullable JSONObject data, String event) {
        // Null when there is no parent. The admin cases then do nothing, while the favorites, coin
        // and link cases still run.
        final Profile parentFragment = (Profile) getParentFragment();

        // A string switch throws on a null event. Events with no matching case do nothing.
        switch (event) {
            case "block-user-name":
                if (null != parentFragment) {
                    // The lambda handed to RetryCallback reloads the parent, so the result appears
                    // through the next bind.
                    NetHelper.getUserApi().blockUserName(mUserId).enqueue(new RetryCallback<JSONObject>(getActivity(), response -> parentFragment.load()));
                }
                break;

            // The ban, unban and favorites keys are not created by any dialog in this file. Their
            // confirmations are opened through ActionHelper, which receives this fragment's child
            // fragment manager.
            case "ban-user":
                if (null != parentFragment) {
                    ActionHelper.banUserAction(getActivity(), mUserId, parentFragment::load);
                }
                break;

            case "unban-user":
                if (null != parentFragment) {
                    ActionHelper.unbanUserAction(getActivity(), mUserId, parentFragment::load);
                }
                break;

            case "add-to-favorites":
                ActionHelper.addToFavoritesAction(getActivity(), mUserId);
                break;

            case "change-user-sex":
                if (null != parentFragment) {
                    NetHelper.getUserApi().changeSex(mUserId).enqueue(new RetryCallback<JSONObject>(getActivity(), response -> parentFragment.load()));
                }
                break;

            case "block-text-fields":
                if (null != parentFragment) {
                    NetHelper.getUserApi().blockTextFields(mUserId).enqueue(new RetryCallback<JSONObject>(getActivity(), response -> parentFragment.load()));
                }
                break;

            // Reached from the coin prompt shown when a link request answers with error.
            case "buy-monets":
                try {
                    BuyMonetsDialogFragment.newInstance().showNow(getChildFragmentManager(), "dialog");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "buy-vk-link":
                NetHelper.getUserApi().getVkId(mUserId).enqueue(new RetryCallback<JSONObject>(getActivity(), response -> {
                    try {
                        // When hide is set, only an alert is shown. Otherwise, error opens a
                        // confirmation with the event "buy-monets", which comes back to this
                        // method and opens the coin dialog. With neither set, the returned id is
                        // opened in a browser.
                        if (!response.optBoolean("hide")) {
                            if (response.optBoolean("error")) {
                                try {
                                    ConfirmDialogFragment.newInstance(ctx().getString(R.string.confirm_buy_monets), "buy-monets").showNow(getChildFragmentManager(), "confirm");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // The id is appended to the VK profile prefix and opened with
                                // ACTION_VIEW. The outer try catches a failing startActivity.
                                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vk.com/id" + response.optString("id")));
                                startActivity(browser);
                            }

                        } else {
                            try {
                                AlertDialogFragment.newInstance(ctx().getString(R.string.alert_user_hide_vk)).showNow(getChildFragmentManager(), "confirm");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }));
                break;

            case "buy-fb-link":
                // Mirrors the VK case, using the Facebook id request, the app-scoped profile
                // prefix and the Facebook alert text.
                NetHelper.getUserApi().getFbId(mUserId).enqueue(new RetryCallback<JSONObject>(getActivity(), response -> {
                    try {
                        if (!response.optBoolean("hide")) {
                            if (response.optBoolean("error")) {
                                try {
                                    ConfirmDialogFragment.newInstance(ctx().getString(R.string.confirm_buy_monets), "buy-monets").showNow(getChildFragmentManager(), "confirm");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                Intent facebook = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/app_scoped_user_id/" + response.optString("id")));
                                startActivity(facebook);
                            }

                        } else {
                            try {
                                AlertDialogFragment.newInstance(ctx().getString(R.string.alert_user_hide_facebook)).showNow(getChildFragmentManager(), "confirm");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }));
                break;
        }
    }

    @NonNull
    private Context ctx() {
        // Falls back to the application context when the fragment is detached, so network
        // callbacks that finish late can still read strings.
        return null != getContext() ? getContext() : App.getContext();
    }
}
