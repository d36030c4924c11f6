package com.lanvaria.vznakomstve.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.fragment.Dialog.AlertDialogFragment;
import com.lanvaria.vznakomstve.utils.LangContextWrapper;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.lanvaria.vznakomstve.utils.input.TextInput;
import com.orhanobut.hawk.Hawk;

import org.json.JSONObject;

import retrofit2.Call;

/**
 * Sign-in with an e-mail address and a password.
 */
public class EmailLoginActivity extends AppCompatActivity {

    /**
     * The open step of the e-mail flow: 0 when it is not open, 1 for the login form. StartActivity
     * reopens this screen while it is nonzero.
     */
    private static final int FRAGMENT_NONE = 0;
    private static final int FRAGMENT_LOGIN = 1;
    /**
     * Static, so it survives recreation of this activity and can be read by StartActivity while
     * the process lives.
     */
    public static int fragment = FRAGMENT_NONE;

    private TextInput mEmailInput;
    private TextInput mPasswordInput;

    private ProgressDialog mProgressDialog;

    protected void attachBaseContext(Context newBase) {
        // Hawk has to be built before App.getLang() can read the saved language, and
        // attachBaseContext runs before onCreate, so the check happens here.
        if(!Hawk.isBuilt()) {
            Hawk.init(newBase).build();
        }
        super.attachBaseContext(LangContextWrapper.wrap(newBase,App.getLang()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_login);

        // Set again on every create, including recreation after a configuration change.
        fragment = FRAGMENT_LOGIN;

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_email_login);
        toolbar.setNavigationOnClickListener(v -> finish());

        mEmailInput = new TextInput(this, findViewById(R.id.email));
        mPasswordInput = new TextInput(this, findViewById(R.id.password));

        // The keyboard's done action on the password field signs in like the button.
        mPasswordInput.getEditText().setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes the action, so the keyboard does nothing more with it.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login();
                return true;
            }
            return false;
        });

        findViewById(R.id.loginButton).setOnClickListener(v -> login());
    }

    /**
     * Leaving the screen in any way (back, the toolbar arrow) closes the e-mail flow, so
     * StartActivity does not reopen it.
     */
    @Override
    public void finish() {
        // Cleared before finishing so StartActivity never sees a closed screen as open.
        fragment = FRAGMENT_NONE;
        super.finish();
    }

    private void login() {
        // Empty fields are refused before anything is sent.
        if (TextUtils.isEmpty(mEmailInput.getValue())) {
            mEmailInput.getEditText().setError(getString(R.string.error_field_required));
            mEmailInput.focus();
            return;
        }
        if (TextUtils.isEmpty(mPasswordInput.getValue())) {
            mPasswordInput.getEditText().setError(getString(R.string.error_field_required));
            mPasswordInput.focus();
            return;
        }

        mProgressDialog = Helper.showProgressDialog(this, getString(R.string.progress_loading));
        NetHelper.getGuestApi().emailLogin(
                mEmailInput.getValue().toString().trim(),
                mPasswordInput.getValue().toString(),
                App.getLang()
        ).enqueue(new RetryCallback<JSONObject>(this, response -> {
            // Only an explicit true counts as an error; an answer without "error" goes to onLogin.
            if (response.has("error") && response.getBoolean("error")) {
                // A server message is shown as a dialog if present; otherwise a generic
                // authorization error toast is shown.
                if (response.has("msg")) {
                    try {
                        // showNow throws once the state is saved; the exception is logged and the
                        // message is not shown.
                        AlertDialogFragment.newInstance(response.optString("msg")).showNow(getSupportFragmentManager(), "alert");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                } else {
                    Helper.toast(R.string.error_authorization);
                }
            } else {
                onLogin(response);
            }
        }) {
            // The progress dialog closes on success and on failure, and comes back for a retry.
            @Override
            protected void onDone(Call<JSONObject> call) {
                dismissProgress();
            }

            @Override
            protected void onRetry() {
                mProgressDialog = Helper.showProgressDialog(EmailLoginActivity.this, getString(R.string.progress_loading));
            }
        });
    }

    private void dismissProgress() {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nulled even when dismiss throws, so onDestroy does not dismiss the same dialog again.
        mProgressDialog = null;
    }

    /**
     * Same as StartActivity's login: the session is stored, the account language applied, and the
     * main screen replaces the whole task.
     */
    private void onLogin(JSONObject response) {
        // Cleared here because clearing the task below destroys this activity without calling
        // finish().
        fragment = FRAGMENT_NONE;

        ActionHelper.login(response);
        JSONObject data = response.optJSONObject("data");
        // The language is changed only when the account has one and it differs, so the localised
        // context is not rebuilt needlessly.
        if (data != null && !TextUtils.isEmpty(data.optString("lang")) && !App.getLang().equals(data.optString("lang"))) {
            App.setLang(data.optString("lang"));
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // No transition animation between the screens.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Closes a dialog still open when the activity goes, so its window is not left attached to
        // a destroyed activity.
        dismissProgress();
        super.onDestroy();
    }
}
