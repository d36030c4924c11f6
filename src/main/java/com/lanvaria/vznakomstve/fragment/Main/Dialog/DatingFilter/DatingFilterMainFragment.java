/*
 * Fills the main page of the dating filter dialog from the "item" object of a JSON payload: four
 * search-reason checkboxes, sex and age pickers, a country picker and six city pickers. bind needs
 * the view from onCreateView. Country and city inputs are built only inside the callback passed to
 * Settings.getCountriesListWithAll, so their getters return null until that callback has run. Each
 * city picker opens a VKCitiesDialogFragment as a child dialog tagged with its own name, and
 * onSelectCity routes the chosen city back by that tag. The country choice shows or hides the city
 * block and clears cities, and the main city controls whether the additional city rows appear.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog.DatingFilter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.fragment.Dialog.VKCitiesDialogFragment;
import com.lanvaria.vznakomstve.utils.KeyValueItem;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.input.HandlerInput;
import com.lanvaria.vznakomstve.utils.input.ListInput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the cities dialog's Listener so the child dialogs it shows can hand back the selected
 * city through onSelectCity.
 */
public class DatingFilterMainFragment extends Fragment implements VKCitiesDialogFragment.Listener {
    private CheckBox mReason1Input;
    private CheckBox mReason2Input;
    private CheckBox mReason3Input;
    private CheckBox mReason4Input;
    private ListInput mSexInput;
    private ListInput mCountryInput;
    private ListInput mAgeFromInput;
    private ListInput mAgeToInput;
    private HandlerInput mCityInput;
    private HandlerInput mCity2Input;
    private HandlerInput mCity3Input;
    private HandlerInput mCity4Input;
    private HandlerInput mCity5Input;
    private HandlerInput mCity6Input;
    public String sex = "0";
    /**
     * countryId, cityId and cityTitle are copied from item in bind before the countries list is
     * requested, because the callback reads them to preset the country and the main city.
     */
    public String countryId = "0";
    public String cityId = "0";
    public String cityTitle = "";

