/*
 * Hosts the signed-in main screen: it logs in with the stored token, then shows one content
 * fragment at a time in the fragment container, chosen from the navigation drawer or from a VIEW
 * intent. onCreate runs tryLogin, and its callback starts the restored or default fragment, then
 * init, then handleIntent; onResume runs tryReLogin and then refreshes the top panel, badges,
 * notification service, billing check and rate or update prompts. The drawer header list and menu
 * badges are rebuilt from Settings data and from app events received through Helper.onEvent, which
 * also write the changed counts back and save them. Fragment switches drive the interstitial
 * counter, and shared flags track which ad SDKs are ready.
 */
package com.lanvaria.vznakomstve.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.appodeal.ads.Appodeal;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.BuildConfig;
import com.lanvaria.vznakomstve.NaView;
import com.lanvaria.vznakomstve.NotificationService;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.Storage;
import com.lanvaria.vznakomstve.adapter.JsonRecyclerAdapter;
import com.lanvaria.vznakomstve.fragment.Dialog.AlertDialogFragment;
import com.lanvaria.vznakomstve.fragment.Dialog.ConfirmDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.AboutFragment;
import com.lanvaria.vznakomstve.fragment.Main.BlacklistFragment;
import com.lanvaria.vznakomstve.fragment.Main.ContactsFragment;
import com.lanvaria.vznakomstve.fragment.Main.DatingFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.BuyMonetsDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.RateAppDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.RatingDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.FansFragment;
import com.lanvaria.vznakomstve.fragment.Main.FavoritesFragment;
import com.lanvaria.vznakomstve.fragment.Main.GiftsFragment;
import com.lanvaria.vznakomstve.fragment.Main.GuestsFragment;
import com.lanvaria.vznakomstve.fragment.Main.LikesFragment;
import com.lanvaria.vznakomstve.fragment.Main.ModerComplaintsFragment;
import com.lanvaria.vznakomstve.fragment.Main.ModerPhotosFragment;
import com.lanvaria.vznakomstve.fragment.Main.ModerSpamFragment;
import com.lanvaria.vznakomstve.fragment.Main.ModerUsersFragment;
import com.lanvaria.vznakomstve.fragment.Main.MutuallyFragment;
import com.lanvaria.vznakomstve.fragment.Main.NewUsersFragment;
import com.lanvaria.vznakomstve.fragment.Main.ProfileFragment;
import com.lanvaria.vznakomstve.fragment.Main.TopUsersFragment;
import com.lanvaria.vznakomstve.fragment.Main.VipUsersFragment;
import com.lanvaria.vznakomstve.holder.UserViewHolder;
import com.lanvaria.vznakomstve.utils.GoogleMobileAdsConsentManager;
import com.lanvaria.vznakomstve.utils.LangContextWrapper;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.callback.SimpleCallback;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.orhanobut.hawk.Hawk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Receives the dialog results sent back by ConfirmDialogFragment (onConfirm, keyed by a callback
 * string) and RatingDialogFragment (onRating).
 */
public class MainActivity extends AppCompatActivity implements ConfirmDialogFragment.Listener, RatingDialogFragment.Listener {

    /**
     * Deferred work that tryLogin and tryReLogin run only after a login that did not report an
     * error; it never runs on the logout path.
     */
    private interface LoginListener {
        void run();
    }

    /**
     * Bundle key under which onSaveInstanceState stores the current fragment and onCreate looks it
     * up again.
     */
    final String KEY_FRAGMENT = "fragment";

    /**
     * The fragment most recently passed to startFragment; it is saved with the instance state, and
     * handleIntent reads its class, so it must be set before handleIntent runs.
     */
    Fragment mCurrentFragment;
    NavigationView navigationView;
    /**
     * Built lazily by the first updateTopPanel call that finds the header RecyclerView; later
     * calls only swap its items.
     */
    JsonRecyclerAdapter topPanelAdapter;
    /**
     * Receiver returned by Helper.onEvent in init and handed to Helper.unEvent in onDestroy.
     */
    BroadcastReceiver mEvent;
    /**
     * AdMob interstitial that is loaded and not yet shown; null means none is ready, and it is
     * cleared when shown, dismissed or failing to show, which allows the next load.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Set by the first back press and cleared by the second press or by any startFragment call, so
     * the two presses must come without a screen change between them.
     */
    boolean mExitFlag = false;
    /**
     * Fragment-switch counter for interstitials; -1 means it has not yet been seeded from the
     * "interstitial_start" setting, and it drops to 1 after an ad is shown.
     */
    int mInterstitialCount = -1;
    private GoogleMobileAdsConsentManager consentManager;
    /**
     * Set in the Appodeal init callback whatever errors it reports, so calls made before that
     * callback fires initialize Appodeal again.
     */
    private boolean isAppodealInitialized = false;
    /**
     * Shared by the interstitial and native ad paths; set only inside a MobileAds.initialize
     * callback.
     */
    private boolean isAdMobInitialized = false;
    /**
     * Counts failed AdMob interstitial loads; loading stops once it reaches 2 and resumes only
     * after a shown ad resets it to 0.
     */
    private int _admobFailedToLoadCounter = 0;


