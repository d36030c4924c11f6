/*
 * Tests StartActivity and the sign-in paths it opens against the stub server. The paths are the
 * language buttons, the terms and privacy pages, e-mail, VK and Google sign-in (including sign-up
 * of a new Google account), silent sign-in with a stored token, and logout when the session is
 * dropped. Robolectric records started activities without running them, so each follow-on screen
 * is built by hand from the intent StartActivity recorded. The helpers wait for the sign-in
 * buttons, take the next started intent that names a component, and pick items from list dialogs.
 * The stub server's Store is read to check the calls it logged and the users it saved.
 */
package com.lanvaria.vznakomstve.activity;

import static com.lanvaria.vznakomstve.StubServerRule.until;
import static com.lanvaria.vznakomstve.StubServerRule.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.Storage;
import com.lanvaria.vznakomstve.StubServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Starts the stub server fresh and clears stored state, so every test begins signed out.
     */
    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void languageButtonSwitchesTheAppAndIsKeptUntilTheAccountLanguageWins() {
        // With no stored token the start screen shows its buttons. The German button relabels the
        // screen at once, as the German e-mail button text shows.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        controller.get().findViewById(R.id.langDe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visibleTexts(controller.get().getWindow().getDecorView()).contains("Mit E-Mail anmelden"));
        controller.pause().stop().destroy();

        // A new start keeps German; a sign-in of an English account switches to English
        StartActivity restarted = start();
        assertTrue(visibleTexts(restarted.getWindow().getDecorView()).contains("Nutzungsbedingungen"));
        // With a stored token the activity signs in instead of showing buttons, and the account's
        // language replaces the one chosen earlier.
        Storage.setToken("tok-maria");
        StartActivity signedIn = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(signedIn).getComponent().getClassName());
        assertEquals("en", App.getLang());
    }

    @Test
    public void termsAndPrivacyShowTheServersPages() throws Exception {
        StartActivity activity = start();
        for (int id : new int[]{R.id.terms, R.id.privacy}) {
            activity.findViewById(id).performClick();
            DialogFragment page = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("page");
            // The page is a dialog fragment tagged page. Its WebView gets the HTML through
            // loadDataWithBaseURL, which the shadow records once the server has answered.
            WebView web = page.requireView().findViewById(R.id.html);
            until("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
            String alias = id == R.id.terms ? "terms" : "privacy";
            // Without a session the server answers in its default language
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(Store.loc(store().pages().getJSONObject(alias), "ru")));
            // Dismissed and idled so the next link creates its own page fragment rather than
            // finding this one.
            page.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void emailSignInRefusesEmptyFieldsShowsTheServersRefusalAndOpensMain() {
        StartActivity start = start();
        start.findViewById(R.id.loginWithEmailButton).performClick();
        // The e-mail screen is built from the intent StartActivity recorded when the button was
        // tapped.
        EmailLoginActivity activity = Robolectric.buildActivity(EmailLoginActivity.class, nextStarted(start)).setup().get();
        TextView email = activity.findViewById(R.id.email);
        TextView password = activity.findViewById(R.id.password);
        // With both fields empty, the e-mail field gets the required error and no emailLogin call
        // reaches the server, as the Store's call log shows.
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals(activity.getString(R.string.error_field_required), String.valueOf(email.getError()));
        assertFalse(called("guest/emailLogin"));

        email.setText("anna@example.com");
        password.setText("wrong");
        activity.findViewById(R.id.loginButton).performClick();
        // The server's refusal comes back in a dialog fragment tagged alert, whose message is the
        // server's text.
        until("the refusal", () -> activity.getSupportFragmentManager().findFragmentByTag("alert") != null);
        assertEquals("Wrong e-mail or password.", alertMessage(activity));

        password.setText("anna123");
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("tok-anna", Storage.getToken());
    }

    @Test
    public void vkSignInStartsTheAccountOfTheTokenOrShowsTheError() {
        StartActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.loginWithVKButton).performClick();
        // A cancelled VK result shows the authorization error toast.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_authorization), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.loginWithVKButton).performClick();
        // An OK result with a VK access token signs in the account the server maps it to: token
        // tok-sergey and user id 6 in the stored data.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "vk-sergey"));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("tok-sergey", Storage.getToken());
        assertEquals(6, Settings.getUserData().optInt("id"));
    }

    @Test
    public void googleSignInOpensMainForAKnownAccountAndSignsUpANewOne() throws Exception {
        StartActivity start = start();
        pickGoogleAccount(start, "google-sub-dmitry");
        assertEquals(MainActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        assertEquals("tok-dmitry", Storage.getToken());

        // An unknown account opens GoogleSignInActivity, where name, sex, birth date, country and
        // city are filled in.
        pickGoogleAccount(start, "google-sub-new");
        GoogleSignInActivity activity = Robolectric.buildActivity(GoogleSignInActivity.class, nextStarted(start)).setup().get();
        ((TextView) activity.findViewById(R.id.name)).setText("Ника");
        activity.findViewById(R.id.sex).performClick();
        chooseItem(activity.getString(R.string.info_female));
        activity.findViewById(R.id.date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (1995, 4, 17) is the 17th of May, which the server
        // later stores as 1995-05-17.
        date.updateDate(1995, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.country).performClick();
        // The country is chosen by the title the Store gives country 1 in the app's current
        // language.
        chooseItem(store().countryTitle(1, App.getLang()));
        activity.findViewById(R.id.city).performClick();
        DialogFragment cities = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        RecyclerView recycler = cities.requireView().findViewById(R.id.recycler);
        // The cities load from the server and row 1 is the one tapped, so the list must hold more
        // than one row.
        until("the cities", () -> recycler.getAdapter().getItemCount() > 1);
        // An exact 400 by 800 layout gives rows 0 and 1 view holders, so the tapped row has a
        // view.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 400, 800);
        View city = recycler.findViewHolderForAdapterPosition(1).itemView;
        String cityTitle = ((TextView) city.findViewById(R.id.title)).getText().toString();
        city.performClick();
        activity.findViewById(R.id.signUpButton).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The server saved the new user with the form's values, and that user's token is the one
        // now stored on the device.
        JSONObject user = store().first("users", u -> u.optString("google_sub").equals("google-sub-new"));
        assertEquals("Ника", user.optString("first_name"));
        assertEquals("1995-05-17", user.optString("birth_date"));
        assertEquals(cityTitle, user.optString("city"));
        assertEquals(user.optString("token"), Storage.getToken());
    }

    @Test
    public void storedSessionSignsInSilentlyAndARejectedOneLogsOut() throws Exception {
        // A stored token signs in with no taps, and the user data then carries the server's
        // counters and session id.
        Storage.setToken("tok-anna");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        assertEquals(store().counters(1).optInt("likesCount"), Settings.getUserData().optInt(Settings.KEY_COUNT_LIKES));
        assertEquals("sid-anna", Settings.getUserData().optString("sid"));

        // The server rejects an expired token. start() still reaches the sign-in buttons, and no
        // activity is started.
        Storage.setToken("tok-expired");
        StartActivity rejected = start();
        assertNull(shadowOf(rejected).getNextStartedActivity());

        // MainActivity: a session the server drops logs out at the next resume's re-login
        ActivityController<MainActivity> main = StubServerRule.startMain("tok-anna", "ru");
        // Replacing user 1's token on the server drops the session. Zeroing the last login time
        // makes the next resume log in again; that login fails and leads to StartActivity with the
        // token cleared.
        store().user(1).put("token", "tok-anna-new");
        App.updateLastLoginTime(0L);
        main.pause().resume();
        assertEquals(StartActivity.class.getName(), nextStarted(main.get()).getComponent().getClassName());
        assertNull(Storage.getToken());
    }

    private Store store() {
        return mServer.server().store();
    }

    /**
     * True when the Store logged any call to the route.
     */
    private boolean called(String route) {
        return store().calls().stream().anyMatch(c -> c.optString("route").equals(route));
    }

    /** The start screen with its sign-in buttons showing. */
    @Test
    public void googleSignInGivenUpWithoutServerClosesItsProgress() throws Exception {
        StartActivity start = start();
        // With the server stopped, the Google sign-in request fails. The progress dialog stays
        // until the retry question replaces it as the latest dialog.
        mServer.server().stop();
        pickGoogleAccount(start, "google-sub-dmitry");
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        until("the retry question", () -> ShadowDialog.getLatestDialog() != progress);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining the retry must also close the progress dialog.
        assertFalse(progress.isShowing());
    }

    private static StartActivity start() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The sign-in block shows only once the start-up checks have finished.
        until("the sign-in buttons", () -> activity.findViewById(R.id.loginData).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** The next activity the app started (intents without a component, such as a permission request, are passed over). */
    private static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled. Intents with no
        // component are consumed and skipped, and polling goes on until one names an activity.
        until("an activity to start", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    private static String alertMessage(FragmentActivity activity) {
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert");
        return ((TextView) alert.requireDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void chooseItem(String title) {
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Walks the list dialog's rows and clicks the first row whose text equals the title. No
        // match fails the test and names the title.
        for (int i = 0; i < list.getListView().getCount(); i++) {
            if (title.equals(String.valueOf(list.getListView().getItemAtPosition(i)))) {
                list.getListView().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    /** Taps Google sign-in and hands back the account as the picker does. */
    private static void pickGoogleAccount(StartActivity activity, String idToken) throws Exception {
        activity.findViewById(R.id.loginWithGoogleButton).performClick();
        // The picker's intent is kept so its result can be delivered. One more started intent is
        // consumed, so nextStarted later sees only what follows the sign-in.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        // The account is built from JSON with idToken as both id and token id and no granted
        // scopes, so the stub server finds or creates the user by that value.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("id", idToken).put("tokenId", idToken)
                .put("expirationTime", "9999999999").put("grantedScopes", new org.json.JSONArray()).put("obfuscatedIdentifier", idToken).toString());
        // The account is delivered as an OK result under the googleSignInAccount extra, as the
        // picker would return it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }
}
