/*
 * Collects the new account's name, sex, birth date, country and city, then sends them with the
 * Google id token and the current language to the guest sign-up call. The fields are checked in
 * screen order, and the first empty one gets the error and focus. The city comes from
 * VKCitiesDialogFragment, which reports back through onSelectCity. A progress dialog covers the
 * request: RetryCallback closes it in onDone, shows it again on retry, and onDestroy closes
 * whatever is left. A successful answer is stored as the session, and MainActivity then replaces
 * the task.
 */
package com.lanvaria.vznakomstve.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.fragment.Dialog.AlertDialogFragment;
import com.lanvaria.vznakomstve.fragment.Dialog.VKCitiesDialogFragment;
import com.lanvaria.vznakomstve.utils.KeyValueItem;
import com.lanvaria.vznakomstve.utils.LangContextWrapper;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.lanvaria.vznakomstve.utils.input.DateInput;
import com.lanvaria.vznakomstve.utils.input.HandlerInput;
import com.lanvaria.vznakomstve.utils.input.ListInput;
import com.lanvaria.vznakomstve.utils.input.TextInput;
import com.orhanobut.hawk.Hawk;

import org.json.JSONObject;

import retrofit2.Call;

/**
 * Sign-up form for a Google account the server does not know yet. StartActivity opens it with the
 * Google id token in the "token" extra, after storing the VK API settings and the country list.
 */
public class GoogleSignInActivity extends AppCompatActivity implements VKCitiesDialogFragment.Listener {

    /**
     * Stays null when the intent has no extras, and is then sent as null to googleSignUp.
     */
    private String mIdToken;

    private TextInput mNameInput;
    private ListInput mSexInput;
    private DateInput mBirthDateInput;
    private ListInput mCountryInput;
    private HandlerInput mCityInput;

    private ProgressDialog mProgressDialog;

