/*
 * Builds the list pickers for extra partner criteria in the dating filter dialog and gives them to
 * the caller through getters. The layout is inflated in onCreateView, but no picker exists until
 * bind is called with a JSON object holding "item" and "options". bind looks up each picker's host
 * view by id in getView(), so the view must already exist. Growth, weight and reputation lists are
 * built from numeric ranges, while marriage, children, character, smoking and alcohol take their
 * entries from the "options" arrays. Each picker is then preset to the key stored under the
 * matching name in "item".
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog.DatingFilter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.input.ListInput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state besides one ListInput per criterion; the selections live inside those inputs.
 */
public class DatingFilterAdditionalFragment extends Fragment {
    /**
     * These fields are assigned only in bind, never in the constructor or view callbacks, so each
     * stays null until bind runs on a fragment whose view exists.
     */
    private ListInput mGrowthFromInput;
    private ListInput mGrowthToInput;
    private ListInput mWeightFromInput;
    private ListInput mWeightToInput;
    private ListInput mReputationFromInput;
    private ListInput mReputationToInput;
    private ListInput mMarriageInput;
    private ListInput mChildrenInput;
    private ListInput mCharacterInput;
    private ListInput mStatusInput;
    private ListInput mCommunicationInput;
    private ListInput mFitnessInput;
    private ListInput mHairInput;
    private ListInput mEyeInput;
    private ListInput mSmokingInput;
    private ListInput mAlcoholInput;
    private ListInput mEducationInput;
    private ListInput mJobInput;
    private ListInput mFinancesInput;
    private ListInput mResidenceInput;
    private ListInput mHasCarInput;

    /**
     * The fragment manager calls this public no-argument constructor when it recreates the
     * fragment, so setup data comes through bind and not through here.
     */
    public DatingFilterAdditionalFragment() {
    }

    /**
     * Passes false so the view is not attached to container; the fragment manager adds the
     * returned view itself. No picker is wired here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_dating_filter_additional, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * "item" and "options" are parsed before the view check, so a payload missing either one
     * throws JSONException even when there is no view. If getView() is null the method returns and
     * leaves every picker unassigned. Calling bind again replaces each ListInput with a new one on
     * the same views.
     */
    public void bind(JSONObject data) throws JSONException {
        JSONObject item = data.getJSONObject("item");
        JSONObject options = data.getJSONObject("options");

        View view = getView();
        if (view == null)
            return;

        // Growth from and growth to each build their own list from the arguments 100, 230 and 2,
        // with the localized "no matter" label passed in. ctx() is used for string lookups so they
        // still resolve if the fragment has no context.
        mGrowthFromInput = new ListInput(
            getContext(),
            view.findViewById(R.id.growthFrom),
            ctx().getString(R.string.list_title_select_growth),
            Helper.getListByRange(100, 230, 2, ctx().getString(R.string.list_growth_value), true,
                ctx().getString(R.string.list_no_matter), "")
        );
        // Presets the saved choice. getString throws if "growth_from" is absent, which aborts the
        // rest of bind, so later pickers stay null or keep their previous instance.
        mGrowthFromInput.setValueByKey(item.getString("growth_from"));

        mGrowthToInput = new ListInput(
            getContext(),
            view.findViewById(R.id.growthTo),
            ctx().getString(R.string.list_title_select_growth),
            Helper.getListByRange(100, 230, 2, ctx().getString(R.string.list_growth_value), true,
                ctx().getString(R.string.list_no_matter), "")
        );
        mGrowthToInput.setValueByKey(item.getString("growth_to"));

        mWeightFromInput = new ListInput(
            getContext(),
            view.findViewById(R.id.weightFrom),
            ctx().getString(R.string.list_title_select_weight),
            Helper.getListByRange(30, 250, 2, ctx().getString(R.string.list_weight_value), true,
                ctx().getString(R.string.list_no_matter), "")
        );
        mWeightFromInput.setValueByKey(item.getString("weight_from"));

        mWeightToInput = new ListInput(
            getContext(),
            view.findViewById(R.id.weightTo),
            ctx().getString(R.string.list_title_select_weight),
            Helper.getListByRange(30, 250, 2, ctx().getString(R.string.list_weight_value), true,
                ctx().getString(R.string.list_no_matter), "")
        );
        mWeightToInput.setValueByKey(item.getString("weight_to"));

        // Reputation labels use the literal pattern ":value:%" instead of a string resource,
        // unlike growth and weight.
        mReputationFromInput = new ListInput(
            getContext(),
            view.findViewById(R.id.reputationFrom),
            ctx().getString(R.string.list_title_select_reputation),
            Helper.getListByRange(1, 100, 1, ":value:%", true,
                ctx().getString(R.string.list_no_matter), "")
        );
        mReputationFromInput.setValueByKey(item.getString("reputation_from"));

        mReputationToInput = new ListInput(
            getContext(),
            view.findViewById(R.id.reputationTo),
            ctx().getString(R.string.list_title_select_reputation),
            Helper.getListByRange(1, 100, 1, ":value:%", true,
                ctx().getString(R.string.list_no_matter), "")
        );
        mReputationToInput.setValueByKey(item.getString("reputation_to"));

        // From here on, list entries come from the "options" arrays and item supplies only the key
        // to select. A missing array or key throws JSONException.
        mMarriageInput = new ListInput(
            getContext(),
            view.findViewById(R.id.marriage),
            ctx().getString(R.string.list_title_marriage),
            Helper.convertJSONArrayToKeyValueArrayList(options.getJSONArray("marriage"))
        );
        mMarriageInput.setValueByKey(item.getString("marriage"));

        mChildrenInput = new ListInput(
            getContext(),
            view.findViewById(R.id.children),
            ctx().getString(R.string.list_title_children),
            Helper.convertJSONArrayToKeyValueArrayList(options.getJSONArray("children"))
        );
        mChildrenInput.setValueByKey(item.getString("children"));

        mCharacterInput = new ListInput(
            getContext(),
            view.findViewById(R.id.character),
            ctx().getString(R.string.list_title_character),
            Helper.convertJSONArrayToKeyValueArrayList(options.getJSONArray("character"))
        );
        mCharacterInput.setValueByKey(item.getString("character"));

        mSmokingInput = new ListInput(
            getContext(),
            view.findViewById(R.id.smoking),
            ctx().getString(R.string.list_title_smoking),
            Helper.convertJSONArrayToKeyValueArrayList(options.getJSONArray("smoking"))
        );
        mSmokingInput.setValueByKey(item.getString("smoking"));

        mAlcoholInput = new ListInput(
            getContext(),
            view.findViewById(R.id.alcohol),
            ctx().getString(R.string.list_title_alcohol),
            Helper.convertJSONArrayToKeyValueArrayList(options.getJSONArray("alcohol"))
        );
        mAlcoholInput.setValueByKey(item.getString("alcohol"));
    }

