/*
 * Drives the profile dialog against the stub server. A signed-in user opens another user's profile
 * from the guests list with openFromGuests. The tests then check the info and gifts tabs, the
 * closed-profile notices, likes, links, blacklisting, complaints and gift sending. Paid actions
 * are tested by hitting a zero balance first, then buying 100 monets through TestStore in
 * buyMonets and retrying. The store's tables and balances confirm each effect.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import static com.lanvaria.vznakomstve.StubServerRule.openDrawerItem;
import static com.lanvaria.vznakomstve.StubServerRule.startMain;
import static com.lanvaria.vznakomstve.StubServerRule.until;
import static com.lanvaria.vznakomstve.StubServerRule.visibleTexts;
import static com.lanvaria.vznakomstve.fragment.Main.ProfileSteps.child;
import static com.lanvaria.vznakomstve.fragment.Main.ProfileSteps.latestMessage;
import static com.lanvaria.vznakomstve.fragment.Main.ProfileSteps.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.TestStore;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.fragment.Main.Profile.ProfileGiftsFragment;
import com.lanvaria.vznakomstve.fragment.Main.Profile.ProfileInfoUserFragment;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerAdapter;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ProfileDialogFragmentTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void profileShowsInfoAndGifts() {
        // User 2 views user 1's profile.
        ProfileDialogFragment profile = openFromGuests(startMain("tok-dmitry", "ru").get(), 1);
        List<String> texts = visibleTexts(child(profile, ProfileInfoUserFragment.class).requireView());
        // Each expected string must appear among the info tab's visible texts. The failure message
        // lists all of them.
        for (String text : new String[]{"Анна", "Дружба и общение, Флирт и свидания", "Не женат / не замужем", "168см.", "Путешествия, йога",
                "Люблю путешествия и хорошие книги.", "72%", "Женский"}) {
            assertTrue(texts + " lacks " + text, texts.contains(text));
        }
        // The city appears in the dialog's own info line, not in the info tab.
        assertTrue(((TextView) profile.requireView().findViewById(R.id.info)).getText().toString().contains("Москва"));
        // Gifts, newest first; the private gift hides its sender from other viewers.
        RecyclerView gifts = child(profile, ProfileGiftsFragment.class).requireView().findViewById(R.id.recycler);
        List<JSONObject> items = ((AbstractJsonRecyclerAdapter) gifts.getAdapter()).getItems();
        assertEquals(2, items.size());
        assertEquals("Дмитрий", items.get(0).optJSONObject("sender").optString("first_name"));
        assertFalse(items.get(1).has("sender"));
        // The visit is recorded in Anna's guests.
        assertEquals(4, mServer.server().store().first("guests", r -> r.optInt("user_id") == 1 && r.optInt("owner_id") == 2).optInt("total"));
    }

    @Test
    public void closedProfilesShowNoticeInsteadOfTabs() throws Exception {
        Store store = mServer.server().store();
        // Setting active to 0 closes the profile. The dialog shows the blocked title, hides the
        // pager and leaves the toolbar menu empty.
        store.user(1).put("active", 0);
        MainActivity activity = startMain("tok-dmitry", "ru").get();
        ProfileDialogFragment profile = openFromGuests(activity, 1);
        assertEquals(activity.getString(R.string.account_blocked_title), text(profile, R.id.stubTitle));
        assertEquals(View.GONE, profile.requireView().findViewById(R.id.pager).getVisibility());
        assertEquals(0, ((Toolbar) profile.requireView().findViewById(R.id.toolbar)).getMenu().size());
        // The first dialog is dismissed so the next lookup by the "profile" tag finds the new one.
        profile.dismiss();
        // A user who blacklisted the viewer: the server's own title and message.
        store.user(1).put("active", 1);
        // A blacklist row with owner 1 and user 2 means user 1 blocked the viewer.
        store.insert("blacklist", new JSONObject().put("owner_id", 1).put("user_id", 2));
        profile = openFromGuests(activity, 1);
        assertEquals("Доступ ограничен", text(profile, R.id.stubTitle));
        assertEquals(View.GONE, profile.requireView().findViewById(R.id.pager).getVisibility());
    }

    @Test
    public void actionsOnInfoTab() throws Exception {
        // Registers a billing product with its id, title, description and price. The price in
        // micros is 99_000_000, which is 99.
        TestStore.addProduct("monets_100", "100 монет", "100 монет на счёт", "99 ₽", 99_000_000L);
        MainActivity activity = startMain("tok-anna", "ru").get();
        ProfileDialogFragment profile = openFromGuests(activity, 2);
        ProfileInfoUserFragment info = child(profile, ProfileInfoUserFragment.class);
        View view = info.requireView();
        Store store = mServer.server().store();

        view.findViewById(R.id.sendLike).performClick();
        until("like", () -> activity.getString(R.string.toast_like_sended).equals(ShadowToast.getTextOfLatestToast()));
        // Dmitry liked Anna before, so the like is mutual now.
        assertEquals(2, store.count("mutual", r -> r.optInt("user_id") == 1 && r.optInt("owner_id") == 2
                || r.optInt("user_id") == 2 && r.optInt("owner_id") == 1));
        view.findViewById(R.id.sendRapture).performClick();
        until("rapture", () -> activity.getString(R.string.toast_rapture_sended).equals(ShadowToast.getTextOfLatestToast()));
        // The rapture shows as rapture = 1 on the like row from user 1 to user 2.
        assertEquals(1, store.first("likes", r -> r.optInt("owner_id") == 1 && r.optInt("user_id") == 2).optInt("rapture"));

        view.findViewById(R.id.openChat).performClick();
        // The chat dialog is added at once and then dismissed, so the next clicks reach the
        // profile again.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("chat"));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("chat")).dismiss();

        view.findViewById(R.id.addToFavorites).performClick();
        yes();
        // User 2 is already a favorite, so the answer is the already-in-favorites toast.
        until("favorite", () -> "Уже в избранном.".equals(ShadowToast.getTextOfLatestToast()));

        // The VK link costs monets: refused at 0, then bought with monets of the test's own purchase.
        shadowOf(activity).clearNextStartedActivities();
        view.findViewById(R.id.buyVkLink).performClick();
        yes();
        until("buy-monets confirm", () -> latestMessage().equals(activity.getString(R.string.confirm_buy_monets)));
        // The first yes confirms the purchase. The zero balance turns it into the buy-monets
        // question, and no browser is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The second yes opens the buy dialog that buyMonets works in.
        yes();
        buyMonets(info);
        view.findViewById(R.id.buyVkLink).performClick();
        yes();
        // Polling with peek leaves the intent in place for the read on the next line.
        until("vk page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("http://vk.com/id1002", shadowOf(activity).getNextStartedActivity().getDataString());
        view.findViewById(R.id.buyFacebookLink).performClick();
        yes();
        until("facebook page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("https://www.facebook.com/app_scoped_user_id/2002", shadowOf(activity).getNextStartedActivity().getDataString());
        // Each link costs 30: 100 - 2 * 30 = 40 left.
        assertEquals(100 - 2 * 30, store.user(1).optInt("balance"));

        ((Toolbar) profile.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.addToBlackList, 0);
        yes();
        until("blacklist", () -> "Пользователь добавлен в чёрный список.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(store.blocked(1, 2));
    }

    @Test
    public void photosPageAndComplaint() {
        MainActivity activity = startMain("tok-dmitry", "ru").get();
        ProfileInfoUserFragment info = child(openFromGuests(activity, 1), ProfileInfoUserFragment.class);
        info.requireView().findViewById(R.id.avatar).performClick();
        // A tap on the avatar opens the photos dialog under the "dialog" tag in the info tab's
        // child manager.
        PhotosDialogFragment photos = (PhotosDialogFragment) info.getChildFragmentManager().findFragmentByTag("dialog");
        ViewPager pager = photos.requireView().findViewById(R.id.pager);
        Toolbar toolbar = photos.requireView().findViewById(R.id.toolbar);
        until("photos", () -> pager.getAdapter() != null);
        // The title uses R.string.of with the current page and the count, here 1 of 2.
        assertEquals(activity.getString(R.string.of, "1", "2"), toolbar.getTitle().toString());
        pager.setCurrentItem(1);
        // The looper is idled so the page-change handler updates the title before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.of, "2", "2"), toolbar.getTitle().toString());
        // Going back to the first page makes the complaint target photo 101.
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        photos.requireView().findViewById(R.id.complainPhoto).performClick();
        yes();
        until("complaint", () -> "Жалоба отправлена. Спасибо!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, mServer.server().store().count("photo_complaints", r -> r.optInt("owner_id") == 2 && r.optInt("photo_id") == 101));
    }

    @Test
    public void complaintOnUser() {
        MainActivity activity = startMain("tok-dmitry", "ru").get();
        ProfileDialogFragment profile = openFromGuests(activity, 1);
        ((Toolbar) profile.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.complaintOnUser, 0);
        UserComplaintDialogFragment complaint = (UserComplaintDialogFragment) profile.getChildFragmentManager().findFragmentByTag("user-complaint");
        View view = complaint.requireView();
        // Reason 0 needs a comment. Sending without one sets an error on the field, and nothing is
        // sent.
        view.findViewById(R.id.reason0).performClick();
        // Reason 0 needs a comment: refused before anything is sent.
        view.findViewById(R.id.sendButton).performClick();
        TextView comment = view.findViewById(R.id.comment);
        assertEquals(activity.getString(R.string.error_field_required), String.valueOf(comment.getError()));
        comment.setText("Просит деньги");
        // The blacklist option also blocks user 1 for user 2, checked with blocked(2, 1) at the
        // end.
        view.findViewById(R.id.addToBlackList).performClick();
        view.findViewById(R.id.sendButton).performClick();
        until("sent", () -> "Жалоба отправлена. Спасибо!".equals(ShadowToast.getTextOfLatestToast()));
        // A sent complaint closes its dialog.
        assertFalse(complaint.isAdded());
        Store store = mServer.server().store();
        JSONObject row = store.first("user_complaints", r -> r.optInt("owner_id") == 2);
        assertEquals(1, row.optInt("user_id"));
        assertEquals(0, row.optInt("reason"));
        assertEquals("Просит деньги", row.optString("comment"));
        // Only one complaint row exists, so the refused first attempt stored nothing.
        assertEquals(1, store.count("user_complaints", r -> r.optInt("owner_id") == 2));
        assertTrue(store.blocked(2, 1));
    }

    @Test
    public void sendGiftAfterBuyingMonets() {
        TestStore.addProduct("monets_100", "100 монет", "100 монет на счёт", "99 ₽", 99_000_000L);
        MainActivity activity = startMain("tok-dmitry", "ru").get();
        ProfileDialogFragment profile = openFromGuests(activity, 1);
        ProfileInfoUserFragment info = child(profile, ProfileInfoUserFragment.class);
        info.requireView().findViewById(R.id.sendGift).performClick();
        SendGiftDialogFragment send = (SendGiftDialogFragment) info.getChildFragmentManager().findFragmentByTag("send-gift");
        RecyclerView list = send.requireView().findViewById(R.id.recycler);
        // All 8 gifts are loaded, and the row at position 1 must be bound before it is read.
        until("gifts", () -> list.getAdapter().getItemCount() == 8 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Сердце", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title)).getText().toString());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((TextView) send.requireView().findViewById(R.id.text)).setText("Это тебе");

        // 20 monets at a balance of 0: the buy-monets confirm opens and nothing is sent.
        send.requireView().findViewById(R.id.sendButton).performClick();
        until("buy-monets confirm", () -> latestMessage().equals(activity.getString(R.string.confirm_buy_monets)));
        Store store = mServer.server().store();
        // The gift count for user 1 is still 2, so nothing was sent at a balance of 0.
        assertEquals(2, store.count("gifts_history", r -> r.optInt("user_id") == 1));
        yes();
        buyMonets(send);
        send.requireView().findViewById(R.id.sendButton).performClick();
        until("sent", () -> !send.isAdded());
        // The gift at position 1 costs 20: 100 - 20 = 80.
        assertEquals(100 - 20, store.user(2).optInt("balance"));
        JSONObject row = store.selectNewest("gifts_history", r -> r.optInt("user_id") == 1).get(0);
        // The chosen gift is stored by its id as the string "2".
        assertEquals("2", row.optString("gift"));
        assertEquals("Это тебе", row.optString("text"));
        assertEquals(2, row.optInt("sender_id"));

        // The gifts tab reloads with the new gift first; a tap shows it.
        ProfileGiftsFragment giftsTab = child(profile, ProfileGiftsFragment.class);
        RecyclerView gifts = giftsTab.requireView().findViewById(R.id.recycler);
        // The gifts tab reloads to 3 items with the new gift at position 0.
        until("reloaded", () -> gifts.getAdapter().getItemCount() == 3 && gifts.findViewHolderForAdapterPosition(0) != null);
        gifts.findViewHolderForAdapterPosition(0).itemView.performClick();
        GiftDialogFragment gift = (GiftDialogFragment) giftsTab.getChildFragmentManager().findFragmentByTag("gift");
        List<String> texts = visibleTexts(gift.requireView());
        assertTrue(texts.toString(), texts.contains("Это тебе") && texts.contains("Дмитрий"));
    }

    /** Opens the user's profile from a row of the guests list, as a person taps it. */
    private static ProfileDialogFragment openFromGuests(MainActivity activity, int userId) {
        // Opens the guests screen and waits until the first row is loaded and bound. It then taps
        // every row whose owner_id matches and waits for the profile's progress view to leave.
        openDrawerItem(activity, R.id.navGuests);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        AbstractJsonRecyclerAdapter adapter = (AbstractJsonRecyclerAdapter) recycler.getAdapter();
        // The adapter's list can hold null rows, so every item is checked for null.
        until("guests", () -> !adapter.getItems().isEmpty() && adapter.getItems().get(0) != null
                && recycler.findViewHolderForAdapterPosition(0) != null);
        for (int i = 0; i < adapter.getItems().size(); i++) {
            JSONObject item = adapter.getItems().get(i);
            if (item != null && item.optInt("owner_id") == userId) {
                recycler.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        ProfileDialogFragment profile = (ProfileDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("profile");
        until("profile", () -> profile.requireView().findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        return profile;
    }

    /** Buys 100 monets in the buy-monets dialog the host opened, through the store stand-in. */
    private void buyMonets(Fragment host) {
        // Records the current user's balance so the credit can be checked as a difference.
        int before = mServer.server().store().user(Settings.getCurrentUserId()).optInt("balance");
        DialogFragment dialog = (DialogFragment) host.getChildFragmentManager().findFragmentByTag("dialog");
        RecyclerView offers = dialog.requireView().findViewById(R.id.recycler);
        until("offers", () -> offers.findViewHolderForAdapterPosition(0) != null);
        // Tapping the first offer starts the purchase, and completePurchase finishes it for the
        // monets_100 product.
        offers.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestStore.completePurchase("monets_100");
        // Polls until the store shows exactly 100 more monets.
        until("credited", () -> mServer.server().store().user(Settings.getCurrentUserId()).optInt("balance") == before + 100);
        dialog.dismiss();
        // The dialog is dismissed and the looper idled so the host is back in front before the
        // caller's next click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the text of the TextView with the given id in the fragment's view.
     */
    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }
}
