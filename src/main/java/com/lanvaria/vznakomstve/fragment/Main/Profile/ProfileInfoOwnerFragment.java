/*
 * Shows the signed-in user's own profile: moderation banners, personal details, coin balance and
 * VIP state. Every field is filled from the "profile-load-data" event, and the balance is also
 * updated on its own by "balance" events. Buttons open dialogs for buying coins, buying VIP,
 * editing the profile and viewing photos, and another button asks the server to restore a removed
 * profile. Reloading always goes through the parent Profile's load(), triggered by pull-to-refresh
 * or by the edit dialog's save callback.
 */
package com.lanvaria.vznakomstve.fragment.Main.Profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.BuyMonetsDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.BuyVipDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.PhotosDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileEditDialogFragment;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.Profile;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileInfoOwnerFragment extends Fragment implements ProfileEditDialogFragment.Listener {

    /**
     * Its spinner is stopped at the end of a successful bind().
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Event receiver kept so onDestroyView can unregister it.
     */
    private BroadcastReceiver mEvent;
    /**
     * Made visible only at the end of a successful bind(), so a partially filled profile is not
     * revealed.
     */
    private View mContainer;
    /**
     * The parent cast to Profile; the refresh listener and onSaveProfile use it to reload.
     */
    private Profile profileFragment;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_info_owner, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Yields null when there is no parent, and a parent that is not a Profile fails the cast
        // here.
        profileFragment = (Profile) getParentFragment();
        mContainer = view.findViewById(R.id.container);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        mSwipeRefreshLayout.setOnRefreshListener(() -> profileFragment.load());

        view.findViewById(R.id.buyMonets).setOnClickListener(v -> {
            try {
                // showNow throws IllegalStateException if the fragment state is already saved, so
                // the call is wrapped and the error logged instead of crashing.
                BuyMonetsDialogFragment.newInstance().showNow(getChildFragmentManager(), "dialog");
            } catch (Exception e) {
                Helper.logException(e, true);
            }
        });
        view.findViewById(R.id.buyVip).setOnClickListener(v -> {
            try {
                BuyVipDialogFragment.newInstance().showNow(getChildFragmentManager(), "dialog");
            } catch (Exception e) {
                Helper.logException(e, true);
            }
        });
        view.findViewById(R.id.profileEdit).setOnClickListener(v -> {
            try {
                ProfileEditDialogFragment.newInstance().showNow(getChildFragmentManager(), "dialog");
            } catch (Exception e) {
                Helper.logException(e, true);
            }
        });
        // The callback hides the removed-profile banner only if the view still exists, because the
        // response can arrive after the view is destroyed.
        view.findViewById(R.id.restoreProfileButton).setOnClickListener(v -> NetHelper.getUserApi()
                .restoreProfile().enqueue(new RetryCallback<>(getActivity(), object -> {
                    if (getView() != null)
                        getView().findViewById(R.id.profileRemovedBlock).setVisibility(View.GONE);
                })));

        mEvent = Helper.onEvent(getActivity(), (event, data) -> {
            switch (event) {
                case "profile-load-data":
                    bind(data);
                    break;
                // The value is both the plural quantity and the formatted number, so a value of 5
                // picks the plural form for 5 and inserts 5.
                case "balance":
                    ((TextView) view.findViewById(R.id.balance)).setText(ctx().getResources().getQuantityString(R.plurals.monets, data.getInt("value"), data.getInt("value")));
                    break;
            }
        });
    }

    /**
     * Called by ProfileEditDialogFragment after a save, so the shown data is reloaded from the
     * parent.
     */
    @Override
    public void onSaveProfile() {
        profileFragment.load();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the receiver from onViewCreated; each view creation registers a new one.
        Helper.unEvent(getActivity(), mEvent);
    }

    /**
     * "item" is read before the view check, so data without it throws even when there is no view.
     * Any later missing key also throws and stops binding partway, leaving the spinner running and
     * the container unchanged.
     */
    private void bind(JSONObject data) throws JSONException {
        JSONObject item = data.getJSONObject("item");
        if (getView() != null && getActivity() != null) {
            // optInt gives 0 for a missing key, so data without "active" shows the banned banner.
            if (item.optInt("active") == 0) getView().findViewById(R.id.profileBannedBlock).setVisibility(View.VISIBLE);
            else getView().findViewById(R.id.profileBannedBlock).setVisibility(View.GONE);

            // Only an exact 1 shows the removed banner; any other value or a missing key hides it.
            if (item.optInt("deleted") == 1) getView().findViewById(R.id.profileRemovedBlock).setVisibility(View.VISIBLE);
            else getView().findViewById(R.id.profileRemovedBlock).setVisibility(View.GONE);

            BindHelper.name(getView().findViewById(R.id.name), item);
            BindHelper.info(getView().findViewById(R.id.info), item, getContext());
            BindHelper.vip(getView().findViewById(R.id.vip), item);
            BindHelper.status(getActivity(), getView().findViewById(R.id.statusIcon), getView().findViewById(R.id.statusText), item);
            BindHelper.reputation(getView().findViewById(R.id.reputation), item);
            BindHelper.photosCount(getView().findViewById(R.id.photosCount), item);
            BindHelper.smallAvatar(getView().findViewById(R.id.avatar), item, getContext());
            BindHelper.avatarVip(getView().findViewById(R.id.avatar), item);

            // Read once into a final local so the avatar click lambda keeps this bind's id.
            final int userId = item.getInt("id");
            getView().findViewById(R.id.avatar).setOnClickListener(v -> {
                try {
                    PhotosDialogFragment.newInstance(userId).showNow(getChildFragmentManager(), "dialog");
                } catch (Exception e) {
                    Helper.logException(e, true);
                }
            });

            ((TextView) getView().findViewById(R.id.userId)).setText(item.getString("id"));
            // The sex line that follows maps 0 to "not specified", 1 to female and any other value
            // to male.
            BindHelper.ratingWithScores(getActivity(), getView().findViewById(R.id.rating), item);
            ((TextView) getView().findViewById(R.id.sex)).setText(item.getInt("sex") == 0 ? ctx().getString(R.string.info_not_specified) : (item.getInt("sex") == 1 ? ctx().getString(R.string.info_female) : ctx().getString(R.string.info_male)));

            // "reason" is a comma-separated list of codes 1 to 4. Each digit is replaced by its
            // label and each comma gains a space, so "1,3" becomes label one, a comma and space,
            // then label three.
            String reason = item.getString("reason");
            ((TextView) getView().findViewById(R.id.reason)).setText(reason.replace("1", ctx().getString(R.string.info_dating_reason1)).replace("2", ctx().getString(R.string.info_dating_reason2))
                    .replace("3", ctx().getString(R.string.info_dating_reason3)).replace("4", ctx().getString(R.string.info_dating_reason4)).replace(",", ", "));

            ((TextView) getView().findViewById(R.id.marriage)).setText(item.getInt("marriage") > 0 ? item.getString("marriage_text") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.children)).setText(item.getInt("children") > 0 ? item.getString("children_text") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.character)).setText(item.getInt("character") > 0 ? item.getString("character_text") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.status)).setText(item.getInt("status") > 0 ? item.getString("status_text") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.communication)).setText(item.getInt("communication") > 0 ? item.getString("communication_text") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.fitness)).setText(item.getInt("fitness") > 0 ? item.getString("fitness_text") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.growth)).setText(item.getInt("growth") > 0 ? item.getString("growth")+"см." : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.weight)).setText(item.getInt("weight") > 0 ? item.getString("weight")+"кг." : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.hair)).setText(item.getInt("hair") > 0 ? item.getString("hair_text") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.eye)).setText(item.getInt("eye") > 0 ? item.getString("eye_text") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.smoking)).setText(item.getInt("smoking") > 0 ? item.getString("smoking_text") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.alcohol)).setText(item.getInt("alcohol") > 0 ? item.getString("alcohol_text") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.education)).setText(item.getInt("education") > 0 ? item.getString("education_text") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.job)).setText(item.getInt("job") > 0 ? item.getString("job_text") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.finances)).setText(item.getInt("finances") > 0 ? item.getString("finances_text") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.residence)).setText(item.getInt("residence") > 0 ? item.getString("residence_text") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.hasCar)).setText(item.getInt("has_car") != 0 ?
                    (!item.getString("car_text").isEmpty() ? item.getString("has_car_text")+", "+item.getString("car_text") : item.getString("has_car_text")) :
                    ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.interests)).setText(!item.getString("interests").isEmpty() ? item.getString("interests") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.quality)).setText(!item.getString("quality").isEmpty() ? item.getString("quality") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.aspirations)).setText(!item.getString("aspirations").isEmpty() ? item.getString("aspirations") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.music)).setText(!item.getString("music").isEmpty() ? item.getString("music") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.films)).setText(!item.getString("films").isEmpty() ? item.getString("films") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.books)).setText(!item.getString("books").isEmpty() ? item.getString("books") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.about)).setText(!item.getString("about").isEmpty() ? item.getString("about") : ctx().getString(R.string.info_not_specified));
            ((TextView) getView().findViewById(R.id.balance)).setText(ctx().getResources().getQuantityString(R.plurals.monets,
                    Settings.getUserData().optInt("balance"), Settings.getUserData().optInt("balance")));

            // The VIP state and end date come from the stored user data in Settings, not from
            // "item", so they stay as they were until that data changes.
            if (Settings.isVIP()) {
                ((Button) getView().findViewById(R.id.buyVip)).setText(R.string.buttond_extend_vip);
                ((TextView) getView().findViewById(R.id.vipEndDate)).setText(Helper.datetime(Settings.getUserData().optString("vip_end"), ctx().getString(R.string.datetime)));
            } else {
                ((Button) getView().findViewById(R.id.buyVip)).setText(R.string.button_buy_vip);
                ((TextView) getView().findViewById(R.id.vipEndDate)).setText(R.string.info_none);
            }

            // Reached only after every field is bound.
            mSwipeRefreshLayout.setRefreshing(false);
            mContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Falls back to the application context when the fragment is detached, so resource lookups in
     * bind() and the balance handler still succeed.
     */
    private Context ctx() {
        if (getContext() != null) return getContext();
        else return App.getContext();
    }
}
