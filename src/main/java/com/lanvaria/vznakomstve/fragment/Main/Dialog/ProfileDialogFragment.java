/*
 * Shows one user's profile in a full-screen dialog with a profile tab and a gifts tab. The layout,
 * tabs and toolbar handlers are set up first; then load fetches the user. On success it reveals
 * the tabs and menu; otherwise it replaces them with a stub explaining the error, block or
 * deletion. Loaded data is passed on as the "profile-load-data" event via Helper.doEvent, and tab
 * fragments can read the user id through getUserId from the Profile interface.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.fragment.Dialog.ConfirmDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Profile.ProfileGiftsFragment;
import com.lanvaria.vznakomstve.fragment.Main.Profile.ProfileInfoUserFragment;
import com.lanvaria.vznakomstve.utils.FragmentTabs;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.Profile;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONObject;

public class ProfileDialogFragment extends DialogFragment implements Profile, ConfirmDialogFragment.Listener {

    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    private View mStub;

    /**
     * Read from the arguments in onCreate; it stays 0 when no arguments were set.
     */
    private int mUserId;

    public static ProfileDialogFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt("user_id", userId);

        ProfileDialogFragment fragment = new ProfileDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private Toolbar mToolbar;

    /**
     * Part of the Profile interface; it exposes which user this dialog shows.
     */
    @Override
    public int getUserId() {
        return mUserId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);

        if (getArguments() != null) {
            mUserId = getArguments().getInt("user_id");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast assumes the host is MainActivity and throws otherwise. A null activity just
        // skips the interstitial request.
        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            mainActivity.interstitialAd(1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_profile, container, false);
    }

    @Override
    public void onConfirm(JSONObject data, String dialogTag) {
        // Only the blacklist confirmation is handled; any other tag is ignored.
        switch (dialogTag) {
            case "add-to-blacklist":
                ActionHelper.addToBlacklistAction(getActivity(), mUserId);
            break;
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbar = view.findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.title_profile);

        mToolbar.setNavigationOnClickListener(v -> {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Menu items exist only after load inflates the menu, so this listener receives nothing
        // until a profile is shown.
        mToolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {

                case R.id.addToBlackList:
                    if (getActivity() != null) {
                        // Only a confirmation is shown here. The blacklist action itself runs from
                        // onConfirm.
                        ActionHelper.addToBlacklistConfirm(getActivity(), getChildFragmentManager());
                    }
                break;

                case R.id.complaintOnUser:
                    try {
                        // Uses the same guarded showNow pattern as the photo complaint, passing
                        // the user id to the dialog.
                        UserComplaintDialogFragment.newInstance(getUserId()).showNow(getChildFragmentManager(), "user-complaint");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                break;

            }

            return true;
        });

        mStub = view.findViewById(R.id.stub);

        mViewPager = view.findViewById(R.id.pager);

        mTabLayout = view.findViewById(R.id.tabs);
        // INVISIBLE keeps the tab strip's space reserved while it stays hidden until load decides
        // what to show.
        mTabLayout.setVisibility(View.INVISIBLE);

        // With only two tabs, a limit of 2 keeps both tab fragments alive when swiping between
        // them.
        mViewPager.setOffscreenPageLimit(2);

        // Tab order follows the calls: profile info first, gifts second.
        new FragmentTabs(getChildFragmentManager(), mViewPager, mTabLayout, adapter -> {
            adapter.addFragment(ctx().getString(R.string.tab_profile), new ProfileInfoUserFragment());
            adapter.addFragment(ctx().getString(R.string.tab_gifts), new ProfileGiftsFragment());
        });

        // Posting delays the first request until after onViewCreated has returned and the tabs are
        // wired up.
        mViewPager.post(this::load);
    }

    /**
     * Public through Profile, so it can also be triggered from outside. Each successful path
     * clears the toolbar menu before inflating it, so repeated loads do not stack menu items.
     */
    @Override
    public void load() {
        NetHelper.getUserApi().getUser(mUserId).enqueue(new RetryCallback<>(getActivity(), object -> {
            // Skips all UI work when the response arrives after the view has been destroyed.
            if (getView() != null) {
                // An explicit error flag shows the server's title and message in the stub, hides
                // the pager and tabs, and leaves the toolbar without a menu.
                if (object.has("error") && object.getBoolean("error")) {
                    ((TextView) getView().findViewById(R.id.stubTitle)).setText(object.optString("title"));
                    ((TextView) getView().findViewById(R.id.stubDescription)).setText(object.optString("msg"));

                    mViewPager.setVisibility(View.GONE);
                    mTabLayout.setVisibility(View.GONE);
                    mStub.setVisibility(View.VISIBLE);

                    mToolbar.getMenu().clear();
                } else {
                    JSONObject data = object.optJSONObject("item");

                    // Blocked or deleted profiles are shown only to admins
                    if (data.optInt("active") == 0 || data.optInt("deleted") == 1) {
                        if (!Settings.isAdmin()) {
                            try {
                                // Blocked takes precedence: a profile with active 0 and deleted 1
                                // shows the blocked text.
                                if (data.optInt("active") == 0) {
                                    ((TextView) getView().findViewById(R.id.stubTitle)).setText(R.string.account_blocked_title);
                                    ((TextView) getView().findViewById(R.id.stubDescription)).setText(R.string.account_blocked_description);
                                } else if (data.optInt("deleted", 0) == 1) {
                                    ((TextView) getView().findViewById(R.id.stubTitle)).setText(R.string.account_deleted_title);
                                    ((TextView) getView().findViewById(R.id.stubDescription)).setText(R.string.account_deleted_description);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            mViewPager.setVisibility(View.GONE);
                            mTabLayout.setVisibility(View.GONE);
                            mStub.setVisibility(View.VISIBLE);

                            mToolbar.getMenu().clear();
                        } else {
                            // Admins get the full profile even when it is blocked or deleted, the
                            // same as an active profile below.
                            mToolbar.getMenu().clear();

                            mToolbar.inflateMenu(R.menu.fragment_options_profile_user);

                            if (getActivity() != null) {
                                // The whole response, not only its item, is sent to listeners of
                                // "profile-load-data".
                                Helper.doEvent(getActivity(), "profile-load-data", object);
                            }

                            mTabLayout.setVisibility(View.VISIBLE);
                            mViewPager.setVisibility(View.VISIBLE);

                            mStub.setVisibility(View.GONE);
                        }
                    } else {
                        mToolbar.getMenu().clear();

                        mToolbar.inflateMenu(R.menu.fragment_options_profile_user);

                        if (getActivity() != null) {
                            Helper.doEvent(getActivity(), "profile-load-data", object);
                        }

                        mTabLayout.setVisibility(View.VISIBLE);
                        mViewPager.setVisibility(View.VISIBLE);

                        mStub.setVisibility(View.GONE);
                    }
                }

                // The progress indicator is hidden in every branch once a response is handled with
                // a live view.
                getView().findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            }
        }));
    }

    /**
     * Falls back to the application context when the fragment is detached, so tab titles and
     * strings can still be resolved.
     */
    private Context ctx() {
        if(getContext() != null){
            return getContext();
        } else {
            return App.getContext();
        }
    }

    /**
     * As in the photo gallery, DialogFragment builds its dialog with this animated theme rather
     * than the one passed to setStyle.
     */
    @Override
    public int getTheme() {
        return R.style.MyTheme_App_NoActionBar_Anim;
    }

}