    /**
     * Hawk is built before App.getLang because the chosen language is read from it. The wrapped
     * base context makes every getString on this screen follow that language.
     */
    protected void attachBaseContext(Context newBase) {
        if(!Hawk.isBuilt()) {
            Hawk.init(newBase).build();
        }
        super.attachBaseContext(LangContextWrapper.wrap(newBase,App.getLang()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_sign_in);

        if (getIntent().getExtras() != null) {
            mIdToken = getIntent().getExtras().getString("token");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_sign_up);
        toolbar.setNavigationOnClickListener(v -> finish());

        mNameInput = new TextInput(this, findViewById(R.id.name));

        // Built without the "0" entry (withAll is false), so the list offers only "1" and "2".
        mSexInput = new ListInput(this, findViewById(R.id.sex), getString(R.string.list_title_select_sex), Settings.getSexList(this, false));

        mBirthDateInput = new DateInput(this, findViewById(R.id.date));
        // Offsets from the current year: birth dates from 100 down to 18 years ago.
        mBirthDateInput.setMinYear(-100);
        mBirthDateInput.setMaxYear(-18);

        // No country is chosen yet, so the city row stays hidden until one is.
        findViewById(R.id.cityLayout).setVisibility(View.GONE);

        // The country list was stored by StartActivity before this screen opened.
        Settings.getCountriesList(countriesList -> {
            // getCountriesList calls back at once, so both mCountryInput and mCityInput are set
            // before onCreate returns and before the sign-up button can be pressed.
            mCountryInput = new ListInput(this, findViewById(R.id.country), getString(R.string.list_title_select_country), countriesList);
            mCountryInput.setOnSelectListener((item, byUser) -> {
                // A city belongs to its country, so a country picked by the user clears it.
                if (item.getValue().equals("0")) {
                    findViewById(R.id.cityLayout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.cityLayout).setVisibility(View.VISIBLE);
                }
                if (byUser) {
                    mCityInput.resetValue();
                }
            });

            // The city picker searches the cities of the country chosen at the moment.
            mCityInput = new HandlerInput(this, findViewById(R.id.city), (v, current) -> {
                try {
                    // The dialog gets the id of the selected country, for example "3", and the
                    // picked city arrives later in onSelectCity.
                    VKCitiesDialogFragment.newInstance(mCountryInput.getValue().getValue()).showNow(getSupportFragmentManager(), "dialog");
                } catch (Exception e) {
                    Helper.logException(e, true);
                }
            });
            mCityInput.setClearButton(findViewById(R.id.cityClear));
        });

        findViewById(R.id.signUpButton).setOnClickListener(v -> signUp());
    }

    @Override
    public void onSelectCity(KeyValueItem city, String key) {
        // The key argument is not used here; the picked city replaces the current value.
        if (mCityInput != null) {
            mCityInput.setValue(city);
        }
    }

    private void signUp() {
        // Every field is required; "0" counts as no choice, the same as null.
        if (TextUtils.isEmpty(mNameInput.getValue())) {
            mNameInput.getEditText().setError(getString(R.string.error_field_required));
            mNameInput.focus();
            return;
        }
        if (mSexInput.getValue() == null || mSexInput.getValue().getValue().equals("0")) {
            mSexInput.getEditText().setError(getString(R.string.error_field_required));
            mSexInput.getEditText().requestFocus();
            return;
        }
        if (mBirthDateInput.getValue() == null) {
            mBirthDateInput.getEditText().setError(getString(R.string.error_field_required));
            mBirthDateInput.getEditText().requestFocus();
            return;
        }
        // A null mCountryInput leaves no field to mark, so sign-up just stops without an error
        // message.
        if (mCountryInput == null || mCountryInput.getValue() == null || mCountryInput.getValue().getValue().equals("0")) {
            if (mCountryInput != null) {
                mCountryInput.getEditText().setError(getString(R.string.error_field_required));
                mCountryInput.getEditText().requestFocus();
            }
            return;
        }
        // The city row is shown once a country other than "0" is selected, and a user's country
        // change resets it, so this catches a city left empty after such a change.
        if (mCityInput.getValue() == null || mCityInput.getValue().getValue().equals("0")) {
            mCityInput.getEditText().setError(getString(R.string.error_field_required));
            mCityInput.getEditText().requestFocus();
            return;
        }

        // Each attempt stores its own dialog, so dismissProgress closes the one currently shown.
        mProgressDialog = Helper.showProgressDialog(this, getString(R.string.progress_saving));
        // Values are read from the inputs only after all checks pass, so none of them is null
        // here. The city's title is sent along with its id.
        NetHelper.getGuestApi().googleSignUp(
                mIdToken,
                mNameInput.getValue().toString().trim(),
                mSexInput.getValue().getValue(),
                mBirthDateInput.getValue(),
                mCountryInput.getValue().getValue(),
                mCityInput.getValue().getValue(),
                mCityInput.getValue().getTitle(),
                App.getLang()
        ).enqueue(new RetryCallback<JSONObject>(this, response -> {
            // A server-side refusal comes back as a normal answer with "error" set to true.
            // showNow can throw once the activity's state is saved, so that failure is only
            // logged.
            if (response.has("error") && response.getBoolean("error")) {
                if (response.has("msg")) {
                    try {
                        AlertDialogFragment.newInstance(response.optString("msg")).showNow(getSupportFragmentManager(), "alert");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                } else {
                    Helper.toast(R.string.something_went_wrong);
                }
            } else {
                // Unlike EmailLoginActivity's onLogin, the account language in the answer is not
                // applied here; the language sent with the request is the one already in use.
                ActionHelper.login(response);
                Intent intent = new Intent(this, MainActivity.class);
                // Clearing the task removes the start and sign-up screens from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        }) {
            // The progress dialog closes on success and on failure, and comes back for a retry.
            @Override
            protected void onDone(Call<JSONObject> call) {
                dismissProgress();
            }

            @Override
            protected void onRetry() {
                mProgressDialog = Helper.showProgressDialog(GoogleSignInActivity.this, getString(R.string.progress_saving));
            }
        });
    }

    /**
     * Dismissing can throw when the dialog's window is already gone, so the error is caught.
     * Setting the field to null makes the later call from onDestroy do nothing after onDone has
     * run.
     */
    private void dismissProgress() {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mProgressDialog = null;
    }

    @Override
    protected void onDestroy() {
        // Closes a dialog still open from an unfinished request, so it does not outlive the
        // activity's window.
        dismissProgress();
        super.onDestroy();
    }
}
