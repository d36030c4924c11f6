/*
 * Drives MainActivity under Robolectric against the stub server and the test billing store to
 * check how monets and VIP are bought from the own-profile screen. Each test starts the app with a
 * token and opens the profile through ownProfile, which also starts the push service and keeps the
 * profile fragment in mInfo. The tests tap the buy buttons and find the opened dialogs by the tags
 * "dialog", "confirm" and "alert". They wait with until, then compare three things: the shown
 * balance, the server store's user row and the local Settings copy. monets() reads mInfo, so it
 * works only after ownProfile has run.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import static com.lanvaria.vznakomstve.StubServerRule.openDrawerItem;
import static com.lanvaria.vznakomstve.StubServerRule.startMain;
import static com.lanvaria.vznakomstve.StubServerRule.until;
import static com.lanvaria.vznakomstve.StubServerRule.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestStore;
import com.lanvaria.vznakomstve.NotificationService;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.fragment.Main.Profile.ProfileInfoOwnerFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    /**
     * The rule supplies the stub server; the tests read its store to see what the server recorded,
     * with user 1 as the signed-in account.
     */
    @Rule
    public StubServerRule mServer = new StubServerRule();

    /**
     * Set by ownProfile and destroyed after each test; it stays null when a test fails before
     * opening the profile, hence the check in stopPush.
     */
    private ServiceController<NotificationService> mPush;
    /**
     * Last profile fragment returned by ownProfile; monets() takes resources from it, so calling
     * monets() before ownProfile throws a NullPointerException.
     */
    private ProfileInfoOwnerFragment mInfo;

    @After
    public void stopPush() {
        if (mPush != null) {
            mPush.destroy();
        }
    }

    @Test
    public void monetsComeOnlyFromAStorePurchaseCheckedByTheServer() {
        Store store = mServer.server().store();
        ActivityController<MainActivity> controller = startMain("tok-anna", "ru");
        ProfileInfoOwnerFragment info = ownProfile(controller.get());
        // Comparing with the plural resource string rather than a literal keeps the check tied to
        // the app's own wording for 0 monets.
        assertEquals(monets(0), balance(info));

        // The store knows no products yet: the list stays empty.
        info.getView().findViewById(R.id.buyMonets).performClick();
        DialogFragment buy = (DialogFragment) info.getChildFragmentManager().findFragmentByTag("dialog");
        // The progress view going away marks the store's answer; counting rows earlier could see 0
        // only because loading had not finished.
        until("the store's answer", () -> buy.getView().findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(0, ((RecyclerView) buy.getView().findViewById(R.id.recycler)).getAdapter().getItemCount());
        buy.dismiss();

        // The last argument is the price in micros: 299,00 ₽ becomes 299000000. The 300 pack is
        // added first, yet row 0 is expected to be the 100 pack, so the list does not follow
        // insertion order.
        TestStore.addProduct("monets_300", "300 монет (Знакомства)", "Пакет монет", "299,00 ₽", 299000000L);
        TestStore.addProduct("monets_100", "100 монет (Знакомства)", "Пакет монет", "99,00 ₽", 99000000L);
        info.getView().findViewById(R.id.buyMonets).performClick();
        DialogFragment shop = (DialogFragment) info.getChildFragmentManager().findFragmentByTag("dialog");
        RecyclerView products = shop.getView().findViewById(R.id.recycler);
        // Waiting for row 1 ensures both products are bound before row 0 is read.
        until("the products", () -> products.findViewHolderForAdapterPosition(1) != null);
        // The title was given as "100 монет (Знакомства)" but the row is expected to show "100
        // монет", without the bracketed part.
        assertEquals("100 монет|99,00 ₽|Пакет монет", String.join("|", visibleTexts(products.findViewHolderForAdapterPosition(0).itemView)));

        // The test completes the purchase: the server credits it once, the app consumes it.
        products.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The token is kept to count the server's purchase rows for this exact purchase.
        String token = TestStore.completePurchase("monets_100").getPurchaseToken();
        // 0 + 100 = 100 monets once the server has credited the purchase.
        until("the new balance", () -> balance(info).equals(monets(100)));
        // An empty owned list means the app consumed the purchase after the credit.
        until("the purchase consumed", () -> TestStore.getOwnedPurchases().isEmpty());
        assertEquals(controller.get().getString(R.string.toast_buy_monets_success), ShadowToast.getTextOfLatestToast());
        assertEquals(100, store.user(1).optInt("balance"));
        // Exactly one row with this token shows the purchase was credited once, not once per
        // check.
        assertEquals(1, store.count("purchases", r -> r.optString("purchase_token").equals(token)));

        // A purchase whose answer the closed store screen never got stays owned, and is checked
        // when MainActivity resumes.
        products.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestStore.completePurchase("monets_300");
        // commitNow removes the shop dialog at once, so no answer for the 300 pack can reach it.
        shop.getParentFragmentManager().beginTransaction().remove(shop).commitNow();
        // Pausing and resuming runs MainActivity's resume path, which must find and credit the
        // purchase that is still owned.
        controller.pause().resume();
        // 100 from the first purchase + 300 = 400.
        until("the owned purchase credited", () -> balance(info).equals(monets(400)));
        until("the owned purchase consumed", () -> TestStore.getOwnedPurchases().isEmpty());
        assertEquals(400, store.user(1).optInt("balance"));
        // The local user data must match the server's balance, not only the label.
        assertEquals(400, Settings.getUserData().optInt("balance"));
    }

    @Test
    public void vipIsBoughtWithMonetsAfterARefusal() {
        Store store = mServer.server().store();
        MainActivity activity = startMain("tok-anna", "ru").get();
        ProfileInfoOwnerFragment info = ownProfile(activity);
        info.getView().findViewById(R.id.buyVip).performClick();
        DialogFragment vip = (DialogFragment) info.getChildFragmentManager().findFragmentByTag("dialog");
        RecyclerView offers = vip.getView().findViewById(R.id.recycler);
        // Waiting for row 2 ensures at least three offers are bound; row 1 is the 7-day offer for
        // 200 monets.
        until("the VIP offers", () -> offers.findViewHolderForAdapterPosition(2) != null);
        assertEquals("VIP на 7 дней|200|200 монет", String.join("|", visibleTexts(offers.findViewHolderForAdapterPosition(1).itemView)));

        // 0 monets: the server refuses, and the buy-monets confirm opens.
        offers.findViewHolderForAdapterPosition(1).itemView.performClick();
        confirm(vip);
        // The second confirm shares the "confirm" tag with the first, so it is told apart by its
        // text.
        until("the buy-monets confirm", () -> vip.getChildFragmentManager().findFragmentByTag("confirm") != null
                && visibleTexts(((DialogFragment) vip.getChildFragmentManager().findFragmentByTag("confirm")).getDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.confirm_buy_monets)));
        // The refused purchase leaves vip_end at the store's no-VIP value.
        assertEquals(Store.NO_VIP, store.user(1).optString("vip_end"));

        // Monets through the store, then the VIP again.
        TestStore.addProduct("monets_300", "300 монет", "Пакет монет", "299,00 ₽", 299000000L);
        // Accepting the buy-monets confirm opens the store list under the VIP dialog's child
        // fragment manager.
        confirm(vip);
        DialogFragment buy = (DialogFragment) vip.getChildFragmentManager().findFragmentByTag("dialog");
        RecyclerView products = buy.getView().findViewById(R.id.recycler);
        until("the products", () -> products.findViewHolderForAdapterPosition(0) != null);
        products.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestStore.completePurchase("monets_300");
        // 0 + 300 = 300 monets, enough for the 200-monet offer.
        until("the monets", () -> balance(info).equals(monets(300)));
        buy.dismiss();

        // The same offer row is tapped again, now with enough monets.
        offers.findViewHolderForAdapterPosition(1).itemView.performClick();
        confirm(vip);
        until("the success alert", () -> vip.getChildFragmentManager().findFragmentByTag("alert") != null);
        DialogFragment alert = (DialogFragment) vip.getChildFragmentManager().findFragmentByTag("alert");
        assertTrue(String.join("|", visibleTexts(alert.getDialog().getWindow().getDecorView())).contains("Вы приобрели VIP на 7 дней."));
        String vipEnd = store.user(1).optString("vip_end");
        // 6 * 86400000 ms is six days, so a 7-day VIP passes with a day of slack for time spent in
        // the test.
        assertTrue(vipEnd, Store.millis(vipEnd) > System.currentTimeMillis() + 6 * 86400000L);
        assertEquals(vipEnd, Settings.getUserData().optString("vip_end"));
        // 300 - 200 = 100 monets left after the VIP.
        until("the lower balance", () -> balance(info).equals(monets(100)));
        assertEquals(100, store.user(1).optInt("balance"));
    }

    /** Opens the own profile from the drawer, with the push service running as MainActivity starts it. */
    private ProfileInfoOwnerFragment ownProfile(MainActivity activity) {
        // The long-poll time is set before the push service is created.
        mServer.server().setLongPollMillis(300);
        // Created and started as the system would start it; the controller is kept in mPush so
        // stopPush can destroy it.
        mPush = Robolectric.buildService(NotificationService.class).create().startCommand(0, 0);
        openDrawerItem(activity, R.id.navProfile);
        Fragment profile = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        ProfileInfoOwnerFragment info = null;
        // Finds the owner info tab among the profile screen's child fragments; if none is present,
        // info stays null and the next line throws.
        for (Fragment tab : profile.getChildFragmentManager().getFragments()) {
            if (tab instanceof ProfileInfoOwnerFragment) info = (ProfileInfoOwnerFragment) tab;
        }
        View container = info.getView().findViewById(R.id.container);
        // A visible container marks the own profile as loaded.
        until("the own profile", () -> container.getVisibility() == View.VISIBLE);
        mInfo = info;
        return info;
    }

    /** Taps "yes" in the confirm dialog on top of the dialog. */
    private static void confirm(DialogFragment parent) {
        DialogFragment confirm = (DialogFragment) parent.getChildFragmentManager().findFragmentByTag("confirm");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A null dialog counts as closed as well as one that is no longer showing.
        until("the confirm closed", () -> confirm.getDialog() == null || !confirm.getDialog().isShowing());
    }

    private static String balance(ProfileInfoOwnerFragment info) {
        return ((TextView) info.getView().findViewById(R.id.balance)).getText().toString();
    }

    private String monets(int count) {
        // count is passed both to choose the plural form and as the format argument, e.g. 400
        // gives the "400 …" form for many.
        return mInfo.getResources().getQuantityString(R.plurals.monets, count, count);
    }
}
