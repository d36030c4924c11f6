/*
 * Checks the moderation photos screen, whose four tabs are shown at positions 0 to 3. act finds a
 * photo's row by id, taps a button and waits until the row leaves the tab, and the test then
 * checks the photo's status in the stub store. A second test seeds nine photos per status, one of
 * them owned by an inactive user. Through tapThenScrollAway and banOffers, it checks that answers,
 * long presses and bans reach the card they came from. Faults are gathered in a list, so each tab
 * is checked before one final assertion.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import static com.lanvaria.vznakomstve.StubServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.Json;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ModerPhotosFragmentTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void photosMoveBetweenTabsAndAdminBansOwner() {
        MainActivity activity = StubServerRule.startMain("tok-admin", "ru").get();
        Store store = mServer.server().store();
        Fragment screen = Moder.open(activity, R.id.navModerPhotos);

        // Photo 103 starts in tab 0; approving it moves it to the approved status.
        Fragment wait = Moder.tab(screen, 0);
        act(wait, 103, R.id.approve);
        assertEquals("Фото одобрено.", ShadowToast.getTextOfLatestToast());
        assertEquals(Store.PHOTO_APPROVED, store.get("photos", 103).optInt("status"));

        // Photo 801 is listed in tab 1, and the ban sets it to the banned status.
        act(Moder.tab(screen, 1), 801, R.id.ban);
        assertEquals(Store.PHOTO_BANNED, store.get("photos", 801).optInt("status"));

        act(Moder.tab(screen, 2), 103, R.id.remove);
        assertEquals("Фото заблокировано.", ShadowToast.getTextOfLatestToast());
        // Tab 2 is shown again and waited on, so the check sees its list after the remove.
        assertEquals(-1, Moder.indexOf(Moder.tab(screen, 2), "id", 103));

        Fragment banned = Moder.tab(screen, 3);
        // Approving from tab 3 turns banned photo 801 back to approved.
        act(banned, 801, R.id.approve);
        assertEquals(Store.PHOTO_APPROVED, store.get("photos", 801).optInt("status"));

        // A long press on the row of photo 202 offers a ban of its owner, user 2, through the
        // confirm dialog.
        Moder.row(banned, Moder.indexOf(banned, "id", 202)).performLongClick();
        Moder.confirm(banned.getChildFragmentManager());
        until("owner banned", () -> store.user(2).optInt("active") == 0);
        until("ban toast", () -> "Пользователь заблокирован.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(store.pushed(2).toString().contains("bann"));
    }

    /** Each tab's answers, long presses and bans reach their own card after recycling and earlier removals. */
    @Test
    public void cardsKeepTheirOwnActionsThroughRecyclingAndEarlierRemovals() throws Exception {
        Store store = mServer.server().store();
        // An inactive owner, whose cards must not offer a ban.
        int inactive = store.createUser(Json.obj("first_name", "Ольга", "sex", 1, "country_id", 1, "city_id", 1, "active", 0)).optInt("id");
        // For each status 0 to 3: 8 photos of separate active owners plus 1 of the inactive owner,
        // 9 per tab.
        for (int status = 0; status < 4; status++) {
            for (int i = 0; i < 8; i++) {
                int owner = store.createUser(Json.obj("first_name", "Фото" + i, "sex", 2, "country_id", 1, "city_id", 1)).optInt("id");
                store.insert("photos", Json.obj("owner_id", owner, "status", status, "avatar", 0, "color", "#90a4ae"));
            }
            // banOffers expects this card, which carries the extra "ago" value, to be the last row
            // of its tab.
            store.insert("photos", Json.obj("owner_id", inactive, "status", status, "avatar", 0, "color", "#90a4ae", "ago", 300000));
        }
        MainActivity activity = StubServerRule.startMain("tok-admin", "ru").get();
        Fragment screen = Moder.open(activity, R.id.navModerPhotos);
        List<String> problems = new ArrayList<>();
        // Tabs 0 to 2 are answered with remove and tab 3 with approve, so row 0 leaves each tab.
        int[] buttons = {R.id.remove, R.id.remove, R.id.remove, R.id.approve};
        for (int t = 0; t < 4; t++) {
            Fragment tab = Moder.tab(screen, t);
            Moder.tapThenScrollAway(tab, buttons[t], problems);
            banOffers(tab, buttons[t], problems);
        }
        assertEquals(Collections.emptyList(), problems);
    }

    /** Long-presses the inactive owner's last card, then bans the owner of card 1 after card 0 has left. */
    private static void banOffers(Fragment tab, int button, List<String> problems) {
        RecyclerView recycler = tab.requireView().findViewById(R.id.recycler);
        FragmentManager fm = tab.getChildFragmentManager();
        List<JSONObject> items = Moder.adapter(tab).getItems();
        String name = tab.getClass().getSimpleName();
        int last = Moder.adapter(tab).getTotalItemCount() - 1;
        // The last row's owner must be the inactive one, or the first check below would test the
        // wrong card.
        assertEquals(0, items.get(last).optJSONObject("user").optInt("active"));
        StubServerRule.shown(recycler, last).itemView.performLongClick();
        // A confirm shown here is recorded and then closed, so the ban of card 1 starts without a
        // leftover dialog.
        if (Moder.closeConfirm(fm)) {
            problems.add(name + ": a ban is offered for the inactive owner's card");
        }
        // The target is taken before card 0 leaves, so it stays the owner that the long press on
        // row 1 picked.
        JSONObject target = items.get(1);
        StubServerRule.shown(recycler, 1).itemView.performLongClick();
        int toasts = ShadowToast.shownToastCount();
        // Card 0 is answered while the ban confirm for card 1 is open, shifting the rows before
        // the ban is sent.
        StubServerRule.shown(recycler, 0).itemView.findViewById(button).performClick();
        until("card 0 gone", () -> ShadowToast.shownToastCount() > toasts);
        // Built after card 0's answer; only the target's owner is set to 0, so a ban that hits a
        // shifted row shows up as a difference.
        List<Integer> expected = actives(items);
        expected.set(items.indexOf(target), 0);
        Moder.confirm(fm);
        // The ban gives a second toast after the one for card 0.
        until("the ban", () -> ShadowToast.shownToastCount() > toasts + 1);
        if (!actives(items).equals(expected)) {
            problems.add(name + ": owners active " + actives(items) + " instead of " + expected);
        }
    }

    private static List<Integer> actives(List<JSONObject> items) {
        List<Integer> actives = new ArrayList<>();
        for (JSONObject item : items) {
            // A null item counts as -1.
            actives.add(item == null ? -1 : item.optJSONObject("user").optInt("active"));
        }
        return actives;
    }

    /** Presses the button in the row of this photo and waits until the row has left the tab. */
    private static void act(Fragment tab, int photoId, int button) {
        int position = Moder.indexOf(tab, "id", photoId);
        // A missing photo fails here rather than clicking row -1.
        assertTrue("photo " + photoId + " listed", position >= 0);
        Moder.click(tab, position, button);
        // The loop waits for the photo id to vanish from the list, not for a count, so other rows
        // changing cannot end it early.
        until("row of photo " + photoId + " gone", () -> Moder.indexOf(tab, "id", photoId) < 0);
    }
}
