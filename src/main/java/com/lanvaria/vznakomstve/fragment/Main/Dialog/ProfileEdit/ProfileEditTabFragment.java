/*
 * Declares the bind contract each profile-edit tab implements to fill its inputs from a JSON
 * payload.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileEdit;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public interface ProfileEditTabFragment {

    void bind(@NonNull JSONObject json) throws JSONException;

}
