/*
 * Shows a full-screen dialog that loads the user's profile from the server, spreads it over three
 * tab fragments (main, additional, settings) and sends all their values back in one save request.
 * onViewCreated builds the toolbar and tabs, hides the pager and calls load, which passes the
 * server response to each tab's bind and then reveals the pager. The toolbar's done item calls
 * save, which reads the tabs at positions 0–2, checks the required fields in a fixed order and
 * then posts everything. After a successful save it either switches the app language and recreates
 * the activity, or notifies the host Listener.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.fragment.Dialog.AlertDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileEdit.ProfileEditAdditionalFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileEdit.ProfileEditMainFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileEdit.ProfileEditSettingsFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileEdit.ProfileEditTabFragment;
import com.lanvaria.vznakomstve.utils.FragmentTabs;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import java.util.ArrayList;
import java.util.List;

public class ProfileEditDialogFragment extends DialogFragment {

    /**
     * Created in onViewCreated; save and load both read tabs through it, so neither can run before
     * the view exists.
     */
    private FragmentTabs mTabs;
    private ViewPager mViewPager;
    /**
     * Set in onAttach and cleared in onDetach; the save callback checks it for null because the
     * response can arrive after the dialog has detached.
     */
    private Listener mListener;

    public ProfileEditDialogFragment() {
        // Required empty public constructor
    }

    public static ProfileEditDialogFragment newInstance() {
        return new ProfileEditDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A parent fragment takes priority over the activity as listener; whichever is chosen must
        // implement Listener or the cast throws ClassCastException.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            mListener = (Listener) parentFragment;
        } else {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onDetach()
    {
        mListener = null;
        super.onDetach();
    }

    @Override
    public int getTheme() {
        return R.style.MyTheme_App_NoActionBar_Anim;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NORMAL keeps a normal dialog window; the theme the dialog is built with comes from
        // getTheme above.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_edit_profile);
        // dismiss commits a fragment transaction and can throw, for example after the state has
        // been saved, so the exception is only printed.
        toolbar.setNavigationOnClickListener(v -> {
            try { dismiss(); } catch (Exception ex) { ex.printStackTrace(); }
        });

        toolbar.inflateMenu(R.menu.fragment_options_done);
        // Returning true marks every menu click as handled, whether or not it was the done item.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.done) {
                save();
            }
            return true;
        });

        // The pager stays hidden while the progress view shows, until load has bound data into
        // every tab.
        view.findViewById(R.id.pager).setVisibility(View.INVISIBLE);

        mViewPager = view.findViewById(R.id.pager);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        // With three tabs, an offscreen limit of 2 keeps all tab fragments alive at once, which
        // save and load rely on when they fetch each tab by position.
        mViewPager.setOffscreenPageLimit(2);
        // The order of addFragment calls fixes positions 0, 1 and 2, which save casts to specific
        // fragment types; reordering these lines breaks those casts.
        mTabs = new FragmentTabs(getChildFragmentManager(), mViewPager, tabLayout, adapter -> {
            adapter.addFragment(ctx().getString(R.string.tab_main), new ProfileEditMainFragment());
            adapter.addFragment(ctx().getString(R.string.tab_additional), new ProfileEditAdditionalFragment());
            adapter.addFragment(ctx().getString(R.string.tab_settings), new ProfileEditSettingsFragment());
        });

        // The request is asynchronous; the tabs are bound only when the response arrives.
        load(view);
    }

    public void save() {
        // Positions match the order the tabs were added in onViewCreated.
        ProfileEditMainFragment mainFragment = (ProfileEditMainFragment)mTabs.getTabFragmentByPosition(0);
        ProfileEditAdditionalFragment additionalFragment = (ProfileEditAdditionalFragment)mTabs.getTabFragmentByPosition(1);
        ProfileEditSettingsFragment settingsFragment = (ProfileEditSettingsFragment)mTabs.getTabFragmentByPosition(2);

        // If any tab fragment is not available, the problem is logged and nothing is sent.
        if (mainFragment == null || additionalFragment == null || settingsFragment == null) {
            try {
                throw new Exception("Unexpected null!");
            } catch (Exception ex) {
                Helper.logException(ex, true);
            }
            return;
        }

        // Collects the codes of the checked reason boxes; for example, boxes 1 and 3 checked give
        // "1,3" after the join below.
        final List<String> reasons = new ArrayList<>();

        if (mainFragment.getReason1Input() != null && mainFragment.getReason1Input().isChecked()) {
            reasons.add("1");
        }
        if (mainFragment.getReason2Input() != null && mainFragment.getReason2Input().isChecked()) {
            reasons.add("2");
        }
        if (mainFragment.getReason3Input() != null && mainFragment.getReason3Input().isChecked()) {
            reasons.add("3");
        }
        if (mainFragment.getReason4Input() != null && mainFragment.getReason4Input().isChecked()) {
            reasons.add("4");
        }

        String joinedReasons = TextUtils.join(",", reasons);

        // At least one reason is required. Otherwise the dialog jumps to the first tab, where the
        // boxes are, and shows an alert.
        if (joinedReasons.isEmpty()) {
            mViewPager.setCurrentItem(0);
            try {
                AlertDialogFragment.newInstance(ctx().getString(R.string.alert_select_dating_reason)).showNow(getChildFragmentManager(), "alert");
            } catch (Exception ex) {
                Helper.logException(ex, true);
            }
            return;
        }

        // Required fields are checked in a fixed order. The first one that fails shows the general
        // alert, marks that field with an error, focuses it and stops, so only one error appears
        // per tap.
        if (TextUtils.isEmpty(mainFragment.getFirstNameInput().getValue().toString())) {
            showAlert();
            mainFragment.getFirstNameInput().getEditText().setError(ctx().getString(R.string.error_field_required));
            mainFragment.getFirstNameInput().focus();
            return;
        }
        // A selected value of "0" counts as nothing chosen, the same as null.
        if (mainFragment.getSexInput().getValue() == null || mainFragment.getSexInput().getValue().getValue().equals("0")) {
            showAlert();
            mainFragment.getSexInput().getEditText().setError(ctx().getString(R.string.error_field_required));
            mainFragment.getSexInput().getEditText().requestFocus();
            return;
        }
        if (mainFragment.getBirthDateInput().getValue() == null) {
            showAlert();
            mainFragment.getBirthDateInput().getEditText().setError(ctx().getString(R.string.error_field_required));
            mainFragment.getBirthDateInput().getEditText().requestFocus();
            return;
        }
        if (mainFragment.getCountryInput().getValue() == null || mainFragment.getCountryInput().getValue().getValue().equals("0")) {
            showAlert();
            mainFragment.getCountryInput().getEditText().setError(ctx().getString(R.string.error_field_required));
            mainFragment.getCountryInput().getEditText().requestFocus();
            return;
        }
        if (mainFragment.getCityInput().getValue() == null || mainFragment.getCityInput().getValue().getValue().equals("0")) {
            showAlert();
            mainFragment.getCityInput().getEditText().setError(ctx().getString(R.string.error_field_required));
            mainFragment.getCityInput().getEditText().requestFocus();
            return;
        }

        // The progress dialog stays open until the response callback dismisses it.
        final ProgressDialog progressDialog = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_saving));
        // All three tabs go in one request. Settings checkboxes are sent as "true" when checked
        // and as an empty string otherwise, and the city goes both as its value and as its title.
        NetHelper.getUserApi().profileSaveAll(joinedReasons,
                mainFragment.getFirstNameInput().getValue().toString(),
                mainFragment.getBirthDateInput().getValue(),
                mainFragment.getSexInput().getValue().getValue(),
                mainFragment.getCountryInput().getValue().getValue(),
                mainFragment.getCityInput().getValue().getValue(),
                mainFragment.getCityInput().getValue().getTitle(),
                mainFragment.getGrowthInput().getValue().toString(),
                mainFragment.getWeightInput().getValue().toString(),
                mainFragment.getAboutInput().getValue().toString(),
                additionalFragment.getMarriageInput().getValue().getValue(),
                additionalFragment.getChildrenInput().getValue().getValue(),
                additionalFragment.getEducationInput().getValue().getValue(),
                additionalFragment.getFinancesInput().getValue().getValue(),
                additionalFragment.getCommunicationInput().getValue().getValue(),
                additionalFragment.getCharacterInput().getValue().getValue(),
                additionalFragment.getSmokingInput().getValue().getValue(),
                additionalFragment.getAlcoholInput().getValue().getValue(),
                additionalFragment.getFitnessInput().getValue().getValue(),
                additionalFragment.getHairInput().getValue().getValue(),
                additionalFragment.getEyeInput().getValue().getValue(),
                additionalFragment.getResidenceInput().getValue().getValue(),
                additionalFragment.getStatusInput().getValue().getValue(),
                additionalFragment.getJobInput().getValue().getValue(),
                additionalFragment.getHasCarInput().getValue().getValue(),
                additionalFragment.getCarTextInput().getText().toString(),
                additionalFragment.getInterestsInput().getText().toString(),
                additionalFragment.getQualityInput().getText().toString(),
                additionalFragment.getAspirationsInput().getText().toString(),
                additionalFragment.getMusicInput().getText().toString(),
                additionalFragment.getFilmsInput().getText().toString(),
                additionalFragment.getBooksInput().getText().toString(),
                settingsFragment.getVkHideInput().isChecked() ? "true" : "",
                settingsFragment.getInvisibleInput().isChecked() ? "true" : "",
                settingsFragment.getSoundInput().isChecked() ? "true" : "",
                settingsFragment.getLangInput().getValue().getValue()).enqueue(
            new RetryCallback<>(getActivity(), response -> {
                // The progress dialog is closed first, so it never outlives this dialog.
                try { progressDialog.dismiss(); } catch (Exception ex) { ex.printStackTrace(); }

                // If the chosen language differs from the current one, it is stored and the
                // activity is recreated to apply it; in that branch the listener is not notified.
                if (!App.getLang().equals(settingsFragment.getLangInput().getValue().getValue())) {
                    App.setLang(settingsFragment.getLangInput().getValue().getValue());
                    if (getActivity() != null) {
                        getActivity().recreate();
                    }
                } else if (mListener != null) {
                    mListener.onSaveProfile();
                }

                // The dialog closes after either branch.
                try { dismiss(); } catch (Exception ex) { ex.printStackTrace(); }
            })
        );
    }

    /**
     * Switches to the first tab because every required field save checks is on it, then shows the
     * generic required-fields alert.
     */
    private void showAlert() {
        mViewPager.setCurrentItem(0);
        try {
            AlertDialogFragment.newInstance(ctx().getString(R.string.required_fields_dialog)).showNow(getChildFragmentManager(), "alert");
        } catch (Exception ex) {
            Helper.logException(ex, true);
        }
    }

    /**
     * Fetches the edit data once and hands the same response to every tab's bind. Each tab must be
     * a ProfileEditTabFragment, or the cast fails. The progress view is then swapped for the
     * pager.
     */
    public void load(final View view) {
        NetHelper.getUserApi().profileEdit().enqueue(new RetryCallback<>(getActivity(), response -> {
            for (int pos = 0; pos < mTabs.getViewPagerFragmentAdapter().getCount(); pos++) {
                ProfileEditTabFragment fragment = (ProfileEditTabFragment) mTabs.getTabFragmentByPosition(pos);
                fragment.bind(response);
            }
            view.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.pager).setVisibility(View.VISIBLE);
        }));
    }

    /**
     * Implemented by the host to refresh after a save that did not change the language.
     */
    public interface Listener {
        void onSaveProfile();
    }

    /**
     * Falls back to the application context when the fragment is detached, for example when a
     * network callback arrives late, so string lookups still work.
     */
    private Context ctx() {
        if (getContext() != null) {
            return getContext();
        }
        return App.getContext();
    }
}
