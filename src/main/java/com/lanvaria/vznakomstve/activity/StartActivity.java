/*
 * Signs the user in and then hands off to the main screen. On first creation with a saved token it
 * hides the login buttons and retries a guest-API login; success goes through login(), while an
 * error or a given-up request reveals the buttons instead. Google sign-in runs the picker, returns
 * in onActivityResult and sends the ID token to handleSignInResult. That call can report an error,
 * open registration, or log in. VK sign-in returns through the launcher to startWithToken and then
 * login(). Language buttons save a new language and recreate the activity, and attachBaseContext
 * applies it to the new context.
 */
package com.lanvaria.vznakomstve.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.Storage;
import com.lanvaria.vznakomstve.fragment.Dialog.AlertDialogFragment;
import com.lanvaria.vznakomstve.fragment.Dialog.PageDialogFragment;
import com.lanvaria.vznakomstve.utils.LangContextWrapper;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.orhanobut.hawk.Hawk;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

import retrofit2.Call;

public class StartActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to recognise the Google picker's result.
     */
    private static final int RC_SIGN_IN = 18621;
    private GoogleSignInClient mGoogleSignInClient;
    private final String TOKEN_TYPE_VK = "vk";
    private final String TOKEN_TYPE_FACEBOOK = "fb";

    /**
     * Registered in onCreate; the VK button launches it with an empty scope list.
     */
    private ActivityResultLauncher<Collection<VKScope>> authLauncher;

    /**
     * The spinner and the login buttons are shown in turn: one becomes visible while the other is
     * hidden, except after a retried or failed start-up login.
     */
    private View mProgress;
    private View mLoginData;

    /**
     * Runs before onCreate, so Hawk storage is built here first, then the base context is wrapped
     * with the saved language so this activity's resources follow it.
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
        setContentView(R.layout.activity_start);

        try{
            // A success passes the VK access token to startWithToken as type "vk"; a failure shows
            // a toast, and any other result is ignored.
            authLauncher = VK.login(this, result -> {
                if (result instanceof VKAuthenticationResult.Success) {
                    // User passed authorization
                    startWithToken(TOKEN_TYPE_VK, ((VKAuthenticationResult.Success) result).getToken().getAccessToken());
                } else if (result instanceof VKAuthenticationResult.Failed) {
                    // User didn't pass authorization
                    Helper.toast(R.string.error_authorization);
                }
            });
        }catch(Exception ignore){}

        // Each language button goes through setLang, which recreates the activity only when the
        // language actually changes.
        findViewById(R.id.langEn).setOnClickListener(v->{
            setLang("en");
        });
        findViewById(R.id.langRu).setOnClickListener(v->{
            setLang("ru");
        });
        findViewById(R.id.langUk).setOnClickListener(v->{
            setLang("uk");
        });
        findViewById(R.id.langDe).setOnClickListener(v->{
            setLang("de");
        });

        findViewById(R.id.terms).setOnClickListener(v->{
            PageDialogFragment.openPage(this, "terms");
        });

        findViewById(R.id.privacy).setOnClickListener(v->{
            PageDialogFragment.openPage(this, "privacy");
        });

        findViewById(R.id.loginWithGoogleButton).setOnClickListener(v -> {
            // The Google client is built on the first click and reused after that.
            if(mGoogleSignInClient==null){
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                        .requestEmail()
                        .build();
                mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
            }
            mGoogleSignInClient.signOut();
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            // With no cached account the picker opens and its result arrives in onActivityResult
            // under RC_SIGN_IN; otherwise the cached account goes straight to the server.
            if(account==null){
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }else{
                handleSignInResult(account);
            }
        });
        findViewById(R.id.loginWithVKButton).setOnClickListener(v -> {
            try{
                authLauncher.launch(new ArrayList<>());
            }catch(Exception e){
                Helper.logException(e, true);
            }
        });
        findViewById(R.id.loginWithEmailButton).setOnClickListener(v -> {
            startActivity(new Intent(this, EmailLoginActivity.class));
        });

        mProgress = findViewById(R.id.progress);
        mLoginData = findViewById(R.id.loginData);

        // Auto-login runs only on a fresh start with a stored token, so a recreate after setLang
        // (savedInstanceState not null) skips it and just shows the buttons.
        if(savedInstanceState==null && Storage.getToken()!=null){
            mProgress.setVisibility(View.VISIBLE);
            mLoginData.setVisibility(View.GONE);

            // onDone hides the spinner, onRetry shows it again while the request repeats, and
            // onFail reveals the login buttons.
            NetHelper.getGuestApi().login(Storage.getToken()).enqueue(new RetryCallback<JSONObject>(this, response -> {
                // The server rejected the stored token, so the buttons come back, and the email
                // screen reopens when its static fragment field is non-zero.
                if(response.has("error") && response.getBoolean("error")) {
                    mLoginData.setVisibility(View.VISIBLE);
                    if(EmailLoginActivity.fragment!=0) {
                        startActivity(new Intent(this, EmailLoginActivity.class));
                    }
                } else {
                    login(response);
                }
            }){
                @Override
                protected void onDone(Call<JSONObject> call){
                    mProgress.setVisibility(View.GONE);
                }

                @Override
                protected void onRetry(){mProgress.setVisibility(View.VISIBLE);}

                @Override
                protected void onFail(Throwable t){
                    mLoginData.setVisibility(View.VISIBLE);
                }
            });
        }else{
            mProgress.setVisibility(View.GONE);
            mLoginData.setVisibility(View.VISIBLE);

            if(EmailLoginActivity.fragment!=0) {
                startActivity(new Intent(this, EmailLoginActivity.class));
            }
        }
    }

    /**
     * Shows a progress dialog, sends the Google ID token and current language to googleTrySignIn,
     * and branches on the reply: an error toast, registration, or a direct login.
     */
    private void handleSignInResult(GoogleSignInAccount account) {
        ProgressDialog progressDialog = Helper.showProgressDialog(this,getString(R.string.progress_loading));
        NetHelper.getGuestApi().googleTrySignIn(account.getIdToken(),App.getLang()).enqueue(new RetryCallback<JSONObject>(this, response -> {
            // Dismissal is guarded because the dialog's window may already be gone when the reply
            // arrives.
            try{progressDialog.dismiss();}catch(Exception e){e.printStackTrace();}

            if(response.has("error") && response.getBoolean("error")){
                Helper.toast(response.getString("msg"));
            }
            else if(response.has("type") && response.getString("type").equals("register")){
                Settings.init(new JSONObject()
                        .put("vkApiUrl",response.optString("vkApiUrl"))
                        .put("vk_api_access_token",response.optString("vk_api_access_token")));
                Settings.setCountriesList(response.getJSONArray("countries"));
                Intent intent = new Intent(this, GoogleSignInActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("token", account.getIdToken());
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else{
                // An existing account is stored and MainActivity starts as a new task that clears
                // this one; unlike login(), the server's language is not applied here.
                ActionHelper.login(response);
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }) {
            @Override
            protected void onFail(Throwable t) {
                // A request given up after its retries closes the progress dialog too.
                try{progressDialog.dismiss();}catch(Exception e){e.printStackTrace();}
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's request code is handled; a cancelled or failed pick throws
        // ApiException and ends in a toast.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                handleSignInResult(account);
            } catch(ApiException e){
                Log.d("My", "signInResult:failed code=" + e.getLocalizedMessage());
                Helper.toast(R.string.something_went_wrong);
            }
        }
    }

    /**
     * Sends the provider token, its type and the current language to start(); an error with a msg
     * shows it in an alert, one without a msg shows a toast, and anything else logs in.
     */
    private void startWithToken(final String type, String token) {
        NetHelper.getGuestApi().start(token,type,App.getLang()).enqueue(new RetryCallback<>(this, response -> {
            if(response.has("error") && response.getBoolean("error")){
                if(response.has("msg")) {
                    try{
                        // showNow throws if the activity has already saved its state, so that case
                        // is logged instead.
                        AlertDialogFragment.newInstance(response.optString("msg")).showNow(getSupportFragmentManager(), "alert");
                    }catch(Exception e){
                        Helper.logException(e, true);
                    }
                }
                else{Helper.toast(R.string.error_authorization);}
            }else{
                login(response);
            }
        }));
    }

    /**
     * Expects a "data" object in the response; its "lang" replaces the app language when it
     * differs, before MainActivity opens with no transition animation.
     */
    private void login(JSONObject response){
        ActionHelper.login(response);
        if(!App.getLang().equals(response.optJSONObject("data").optString("lang"))) {
            App.setLang(response.optJSONObject("data").optString("lang"));
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * For example, tapping "de" while the language is "en" saves "de" and recreates, so
     * attachBaseContext wraps the new context in German; tapping the current language does
     * nothing.
     */
    private void setLang(String s){
        if(!App.getLang().equals(s)) {
            App.setLang(s);
            recreate();
        }
    }
}
