/*
 * Drives MainActivity under Robolectric against the stub server, which the rule starts fresh for
 * each test. Each test signs in through startMain with a token and a language, then checks one
 * area: drawer badges and moderation menus, the top panel and monet purchases, the back-to-exit
 * flow, recreation, the rate prompt, ad pacing, or view links. Every state is reached through the
 * taps and dialogs a person would use. Where the app waits on the network, the test waits with
 * until. The helpers at the end find the drawer menu and header, read adapter ids and press dialog
 * buttons, idling the main looper after each click so the app's reaction has run before the next
 * assertion.
 */
package com.lanvaria.vznakomstve.activity;

import static com.lanvaria.vznakomstve.MainScreen.badge;
import static com.lanvaria.vznakomstve.MainScreen.dialog;
import static com.lanvaria.vznakomstve.MainScreen.message;
import static com.lanvaria.vznakomstve.StubServerRule.openDrawerItem;
import static com.lanvaria.vznakomstve.StubServerRule.startMain;
import static com.lanvaria.vznakomstve.StubServerRule.until;
import static com.lanvaria.vznakomstve.StubServerRule.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestStore;
import com.google.android.material.navigation.NavigationView;
import com.lanvaria.vznakomstve.NaView;
import com.lanvaria.vznakomstve.NotificationService;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.Storage;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerAdapter;
import com.lanvaria.vznakomstve.fragment.Main.GuestsFragment;
import com.lanvaria.vznakomstve.fragment.Main.ProfileFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Resets the app's static caches and starts a new stub server before each test, so a test
     * never sees a session left by an earlier one.
     */
    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void drawerOpensEveryScreenWithBadgesAndModerationByRole() {
        ActivityController<MainActivity> controller = startMain("tok-anna", "ru");
        // Anna's counters in the server data: 1 unread message, 2 likes, no mutual, 1 guest, 1 fan, 1 gift
        int[] ids = {R.id.navContacts, R.id.navLikes, R.id.navMutually, R.id.navGuests, R.id.navFans, R.id.navGifts};
        // Expected badge texts, in the order of ids. A counter of zero must show as an empty
        // string, not "0".
        String[] shown = {"1", "2", "", "1", "1", "1"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], badge(controller.get(), ids[i]));
        }
        // An ordinary account has the moderation group hidden. assertTitles then opens each plain
        // visible item in turn.
        assertFalse(menu(controller.get()).findItem(R.id.moder).isVisible());
        assertTitles(controller.get(), visibleItems(menu(controller.get())));

        String[] moderators = {"tok-elena", "tok-admin"};
        // n is 0 for the moderator token and 1 for the admin token. The expected count of visible
        // moderation entries is therefore 2 + 2*0 = 2, then 2 + 2*1 = 4.
        for (int n = 0; n < moderators.length; n++) {
            // The running activity is torn down before the next sign-in, so each startMain builds
            // a fresh MainActivity for the other token.
            controller.pause().stop().destroy();
            controller = startMain(moderators[n], "ru");
            MenuItem moder = menu(controller.get()).findItem(R.id.moder);
            assertTrue(moder.isVisible());
            // a moderator sees photos and complaints, an admin also spam and users
            assertEquals(2 + 2 * n, visibleItems(moder.getSubMenu()).size());
            assertTitles(controller.get(), visibleItems(moder.getSubMenu()));
        }
    }

    @Test
    public void topPanelListsOpensAndAddsForMonets() {
        // Sets the stub server's long-poll hold to 300 ms. The notification service created below
        // then gets answers soon enough for the balance waits in topPanel to finish.
        mServer.server().setLongPollMillis(300);
        MainActivity activity = startMain("tok-anna", "ru").get();
        // The service is built by hand and destroyed in finally, so it stops even when an
        // assertion in topPanel fails.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        try {
            topPanel(activity);
        } finally {
            service.destroy();
        }
    }

    private void topPanel(MainActivity activity) {
        RecyclerView recycler = header(activity).findViewById(R.id.recycler);
        // The panel starts with users 6 and 2, in that order. User 1, the signed-in account, is
        // not in it yet.
        assertEquals(Arrays.asList(6, 2), adapterIds(recycler));
        openTopPanelProfile(activity);
        // The first avatar opens a profile dialog fragment tagged profile. It is dismissed before
        // the add flow begins.
        until("Sergey's profile", () -> profileShows(activity, "Сергей"));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("profile")).dismiss();

        // Balance 0: the confirm names the price, the server refuses and the buy-monets confirm opens
        header(activity).findViewById(R.id.addToTopPanelButton).performClick();
        // The confirm message must contain the plural text for 50 monets, the price of a place in
        // the panel.
        AlertDialog confirm = dialog(activity, "confirm");
        assertTrue(message(activity, "confirm").contains(activity.getResources().getQuantityString(R.plurals.monets, 50, 50)));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // The new confirm reuses the tag, so the wait compares it against the first dialog object.
        // A plain null check would pass at once.
        until("buy-monets confirm", () -> dialog(activity, "confirm") != null && dialog(activity, "confirm") != confirm);
        assertEquals(activity.getString(R.string.confirm_buy_monets), message(activity, "confirm"));
        // The refused add leaves user 1's balance on the server at 0.
        assertEquals(0, mServer.server().store().user(1).optInt("balance"));

        // The test's own purchase of 100 monets through the store, then the panel costs 50
        TestStore.addProduct("monets_100", "100 монет", "100 монет", "99 ₽", 99000000L);
        // Positive on the buy-monets confirm opens the fragment tagged buy-monets. Its list comes
        // from TestStore, so it holds only the one product added above.
        click(dialog(activity, "confirm"), DialogInterface.BUTTON_POSITIVE);
        until("products", () -> buyRecycler(activity) != null && buyRecycler(activity).getAdapter().getItemCount() == 1);
        RecyclerView products = buyRecycler(activity);
        // The list gets no real layout pass in the test, so it is measured and laid out by hand.
        // Without this, findViewHolderForAdapterPosition(0) returns null.
        products.measure(0, 0);
        products.layout(0, 0, 1000, 1000);
        products.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Completing the TestStore purchase lets the app report it. The local user data must then
        // reach 100, and the server's own record is checked against the same number.
        TestStore.completePurchase("monets_100");
        until("balance pushed", () -> Settings.getUserData().optInt("balance") == 100);
        assertEquals(100, mServer.server().store().user(1).optInt("balance"));
        assertEquals(activity.getString(R.string.toast_buy_monets_success), ShadowToast.getTextOfLatestToast());
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("buy-monets")).dismiss();

        // With a balance of 100 the same add flow succeeds. 100 - 50 leaves 50 on the server, and
        // user 1 goes to the front of the panel, giving [1, 6, 2].
        header(activity).findViewById(R.id.addToTopPanelButton).performClick();
        click(dialog(activity, "confirm"), DialogInterface.BUTTON_POSITIVE);
        until("anna in the panel", () -> adapterIds(recycler).contains(1));
        assertEquals(50, mServer.server().store().user(1).optInt("balance"));
        assertEquals(Arrays.asList(1, 6, 2), adapterIds(recycler));
        // The local balance changes only through the push, so it is awaited after the server value
        // has been checked.
        until("balance pushed", () -> Settings.getUserData().optInt("balance") == 50);
    }

    @Test
    public void backTwiceAsksThenRunsInBackgroundOrTerminates() {
        ActivityController<MainActivity> controller = startMain("tok-anna", "ru");
        MainActivity activity = controller.get();
        // First round: positive on the choice finishes the activity and stops no service, so the
        // notification service keeps running in the background.
        AlertDialog choice = exitChoice(activity);
        click(choice, DialogInterface.BUTTON_POSITIVE);
        until("finish", activity::isFinishing);
        // exitChoice has already drained the earlier stop records, so a null here means the choice
        // itself stopped nothing.
        assertNull(shadowOf(activity).getNextStoppedService());
        controller.pause().stop().destroy();

        activity = startMain("tok-anna", "ru").get();
        choice = exitChoice(activity);
        // Second round: negative finishes the activity and records a stop of NotificationService.
        click(choice, DialogInterface.BUTTON_NEGATIVE);
        until("finish", activity::isFinishing);
        Intent stopped = shadowOf(activity).getNextStoppedService();
        assertEquals(NotificationService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void recreatedActivityKeepsItsScreen() {
        ActivityController<MainActivity> controller = startMain("tok-anna", "ru");
        openDrawerItem(controller.get(), R.id.navGuests);
        // recreate destroys and rebuilds the activity. The wait covers the new instance's start-up
        // login, and only then is the guests screen expected back in the container.
        controller.recreate();
        until("the start-up login", () -> controller.get().mCurrentFragment != null);
        assertEquals(GuestsFragment.class, controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment).getClass());
    }

    @Test
    public void ratePromptAfterCountAndUpdateSnackbar() throws Exception {
        // With apprate_count 2, the rating dialog opens on the resume after the count reaches 2.
        // Trace: the first start counts 1, the resume at the next step counts 2 with no dialog,
        // and the one after that shows the dialog.
        mServer.server().store().settings().put("apprate_count", 2).getJSONObject("version").put("android", 204071);
        ActivityController<MainActivity> controller = startMain("tok-anna", "ru");
        MainActivity activity = controller.get();
        // The first resume is counted; with no prompt, the newer server version shows the snackbar
        until("snackbar", () -> visibleTexts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.old_app_version)));
        assertEquals(1, Storage.getAppRateCount());
        controller.pause().resume();
        assertNull(dialog(activity, "rating"));
        controller.pause().resume();
        // Five stars lead on to a second dialog tagged rate. Its negative button resets the count
        // to 0, so the cycle starts over.
        rate(activity, 5);
        assertNotNull(dialog(activity, "rate"));
        click(dialog(activity, "rate"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, Storage.getAppRateCount());

        // Asked again after the count; fewer stars turn the prompt off
        controller.pause().resume();
        controller.pause().resume();
        controller.pause().resume();
        // Three stars only show the thanks toast and open no rate dialog. They set the count to
        // -1, after which no resume shows the rating dialog.
        rate(activity, 3);
        assertEquals(activity.getString(R.string.thanks), ShadowToast.getTextOfLatestToast());
        assertNull(dialog(activity, "rate"));
        controller.pause().resume();
        assertNull(dialog(activity, "rating"));
        assertEquals(-1, Storage.getAppRateCount());
    }

    @Test
    public void adsArePacedAndNeverShow() throws Exception {
        // The test traces the pacing through mInterstitialCount: 1 after start-up, 2 after the
        // first drawer screen, and still 2 after the next one.
        mServer.server().store().settings().put("interstitial_start", 0).put("interstitial_count", 2);
        MainActivity activity = startMain("tok-anna", "ru").get();
        assertEquals(1, activity.mInterstitialCount);
        shadowOf(activity).getNextStartedActivity(); // the notification permission request
        openDrawerItem(activity, R.id.navLikes);
        assertEquals(2, activity.mInterstitialCount);
        openDrawerItem(activity, R.id.navGuests);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, activity.mInterstitialCount);
        // Once the permission request has been taken off the queue, a null here shows that no
        // interstitial activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The native ad of a profile is handed to the stand-in, fails to fill and is hidden
        openTopPanelProfile(activity);
        // The wait reads the profile's view on each poll; until treats the exceptions thrown while
        // the fragment is still missing as not yet.
        until("native ad hidden", () -> {
            View ad = activity.getSupportFragmentManager().findFragmentByTag("profile").getView().findViewById(R.id.nativeAd);
            return ad != null && ad.getVisibility() == View.GONE;
        });
    }

    @Test
    public void adsSkippedForMatchingDeviceAndDisabledNativeAds() throws Exception {
        // The device expression "." matches this device, so interstitial counting is off and reads
        // -1. disable_native_ads makes nativeAd hand back the same view, hidden.
        mServer.server().store().settings().put("disable_ads_for_device_expr", ".").put("disable_native_ads", true);
        MainActivity activity = startMain("tok-anna", "ru").get();
        openDrawerItem(activity, R.id.navLikes);
        assertEquals(-1, activity.mInterstitialCount);
        NaView naView = new NaView(activity);
        assertEquals(naView, activity.nativeAd(naView));
        assertEquals(View.GONE, naView.getVisibility());
    }

    @Test
    public void viewLinkOpensProfileOrOwnProfile() {
        ActivityController<MainActivity> controller = startMain("tok-anna", "ru");
        MainActivity activity = controller.get();
        // newIntent delivers the link as if it came from outside. User 1 is the signed-in account,
        // so the main container switches to ProfileFragment.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vznakomstve.example/user/1")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof ProfileFragment);

        // Another user's link opens the profile tagged profile instead and leaves the main
        // fragment as it was.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vznakomstve.example/user/2")));
        until("Dmitry's profile", () -> profileShows(activity, "Дмитрий"));
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof ProfileFragment);
    }

    /**
     * Holds only once the profile fragment exists, has a view, and its visible texts contain the
     * name. Each missing step reads as false, so the check can be polled.
     */
    private static boolean profileShows(MainActivity activity, String name) {
        Fragment profile = activity.getSupportFragmentManager().findFragmentByTag("profile");
        return profile != null && profile.getView() != null && visibleTexts(profile.getView()).toString().contains(name);
    }

    private static Menu menu(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
    }

    private static View header(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.navigation)).getHeaderView(0);
    }

    /**
     * Items with a submenu are skipped, so the moderation group itself never enters the list
     * passed to assertTitles.
     */
    private static List<MenuItem> visibleItems(Menu menu) {
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && !menu.getItem(i).hasSubMenu()) {
                items.add(menu.getItem(i));
            }
        }
        return items;
    }

    /**
     * Opening each item through the drawer must set the action bar title to the item's title.
     * String.valueOf turns a null title into "null" instead of throwing.
     */
    private static void assertTitles(MainActivity activity, List<MenuItem> items) {
        for (MenuItem item : items) {
            openDrawerItem(activity, item.getItemId());
            assertEquals(item.getTitle().toString(), String.valueOf(activity.getSupportActionBar().getTitle()));
        }
    }

    /** Taps the first avatar of the drawer's top panel. */
    private static void openTopPanelProfile(MainActivity activity) {
        RecyclerView recycler = header(activity).findViewById(R.id.recycler);
        // Laid out by hand at 1000 by 200 so that row 0 has a view holder whose avatar can be
        // clicked.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 200);
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.avatar).performClick();
    }

    private static List<Integer> adapterIds(RecyclerView recycler) {
        List<Integer> ids = new ArrayList<>();
        // The ids come straight from the adapter's JSON items, so their order is the panel's
        // order. optInt turns a missing id into 0.
        for (JSONObject user : ((AbstractJsonRecyclerAdapter) recycler.getAdapter()).getItems()) {
            ids.add(user.optInt("id"));
        }
        return ids;
    }

    private static RecyclerView buyRecycler(MainActivity activity) {
        Fragment buy = activity.getSupportFragmentManager().findFragmentByTag("buy-monets");
        // Returns null until the fragment and its view exist, so until can poll it without
        // exceptions.
        return buy == null || buy.getView() == null ? null : buy.getView().findViewById(R.id.recycler);
    }

    private static void click(AlertDialog dialog, int which) {
        // Idling after the click lets the button's handler, and any dialog it opens, run before
        // the caller looks.
        dialog.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void rate(MainActivity activity, float stars) {
        AlertDialog rating = dialog(activity, "rating");
        ((AppCompatRatingBar) rating.findViewById(R.id.rating)).setRating(stars);
        click(rating, DialogInterface.BUTTON_POSITIVE);
    }

    /** Back once shows the toast, back again asks; yes opens the run-in-background choice. */
    private static AlertDialog exitChoice(MainActivity activity) {
        // The first back press only shows the toast and opens no confirm. The second one asks.
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.click_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertNull(dialog(activity, "confirm"));
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.confirm_exit_app), message(activity, "confirm"));
        click(dialog(activity, "confirm"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        // Drains every stop intent recorded so far, so the caller's getNextStoppedService sees
        // only stops caused by its own choice.
        while (shadowOf(activity).getNextStoppedService() != null) {
            // the start-up restart of the service
        }
        return choice;
    }
}