    /**
     * Getters return the live ListInput instances, so callers read the current selection directly;
     * each returns null before bind.
     */
    public ListInput getGrowthFromInput() {
        return mGrowthFromInput;
    }

    public ListInput getGrowthToInput() {
        return mGrowthToInput;
    }

    public ListInput getWeightFromInput() {
        return mWeightFromInput;
    }

    public ListInput getWeightToInput() {
        return mWeightToInput;
    }

    public ListInput getReputationFromInput() {
        return mReputationFromInput;
    }

    public ListInput getReputationToInput() {
        return mReputationToInput;
    }

    public ListInput getMarriageInput() {
        return mMarriageInput;
    }

    public ListInput getChildrenInput() {
        return mChildrenInput;
    }

    public ListInput getCharacterInput() {
        return mCharacterInput;
    }

    public ListInput getStatusInput() {
        return mStatusInput;
    }

    public ListInput getCommunicationInput() {
        return mCommunicationInput;
    }

    public ListInput getFitnessInput() {
        return mFitnessInput;
    }

    public ListInput getHairInput() {
        return mHairInput;
    }

    public ListInput getEyeInput() {
        return mEyeInput;
    }

    public ListInput getSmokingInput() {
        return mSmokingInput;
    }

    public ListInput getAlcoholInput() {
        return mAlcoholInput;
    }

    public ListInput getEducationInput() {
        return mEducationInput;
    }

    public ListInput getJobInput() {
        return mJobInput;
    }

    public ListInput getFinancesInput() {
        return mFinancesInput;
    }

    public ListInput getResidenceInput() {
        return mResidenceInput;
    }

    public ListInput getHasCarInput() {
        return mHasCarInput;
    }

    /**
     * Falls back to the application context from App when the fragment is detached. In this class
     * it is used only for resource string lookups.
     */
    private Context ctx() {
        return getContext() != null ? getContext() : App.getContext();
    }
}
