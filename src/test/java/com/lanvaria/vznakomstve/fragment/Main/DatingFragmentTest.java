/*
 * Robolectric tests of the dating cards, the fragment the main activity shows first for user 1
 * ("tok-anna"), against the stub server. names reads the first names from the pager adapter's
 * items, and page and card find the current card's page view by that name. The first test follows
 * likes, skips, raptures and restart through the store's tables and pushes. The second opens the
 * photo, profile, chat and gift dialogs from a card. The third loads the saved search in the
 * filter dialog, checks that a search with no reason is refused, saves changes and checks that the
 * cards follow.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import static com.lanvaria.vznakomstve.StubServerRule.startMain;
import static com.lanvaria.vznakomstve.StubServerRule.until;
import static com.lanvaria.vznakomstve.StubServerRule.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.adapter.ViewPagerAdapter;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.DatingFilter.DatingFilterAdditionalFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.DatingFilter.DatingFilterMainFragment;
import com.lanvaria.vznakomstve.holder.VKCItiesViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Json;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class DatingFragmentTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void cardsTakeLikesSkipsAndRaptures() throws Exception {
        Store store = mServer.server().store();
        MainActivity activity = startMain("tok-anna", "ru").get();
        // The dating fragment is shown on start, so no drawer item is opened.
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        ViewPager pager = view.findViewById(R.id.pager);
        // Anna looks for men of 25..40 in Moscow: Sergey (31) and Dmitry (36), then the empty trailer.
        until("the cards", () -> names(pager).equals("Сергей,Дмитрий,"));
        // card joins the page's visible texts with "|", so the name and its age and city line must
        // appear next to each other.
        until("Sergey's card with his photo, age and city", () -> card(pager).contains("Сергей|31 год, Москва, Россия"));

        // Sergey already likes Anna: her like makes them mutual, and Sergey is told so.
        view.findViewById(R.id.sendLike).performClick();
        // The like moves the pager on to Dmitry's card.
        until("the next card", () -> card(pager).contains("Дмитрий"));
        assertEquals(activity.getString(R.string.toast_like_sended), ShadowToast.getTextOfLatestToast());
        // Two mutual rows are expected, one in each direction between users 1 and 6 (Sergey).
        assertEquals(2, store.count("mutual", r -> r.optInt("user_id") == 1 && r.optInt("owner_id") == 6
                || r.optInt("user_id") == 6 && r.optInt("owner_id") == 1));
        // Sergey's newest push must be "counts" with mutuallyCount 1. Joining both into one string
        // checks them in one assertion.
        JSONObject told = store.pushed(6).get(store.pushed(6).size() - 1);
        assertEquals("counts 1", told.optString("raw") + " " + told.optJSONObject("data").optInt("mutuallyCount"));

        // A new man in Moscow signs up meanwhile; swiping past Dmitry skips him and asks for more.
        JSONObject pavel = store.createUser(Json.obj("first_name", "Павел", "sex", 2, "birth_date", "1990-05-05",
                "country_id", 1, "city_id", 1, "city", "Москва"));
        store.insert("photos", Json.obj("owner_id", pavel.optInt("id"), "status", Store.PHOTO_ACTIVE, "avatar", 1));
        // Position 2 lies past Dmitry's card at 1. Leaving it records a skip of user 2, and the
        // next batch holds only Pavel.
        pager.setCurrentItem(2, true);
        until("more cards", () -> names(pager).equals("Павел,"));
        assertEquals(1, store.count("skips", r -> r.optInt("owner_id") == 1 && r.optInt("user_id") == 2));

        // A rapture for Pavel; then nobody is left.
        view.findViewById(R.id.sendRapture).performClick();
        // The empty view appears once no card is left.
        until("the end of the cards", () -> view.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.toast_rapture_sended), ShadowToast.getTextOfLatestToast());
        // A rapture is stored as a like row with rapture 1 for Pavel's id.
        assertEquals(1, store.count("likes", r -> r.optInt("owner_id") == 1 && r.optInt("user_id") == pavel.optInt("id") && r.optInt("rapture") == 1));

        // Restart forgets the skips: Dmitry is offered again, the liked ones are not.
        view.findViewById(R.id.restart).performClick();
        // Only the skipped Dmitry comes back. Sergey and Pavel, who were liked, are not offered
        // again.
        until("the restarted cards", () -> names(pager).equals("Дмитрий,"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.dating).getVisibility());
    }

    @Test
    public void cardOpensPhotosProfileChatAndGift() {
        MainActivity activity = startMain("tok-anna", "ru").get();
        Fragment dating = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        View view = dating.getView();
        ViewPager pager = view.findViewById(R.id.pager);
        until("the first card", () -> card(pager).contains("Сергей"));

        page(pager).findViewById(R.id.image).performClick();
        // The photos dialog lives in the dating fragment's child manager. Its title is R.string.of
        // with "1" and "1", for one photo out of one.
        DialogFragment photos = (DialogFragment) dating.getChildFragmentManager().findFragmentByTag("photos");
        // Sergey's waiting photo is not shown to others: one photo.
        until("the photos", () -> activity.getString(R.string.of, "1", "1").equals(title(photos)));
        photos.dismiss();

        view.findViewById(R.id.goToProfile).performClick();
        DialogFragment profile = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("profile");
        until("the profile", () -> visibleTexts(profile.getView()).contains("Сергей"));
        // Opening the profile records one guest row with owner 1 and user 6.
        assertEquals(1, mServer.server().store().count("guests", r -> r.optInt("user_id") == 6 && r.optInt("owner_id") == 1));
        profile.dismiss();

        view.findViewById(R.id.openChat).performClick();
        // The chat's title is checked at once, without waiting.
        DialogFragment chat = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("chat");
        assertEquals("Сергей", title(chat));
        chat.dismiss();

        view.findViewById(R.id.sendGift).performClick();
        DialogFragment gift = (DialogFragment) dating.getChildFragmentManager().findFragmentByTag("send-gift");
        RecyclerView gifts = gift.getView().findViewById(R.id.recycler);
        // The gift list must end up with as many items as the store's gifts table.
        until("the gifts", () -> gifts.getAdapter().getItemCount() == mServer.server().store().table("gifts").size());
    }

    @Test
    public void filterLoadsSavesAndTheCardsFollow() {
        Store store = mServer.server().store();
        MainActivity activity = startMain("tok-anna", "ru").get();
        Fragment dating = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        ViewPager pager = dating.getView().findViewById(R.id.pager);
        until("the cards", () -> names(pager).equals("Сергей,Дмитрий,"));
        // openFilter is an item of the activity's options menu, clicked through its shadow.
        shadowOf(activity).clickMenuItem(R.id.openFilter);
        DialogFragment filter = (DialogFragment) dating.getChildFragmentManager().findFragmentByTag("filter");
        // The filter's pager stays hidden until the saved search has loaded.
        until("the saved search", () -> filter.getView().findViewById(R.id.pager).getVisibility() == View.VISIBLE);
        DatingFilterMainFragment main = null;
        DatingFilterAdditionalFragment additional = null;
        // The tabs are found by type among the filter's child fragments. If either is missing, the
        // checks below throw NullPointerException.
        for (Fragment tab : filter.getChildFragmentManager().getFragments()) {
            if (tab instanceof DatingFilterMainFragment) main = (DatingFilterMainFragment) tab;
            if (tab instanceof DatingFilterAdditionalFragment) additional = (DatingFilterAdditionalFragment) tab;
        }
        // Anna's saved search: reasons 1 and 3, men of 25..40 in Moscow, Russia.
        assertTrue(main.getReason1Input().isChecked() && !main.getReason2Input().isChecked() && main.getReason3Input().isChecked());
        // Sex 2, ages 25 to 40, country 1 and city Москва are joined with "|" so one assertion
        // checks them all.
        assertEquals("2|25|40|1|Москва", main.getSexInput().getValue().getValue() + "|" + main.getAgeFromInput().getEditText().getText()
                + "|" + main.getAgeToInput().getEditText().getText() + "|" + main.getCountryInput().getValue().getValue()
                + "|" + main.getCityInput().getEditText().getText());
        // An unset growth shows the list_no_matter text.
        assertEquals(activity.getString(R.string.list_no_matter), additional.getGrowthFromInput().getEditText().getText().toString());

        // No reason checked is refused before anything is sent.
        main.getReason1Input().setChecked(false);
        main.getReason3Input().setChecked(false);
        Toolbar toolbar = filter.getView().findViewById(R.id.toolbar);
        // With every reason unchecked, done shows an alert in the filter's child manager and saves
        // nothing, so search_reason stays "1,3".
        toolbar.getMenu().performIdentifierAction(R.id.done, 0);
        DialogFragment alert = (DialogFragment) filter.getChildFragmentManager().findFragmentByTag("alert");
        assertTrue(visibleTexts(alert.getDialog().getWindow().getDecorView()).contains(activity.getString(R.string.alert_select_dating_reason)));
        alert.dismiss();
        assertEquals("1,3", store.user(1).optString("search_reason"));

        // Reason 2, growth from 180 cm and Saint Petersburg as a second city, found by name.
        main.getReason2Input().setChecked(true);
        additional.getGrowthFromInput().getEditText().performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The formula takes item 0 as the no-matter entry, followed by growths from 100 in steps
        // of 2. So 180 cm is item 1 + 80 / 2 = 41.
        int item = 1 + (180 - 100) / 2;
        // performItemClick needs a row view, so one is built from the list's adapter.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        main.getCity2Input().getEditText().performClick();
        // The city picker is shown in the main tab's child manager under the tag "dialog".
        DialogFragment cities = (DialogFragment) main.getChildFragmentManager().findFragmentByTag("dialog");
        RecyclerView found = cities.getView().findViewById(R.id.recycler);
        AbstractJsonRecyclerLoaderAdapter rows = (AbstractJsonRecyclerLoaderAdapter) found.getAdapter();
        // More than 10 rows must load before the search, so the single-row wait below comes from
        // the query.
        until("the main cities", () -> rows.getTotalItemCount() > 10);
        ((SearchView) cities.getView().findViewById(R.id.search)).setQuery("санкт", false);
        // "санкт" must narrow the list to exactly one row, and that row must be a
        // VKCItiesViewHolder.
        until("the city found", () -> rows.getTotalItemCount() == 1 && found.findViewHolderForAdapterPosition(0) instanceof VKCItiesViewHolder);
        found.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Санкт-Петербург", main.getCity2Input().getEditText().getText().toString());

        toolbar.getMenu().performIdentifierAction(R.id.done, 0);
        // Only Dmitry (183 cm) gives a growth; the cards follow the saved search.
        until("the filtered cards", () -> names(pager).equals("Дмитрий,"));
        JSONObject anna = store.user(1);
        // The saved user must have reason "2", growth from "180" and city2 id 2.
        assertEquals("2|180|2", anna.optString("search_reason") + "|" + anna.optString("search_growth_from") + "|" + anna.optInt("search_city2_id"));
    }

    private static String names(ViewPager pager) {
        StringBuilder names = new StringBuilder();
        if (pager.getAdapter() != null) {
            for (JSONObject item : ((ViewPagerAdapter) pager.getAdapter()).getItems()) {
                // An item with no keys adds neither a name nor a comma, so [Sergey, Dmitry, {}]
                // gives "Сергей,Дмитрий,".
                names.append(item.optString("first_name")).append(item.length() > 0 ? "," : "");
            }
        }
        return names.toString();
    }

    /**
     * Returns "" when the toolbar has no title, so comparisons never meet null.
     */
    private static String title(DialogFragment dialog) {
        CharSequence title = ((Toolbar) dialog.getView().findViewById(R.id.toolbar)).getTitle();
        return title == null ? "" : title.toString();
    }

    /** The page of the current card, once its photo has loaded (smooth scrolls do not move without drawing). */
    private static View page(ViewPager pager) {
        // Returns null while the pager has no adapter. An empty name, as on the trailer item,
        // skips the loop and also gives null.
        if (pager.getAdapter() == null) {
            return null;
        }
        String name = ((ViewPagerAdapter) pager.getAdapter()).getItems().get(pager.getCurrentItem()).optString("first_name");
        // Only pages the pager keeps as children are searched. The match is the first one showing
        // a text equal to the current card's name.
        for (int i = 0; i < pager.getChildCount() && !name.isEmpty(); i++) {
            if (visibleTexts(pager.getChildAt(i)).contains(name)) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    private static String card(ViewPager pager) {
        // An empty string while no page is found makes contains checks simply fail until the card
        // appears.
        View page = page(pager);
        return page == null ? "" : String.join("|", visibleTexts(page));
    }
}
