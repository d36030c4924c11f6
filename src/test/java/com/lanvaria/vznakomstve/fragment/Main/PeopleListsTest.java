/*
 * Robolectric tests open each people list from the drawer of MainActivity, signed in with
 * tok-anna, and check rows, filters and row actions against the server store. open starts the
 * activity once per test and swaps screens inside it. loaded, tab, dialog and confirm use until to
 * wait for lists, pager pages, dialogs and confirms to be ready, since each tap changes them only
 * some time later. Filters are set through the filter dialog and checked in the stored filters of
 * user 1. Actions are checked both by rows leaving the list and by the store's tables.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import static com.lanvaria.vznakomstve.StubServerRule.openDrawerItem;
import static com.lanvaria.vznakomstve.StubServerRule.startMain;
import static com.lanvaria.vznakomstve.StubServerRule.until;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.TestStore;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileDialogFragment;
import com.lanvaria.vznakomstve.holder.*;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.Json;
import stubserver.Store;

/** The people lists of the drawer, seen by Anna (id 1, Russia, Moscow). */
@RunWith(RobolectricTestRunner.class)
public class PeopleListsTest {

    /**
     * The rule's server backs every screen here; tests read its store and its log of calls.
     */
    @Rule
    public StubServerRule mServer = new StubServerRule();

    /**
     * Set on each open, so tests that need the store before opening read it from the rule instead.
     */
    private Store mStore;
    /**
     * Started by the first open of a test and reused, so later opens switch screens inside the
     * same activity.
     */
    private MainActivity mActivity;

    private <T extends Fragment> T open(int navId, Class<T> type) {
        mStore = mServer.server().store();
        if (mActivity == null) {
            mActivity = startMain("tok-anna", "ru").get();
        }
        openDrawerItem(mActivity, navId);
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // The drawer swap lands later, so the container may still hold the former screen; the wait
        // is for the expected type.
        until(type.getSimpleName(), () -> type.isInstance(fm.findFragmentById(R.id.fragment)));
        return type.cast(fm.findFragmentById(R.id.fragment));
    }

    // ------------------------------------------------------------------ new, VIP, top

    @Test
    public void newUsersAreFilteredBySexAndCityByTheServer() {
        NewUsersFragment screen = open(R.id.navNewUsers, NewUsersFragment.class);
        RecyclerView recycler = loaded(screen, 5);
        // The unfiltered list shows five users in the server's order.
        assertEquals(asList("Алексей", "Сергей", "Елена", "Дмитрий", "Анна"), values(recycler, "first_name"));

        // Sex index 1 with a city picked by title narrows the list to one row.
        filter(screen, 1, "Санкт-Петербург");
        loaded(recycler, 1);
        assertEquals(asList("Елена"), values(recycler, "first_name"));
        // The chosen filter is saved on user 1 under filters.new: sex 1, country 1 and the picked
        // city's id 2 and title.
        JSONObject kept = mStore.user(1).optJSONObject("filters").optJSONObject("new");
        assertEquals(asList("1", "1", "2", "Санкт-Петербург"), asList(kept.optString("sex"), kept.optString("country_id"),
                kept.optJSONObject("city").optString("id"), kept.optJSONObject("city").optString("title")));
    }

    /** A stored filter the server sends without some keys opens with their defaults. */
    @Test
    public void newUsersFilterOpensFromAStoredFilterMissingKeys() throws Exception {
        // Only sex is stored, so the other keys are missing when the filter dialog opens.
        mServer.server().store().user(1).put("filters", new JSONObject().put("new", new JSONObject().put("sex", "2")));
        NewUsersFragment screen = open(R.id.navNewUsers, NewUsersFragment.class);
        filter(screen, 1, null);
        // Saving rewrites the stored filter: sex becomes 1 from the picked index, and the missing
        // country_id is written as 0.
        until("saveNewUsers", () -> "1".equals(mStore.user(1).optJSONObject("filters").optJSONObject("new").optString("sex")));
        assertEquals("0", mStore.user(1).optJSONObject("filters").optJSONObject("new").optString("country_id"));
    }

