/*
 * Shows a full-screen dialog with two tabs, main and additional, for editing the user's dating
 * search settings. onViewCreated builds the toolbar and tabs, hides the pager and calls load().
 * load() fetches the current settings with searchEdit, keeps the "item" object, binds both tabs,
 * then reveals the pager. The done menu item runs save(), which reads both tabs, requires at least
 * one reason, builds an optional JSON filter and sends searchSave. On success it hands the
 * response to Listener and closes. mJsonItem stays null until loading succeeds, and until then
 * done only closes the dialog.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.fragment.Dialog.AlertDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.DatingFilter.DatingFilterAdditionalFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.DatingFilter.DatingFilterMainFragment;
import com.lanvaria.vznakomstve.utils.FragmentTabs;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DatingFilterDialogFragment extends DialogFragment {

    /**
     * Set to the parent fragment when nested, otherwise to the host activity. Cleared in onDetach,
     * so the null check before onSave skips a response that arrives after detach.
     */
    private Listener mListener;
    /**
     * Holds the tab fragments at position 0 (main) and position 1 (additional). save() and load()
     * cast by these positions, so they must match the order in which the builder adds the tabs.
     */
    private FragmentTabs mTabs;
    /**
     * The "item" object from the searchEdit response. save() treats null as "not loaded yet" and
     * reads fallback country and city values from it.
     */
    private JSONObject mJsonItem;

    public static DatingFilterDialogFragment newInstance() {
        return new DatingFilterDialogFragment();
    }

    /**
     * DialogFragment creates its dialog with the theme returned here, so this animated theme is
     * used instead of the one passed to setStyle in onCreate.
     */
    @Override
    public int getTheme() {
        return R.style.MyTheme_App_NoActionBar_Anim;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The host must implement Listener, or the cast throws ClassCastException during attach.
        super.onAttach(context);
        if (getParentFragment() != null)
            mListener = (Listener) getParentFragment();
        else
            mListener = (Listener) context;
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_tabs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.title_dating_filter);
        toolbar.setNavigationOnClickListener(v -> {
            try {
                // An exception from dismiss is printed rather than propagated, so it cannot crash
                // the click handler.
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        toolbar.inflateMenu(R.menu.fragment_options_done);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.done) {
                save();
            }
            return true;
        });

        // The pager stays hidden until load() has bound the server values, so the tabs cannot be
        // edited while they are still empty.
        view.findViewById(R.id.pager).setVisibility(View.INVISIBLE);
        ViewPager viewPager = view.findViewById(R.id.pager);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        // There are two pages and one neighbour is kept alive, so both tab fragments exist
        // together and save() can read the tab that is off screen.
        viewPager.setOffscreenPageLimit(1);

        mTabs = new FragmentTabs(getChildFragmentManager(), viewPager, tabLayout, adapter -> {
            // Main is added first (position 0) and additional second (position 1), matching the
            // casts in save() and load().
            adapter.addFragment(ctx().getString(R.string.tab_main), new DatingFilterMainFragment());
            adapter.addFragment(ctx().getString(R.string.tab_additional), new DatingFilterAdditionalFragment());
        });

        // The root view is passed so the response callback can hide the progress view and show the
        // pager.
        load(view);
    }

    public void save() {
        // Null means load() has not finished, so there is nothing to save and the dialog just
        // closes.
        if (mJsonItem == null) {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            DatingFilterMainFragment fragmentMain = (DatingFilterMainFragment) mTabs.getTabFragmentByPosition(0);
            DatingFilterAdditionalFragment fragmentAdditional = (DatingFilterAdditionalFragment) mTabs.getTabFragmentByPosition(1);

            // If either tab fragment has not been created, nothing is sent and the else branch
            // logs an exception instead.
            if (fragmentMain != null && fragmentAdditional != null) {
                // Each checked box adds its digit, and a checkbox input that is null counts as
                // unchecked. For example, boxes 1 and 3 checked give "1,3".
                List<String> reasons = new ArrayList<>();

                if (fragmentMain.getReason1Input() != null && fragmentMain.getReason1Input().isChecked())
                    reasons.add("1");

                if (fragmentMain.getReason2Input() != null && fragmentMain.getReason2Input().isChecked())
                    reasons.add("2");

                if (fragmentMain.getReason3Input() != null && fragmentMain.getReason3Input().isChecked())
                    reasons.add("3");

                if (fragmentMain.getReason4Input() != null && fragmentMain.getReason4Input().isChecked())
                    reasons.add("4");

                String reasonsStr = TextUtils.join(",", reasons);

                // No reason is checked: an alert is shown and the dialog stays open without
                // sending anything.
                if (reasonsStr.isEmpty()) {
                    try {
                        AlertDialogFragment.newInstance(ctx().getString(R.string.alert_select_dating_reason))
                                .showNow(getChildFragmentManager(), "alert");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                } else {
                    // The progress dialog is dismissed only in the success callback below.
                    ProgressDialog dialog = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_saving));
                    // Range fields (growth, weight, reputation) are added only when non-empty, and
                    // list fields only when their key is not "0". For example, growth_from "170",
                    // growth_to "" and smoking "0" give {"growth_from":"170"}.
                    JSONObject filter = new JSONObject();

                    try {
                        if (!fragmentAdditional.getGrowthFromInput().getValue().getValue().isEmpty())
                            filter.put("growth_from", fragmentAdditional.getGrowthFromInput().getValue().getValue());

                        if (!fragmentAdditional.getGrowthToInput().getValue().getValue().isEmpty())
                            filter.put("growth_to", fragmentAdditional.getGrowthToInput().getValue().getValue());

                        if (!fragmentAdditional.getWeightFromInput().getValue().getValue().isEmpty())
                            filter.put("weight_from", fragmentAdditional.getWeightFromInput().getValue().getValue());

                        if (!fragmentAdditional.getWeightToInput().getValue().getValue().isEmpty())
                            filter.put("weight_to", fragmentAdditional.getWeightToInput().getValue().getValue());

                        if (!fragmentAdditional.getReputationFromInput().getValue().getValue().isEmpty())
                            filter.put("reputation_from", fragmentAdditional.getReputationFromInput().getValue().getValue());

                        if (!fragmentAdditional.getReputationToInput().getValue().getValue().isEmpty())
                            filter.put("reputation_to", fragmentAdditional.getReputationToInput().getValue().getValue());

                        if (!fragmentAdditional.getMarriageInput().getValue().getValue().equals("0"))
                            filter.put("marriage", fragmentAdditional.getMarriageInput().getValue().getValue());

                        if (!fragmentAdditional.getChildrenInput().getValue().getValue().equals("0"))
                            filter.put("children", fragmentAdditional.getChildrenInput().getValue().getValue());

                        if (!fragmentAdditional.getCharacterInput().getValue().getValue().equals("0"))
                            filter.put("character", fragmentAdditional.getCharacterInput().getValue().getValue());

                        if (!fragmentAdditional.getSmokingInput().getValue().getValue().equals("0"))
                            filter.put("smoking", fragmentAdditional.getSmokingInput().getValue().getValue());

                        if (!fragmentAdditional.getAlcoholInput().getValue().getValue().equals("0"))
                            filter.put("alcohol", fragmentAdditional.getAlcoholInput().getValue().getValue());

                        if (!fragmentMain.getCity2Input().getValue().getValue().equals("0"))
                            filter.put("city2_id", fragmentMain.getCity2Input().getValue().getValue());

                        if (!fragmentMain.getCity3Input().getValue().getValue().equals("0"))
                            filter.put("city3_id", fragmentMain.getCity3Input().getValue().getValue());

                        if (!fragmentMain.getCity4Input().getValue().getValue().equals("0"))
                            filter.put("city4_id", fragmentMain.getCity4Input().getValue().getValue());

                        if (!fragmentMain.getCity5Input().getValue().getValue().equals("0"))
                            filter.put("city5_id", fragmentMain.getCity5Input().getValue().getValue());

                        if (!fragmentMain.getCity6Input().getValue().getValue().equals("0"))
                            filter.put("city6_id", fragmentMain.getCity6Input().getValue().getValue());
                    } catch (Exception e) {
                        // If reading an input throws, no further keys are added, but the request
                        // below is still sent with whatever filter already holds.
                        e.printStackTrace();
                    }

                    try {
                        // Country and city come from the main tab when those inputs exist.
                        // Otherwise they come from mJsonItem's search_country_id, search_city_id
                        // and search_city, with defaults "0", "0" and "". An empty filter is sent
                        // as "".
                        NetHelper.getUserApi().searchSave(
                                reasonsStr,
                                fragmentMain.getAgeFromInput().getValue().getValue(),
                                fragmentMain.getAgeToInput().getValue().getValue(),
                                fragmentMain.getSexInput().getValue().getValue(),
                                fragmentMain.getCountryInput() != null ? fragmentMain.getCountryInput().getValue().getValue() : mJsonItem.optString("search_country_id", "0"),
                                fragmentMain.getCityInput() != null ? fragmentMain.getCityInput().getValue().getValue() : mJsonItem.optString("search_city_id", "0"),
                                fragmentMain.getCityInput() != null ? fragmentMain.getCityInput().getValue().getTitle() : mJsonItem.optString("search_city", ""),
                                filter.length() > 0 ? filter.toString() : ""
                        ).enqueue(new RetryCallback<>(getActivity(), object -> {
                            // In order: close the progress dialog, pass the response to the
                            // listener if still attached, then close this dialog.
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (mListener != null)
                                mListener.onSave(object);

                            try {
                                dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }));
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                }
            } else {
                try {
                    throw new Exception("Unexpected null!");
                } catch (Exception e) {
                    Helper.logException(e, true);
                }
            }
        }
    }

    /**
     * Both tabs receive the whole response object, not only "item". The pager is shown only after
     * both have been bound.
     */
    public void load(View view) {
        NetHelper.getUserApi().searchEdit().enqueue(
                new RetryCallback<>(getActivity(), object -> {
                    mJsonItem = object.getJSONObject("item");

                    DatingFilterMainFragment fragmentMain = (DatingFilterMainFragment) mTabs.getTabFragmentByPosition(0);
                    fragmentMain.bind(object);

                    DatingFilterAdditionalFragment fragmentAdditional = (DatingFilterAdditionalFragment) mTabs.getTabFragmentByPosition(1);
                    fragmentAdditional.bind(object);

                    view.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.pager).setVisibility(View.VISIBLE);
                }));
    }

    /**
     * Falls back to the application context when the fragment is detached, so string lookups in
     * late callbacks still work.
     */
    private Context ctx() {
        return getContext() != null ? getContext() : App.getContext();
    }

    /**
     * Receives the response object returned by searchSave.
     */
    public interface Listener {
        void onSave(JSONObject object);
    }

}
