/*
 * Shows the account settings tab and fills it in bind from a server payload. Three switches are
 * checked when their "item" flag equals 1, and a language picker is built from the "options" langs
 * object and set to the stored lang key. The getters expose the switches and the picker for
 * reading back.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileEdit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.input.ListInput;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class ProfileEditSettingsFragment extends Fragment implements ProfileEditTabFragment {

    private ListInput mLangInput;
    private Switch mInvisibleInput;
    private Switch mSoundInput;
    private Switch mVkHideInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_profile_edit_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void bind(@NonNull JSONObject json) throws JSONException {
        JSONObject itemJSON = json.getJSONObject("item");
        JSONObject optionsJSON = json.getJSONObject("options");

        // Returns with every field unchanged, null on first use, when the view is not created yet;
        // both JSON objects are still read first and throw if missing.
        if (getView() == null) {
            return;
        }

        mInvisibleInput = getView().findViewById(R.id.invisible);
        // Only a value of exactly 1 checks a switch; any other value keeps the layout's default
        // state, because the switch is never unchecked here.
        if (itemJSON.getInt("invisible") == 1) {
            mInvisibleInput.setChecked(true);
        }
        mSoundInput = getView().findViewById(R.id.sound);
        if (itemJSON.getInt("sound") == 1) {
            mSoundInput.setChecked(true);
        }

        mVkHideInput = getView().findViewById(R.id.vkHide);
        if (itemJSON.getInt("vk_hide") == 1) {
            mVkHideInput.setChecked(true);
        }

        // Languages arrive as a JSON object that is converted to key/value pairs, and the stored
        // lang is selected by its key.
        mLangInput = new ListInput(getContext(), getView().findViewById(R.id.lang), ctx().getString(R.string.list_title_select_language), Helper.convertJSONObjectToKeyValueArrayList(optionsJSON.getJSONObject("langs")));
        mLangInput.setValueByKey(itemJSON.getString("lang"));
    }

    public ListInput getLangInput() {
        return mLangInput;
    }

    public Switch getInvisibleInput() {
        return mInvisibleInput;
    }

    public Switch getSoundInput() {
        return mSoundInput;
    }

    public Switch getVkHideInput() {
        return mVkHideInput;
    }

    private Context ctx() {
        return getContext() != null ? getContext() : App.getContext();
    }

}
