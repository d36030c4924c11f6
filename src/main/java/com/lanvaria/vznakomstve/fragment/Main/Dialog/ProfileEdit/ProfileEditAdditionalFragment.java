/*
 * Shows the additional profile details tab and fills it from a server JSON payload. The layout is
 * inflated empty, and nothing is bound until a caller invokes bind after the view exists. bind
 * reads the current values from "item" and the choice lists from "options", builds a picker for
 * each list field, selects the stored key, and loads the free-text fields. The has_car picker
 * controls the car description field and shows it only for the value "2". The getters hand the
 * built inputs back so the caller can read the edited values.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileEdit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.input.ListInput;
import com.lanvaria.vznakomstve.utils.input.TextInput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every input field stays null until bind runs with a created view, so callers must call bind
 * before reading any getter.
 */
@SuppressWarnings("ALL")
public class ProfileEditAdditionalFragment extends Fragment implements ProfileEditTabFragment {

    /**
     * Pickers over server-supplied choice lists; each is created anew on every bind call and
     * replaces the previous instance.
     */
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
     * Container of the car description field; its visibility follows the has_car selection.
     */
    private View mCarTextLayout;
    private TextInputEditText mCarTextInput;

    /**
     * Free-text fields looked up from the layout and wrapped with TextInput during bind.
     */
    private TextInputEditText mInterestsInput;
    private TextInputEditText mQualityInput;
    private TextInputEditText mAspirationsInput;
    private TextInputEditText mMusicInput;
    private TextInputEditText mFilmsInput;
    private TextInputEditText mBooksInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.dialog_profile_edit_additional, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // No fields are bound here; the view stays empty until bind is called from outside.
        super.onViewCreated(view, savedInstanceState);
    }

    public void bind(@NonNull JSONObject json) throws JSONException {
        // Both objects are read before the view check, so a payload missing "item" or "options"
        // throws JSONException even when no view exists yet.
        JSONObject itemJSON = json.getJSONObject("item");
        JSONObject optionsJSON = json.getJSONObject("options");

        // Returns silently when the view is not created, leaving every field at its previous
        // value, which is null on first use.
        if (getView() == null) {
            return;
        }

        // The title comes from ctx(), so the string resolves even when the fragment is detached.
        // Every getString or getJSONArray here throws JSONException for a missing key, which
        // aborts the rest of bind and leaves later fields unset.
        mMarriageInput = new ListInput(getContext(), getView().findViewById(R.id.marriage), ctx().getString(R.string.list_title_marriage), Helper.convertJSONArrayToKeyValueArrayList(optionsJSON.getJSONArray("marriage")));
        mMarriageInput.setValueByKey(itemJSON.getString("marriage"));

        mChildrenInput = new ListInput(getContext(), getView().findViewById(R.id.children), ctx().getString(R.string.list_title_children), Helper.convertJSONArrayToKeyValueArrayList(optionsJSON.getJSONArray("children")));
        mChildrenInput.setValueByKey(itemJSON.getString("children"));

        mCharacterInput = new ListInput(getContext(), getView().findViewById(R.id.character), ctx().getString(R.string.list_title_character), Helper.convertJSONArrayToKeyValueArrayList(optionsJSON.getJSONArray("character")));
        mCharacterInput.setValueByKey(itemJSON.getString("character"));

        // Unlike most lists, the status options are a JSON object, so the object converter builds
        // its pairs; the job list below is handled the same way.
        mStatusInput = new ListInput(getContext(), getView().findViewById(R.id.status), ctx().getString(R.string.list_title_status), Helper.convertJSONObjectToKeyValueArrayList(optionsJSON.getJSONObject("status")));
        mStatusInput.setValueByKey(itemJSON.getString("status"));

        mCommunicationInput = new ListInput(getContext(), getView().findViewById(R.id.communication), ctx().getString(R.string.list_title_communication), Helper.convertJSONArrayToKeyValueArrayList(optionsJSON.getJSONArray("communication")));
        mCommunicationInput.setValueByKey(itemJSON.getString("communication"));

        mFitnessInput = new ListInput(getContext(), getView().findViewById(R.id.fitness), ctx().getString(R.string.list_title_fitness), Helper.convertJSONArrayToKeyValueArrayList(optionsJSON.getJSONArray("fitness")));
        mFitnessInput.setValueByKey(itemJSON.getString("fitness"));

        mHairInput = new ListInput(getContext(), getView().findViewById(R.id.hair), ctx().getString(R.string.list_title_hair), Helper.convertJSONArrayToKeyValueArrayList(optionsJSON.getJSONArray("hair")));
        mHairInput.setValueByKey(itemJSON.getString("hair"));

        mEyeInput = new ListInput(getContext(), getView().findViewById(R.id.eye), ctx().getString(R.string.list_title_eye), Helper.convertJSONArrayToKeyValueArrayList(optionsJSON.getJSONArray("eye")));
        mEyeInput.setValueByKey(itemJSON.getString("eye"));

        mSmokingInput = new ListInput(getContext(), getView().findViewById(R.id.smoking), ctx().getString(R.string.list_title_smoking), Helper.convertJSONArrayToKeyValueArrayList(optionsJSON.getJSONArray("smoking")));
        mSmokingInput.setValueByKey(itemJSON.getString("smoking"));

        mAlcoholInput = new ListInput(getContext(), getView().findViewById(R.id.alcohol), ctx().getString(R.string.list_title_alcohol), Helper.convertJSONArrayToKeyValueArrayList(optionsJSON.getJSONArray("alcohol")));
        mAlcoholInput.setValueByKey(itemJSON.getString("alcohol"));

        mEducationInput = new ListInput(getContext(), getView().findViewById(R.id.education), ctx().getString(R.string.list_title_education), Helper.convertJSONArrayToKeyValueArrayList(optionsJSON.getJSONArray("education")));
        mEducationInput.setValueByKey(itemJSON.getString("education"));

        mJobInput = new ListInput(getContext(), getView().findViewById(R.id.job), ctx().getString(R.string.list_title_job), Helper.convertJSONObjectToKeyValueArrayList(optionsJSON.getJSONObject("job")));
        mJobInput.setValueByKey(itemJSON.getString("job"));

        mFinancesInput = new ListInput(getContext(), getView().findViewById(R.id.finances), ctx().getString(R.string.list_title_finances), Helper.convertJSONArrayToKeyValueArrayList(optionsJSON.getJSONArray("finances")));
        mFinancesInput.setValueByKey(itemJSON.getString("finances"));

        mResidenceInput = new ListInput(getContext(), getView().findViewById(R.id.residence), ctx().getString(R.string.list_title_residence), Helper.convertJSONArrayToKeyValueArrayList(optionsJSON.getJSONArray("residence")));
        mResidenceInput.setValueByKey(itemJSON.getString("residence"));

        mHasCarInput = new ListInput(getContext(), getView().findViewById(R.id.hasСar), ctx().getString(R.string.list_title_has_car), Helper.convertJSONArrayToKeyValueArrayList(optionsJSON.getJSONArray("has_car")));
        mHasCarInput.setValueByKey(itemJSON.getString("has_car"));
        // The listener reads mCarTextLayout and mCarTextInput only when a selection happens, which
        // is why they can be assigned below it. An item whose value is "2" shows the car
        // description; any other value hides it and clears its text, so no stale description is
        // kept.
        mHasCarInput.setOnSelectListener((item, stayedAfterSelect) -> {
            if (item.getValue().equals("2")) {
                mCarTextLayout.setVisibility(View.VISIBLE);
            } else {
                mCarTextLayout.setVisibility(View.GONE);
                mCarTextInput.setText("");
            }
        });

        mCarTextLayout = getView().findViewById(R.id.carTextLayout);
        mCarTextInput = getView().findViewById(R.id.carText);
        new TextInput(getContext(), mCarTextInput);
        // The stored text is loaded even when the layout starts hidden; only a later selection
        // other than "2" clears it.
        mCarTextInput.setText(itemJSON.getString("car_text"));
        // Sets the initial visibility from the already selected item, using the same "2" rule as
        // the listener.
        if (mHasCarInput.getValue().getValue().equals("2")) {
            mCarTextLayout.setVisibility(View.VISIBLE);
        } else {
            mCarTextLayout.setVisibility(View.GONE);
        }

        // The remaining free-text fields all follow one pattern: look up the edit text, wrap it
        // with TextInput, then load the stored string from "item".
        mInterestsInput = getView().findViewById(R.id.interests);
        new TextInput(getContext(), mInterestsInput);
        mInterestsInput.setText(itemJSON.getString("interests"));

        mQualityInput = getView().findViewById(R.id.quality);
        new TextInput(getContext(), mQualityInput);
        mQualityInput.setText(itemJSON.getString("quality"));

        mAspirationsInput = getView().findViewById(R.id.aspirations);
        new TextInput(getContext(), mAspirationsInput);
        mAspirationsInput.setText(itemJSON.getString("aspirations"));

        mMusicInput = getView().findViewById(R.id.music);
        new TextInput(getContext(), mMusicInput);
        mMusicInput.setText(itemJSON.getString("music"));

        mFilmsInput = getView().findViewById(R.id.films);
        new TextInput(getContext(), mFilmsInput);
        mFilmsInput.setText(itemJSON.getString("films"));

        mBooksInput = getView().findViewById(R.id.books);
        new TextInput(getContext(), mBooksInput);
        mBooksInput.setText(itemJSON.getString("books"));
    }

    /**
     * Getters return the instances built by the latest bind, or null if bind has not yet run with
     * a view.
     */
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
     * Returns the edit text itself, so its text can hold a description even while its layout is
     * hidden.
     */
    public TextInputEditText getCarTextInput() {
        return mCarTextInput;
    }

    public TextInputEditText getInterestsInput() {
        return mInterestsInput;
    }

    public TextInputEditText getQualityInput() {
        return mQualityInput;
    }

    public TextInputEditText getAspirationsInput() {
        return mAspirationsInput;
    }

    public TextInputEditText getMusicInput() {
        return mMusicInput;
    }

    public TextInputEditText getFilmsInput() {
        return mFilmsInput;
    }

    public TextInputEditText getBooksInput() {
        return mBooksInput;
    }

    /**
     * Falls back to App.getContext() when the fragment is not attached, so resource strings still
     * resolve while getContext() would return null.
     */
    private Context ctx() {
        return getContext() != null ? getContext() : App.getContext();
    }

}