    /** A searched city shows its region, also in a row that showed a main city without one. */
    @Test
    public void citySearchShowsTheRegionOfAFoundCity() {
        NewUsersFragment screen = open(R.id.navNewUsers, NewUsersFragment.class);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.openFilter));
        DialogFragment filter = dialog(screen.getChildFragmentManager(), "dialog");
        filter.requireView().findViewById(R.id.city).performClick();
        // The city picker is a dialog nested in the filter dialog's own child manager.
        DialogFragment picker = dialog(filter.getChildFragmentManager(), "dialog");
        RecyclerView cities = picker.requireView().findViewById(R.id.recycler);
        until("the main cities", () -> values(cities, "title").contains("Москва"));
        // A main city's row hides its description view.
        assertEquals(View.GONE, ((VKCItiesViewHolder) row(cities, 0)).mDescription.getVisibility());
        ((SearchView) picker.requireView().findViewById(R.id.search)).setQuery("Мытищи", true);
        // Submitting the query replaces the list with the found city, whose row then shows its
        // description.
        until("the found city", () -> values(cities, "title").equals(asList("Мытищи")));
        assertEquals(View.VISIBLE, ((VKCItiesViewHolder) row(cities, 0)).mDescription.getVisibility());
    }

    /** Paging and pull-to-refresh belong to the loader adapter that every list shares. */
    @Test
    public void listPagesOnScrollAndReloadsOnPull() throws Exception {
        Store store = mServer.server().store();
        // The 26 users created here make the new users list need more than one page.
        for (int i = 1; i <= 26; i++) {
            store.createUser(Json.obj("first_name", "Гость" + i, "sex", 2, "country_id", 1, "city_id", 1));
        }
        // The first page holds 20 rows.
        RecyclerView recycler = loaded(open(R.id.navNewUsers, NewUsersFragment.class), 20);
        recycler.scrollToPosition(19);
        // Scrolling to row 19 asks for the next page, bringing the total to 31, which is 11 more.
        loaded(recycler, 31);
        recycler.scrollToPosition(30);
        // Scrolling to row 30 asks for a third page at offset 31, which adds nothing, so the
        // logged offsets are 0, 20 and 31.
        until("the last, empty page", () -> offsets().size() == 3);
        assertEquals(asList("0", "20", "31"), offsets());

        // A user created after loading shows only after a reload.
        store.createUser(Json.obj("first_name", "Новенький", "sex", 2, "country_id", 1, "city_id", 1));
        recycler.scrollToPosition(0);
        // Pull-to-refresh acts on the list's parent view; the reload starts over with one page of
        // 20, the new user first.
        StubServerRule.pullToRefresh((View) recycler.getParent());
        loaded(recycler, 20);
        assertEquals("Новенький", values(recycler, "first_name").get(0));
    }

    /** Nobody has bought VIP, so the list shows its empty row (shared by all lists). */
    @Test
    public void vipUsersKeepTheirFilterAndBuyVipOpensOffers() {
        VipUsersFragment screen = open(R.id.navVipUsers, VipUsersFragment.class);
        // No rows are loaded, yet row 0 exists: the adapter shows a text row with the empty list
        // label.
        RecyclerView recycler = loaded(screen, 0);
        assertEquals(mActivity.getString(R.string.lbl_empty_list), ((TextView) row(recycler, 0).itemView).getText().toString());

        // Sex index 2 is saved under filters.vip as 2, and the list reloads, still empty.
        filter(screen, 2, null);
        until("saveVipUsers", () -> mStore.user(1).has("filters"));
        loaded(recycler, 0);
        assertEquals("2", mStore.user(1).optJSONObject("filters").optJSONObject("vip").optString("sex"));

        // The buy button opens a dialog whose list holds 3 offers.
        screen.requireView().findViewById(R.id.buyVipButton).performClick();
        RecyclerView offers = dialog(screen.getChildFragmentManager(), "dialog").requireView().findViewById(R.id.recycler);
        until("the offers", () -> offers.getAdapter().getItemCount() == 3);
    }

    @Test
    public void topUsersFilterReloadsBothTabs() {
        TopUsersFragment screen = open(R.id.navTopUsers, TopUsersFragment.class);
        // The rating tab orders five users, its first row showing a rating of 41.
        RecyclerView rating = loaded(tab(screen, 0), 5);
        assertEquals(asList("Елена", "Анна", "Дмитрий", "Сергей", "Алексей"), values(rating, "first_name"));
        assertEquals("41", ((TopUsersRatingViewHolder) row(rating, 0)).mRating.getText().toString());

        // The screen's filter reloads both tabs, each ending with 3 rows; the scores tab's first
        // row shows 95, and the filter is saved under filters.top.
        filter(screen, 2, null);
        RecyclerView scores = loaded(tab(screen, 1), 3);
        loaded(rating, 3);
        assertEquals(asList("Дмитрий", "Сергей", "Алексей"), values(scores, "first_name"));
        assertEquals("95", ((TopUsersScoresViewHolder) row(scores, 0)).mScores.getText().toString());
        assertEquals("2", mStore.user(1).optJSONObject("filters").optJSONObject("top").optString("sex"));
    }

    // ------------------------------------------------------------------ likes, mutual, guests, fans

    @Test
    public void likesAreAnsweredWithLikeOrRaptureOrRemoved() {
        // The inserted like of user 4 joins the list and becomes row 0 of three.
        mServer.server().store().insert("likes", Json.obj("owner_id", 4, "user_id", 1, "rapture", 0, "status", 0, "new", 1));
        RecyclerView recycler = loaded(open(R.id.navLikes, LikesFragment.class), 3);
        assertEquals(asList("Иван", "Дмитрий", "Сергей"), values(recycler, "first_name"));

        LikesViewHolder sergey = row(recycler, 2);
        // Row 2's rapture view is visible; answering with rapture records a mutual row with
        // rapture 1 for user 6 and shows a toast.
        assertEquals(View.VISIBLE, sergey.mRapture.getVisibility());
        sergey.mRaptureButton.performClick();
        // Each answer removes its row, so waiting for one row fewer confirms that it went.
        loaded(recycler, 2);
        assertEquals(mActivity.getString(R.string.toast_mutual_rapture_sended), ShadowToast.getTextOfLatestToast());
        ((LikesViewHolder) row(recycler, 1)).mLikeButton.performClick();
        // The like on row 1 records rapture 0 for user 2; removing row 0 sets the like of user 4
        // to status 2 rather than deleting it.
        loaded(recycler, 1);
        ((LikesViewHolder) row(recycler, 0)).mRemoveButton.performClick();
        loaded(recycler, 0);
        assertEquals(1, mStore.count("mutual", r -> r.optInt("user_id") == 6 && r.optInt("owner_id") == 1 && r.optInt("rapture") == 1));
        assertEquals(1, mStore.count("mutual", r -> r.optInt("user_id") == 2 && r.optInt("owner_id") == 1 && r.optInt("rapture") == 0));
        assertEquals(1, mStore.count("likes", r -> r.optInt("owner_id") == 4 && r.optInt("status") == 2));
    }

    @Test
    public void mutualLikesOpenChatArchiveAndRemove() {
        // An inserted mutual like of user 6 with rapture 1 gives the first tab 2 rows.
        mServer.server().store().insert("mutual", Json.obj("user_id", 1, "owner_id", 6, "rapture", 1, "archived", 0, "new", 0));
        MutuallyFragment mutual = open(R.id.navMutually, MutuallyFragment.class);
        RecyclerView likes = loaded(tab(mutual, 0), 2);
        assertEquals(asList("Сергей", "Алексей"), values(likes, "first_name"));
        ((MutuallyViewHolder) row(likes, 1)).mOpenChatButton.performClick();
        // Here the chat button opens a dialog tagged chat on the activity's manager.
        dialog(mActivity.getSupportFragmentManager(), "chat").dismiss();
        ((MutuallyViewHolder) row(likes, 1)).mArchiveButton.performClick();
        // Archiving takes the row off this tab and sets archived to 1 in the store, while removing
        // the other row deletes user 6's mutual row.
        loaded(likes, 1);
        ((MutuallyViewHolder) row(likes, 0)).mRemoveButton.performClick();
        loaded(likes, 0);
        assertEquals(0, mStore.count("mutual", r -> r.optInt("user_id") == 1 && r.optInt("owner_id") == 6));
        assertEquals(1, mStore.count("mutual", r -> r.optInt("user_id") == 1 && r.optInt("archived") == 1));

        ((ViewPager) mutual.requireView().findViewById(R.id.pager)).setCurrentItem(1);
        // The pager is switched to the archive page before that page is awaited.
        Fragment archiveTab = tab(mutual, 1);
        RecyclerView archive = loaded(archiveTab, 1);
        MutuallyArchiveViewHolder alexey = row(archive, 0);
        // The archived row shows the name and a likes count of 1.
        assertEquals(asList("Алексей", "1"), asList(alexey.mName.getText().toString(), alexey.mLikes.getText().toString()));
        // On an archived row the chat button opens a profile dialog, and the gift button opens a
        // send-gift dialog on the tab's own manager.
        alexey.mOpenChatButton.performClick();
        dialog(mActivity.getSupportFragmentManager(), "profile").dismiss();
        alexey.mSendGiftButton.performClick();
        dialog(archiveTab.getChildFragmentManager(), "send-gift").dismiss();
        // Removing the archived row leaves user 1 with no mutual rows at all.
        alexey.mRemoveButton.performClick();
        loaded(archive, 0);
        assertEquals(0, mStore.count("mutual", r -> r.optInt("user_id") == 1));
    }

    /** A row opens that user's profile (the click every list binds). */
    @Test
    public void guestsAreRecordedByProfileViewsAndCanBeMessagedGiftedRemoved() {
        GuestsFragment guests = open(R.id.navGuests, GuestsFragment.class);
        RecyclerView recycler = loaded(guests, 2);
        assertEquals(asList("Дмитрий", "Мария"), values(recycler, "first_name"));
        GuestsViewHolder dmitry = row(recycler, 0);
        // The first guest row shows a total of 3 and the novelty mark.
        assertEquals(asList("3", View.VISIBLE), asList(dmitry.mTotal.getText().toString(), dmitry.mNovelty.getVisibility()));

        // Opening a profile records the viewer as a guest: a guests row with user 5 and owner 1
        // appears.
        ProfileDialogFragment maria = profile(recycler, 1);
        assertEquals(5, maria.getUserId());
        until("the visit", () -> mStore.count("guests", r -> r.optInt("user_id") == 5 && r.optInt("owner_id") == 1) == 1);
        maria.dismiss();

        // On a guest row the chat button opens a profile dialog, not a chat.
        dmitry.mOpenChatButton.performClick();
        dialog(mActivity.getSupportFragmentManager(), "profile").dismiss();
        dmitry.mSendGiftButton.performClick();
        dialog(guests.getChildFragmentManager(), "send-gift").dismiss();
        // Removing deletes the guests row that has user_id 1 and owner 2.
        dmitry.mRemoveButton.performClick();
        loaded(recycler, 1);
        assertEquals(0, mStore.count("guests", r -> r.optInt("user_id") == 1 && r.optInt("owner_id") == 2));
    }

    @Test
    public void hiddenFanOpensOnlyForMonetsBoughtInTheStore() {
        // The price is in micros, a millionth of a unit: 99000000 / 1000000 = 99, matching the
        // shown price.
        TestStore.addProduct("monets_100", "100 монет (app)", "100 монет", "99 ₽", 99000000L);
        FansFragment fans = open(R.id.navFans, FansFragment.class);
        RecyclerView recycler = loaded(fans, 2);
        FansViewHolder hidden = row(recycler, 0);
        assertEquals(View.VISIBLE, hidden.mHidden.getVisibility());
        assertEquals("Дмитрий", ((FansViewHolder) row(recycler, 1)).mName.getText().toString());
        // The confirm text holds the localised count of monets that opening a fan costs.
        String price = mActivity.getResources().getQuantityString(R.plurals.monets, Settings.PRICE_OPEN_FAN, Settings.PRICE_OPEN_FAN);

        // With 0 monets the server refuses, and the buy-monets confirm leads to the store.
        hidden.mOpenButton.performClick();
        // After the price confirm, the server refuses the opening and a confirm to buy monets
        // follows.
        confirm(fans, price);
        confirm(fans, mActivity.getString(R.string.confirm_buy_monets));
        DialogFragment shop = dialog(fans.getChildFragmentManager(), "dialog");
        // The fan is still hidden before any purchase.
        assertEquals(1, mStore.count("fans", r -> r.optInt("hidden") == 1));
        RecyclerView products = shop.requireView().findViewById(R.id.recycler);
        until("the products", () -> products.getAdapter().getItemCount() == 1);
        // Tapping the product starts a purchase that TestStore then completes.
        row(products, 0).itemView.performClick();
        TestStore.completePurchase("monets_100");
        // The credit is done once the balance reaches 100 and the purchase is no longer listed as
        // owned.
        until("the purchase is credited", () -> mStore.user(1).optInt("balance") == 100 && TestStore.getOwnedPurchases().isEmpty());
        shop.dismiss();

        hidden.mOpenButton.performClick();
        confirm(fans, price);
        // The second try succeeds: the row shows the opened view and the name, and the balance
        // drops from 100 to 90.
        until("the fan opens", () -> hidden.mOpened.getVisibility() == View.VISIBLE);
        assertEquals(asList("Сергей", View.GONE), asList(hidden.mName.getText().toString(), hidden.mHidden.getVisibility()));
        assertEquals(asList("Сергей", "Дмитрий"), values(recycler, "first_name"));
        assertEquals(90, mStore.user(1).optInt("balance"));
        assertEquals(0, mStore.count("fans", r -> r.optInt("hidden") == 1));
    }

    /** A row whose holder shows another row when the answer arrives is still the one that goes. */
    @Test
    public void answeredRowsGoEvenWhenTheirHolderWasScrolledAway() throws Exception {
        Store store = mServer.server().store();
        // Each pass gives user 1 an entry in every list used below, plus an archived mutual row,
        // so each list grows past the 10 rows tapThenScrollAway waits for.
        for (int i = 1; i <= 14; i++) {
            int id = store.createUser(Json.obj("first_name", "Гость" + i, "sex", 2, "country_id", 1, "city_id", 1)).optInt("id");
            store.insert("guests", Json.obj("user_id", 1, "owner_id", id, "total", 1, "qty", 0));
            store.insert("likes", Json.obj("owner_id", id, "user_id", 1, "rapture", 0, "status", 0, "new", 0));
            store.insert("mutual", Json.obj("user_id", 1, "owner_id", id, "rapture", 0, "archived", 0, "new", 0));
            store.insert("favorites", Json.obj("owner_id", 1, "user_id", id));
            store.insert("blacklist", Json.obj("owner_id", 1, "user_id", id));
            int archived = store.createUser(Json.obj("first_name", "Архив" + i, "sex", 2, "country_id", 1, "city_id", 1)).optInt("id");
            store.insert("mutual", Json.obj("user_id", 1, "owner_id", archived, "rapture", 0, "archived", 1, "new", 0));
        }
        tapThenScrollAway(open(R.id.navGuests, GuestsFragment.class), h -> ((GuestsViewHolder) h).mRemoveButton);
        tapThenScrollAway(open(R.id.navLikes, LikesFragment.class), h -> ((LikesViewHolder) h).mRemoveButton);
        MutuallyFragment mutual = open(R.id.navMutually, MutuallyFragment.class);
        tapThenScrollAway(tab(mutual, 0), h -> ((MutuallyViewHolder) h).mArchiveButton);
        ((ViewPager) mutual.requireView().findViewById(R.id.pager)).setCurrentItem(1);
        tapThenScrollAway(tab(mutual, 1), h -> ((MutuallyArchiveViewHolder) h).mRemoveButton);
        tapThenScrollAway(open(R.id.navFavorites, FavoritesFragment.class), h -> ((FavoritesViewHolder) h).mRemoveButton);
        tapThenScrollAway(open(R.id.navBlacklist, BlacklistFragment.class), h -> ((BlacklistsViewHolder) h).mRemoveButton);
    }

    // ------------------------------------------------------------------ favorites, blacklist, gifts

    @Test
    public void favoritesAddedFromAProfileCanBeMessagedAndRemoved() {
        ProfileDialogFragment maria = profile(loaded(open(R.id.navGuests, GuestsFragment.class), 2), 1);
        Fragment info = tab(maria, 0);
        // The favorites button gets its click listener only once the profile has loaded, so that
        // is awaited before tapping.
        until("the profile", () -> info.requireView().findViewById(R.id.addToFavorites).hasOnClickListeners());
        info.requireView().findViewById(R.id.addToFavorites).performClick();
        // The confirm lives in the info page's own child manager.
        confirm(info, mActivity.getString(R.string.confirm_add_to_favorites));
        until("the toast", () -> "Добавлено в избранное.".equals(ShadowToast.getTextOfLatestToast()));
        maria.dismiss();

        // User 5, just added, joins the favorites as row 0, ahead of the entry already there.
        RecyclerView recycler = loaded(open(R.id.navFavorites, FavoritesFragment.class), 2);
        assertEquals(asList("Мария", "Дмитрий"), values(recycler, "first_name"));
        ((FavoritesViewHolder) row(recycler, 0)).mOpenChatButton.performClick();
        dialog(mActivity.getSupportFragmentManager(), "chat").dismiss();
        ((FavoritesViewHolder) row(recycler, 1)).mRemoveButton.performClick();
        // Removing row 1 leaves only user 5 in the favorites.
        loaded(recycler, 1);
        assertEquals(1, mStore.count("favorites", r -> r.optInt("owner_id") == 1));
        assertEquals(5, mStore.first("favorites", r -> r.optInt("owner_id") == 1).optInt("user_id"));
    }

    @Test
    public void blacklistAddedFromAProfileCanBeRemoved() {
        ProfileDialogFragment dmitry = profile(loaded(open(R.id.navGuests, GuestsFragment.class), 2), 0);
        Toolbar toolbar = dmitry.requireView().findViewById(R.id.toolbar);
        // The toolbar menu is filled after the profile loads, so the blacklist item is awaited.
        until("the profile menu", () -> toolbar.getMenu().findItem(R.id.addToBlackList) != null);
        toolbar.getMenu().performIdentifierAction(R.id.addToBlackList, 0);
        // This confirm lives in the profile dialog's child manager.
        confirm(dmitry, mActivity.getString(R.string.confirm_add_to_blacklist));
        until("the block", () -> mStore.count("blacklist", r -> r.optInt("owner_id") == 1 && r.optInt("user_id") == 2) == 1);
        dmitry.dismiss();

        RecyclerView recycler = loaded(open(R.id.navBlacklist, BlacklistFragment.class), 1);
        assertEquals(asList("Дмитрий"), values(recycler, "first_name"));
        ((BlacklistsViewHolder) row(recycler, 0)).mRemoveButton.performClick();
        loaded(recycler, 0);
        assertEquals(0, mStore.count("blacklist", r -> r.optInt("owner_id") == 1));
    }

    @Test
    public void receivedGiftsShowSenderAndTextOpenAndLoseTheirText() {
        GiftsFragment gifts = open(R.id.navGifts, GiftsFragment.class);
        RecyclerView recycler = loaded(gifts, 2);
        assertEquals(asList("Дмитрий", "Сергей"), values(recycler, "first_name"));
        // Row 1's gift carries no text, so its with-text view is gone.
        assertEquals(View.GONE, ((GiftsViewHolder) row(recycler, 1)).mWithText.getVisibility());
        GiftsViewHolder fromDmitry = row(recycler, 0);
        assertEquals("С днём рождения!", fromDmitry.mText.getText().toString());

        // Tapping the image opens the gift dialog showing the same text.
        fromDmitry.mImageView.performClick();
        DialogFragment gift = dialog(gifts.getChildFragmentManager(), "gift");
        assertEquals("С днём рождения!", ((TextView) gift.requireView().findViewById(R.id.text)).getText().toString());
        gift.dismiss();

        // Here the remove button clears the gift's text rather than removing the row.
        fromDmitry.mRemoveButton.performClick();
        until("the text is gone", () -> ((GiftsViewHolder) row(recycler, 0)).mWithText.getVisibility() == View.GONE);
        // Rebinding row 0 shows that the hidden state comes from the item and not only from the
        // old view.
        recycler.getAdapter().notifyItemChanged(0);
        assertEquals(View.GONE, ((GiftsViewHolder) row(recycler, 0)).mWithText.getVisibility());
        // The store keeps the gift, with an empty text.
        assertEquals("", mStore.first("gifts_history", r -> r.optInt("sender_id") == 2).optString("text"));
    }

    // ------------------------------------------------------------------ steps

    /** The list of a screen (or tab) once it holds count loaded rows. */
    private static RecyclerView loaded(Fragment fragment, int count) {
        // The list is found by R.id.recycler in the fragment's view.
        return loaded((RecyclerView) fragment.requireView().findViewById(R.id.recycler), count);
    }

    private static RecyclerView loaded(RecyclerView recycler, int count) {
        AbstractJsonRecyclerLoaderAdapter adapter = (AbstractJsonRecyclerLoaderAdapter) recycler.getAdapter();
        // Checking isLoading too means a count reached while a page is still loading does not
        // pass.
        until(count + " rows", () -> !adapter.isLoading() && adapter.getTotalItemCount() == count);
        return recycler;
    }

    /**
     * Taps the button of the first row, and scrolls to the end of the list before the answer
     * arrives, so that row's holder shows another row then; the tapped row must be the one gone.
     */
    private static void tapThenScrollAway(Fragment list, java.util.function.Function<RecyclerView.ViewHolder, View> button) {
        RecyclerView recycler = list.requireView().findViewById(R.id.recycler);
        AbstractJsonRecyclerLoaderAdapter adapter = (AbstractJsonRecyclerLoaderAdapter) recycler.getAdapter();
        until("a long list", () -> !adapter.isLoading() && adapter.getTotalItemCount() > 10);
        // The count is taken before the tap, so the wait can be for exactly one row fewer.
        int count = adapter.getTotalItemCount();
        RecyclerView.ViewHolder holder = row(recycler, 0);
        // The item object itself is kept; JSONObject does not override equals, so contains below
        // looks for this very object.
        JSONObject tapped = adapter.getItems().get(0);
        button.apply(holder).performClick();
        // Scrolling by 100000 before the answer rebinds the tapped holder; a position above 0
        // proves it now shows another row.
        recycler.scrollBy(0, 100000);
        assertTrue(holder.getAdapterPosition() > 0);
        loaded(recycler, count - 1);
        assertFalse(adapter.getItems().contains(tapped));
    }

    /** A value of each loaded row, read off its joined user or the row itself. */
    private static List<String> values(RecyclerView recycler, String key) {
        List<String> values = new ArrayList<>();
        for (JSONObject item : ((AbstractJsonRecyclerLoaderAdapter) recycler.getAdapter()).getItems()) {
            // Null entries are skipped.
            if (item != null) {
                // Rows holding a user object are read from it; others, such as cities, are read
                // from the row itself.
                values.add((item.has("user") ? item.optJSONObject("user") : item).optString(key));
            }
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static <H extends RecyclerView.ViewHolder> H row(RecyclerView recycler, int position) {
        return (H) StubServerRule.shown(recycler, position);
    }

    /** Taps a row and waits for the profile dialog it opens. */
    private ProfileDialogFragment profile(RecyclerView recycler, int position) {
        row(recycler, position).itemView.performClick();
        // The profile dialog lands on the activity's manager, not on the list's.
        return dialog(mActivity.getSupportFragmentManager(), "profile");
    }

    /** A tab's page, tagged as FragmentPagerAdapter does, once it has a view. */
    private static Fragment tab(Fragment parent, int position) {
        FragmentManager fm = parent.getChildFragmentManager();
        // For position 1 the tag is android:switcher:, then the pager id, then :1; the page's view
        // is awaited as well.
        String tag = "android:switcher:" + R.id.pager + ":" + position;
        until("tab " + position, () -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null);
        return fm.findFragmentByTag(tag);
    }

    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T dialog(FragmentManager fm, String tag) {
        // Found, created and showing must all hold, since the fragment exists before its dialog is
        // created and shown.
        until("dialog " + tag, () -> fm.findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog() != null
                && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog().isShowing());
        return (T) fm.findFragmentByTag(tag);
    }

    /** Waits for the host's confirm dialog showing message and taps yes. */
    private static void confirm(Fragment host, String message) {
        FragmentManager fm = host.getChildFragmentManager();
        until("confirm " + message, () -> {
            DialogFragment f = (DialogFragment) fm.findFragmentByTag("confirm");
            // The fragment, its dialog or the message view may be missing while the confirm opens;
            // a null text means keep waiting.
            TextView text = f == null || f.getDialog() == null ? null : f.getDialog().findViewById(android.R.id.message);
            return text != null && f.getDialog().isShowing() && text.getText().toString().contains(message);
        });
        ((AlertDialog) ((DialogFragment) fm.findFragmentByTag("confirm")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the positive click posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the screen's filter: sex at sexIndex (0 any, 1 female, 2 male), the city unless null. */
    private static void filter(Fragment screen, int sexIndex, String city) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.openFilter));
        DialogFragment filter = dialog(screen.getChildFragmentManager(), "dialog");
        // The sex field opens a list dialog, taken as the latest shown; sexIndex serves as both
        // position and id.
        filter.requireView().findViewById(R.id.sex).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, sexIndex, sexIndex);
        if (city != null) {
            filter.requireView().findViewById(R.id.city).performClick();
            // The city picker opens inside the filter dialog's child manager, and the wanted row
            // is found by its title.
            RecyclerView cities = dialog(filter.getChildFragmentManager(), "dialog").requireView().findViewById(R.id.recycler);
            until("city " + city, () -> values(cities, "title").contains(city));
            row(cities, values(cities, "title").indexOf(city)).itemView.performClick();
        }
        ((Toolbar) filter.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.done, 0);
        // The done item applies and saves the filter; idling runs what that posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> offsets() {
        // Offsets are read from the server's log of calls to routes ending in getNewUsers, in call
        // order.
        return mServer.server().store().calls().stream().filter(c -> c.optString("route").endsWith("getNewUsers"))
                .map(c -> c.optJSONObject("params").optString("offset")).collect(Collectors.toList());
    }
}
