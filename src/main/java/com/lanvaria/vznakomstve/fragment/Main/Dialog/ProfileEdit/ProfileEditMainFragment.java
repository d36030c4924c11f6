/*
 * Shows the main profile tab with reasons, name, birth date, sex, country, city, growth, weight
 * and about text, all filled by bind from the "item" object of a server payload. The countries
 * list from "options" is first handed to Settings and read back through a callback, which builds
 * the country picker and the city field. Tapping the city field opens a cities dialog, and the
 * chosen city returns through onSelectCity. Choosing country "0" hides and resets the city. The
 * getters expose the inputs for the caller to read.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileEdit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.fragment.Dialog.VKCitiesDialogFragment;
import com.lanvaria.vznakomstve.utils.KeyValueItem;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.input.DateInput;
import com.lanvaria.vznakomstve.utils.input.HandlerInput;
import com.lanvaria.vznakomstve.utils.input.ListInput;
import com.lanvaria.vznakomstve.utils.input.TextInput;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class ProfileEditMainFragment extends Fragment implements ProfileEditTabFragment, VKCitiesDialogFragment.Listener {

    private TextInput mFirstNameInput;
    private ListInput mSexInput;
    private DateInput mBirthDateInput;
    private ListInput mCountryInput;
    private HandlerInput mCityInput;
    private TextInput mGrowthInput;
    private TextInput mWeightInput;
    private TextInput mAboutInput;

    private CheckBox mReason1Input;
    private CheckBox mReason2Input;
    private CheckBox mReason3Input;
    private CheckBox mReason4Input;

    /**
     * Public copies of loaded profile values; bind overwrites countryId, cityId and cityTitle from
     * the payload, and a countryId of "0" hides the city row.
     */
    public String sex = "0";
    public String countryId = "0";
    public String cityId = "0";
    public String cityTitle = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_profile_edit_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void bind(@NonNull JSONObject json) throws JSONException {
        JSONObject itemJSON = json.getJSONObject("item");

        View view = getView();
        if (view == null) {
            return;
        }

        // Each checkbox is checked when the reason string contains its digit anywhere, e.g. "1,3"
        // checks reasons 1 and 3. Boxes are only ever set here, never cleared.
        String reason = itemJSON.getString("reason");
        mReason1Input = view.findViewById(R.id.reason1);
        mReason2Input = view.findViewById(R.id.reason2);
        mReason3Input = view.findViewById(R.id.reason3);
        mReason4Input = view.findViewById(R.id.reason4);
        if (reason.contains("1")) {
            mReason1Input.setChecked(true);
        }
        if (reason.contains("2")) {
            mReason2Input.setChecked(true);
        }
        if (reason.contains("3")) {
            mReason3Input.setChecked(true);
        }
        if (reason.contains("4")) {
            mReason4Input.setChecked(true);
        }

        mFirstNameInput = new TextInput(getContext(), view.findViewById(R.id.name));
        mFirstNameInput.setValue(itemJSON.getString("first_name"));

        mBirthDateInput = new DateInput(getContext(), view.findViewById(R.id.date));
        mBirthDateInput.setMinYear(-100);
        mBirthDateInput.setMaxYear(-18);
        // "0000-00-00" means no stored birth date, so the date input is left empty.
        if (!itemJSON.getString("birth_date").equals("0000-00-00")) {
            mBirthDateInput.setValue(itemJSON.getString("birth_date"));
        }

        mSexInput = new ListInput(getContext(), view.findViewById(R.id.sex), ctx().getString(R.string.list_title_select_sex), Settings.getSexList(getContext(), false));
        mSexInput.setValueByKey(itemJSON.getString("sex"));


        countryId = itemJSON.getString("country_id");
        cityId = itemJSON.getString("city_id");
        cityTitle = itemJSON.getString("city");

        // The payload's countries are stored in Settings before the read below, so the callback
        // receives this list.
        Settings.setCountriesList(json.getJSONObject("options").getJSONArray("countries"));

        // mCountryInput and mCityInput are assigned only inside this callback, so they stay null
        // until it runs.
        Settings.getCountriesList(countriesList -> {
            mCountryInput = new ListInput(getContext(), view.findViewById(R.id.country), ctx().getString(R.string.list_title_select_country), countriesList);
            mCountryInput.setValueByKey(countryId);
            // Country value "0" hides the city row and resets the city. Any other country shows
            // the row and resets the city only when stayedAfterSelect is true. mCityInput is read
            // at selection time, after it has been assigned below.
            mCountryInput.setOnSelectListener((item, stayedAfterSelect) -> {
                if (item.getValue().equals("0")) {
                    view.findViewById(R.id.cityLayout).setVisibility(View.GONE);
                    mCityInput.resetValue();
                } else {
                    view.findViewById(R.id.cityLayout).setVisibility(View.VISIBLE);
                    if (stayedAfterSelect) {
                        mCityInput.resetValue();
                    }
                }
            });

            // Tapping opens the cities dialog for the selected country's value as a child of this
            // fragment. showNow commits at once, and any failure is logged instead of crashing the
            // tab.
            mCityInput = new HandlerInput(getContext(), view.findViewById(R.id.city), (v, t) -> {
                try {
                    VKCitiesDialogFragment citiesDialog = VKCitiesDialogFragment.newInstance(mCountryInput.getValue().getValue());
                    citiesDialog.showNow(getChildFragmentManager(), "dialog");
                } catch (Exception e) {
                    Helper.logException(e, true);
                }
            });
            mCityInput.setClearButton(view.findViewById(R.id.cityClear));
            // Seeds the city from the loaded id and title, so the title shows without a lookup.
            mCityInput.setValue(new KeyValueItem(cityId, cityTitle));

            // Initial visibility uses the loaded countryId with the same "0" rule as the listener.
            if (countryId.equals("0")) {
                view.findViewById(R.id.cityLayout).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.cityLayout).setVisibility(View.VISIBLE);
            }
        });

        mGrowthInput = new TextInput(getContext(), view.findViewById(R.id.growth));
        // A zero or negative growth leaves the field empty; getInt throws JSONException if the
        // value is not numeric. Weight below works the same way.
        if (itemJSON.getInt("growth") > 0) {
            mGrowthInput.setValue(itemJSON.getString("growth"));
        }

        mWeightInput = new TextInput(getContext(), view.findViewById(R.id.weight));
        if (itemJSON.getInt("weight") > 0) {
            mWeightInput.setValue(itemJSON.getString("weight"));
        }

        mAboutInput = new TextInput(getContext(), view.findViewById(R.id.about));
        mAboutInput.setValue(itemJSON.getString("about"));
    }

    @Override
    public void onSelectCity(KeyValueItem city, String countryId) {
        mCityInput.setValue(city);
    }

    public ListInput getSexInput() {
        return mSexInput;
    }

    public ListInput getCountryInput() {
        return mCountryInput;
    }

    public HandlerInput getCityInput() {
        return mCityInput;
    }

    public DateInput getBirthDateInput() {
        return mBirthDateInput;
    }

    public CheckBox getReason1Input() {
        return mReason1Input;
    }

    public CheckBox getReason2Input() {
        return mReason2Input;
    }

    public CheckBox getReason3Input() {
        return mReason3Input;
    }

    public CheckBox getReason4Input() {
        return mReason4Input;
    }

    public TextInput getFirstNameInput() {
        return mFirstNameInput;
    }

    public TextInput getGrowthInput() {
        return mGrowthInput;
    }

    public TextInput getWeightInput() {
        return mWeightInput;
    }

    public TextInput getAboutInput() {
        return mAboutInput;
    }

    /**
     * Falls back to App.getContext() when the fragment is not attached, so list titles still
     * resolve.
     */
    private Context ctx() {
        return getContext() != null ? getContext() : App.getContext();
    }

}
