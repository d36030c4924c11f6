/*
 * Shows a dialog for editing a simple filter of sex, country and city. newInstance copies the
 * values from jsonObject[filterKey] into the arguments, and onCreate loads them into fields that
 * default to "0", "0", "0" and "". The country list arrives through an asynchronous callback, so
 * the country and city inputs stay null until it runs, and save() falls back to the fields for
 * them. The city input opens a city picker for the chosen country, and the pick comes back through
 * onSelectCity. Done passes the four values to Listener and closes the dialog.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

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
 * Implements the city picker's Listener, so a chosen city comes back through onSelectCity.
 */
public class FilterDialogFragment extends DialogFragment implements VKCitiesDialogFragment.Listener {

    private final static String ARG_SEX = "sex";
    private final static String ARG_COUNTRY_ID = "countryId";
    private final static String ARG_CITY_ID = "cityId";
    private final static String ARG_CITY_TITLE = "cityTitle";

    private Listener mListener;
    private ListInput mSexInput;
    private ListInput mCountryInput;
    private HandlerInput mCityInput;

    /**
     * A country "0" hides the city row and clears the city; these are the defaults when the
     * arguments lack a key.
     */
    private String sex = "0", countryId = "0", cityId = "0", cityTitle = "";

    /**
     * Keys are copied in order, and the first JSONException stops the copying. For example,
     * without "city", sex and country are stored while city id and title keep their defaults.
     */
    public static FilterDialogFragment newInstance(JSONObject jsonObject, String filterKey) {
        Bundle bundle = new Bundle();

        try {
            // Replaces the parameter with the nested filter object, so the reads below are
            // relative to it.
            jsonObject = jsonObject.getJSONObject(filterKey);

            bundle.putString(ARG_SEX, jsonObject.getString("sex"));
            bundle.putString(ARG_COUNTRY_ID, jsonObject.getString("country_id"));
            bundle.putString(ARG_CITY_ID, jsonObject.getJSONObject("city").getString("id"));
            bundle.putString(ARG_CITY_TITLE, jsonObject.getJSONObject("city").getString("title"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FilterDialogFragment fragment = new FilterDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getTheme() {
        return R.style.MyTheme_App_NoActionBar_Anim;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The parent fragment, or otherwise the host context, must implement Listener, or the cast
        // throws ClassCastException.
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

        if (getArguments() != null) {
            // A key that parsing did not reach keeps its default.
            sex = getArguments().getString(ARG_SEX, sex);
            countryId = getArguments().getString(ARG_COUNTRY_ID, countryId);
            cityId = getArguments().getString(ARG_CITY_ID, cityId);
            cityTitle = getArguments().getString(ARG_CITY_TITLE, cityTitle);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_filter, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.title_filter_settings);
        toolbar.setNavigationOnClickListener(v -> {
            try {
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

        // The sex input is built right away and set by key from the restored value.
        mSexInput = new ListInput(getContext(), view.findViewById(R.id.sex), ctx().getString(R.string.list_title_select_sex), Settings.getSexList(getContext(), true));
        mSexInput.setValueByKey(sex);

        // Both country and city inputs are created only inside this callback.
        Settings.getCountriesListWithAll(list -> {
            mCountryInput = new ListInput(getContext(), view.findViewById(R.id.country), ctx().getString(R.string.list_title_select_country), list);
            mCountryInput.setValueByKey(countryId);
            // Choosing "0" hides and clears the city. Another country shows the city row but
            // clears it only on a user action, so a selection made from code keeps the city.
            mCountryInput.setOnSelectListener((value, userAction) -> {
                if (value.getValue().equals("0")) {
                    view.findViewById(R.id.cityLayout).setVisibility(View.GONE);
                    mCityInput.resetValue();
                } else {
                    view.findViewById(R.id.cityLayout).setVisibility(View.VISIBLE);
                    if (userAction)
                        mCityInput.resetValue();
                }
            });

            // The listener is registered after setValueByKey, so the initial visibility of the
            // city row is set here from the restored countryId.
            if (countryId.equals("0"))
                view.findViewById(R.id.cityLayout).setVisibility(View.GONE);
            else
                view.findViewById(R.id.cityLayout).setVisibility(View.VISIBLE);

            mCityInput = new HandlerInput(getContext(), view.findViewById(R.id.city), (v, item) -> {
                try {
                    // The picker is scoped to the country key selected at the time of the click.
                    VKCitiesDialogFragment.newInstance(mCountryInput.getValue().getValue()).showNow(getChildFragmentManager(), "dialog");
                } catch (Exception e) {
                    Helper.logException(e, true);
                }
            });
            mCityInput.setClearButton(view.findViewById(R.id.cityClear));
            // Restores the city as a key and title pair taken from the arguments.
            mCityInput.setValue(new KeyValueItem(cityId, cityTitle));
        });
    }

    @Override
    public void onSelectCity(KeyValueItem selectedItem, String countryId) {
        mCityInput.setValue(selectedItem);
    }

    /**
     * Null async inputs mean the country list never arrived, so the restored fields are sent
     * instead. The dialog closes whether or not a listener is attached and whether or not onSave
     * throws.
     */
    private void save() {
        if (mListener != null) {
            try {
                mListener.onSave(
                        mSexInput.getValue().getValue(),
                        mCountryInput == null ? countryId : mCountryInput.getValue().getValue(),
                        mCityInput == null ? cityId : mCityInput.getValue().getValue(),
                        mCityInput == null ? cityTitle : mCityInput.getValue().getTitle()
                );
            } catch (Exception e) {
                Helper.logException(e, true);
            }
        }

        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the application context when the fragment is detached.
     */
    private Context ctx() {
        return getContext() != null ? getContext() : App.getContext();
    }

    public interface Listener {
        /**
         * All four values are keys or titles as strings; "0" stands for a country or city that is
         * not chosen.
         */
        void onSave(String sex, String countryId, String cityId, String cityTitle);
    }

}