    public DatingFilterMainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_dating_filter_main, container, false);
    }

    /**
     * Returns without touching the form when getView() is null, but "item" is parsed first, so a
     * payload lacking it still throws. Every getString below throws on a missing key and stops the
     * remaining setup.
     */
    public void bind(JSONObject data) throws JSONException {
        JSONObject item = data.getJSONObject("item");

        View view = getView();
        if (view == null)
            return;

        // search_reason is matched by substring: for "1,3", boxes 1 and 3 are checked. A box whose
        // digit is absent is never unchecked here, so it keeps whatever state it already had.
        String searchReason = item.getString("search_reason");

        mReason1Input = view.findViewById(R.id.reason1);
        mReason2Input = view.findViewById(R.id.reason2);
        mReason3Input = view.findViewById(R.id.reason3);
        mReason4Input = view.findViewById(R.id.reason4);

        if (searchReason.contains("1"))
            mReason1Input.setChecked(true);
        if (searchReason.contains("2"))
            mReason2Input.setChecked(true);
        if (searchReason.contains("3"))
            mReason3Input.setChecked(true);
        if (searchReason.contains("4"))
            mReason4Input.setChecked(true);

        mSexInput = new ListInput(
            getContext(),
            view.findViewById(R.id.sex),
            ctx().getString(R.string.list_title_select_sex),
            Settings.getSexList(getContext(), true)
        );
        mSexInput.setValueByKey(item.getString("search_sex"));

        // Age from and age to build separate lists from the same arguments, 18 to 99 with 1 as the
        // third argument. The last argument is "0" here, where the growth and weight lists in the
        // other page pass an empty string.
        mAgeFromInput = new ListInput(
            getContext(),
            view.findViewById(R.id.ageFrom),
            ctx().getString(R.string.list_title_select_age),
            Helper.getListByRange(18, 99, 1, ":value:",
                true, ctx().getString(R.string.list_no_matter),"0")
        );
        mAgeFromInput.setValueByKey(item.getString("search_age_from"));

        mAgeToInput = new ListInput(
            getContext(),
            view.findViewById(R.id.ageTo),
            ctx().getString(R.string.list_title_select_age),
            Helper.getListByRange(18, 99, 1, ":value:",
                true, ctx().getString(R.string.list_no_matter),"0")
        );
        mAgeToInput.setValueByKey(item.getString("search_age_to"));

        countryId = item.getString("search_country_id");
        cityId = item.getString("search_city_id");
        cityTitle = item.getString("search_city");

        // Everything below runs inside this callback, which captures view and item from this bind
        // call. mCountryInput and all six city inputs stay null until Settings delivers the
        // country list.
        Settings.getCountriesListWithAll( countryList -> {
            mCountryInput = new ListInput(
                getContext(),
                view.findViewById(R.id.country),
                ctx().getString(R.string.list_title_select_country),
                countryList
            );
            // The saved country is preset before the select listener is attached below.
            mCountryInput.setValueByKey(countryId);
            // When the chosen country's value is "0", the city block is hidden and all six cities
            // are reset. Otherwise the block is shown, and cities are reset only when byUser is
            // true, so a selection not made by the user keeps the loaded cities. The listener
            // reads the city fields when it fires, so it depends on the lines below having
            // assigned them first.
            mCountryInput.setOnSelectListener((selectedItem, byUser) -> {
                if (selectedItem.getValue().equals("0")) {
                    view.findViewById(R.id.cityLayout).setVisibility(View.GONE);
                    mCityInput.resetValue();
                    mCity2Input.resetValue();
                    mCity3Input.resetValue();
                    mCity4Input.resetValue();
                    mCity5Input.resetValue();
                    mCity6Input.resetValue();
                } else {
                    view.findViewById(R.id.cityLayout).setVisibility(View.VISIBLE);

                    if (byUser) {
                        mCityInput.resetValue();
                        mCity2Input.resetValue();
                        mCity3Input.resetValue();
                        mCity4Input.resetValue();
                        mCity5Input.resetValue();
                        mCity6Input.resetValue();
                    }
                }
            });

            // Opens the cities dialog for the currently selected country's value, tagged "city";
            // showNow adds it to the child fragment manager at once. Any exception from reading
            // the country or showing the dialog is logged instead of escaping the click.
            mCityInput = new HandlerInput(
                getContext(),
                view.findViewById(R.id.city),
                (v, inputValue) -> {
                    try {
                        VKCitiesDialogFragment dialog = VKCitiesDialogFragment.newInstance(mCountryInput.getValue().getValue(), "city");
                        dialog.showNow(getChildFragmentManager(), "dialog");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                }
            );
            // The additional city rows are visible only while the main city's value is not "0".
            mCityInput.setOnChangeListener(selectedItem -> {
                if (selectedItem.getValue().equals("0")) {
                    view.findViewById(R.id.additionalCities).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.additionalCities).setVisibility(View.VISIBLE);
                }
            });
            mCityInput.setClearButton(view.findViewById(R.id.cityClear));
            // Presets the main city from the search_city_id and search_city values read earlier
            // with getString.
            mCityInput.setValue(new KeyValueItem(cityId, cityTitle));

            // Initial city-block visibility is set here from the saved countryId, because the
            // select listener was attached after the country preset.
            if (countryId.equals("0")) {
                view.findViewById(R.id.cityLayout).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.cityLayout).setVisibility(View.VISIBLE);
            }

            // The extra city pickers read item with optString, so a missing id becomes "0" and a
            // missing title does not throw, unlike the main city. Each picker's tag, "city2" to
            // "city6", must match a case in onSelectCity.
            mCity2Input = new HandlerInput(
                getContext(),
                view.findViewById(R.id.city2),
                (v, inputValue) -> {
                    try {
                        VKCitiesDialogFragment dialog = VKCitiesDialogFragment.newInstance(mCountryInput.getValue().getValue(), "city2");
                        dialog.showNow(getChildFragmentManager(), "dialog");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                }
            );
            mCity2Input.setClearButton(view.findViewById(R.id.city2Clear));
            mCity2Input.setValue(new KeyValueItem(item.optString("city2_id", "0"), item.optString("city2_title")));
            mCity3Input = new HandlerInput(
                getContext(),
                view.findViewById(R.id.city3),
                (v, inputValue) -> {
                    try {
                        VKCitiesDialogFragment dialog = VKCitiesDialogFragment.newInstance(mCountryInput.getValue().getValue(), "city3");
                        dialog.showNow(getChildFragmentManager(), "dialog");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                }
            );
            mCity3Input.setClearButton(view.findViewById(R.id.city3Clear));
            mCity3Input.setValue(new KeyValueItem(item.optString("city3_id", "0"), item.optString("city3_title")));
            mCity4Input = new HandlerInput(
                getContext(),
                view.findViewById(R.id.city4),
                (v, inputValue) -> {
                    try {
                        VKCitiesDialogFragment dialog = VKCitiesDialogFragment.newInstance(mCountryInput.getValue().getValue(), "city4");
                        dialog.showNow(getChildFragmentManager(), "dialog");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                }
            );
            mCity4Input.setClearButton(view.findViewById(R.id.city4Clear));
            mCity4Input.setValue(new KeyValueItem(item.optString("city4_id", "0"), item.optString("city4_title")));
            mCity5Input = new HandlerInput(
                getContext(),
                view.findViewById(R.id.city5),
                (v, inputValue) -> {
                    try {
                        VKCitiesDialogFragment dialog = VKCitiesDialogFragment.newInstance(mCountryInput.getValue().getValue(), "city5");
                        dialog.showNow(getChildFragmentManager(), "dialog");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                }
            );
            mCity5Input.setClearButton(view.findViewById(R.id.city5Clear));
            mCity5Input.setValue(new KeyValueItem(item.optString("city5_id", "0"), item.optString("city5_title")));
            mCity6Input = new HandlerInput(
                getContext(),
                view.findViewById(R.id.city6),
                (v, inputValue) -> {
                    try {
                        VKCitiesDialogFragment dialog = VKCitiesDialogFragment.newInstance(mCountryInput.getValue().getValue(), "city6");
                        dialog.showNow(getChildFragmentManager(), "dialog");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                }
            );
            mCity6Input.setClearButton(view.findViewById(R.id.city6Clear));
            mCity6Input.setValue(new KeyValueItem(item.optString("city6_id", "0"), item.optString("city6_title")));
        });
    }

    /**
     * Sends a city chosen in the dialog to the picker whose tag was passed to newInstance; a tag
     * with no case is ignored. The target input must already exist, which holds once the countries
     * callback has run, since it builds the inputs before any dialog can open.
     */
    @Override
    public void onSelectCity(KeyValueItem item, String who) {
        switch (who) {
            case "city":
                mCityInput.setValue(item);
                break;
            case "city2":
                mCity2Input.setValue(item);
                break;
            case "city3":
                mCity3Input.setValue(item);
                break;
            case "city4":
                mCity4Input.setValue(item);
                break;
            case "city5":
                mCity5Input.setValue(item);
                break;
            case "city6":
                mCity6Input.setValue(item);
                break;
        }
    }

    /**
     * Country and city getters return null until the countries callback has run; the checkbox, sex
     * and age getters return null until bind has found a view.
     */
    public ListInput getSexInput() {
        return mSexInput;
    }

    public ListInput getCountryInput() {
        return mCountryInput;
    }

    public HandlerInput getCityInput() {
        return mCityInput;
    }

    public HandlerInput getCity2Input() {
        return mCity2Input;
    }

    public HandlerInput getCity3Input() {
        return mCity3Input;
    }

    public HandlerInput getCity4Input() {
        return mCity4Input;
    }

    public HandlerInput getCity5Input() {
        return mCity5Input;
    }

    public HandlerInput getCity6Input() {
        return mCity6Input;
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

    public ListInput getAgeFromInput() {
        return mAgeFromInput;
    }

    public ListInput getAgeToInput() {
        return mAgeToInput;
    }

    /**
     * Falls back to the application context from App when the fragment is detached. In this class
     * it is used only for resource string lookups.
     */
    private Context ctx() {
        return getContext() != null ? getContext() : App.getContext();
    }
}