    /**
     * Runs before onCreate, so Hawk is built here when it is not yet built, and the base context
     * is wrapped with the App.getLang() language so every resource this activity loads resolves in
     * that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        if (!Hawk.isBuilt()) {
            Hawk.init(newBase).build();
        }

        super.attachBaseContext(LangContextWrapper.wrap(newBase, App.getLang()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // putFragment throws when the fragment is not currently in this FragmentManager; the
        // exception is caught so the rest of the state is still saved and the fragment is simply
        // not restored.
        if (mCurrentFragment != null) {
            try {
                getSupportFragmentManager().putFragment(outState, KEY_FRAGMENT, mCurrentFragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // playNotificationSound reads this flag and stays silent while the app is in the
        // background.
        App.setAppInBackground(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before anything else so events arriving during the re-login below can play
        // sounds again.
        App.setAppInBackground(false);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            try {
                // Removes every notification this app has posted, since the user is now looking at
                // the app.
                notificationManager.cancelAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Everything in this block waits for tryReLogin, which calls it at once when no new login
        // is needed, after a good server login otherwise, and never when the account is logged
        // out.
        tryReLogin(() -> {
            // Update top panel
            updateTopPanel(Settings.getTopPanel());

            // Update Navigation badges
            updateBadges(Settings.getUserData());

            // Start service
            try {
                // App.mOnlineNotification caches the last seen "disable_online_notification"
                // value; when it matches the current setting the service is only started if it is
                // not running, otherwise (first run with null, or a changed setting) the cache is
                // updated and the service is stopped and started so it picks up the new value.
                // Example: cache null, setting false, so the else branch stores false and restarts
                // the service.
                if (App.mOnlineNotification != null && App.mOnlineNotification == Settings.get().optBoolean("disable_online_notification", false)) {
                    if (!isMyServiceRunning(NotificationService.class)) {
                        startService(new Intent(this, NotificationService.class));
                    }
                } else {
                    App.mOnlineNotification = Settings.get().optBoolean("disable_online_notification", false);

                    stopService(new Intent(this, NotificationService.class));
                    startService(new Intent(this, NotificationService.class));
                }

                // Google Play Billing
                final BillingClient billingClient = BillingClient.newBuilder(this)
                        .setListener((billingResult, purchases) -> {

                        })
                        .enablePendingPurchases()
                        .build();
                // A new billing client is connected on every resume; only an OK setup leads to
                // Helper.verifyOwnedPurchases, while a failed setup or a disconnect does nothing.
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                            Helper.verifyOwnedPurchases(billingClient, MainActivity.this);
                        }
                    }
                    @Override
                    public void onBillingServiceDisconnected() {

                    }
                });

                // Show rate dialog
                boolean dialogShowed = showRateAppDialog();

                // Show update snackbar
                if (!dialogShowed) {
                    showUpdateAppSnackbar();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it, and the
        // layout is inflated before tryLogin because tryLogin shows the progress view inside it.
        setTheme(R.style.MyTheme_App_NoActionBar_TranslucentStatus);
        setContentView(R.layout.activity_main);

        tryLogin(savedInstanceState, () -> {

            Fragment _fragment = null;

            // Looks up the fragment saved under KEY_FRAGMENT; if that fails or nothing was saved,
            // _fragment stays null and the dating screen is shown instead.
            if (savedInstanceState != null) {
                try {
                    _fragment = getSupportFragmentManager().getFragment(savedInstanceState, KEY_FRAGMENT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (_fragment != null) {
                // startFragment runs before init, so its interstitialAd(1) call happens before the
                // drawer and event receiver exist.
                startFragment(_fragment);
                init();
            } else {
                startFragment(DatingFragment.class);
                init();
            }

            // Runs after a fragment has been started because handleIntent reads mCurrentFragment's
            // class.
            handleIntent(getIntent());

            // Android 13+ permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // POST_NOTIFICATIONS is a runtime permission from API 33 on; request code 0 is
                // used and this class handles no permission result.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unsubscribe from events
        Helper.unEvent(this, mEvent);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            exit();
        }
    }

    @Override
    public void onConfirm(JSONObject args, String callback) {
        switch (callback) {
            case "exit-app":
                // When online notifications are disabled the app just finishes after 150 ms;
                // otherwise the user chooses between leaving NotificationService running or
                // stopping it before finishing.
                if (Settings.get().optBoolean("disable_online_notification", false)) {
                    new Handler().postDelayed(this::finish, 150);
                } else {
                    new AlertDialog.Builder(this)
                        .setTitle(ctx().getString(R.string.warning))
                        .setMessage(Html.fromHtml(ctx().getString(R.string.text_run_in_background)))
                        .setPositiveButton(R.string.buton_run_in_background, (dialogInterface, i) -> new Handler().postDelayed(this::finish, 150))
                        .setNegativeButton(R.string.button_terminate_app, (dialogInterface, i) -> {
                            stopService(new Intent(this, NotificationService.class));
                            new Handler().postDelayed(this::finish, 150);
                        })
                        .create()
                        .show();
                }
                break;

            case "add-top-panel":
                // Any response that has an "error" key, whatever its value, leads to the offer to
                // buy monets; otherwise the user's country panel is fetched again.
                NetHelper.getUserApi()
                    .addToTopPanel()
                    .enqueue(new RetryCallback<>(this, r -> {
                        if (r.has("error")) {
                            try {
                                ConfirmDialogFragment
                                        .newInstance(ctx().getString(R.string.confirm_buy_monets), "buy-monets")
                                        .showNow(getSupportFragmentManager(), "confirm");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            NetHelper.getUserApi()
                                    .getTopPanel(Settings.getUserData().getInt("country_id"))
                                    .enqueue(new SimpleCallback<>(topPanel -> {
                                        // The fetched object is broadcast as "update-top-panel",
                                        // which the receiver in init passes to updateTopPanel
                                        // through its "items" array, so the response must hold
                                        // that array.
                                        Helper.doEvent(this, "update-top-panel", topPanel);
                                    }));
                        }
                    }));
                break;

            case "buy-monets":
                try {
                    BuyMonetsDialogFragment
                            .newInstance()
                            .showNow(getSupportFragmentManager(), "buy-monets");
                } catch (Exception e) {
                    // Unlike most handlers here, this failure goes to Helper.logException rather
                    // than only the stack trace.
                    Helper.logException(e, true);
                }
                break;
        }
    }

    @Override
    public void onRating(float stars) {
        try {
            if (stars > 4) {
                RateAppDialogFragment
                        .newInstance()
                        .showNow(getSupportFragmentManager(), "rate");
            } else {
                Storage.setAppRateCount(-1);
                Helper.toast(R.string.thanks);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initializeAppodeal() {
        // Only the INTERSTITIAL ad type is initialized; the flag is set inside the callback, not
        // here.
        if (!isAppodealInitialized) {
            Log.d("MY", "Init Appodeal");
            Appodeal.initialize(this, "YOUR_APPODEAL_APP_KEY", Appodeal.INTERSTITIAL, errors -> isAppodealInitialized = true);
        }
    }

    /**
     * Called on every interstitialAd call with the AdMob type; before initialization it starts the
     * consent flow, and afterwards it only tries a load.
     */
    protected void initializeAdMob() {
        // Check for consent in Europe
        if (!isAdMobInitialized) {
            consentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
            // Consent gathering is asynchronous; its callback logs any error and initializes
            // MobileAds only if ads may be requested.
            consentManager.gatherConsent(this, consentError -> {
                if (consentError != null) {
                    Log.d("MY", String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
                }

                if (consentManager.canRequestAds()) {
                    Log.d("MY", "Init AdMob from gatherConsent()");
                    MobileAds.initialize(this, initializationStatus -> {
                        isAdMobInitialized = true;
                        tryToLoadAdMobInterstitialAd();
                    });
                }
            });

            // canRequestAds is also checked right away, so when it is already true here
            // MobileAds.initialize is requested without waiting for the consent callback, and both
            // callbacks may set the flag and try a load.
            if (consentManager.canRequestAds()) {
                Log.d("MY", "Init AdMob");
                MobileAds.initialize(this, initializationStatus -> {
                    isAdMobInitialized = true;
                    tryToLoadAdMobInterstitialAd();
                });
            }
        } else {
            tryToLoadAdMobInterstitialAd();
        }
    }

    protected void tryToLoadAdMobInterstitialAd() {
        // Loads only when no ad is held and fewer than 2 loads have failed. Example: two failed
        // loads leave the counter at 2, so no more requests are made until a shown ad resets it.
        if (mInterstitialAd == null && _admobFailedToLoadCounter < 2) {
            Log.d("MY", "AdMob loading ad");

            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, Settings.ADMOB_INTERSTITIAL_ID, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    mInterstitialAd = interstitialAd;
                    // Clearing the reference when the ad is dismissed or fails to show lets
                    // tryToLoadAdMobInterstitialAd fetch the next one.
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            mInterstitialAd = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {}

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            mInterstitialAd = null;
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    // Each failed load also initializes Appodeal, so interstitialAd can fall back
                    // to showAppodealInterstitialAd while no AdMob ad is held.
                    _admobFailedToLoadCounter++;
                    initializeAppodeal();
                }
            });
        }
    }

    /**
     * Requires mInterstitialAd to be non-null, which interstitialAd checks before calling; the
     * reference is dropped right after show so the next load can start.
     */
    protected void showAdMobInterstitialAd() {
        Log.d("MY", "AdMob show ad");
        mInterstitialAd.show(this);
        mInterstitialAd = null;
        mInterstitialCount = 1;
        _admobFailedToLoadCounter = 0;
    }

    protected void showAppodealInterstitialAd() {
        // Nothing changes when no Appodeal interstitial is loaded, so the counter keeps its value
        // and the next interstitialAd call tries to show again.
        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            Log.d("MY", "Appodeal show ad");
            Appodeal.show(this, Appodeal.INTERSTITIAL);

            mInterstitialCount = 1;
            _admobFailedToLoadCounter = 0;
        }
    }

    /**
     * Counts fragment switches and shows an interstitial once the count passes
     * "interstitial_count". Example with interstitial_start 0, interstitial_count 3 and plus 1:
     * the count is seeded to 0 and then goes 1, 2, 3; on the next call 3+1 > 3, so an ad is shown
     * and the count becomes 1. If no ad is ready the count stays at 3 and every later call tries
     * to show again.
     */
    public void interstitialAd(int plus) {
        // VIP users and devices matching the "disable_ads_for_device_expr" setting skip all
        // interstitial logic, including SDK setup.
        if (!Settings.isVIP() && !Helper.isDeviceMatch(Settings.get().optString("disable_ads_for_device_expr", ""))) {
            try {
                // Init in first launch
                if (mInterstitialCount == -1) {
                    mInterstitialCount = Settings.get().optInt("interstitial_start");
                }

                // Check consent and initialize SDK
                if (Settings.get().optString("interstitial_type").equals("appodeal")) {
                    initializeAppodeal();
                } else {
                    initializeAdMob();
                }

                // Show interstitial ad
                if (mInterstitialCount + plus > Settings.get().optInt("interstitial_count")) {
                    if (Settings.get().optString("interstitial_type").equals("appodeal")) {
                        showAppodealInterstitialAd();
                    } else {
                        // With the AdMob type and no AdMob ad loaded, an Appodeal ad is tried
                        // instead.
                        if (mInterstitialAd != null) {
                            showAdMobInterstitialAd();
                        } else {
                            showAppodealInterstitialAd();
                        }
                    }
                } else {
                    mInterstitialCount += plus;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the same view at once; the ad is filled in later by the loader callbacks. A null
     * view returns null, and VIP users or the "disable_native_ads" setting get the view hidden
     * without any loading.
     */
    public NaView nativeAd(NaView naView) {
        if (naView == null) return null;

        // Check ads settings
        if (Settings.isVIP() || Settings.get().optBoolean("disable_native_ads", false)) {
            naView.setVisibility(View.GONE);
            return naView;
        }

        // Check for consent in Europe
        if (!isAdMobInitialized) {
            consentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
            consentManager.gatherConsent(this, consentError -> {
                if (consentError != null) {
                    Log.d("MY", String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
                }

                if (consentManager.canRequestAds()) {
                    Log.d("MY", "Init AdMob from gatherConsent()");
                    MobileAds.initialize(this, initializationStatus -> {
                        isAdMobInitialized = true;
                        tryToLoadAdMobNativeAd(naView);
                    });
                }
            });

            if (consentManager.canRequestAds()) {
                Log.d("MY", "Init AdMob");
                MobileAds.initialize(this, initializationStatus -> {
                    isAdMobInitialized = true;
                    tryToLoadAdMobNativeAd(naView);
                });
            }
        } else {
            tryToLoadAdMobNativeAd(naView);
        }

        return naView;
    }

    /**
     * Builds a new loader and request on every call; a loaded ad goes to naView.setNativeAd, and a
     * failed load hides the view.
     */
    void tryToLoadAdMobNativeAd(NaView naView) {
        Log.d("MY", "Load AdMob native ad");
        AdLoader adLoader = new AdLoader.Builder(this, Settings.ADMOB_NATIVE_ID)
                .forNativeAd(naView::setNativeAd)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d("MY", "Fail to load AdMob native ad");
                        naView.setVisibility(View.GONE);
                    }
                })
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    public void startFragment(Class<? extends Fragment> cls) {
        // Creating the fragment by reflection needs a public no-argument constructor; if that
        // fails, only the stack trace is printed and the current screen stays.
        try {
            startFragment(cls.newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startFragment(Fragment fragment) {
        // Recorded before the transaction so onSaveInstanceState and handleIntent see the new
        // fragment at once.
        mCurrentFragment = fragment;

        // Hide progress (like main app loading)
        findViewById(R.id.progress).setVisibility(View.GONE);

        // Start Fragment
        if (!fragment.isAdded()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, fragment)
                    .commitAllowingStateLoss();
        }

        // Ads
        interstitialAd(1);

        // Exit flag
        mExitFlag = false;
    }

    public void openAppPageInPlayMarket() {
        try {
            // Uses the market: scheme; when no app handles it, startActivity throws and the
            // exception is only printed.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * With an adapter in place it just replaces the items; otherwise it builds the adapter on the
     * first header's RecyclerView and wires the add button. Before init sets navigationView
     * nothing happens and the adapter stays null, so a later call tries again.
     */
    private void updateTopPanel(JSONArray topPanel) {
        if (topPanelAdapter != null) {
            topPanelAdapter.clear();
            topPanelAdapter.addItems(topPanel);
        } else {
            if (navigationView != null) {
                View headerLayout = navigationView.getHeaderView(0);
                if (headerLayout != null) {
                    final RecyclerView recyclerView = headerLayout.findViewById(R.id.recycler);
                    if (recyclerView != null) {
                        topPanelAdapter = new JsonRecyclerAdapter(topPanel) {
                            @Override
                            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_top_panel_user, parent, false);
                                return new UserViewHolder(view);
                            }

                            @Override
                            protected void bind(RecyclerView.ViewHolder holder, JSONObject user) {
                                UserViewHolder h = (UserViewHolder) holder;
                                try {
                                    // A missing "id" throws here, so the avatar gets no image and
                                    // no click handler.
                                    final int id = user.getInt("id");

                                    BindHelper.smallAvatar(h.mAvatar, user, MainActivity.this);
                                    // Tapping an avatar opens that user's profile dialog and
                                    // closes the drawer.
                                    h.mAvatar.setOnClickListener(view -> {
                                        try {
                                            ProfileDialogFragment
                                                    .newInstance(id)
                                                    .showNow(getSupportFragmentManager(), "profile");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        DrawerLayout drawer = findViewById(R.id.drawer);
                                        if (drawer != null) {
                                            drawer.closeDrawers();
                                        }
                                    });

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        recyclerView.setAdapter(topPanelAdapter);
                    }

                    View addButton = headerLayout.findViewById(R.id.addToTopPanelButton);
                    if (addButton != null) {
                        // The confirmation text includes the price as a plural of PRICE_TOP_PANEL;
                        // a confirm comes back to onConfirm as "add-top-panel".
                        addButton.setOnClickListener(view -> {
                            try {
                                ConfirmDialogFragment
                                        .newInstance(
                                                Html.fromHtml(
                                                        ctx().getString(
                                                                R.string.confirm_add_top_panel,
                                                                ctx().getResources().getQuantityString(R.plurals.monets, Settings.PRICE_TOP_PANEL, Settings.PRICE_TOP_PANEL)
                                                        )
                                                ),
                                                "add-top-panel"
                                        )
                                        .showNow(getSupportFragmentManager(), "confirm");
                            } catch (Exception e) {
                                Helper.logException(e, true);
                            }
                        });
                    }
                }
            }
        }
    }

    private void updateBadges(JSONObject userData) {
        // Counts are read as strings in this order; a missing key throws and leaves the later
        // badges unchanged. Example: with no likes key, the contacts badge is set and the other
        // five are skipped.
        try {
            setBadge(navigationView, R.id.navContacts, userData.getString(Settings.KEY_COUNT_MESSAGES));
            setBadge(navigationView, R.id.navLikes, userData.getString(Settings.KEY_COUNT_LIKES));
            setBadge(navigationView, R.id.navMutually, userData.getString(Settings.KEY_COUNT_MUTUALLY));
            setBadge(navigationView, R.id.navGuests, userData.getString(Settings.KEY_COUNT_GUESTS));
            setBadge(navigationView, R.id.navFans, userData.getString(Settings.KEY_COUNT_FANS));
            setBadge(navigationView, R.id.navGifts, userData.getString(Settings.KEY_COUNT_GIFTS));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setBadge(NavigationView navigationView, int id, String count) {
        if (navigationView != null) {
            try {
                // The menu item must have an action view containing R.id.badge; a missing item or
                // action view throws, and the exception is caught.
                TextView badge = navigationView.getMenu().findItem(id).getActionView().findViewById(R.id.badge);
                if (badge != null) {
                    // Only the exact string "0" hides the badge; any other text, such as "12", is
                    // shown as given.
                    if (count.equals("0")) {
                        badge.setVisibility(View.GONE);
                        return;
                    }

                    badge.setText(count);
                    badge.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void playNotificationSound(JSONObject push) {
        // Plays only while the activity is in the foreground and the event has "sound" equal to 1;
        // playback runs on a new thread so the event handler is not blocked.
        if (!App.isAppInBackground() && push.optInt("sound") == 1) {
            new Thread(() -> {
                try {
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), uri);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Since API 26 getRunningServices returns only the caller's own services, which is
            // enough here because only this app's service is looked up.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean showRateAppDialog() {
        boolean dialogShowed = false;

        // A stored count of -1 or an "apprate_count" setting of 0 or less turns the prompt off.
        // Example with apprate_count 5: counts 0 to 4 are each raised by one per resume, and at 5
        // the dialog appears; the count is not changed then, so the dialog comes back on every
        // resume until onRating stores -1.
        int count = Storage.getAppRateCount();
        if (Settings.get().optInt("apprate_count") > 0 && count != -1) {
            if (count >= Settings.get().optInt("apprate_count")) {
                try {
                    RatingDialogFragment
                            .newInstance()
                            .showNow(getSupportFragmentManager(), "rating");
                    dialogShowed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Storage.setAppRateCount(count + 1);
            }
        }

        return dialogShowed;
    }

    private void showUpdateAppSnackbar() {
        // The snackbar is shown only when the server-reported "version.android" value is greater
        // than this build's version code.
        if (Settings.get() != null && Settings.get().has("version") && Settings.get().optJSONObject("version").optInt("android") > BuildConfig.VERSION_CODE) {
            // Shown for 6000 ms; the action opens the store page, and the text is shrunk to 13sp
            // with up to 4 lines so the longer message fits.
            Snackbar snackbar = Snackbar
                    .make(findViewById(android.R.id.content), R.string.old_app_version, 6000);
            snackbar.setAction(getString(R.string.update_app_button), v -> {
                openAppPageInPlayMarket();
            });
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setMaxLines(4);
            snackbar.show();
        }
    }


    /**
     * Wires the drawer, fills the header and badges, makes sure NotificationService runs, shows
     * moderator menus and subscribes to app events. It must run after setContentView and before
     * onResume's refreshes can reach the drawer.
     */
    private void init() {
        // Navigation
        navigationView = findViewById(R.id.navigation);
        // The dating item is always checked here, even when a different fragment was restored.
        navigationView.setCheckedItem(R.id.navDating);
        // Each known menu id opens its fragment class; unknown ids only close the drawer, and
        // returning true marks the item as selected.
        navigationView.setNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.navAbout:
                    startFragment(AboutFragment.class);
                    break;

                case R.id.navBlacklist:
                    startFragment(BlacklistFragment.class);
                    break;

                case R.id.navContacts:
                    startFragment(ContactsFragment.class);
                    break;

                case R.id.navDating:
                    startFragment(DatingFragment.class);
                    break;

                case R.id.navFans:
                    startFragment(FansFragment.class);
                    break;

                case R.id.navFavorites:
                    startFragment(FavoritesFragment.class);
                    break;

                case R.id.navGifts:
                    startFragment(GiftsFragment.class);
                    break;

                case R.id.navGuests:
                    startFragment(GuestsFragment.class);
                    break;

                case R.id.navLikes:
                    startFragment(LikesFragment.class);
                    break;

                case R.id.navMutually:
                    startFragment(MutuallyFragment.class);
                    break;

                case R.id.navNewUsers:
                    startFragment(NewUsersFragment.class);
                    break;

                case R.id.navProfile:
                    startFragment(ProfileFragment.class);
                    break;

                case R.id.navTopUsers:
                    startFragment(TopUsersFragment.class);
                    break;

                case R.id.navVipUsers:
                    startFragment(VipUsersFragment.class);
                    break;

                case R.id.navModerComplains:
                    startFragment(ModerComplaintsFragment.class);
                    break;

                case R.id.navModerPhotos:
                    startFragment(ModerPhotosFragment.class);
                    break;

                case R.id.navModerSpam:
                    startFragment(ModerSpamFragment.class);
                    break;

                case R.id.navModerUsers:
                    startFragment(ModerUsersFragment.class);
                    break;
            }
            DrawerLayout drawer = findViewById(R.id.drawer);
            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
            return true;
        });

        // User data
        JSONObject userData = Settings.getUserData();

        // Update top panel
        updateTopPanel(Settings.getTopPanel());

        // Update Navigation badges
        updateBadges(userData);

        try {
            if (!isMyServiceRunning(NotificationService.class)) {
                startService(new Intent(this, NotificationService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Moder panel
        if (Settings.isModer()) {
            navigationView.getMenu().findItem(R.id.moder).setVisible(true);
        } else if (Settings.isAdmin()) {
            navigationView.getMenu().findItem(R.id.moder).setVisible(true);
            navigationView.getMenu().findItem(R.id.navModerSpam).setVisible(true);
            navigationView.getMenu().findItem(R.id.navModerUsers).setVisible(true);
        }


        // Subscrbe to events
        mEvent = Helper.onEvent(this, (event, json) -> {
            JSONObject userInfo = Settings.getUserData();
            switch (event) {
                case "balance":
                    // A toast confirms a purchase only when the balance goes up, for example from
                    // 10 to 15; a drop is stored silently.
                    if (json.getInt("value") > userInfo.getInt("balance")) {
                        Helper.toast(R.string.toast_buy_monets_success);
                    }
                    userInfo.put("balance", json.getInt("value"));
                    Settings.save();
                    playNotificationSound(json);
                    break;

                case "free-vip":
                    Settings.getUserData().put("vip_end", json.optString("datetime"));
                    Settings.save();
                    playNotificationSound(json);
                    Helper.toast(R.string.free_vip_done);
                    break;

                case "bann":
                    try {
                        AlertDialogFragment
                                .newInstance(ctx().getString(R.string.alert_bann_user))
                                .showNow(getSupportFragmentManager(), "alert");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    playNotificationSound(json);
                    break;

                case "unbann":
                    try {
                        AlertDialogFragment
                                .newInstance(ctx().getString(R.string.alert_unbann_user))
                                .showNow(getSupportFragmentManager(), "alert");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    playNotificationSound(json);
                    break;

                case "message":
                    // Sound plays only when the unread total grows, for example 2 to 3; a fall
                    // from 3 to 1 only updates the badge.
                    if (json.has("totalUnreaded")) {
                        if (json.getInt("totalUnreaded") > userInfo.getInt(Settings.KEY_COUNT_MESSAGES)) {
                            playNotificationSound(json);
                        }

                        userInfo.put(Settings.KEY_COUNT_MESSAGES, json.getInt("totalUnreaded"));
                        updateBadges(userInfo);
                        Settings.save();
                    }
                    break;

                case "read-messages":
                    // A missing "messagesCount" keeps the stored value.
                    userInfo.put(Settings.KEY_COUNT_MESSAGES, json.optInt("messagesCount", userInfo.getInt(Settings.KEY_COUNT_MESSAGES)));
                    updateBadges(userInfo);
                    Settings.save();
                    break;

                case "counts":
                    // Missing fields default to 0 here, so they can never trigger the sound; the
                    // sound plays when any present counter is larger than the stored one.
                    if (json.optInt("likesCount", 0) > userInfo.getInt(Settings.KEY_COUNT_LIKES) ||
                        json.optInt("mutuallyCount", 0) > userInfo.getInt(Settings.KEY_COUNT_MUTUALLY) ||
                        json.optInt("guestsCount", 0) > userInfo.getInt(Settings.KEY_COUNT_GUESTS) ||
                        json.optInt("fansCount", 0) > userInfo.getInt(Settings.KEY_COUNT_FANS) ||
                        json.optInt("messagesCount", 0) > userInfo.getInt(Settings.KEY_COUNT_MESSAGES) ||
                        json.optInt("giftsCount", 0) > userInfo.getInt(Settings.KEY_COUNT_GIFTS)) {
                        playNotificationSound(json);
                    }

                    // Each count falls back to its stored value when the event does not carry it,
                    // so partial events only change the counters they include.
                    userInfo.put(Settings.KEY_COUNT_LIKES, json.optInt("likesCount", userInfo.getInt(Settings.KEY_COUNT_LIKES)));
                    userInfo.put(Settings.KEY_COUNT_MUTUALLY, json.optInt("mutuallyCount", userInfo.getInt(Settings.KEY_COUNT_MUTUALLY)));
                    userInfo.put(Settings.KEY_COUNT_GUESTS, json.optInt("guestsCount", userInfo.getInt(Settings.KEY_COUNT_GUESTS)));
                    userInfo.put(Settings.KEY_COUNT_FANS, json.optInt("fansCount", userInfo.getInt(Settings.KEY_COUNT_FANS)));
                    userInfo.put(Settings.KEY_COUNT_MESSAGES, json.optInt("messagesCount", userInfo.getInt(Settings.KEY_COUNT_MESSAGES)));
                    userInfo.put(Settings.KEY_COUNT_GIFTS, json.optInt("giftsCount", userInfo.getInt(Settings.KEY_COUNT_GIFTS)));

                    updateBadges(userInfo);
                    Settings.save();
                    break;

                case "update-top-panel":
                    // The event must carry an "items" array; the "add-top-panel" handler in
                    // onConfirm sends this event.
                    updateTopPanel(json.getJSONArray("items"));
                    break;
            }
        });
    }

    /**
     * Without a token the user is logged out. With a token, a server login runs only when
     * isNeedLogin says so; an "error" of true logs out, and any other answer goes to
     * ActionHelper.login before the listener runs.
     */
    private void tryReLogin(final LoginListener listener) {
        if (Storage.getToken() != null) {
            if (isNeedLogin()) {
                // Re-login
                NetHelper
                    .getGuestApi()
                    .login(Storage.getToken())
                    .enqueue(new SimpleCallback<>(r -> {
                        if (r.has("error") && r.getBoolean("error")) {
                            ActionHelper.logout(MainActivity.this);
                        } else {
                            ActionHelper.login(r);

                            // Run callback listener
                            listener.run();
                        }
                    }));
            } else {
                listener.run();
            }
        } else {
            ActionHelper.logout(this);
        }
    }

    /**
     * Always logs in on creation when a token exists; the progress view is shown only on a fresh
     * start, not when restoring state.
     */
    private void tryLogin(Bundle savedInstanceState, final LoginListener listener) {
        if (Storage.getToken() != null) {
            // Trying login to server
            App.updateLastLoginTime();

            // Show progress
            if (savedInstanceState == null) {
                findViewById(R.id.progress).setVisibility(View.VISIBLE);
            }

            NetHelper
                .getGuestApi()
                .login(Storage.getToken())
                .enqueue(new RetryCallback<JSONObject>(this, r -> {
                    if (r.has("error") && r.getBoolean("error")) {
                        ActionHelper.logout(MainActivity.this);
                    } else {
                        ActionHelper.login(r);

                        // Change activity content language
                        if (!App.getLang().equals(r.optJSONObject("data").optString("lang"))) {
                            App.setLang(r.optJSONObject("data").optString("lang"));
                            recreate();
                        }

                        // Run callback listener
                        listener.run();
                    }
                }) {
                    @Override
                    protected void onDone(Call<JSONObject> call) {
                        // Hide progress
                        findViewById(R.id.progress).setVisibility(View.GONE);
                    }

                    @Override
                    protected void onRetry() {
                        // Show progress
                        findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected void onFail(Throwable error) {
                        // When the login finally fails, the stored last login time is reset to 0
                        // and the activity closes.
                        App.updateLastLoginTime(0L);
                        finish();
                    }
                });
        } else {
            ActionHelper.logout(this);
        }
    }

    private boolean isNeedLogin() {
        // A new login is needed when App.getLastLoginTimeout() exceeds 30 or when settings or user
        // data are missing.
        return App.getLastLoginTimeout() > 30 || Settings.get() == null || Settings.getUserData() == null;
    }

    /**
     * The first back press only shows a toast and sets the flag; a second press before any screen
     * change opens the exit confirmation, handled as "exit-app" in onConfirm.
     */
    private void exit() {
        if (mExitFlag) {
            mExitFlag = false;
            try {
                ConfirmDialogFragment
                        .newInstance(ctx().getString(R.string.confirm_exit_app), "exit-app")
                        .showNow(getSupportFragmentManager(), "confirm");
            } catch (Exception e) {
                Helper.logException(e, true);
            }
        } else {
            mExitFlag = true;
            Helper.toast(R.string.click_again_to_exit);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * A VIEW intent whose last path segment is a number names a user: your own id opens
     * ProfileFragment, and any other positive id opens a profile dialog. A non-numeric or missing
     * segment throws while parsing, and the exception is caught.
     */
    private void handleIntent(Intent intent) {
        String _action = intent.getAction();
        Uri _uri = intent.getData();

        if (Intent.ACTION_VIEW.equals(_action) && _uri != null) {
            try {
                int userId = Integer.parseInt(_uri.getLastPathSegment());
                final JSONObject user = Settings.getUserData();

                if (user.optInt("id") == userId) {
                    startFragment(ProfileFragment.class);
                } else if (userId > 0) {
                    // If the profile screen is showing, it is swapped for the dating screen before
                    // the other user's dialog opens.
                    if (mCurrentFragment.getClass() == ProfileFragment.class) {
                        startFragment(DatingFragment.class);
                    }

                    // An open profile dialog is dismissed first so only one "profile" dialog is
                    // shown.
                    Fragment dialog = getSupportFragmentManager().findFragmentByTag("profile");
                    if (dialog != null) {
                        ((DialogFragment) dialog).dismiss();
                    }

                    ProfileDialogFragment
                            .newInstance(userId)
                            .showNow(getSupportFragmentManager(), "profile");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prefers the application context from App and falls back to this activity when it is null.
     */
    private Context ctx() {
        if (App.getContext() != null) {
            return App.getContext();
        }
        return this;
    }

}
