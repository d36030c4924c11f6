/*
 * Robolectric tests of the moderator users screen, signed in as tok-admin, checking the store and
 * the pushes the server records. One test bans user 8 from tab 1, unbans user 7 from tab 3 and
 * reads user 7's last messages on tab 4. The other seeds extra users and, on four tabs, starts a
 * second action before the first one's answer, holding the store's lock to hold back the server.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import static com.lanvaria.vznakomstve.StubServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Json;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ModerUsersFragmentTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void adminBansAndUnbansUsersAndReadsTheirMessages() {
        MainActivity activity = StubServerRule.startMain("tok-admin", "ru").get();
        Store store = mServer.server().store();
        Fragment screen = Moder.open(activity, R.id.navModerUsers);

        Fragment suspicious = Moder.tab(screen, 1);
        int alexey = Moder.indexOf(suspicious, "id", 8);
        Moder.click(suspicious, alexey, R.id.banUser);
        Moder.confirm(suspicious.getChildFragmentManager());
        until("alexey banned", () -> store.user(8).optInt("active") == 0);
        until("row shows unban", () -> Moder.row(suspicious, alexey).findViewById(R.id.unbanUser).getVisibility() == View.VISIBLE);
        // The quote before bann keeps this from matching an unbann push.
        assertTrue(store.pushed(8).toString().contains("\"bann\""));

        Fragment banned = Moder.tab(screen, 3);
        // After the ban, user 8 is listed on the banned tab as well.
        assertTrue(Moder.indexOf(banned, "id", 8) >= 0);
        Moder.click(banned, Moder.indexOf(banned, "id", 7), R.id.unbanUser);
        Moder.confirm(banned.getChildFragmentManager());
        // Unbanning takes the row off the banned tab; it is awaited by id, since the row's index
        // is not fixed.
        until("olga's row gone", () -> Moder.indexOf(banned, "id", 7) < 0);
        assertEquals("Пользователь разблокирован.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.user(7).optInt("active"));
        assertTrue(store.pushed(7).toString().contains("unbann"));

        Fragment unbanned = Moder.tab(screen, 4);
        Moder.click(unbanned, Moder.indexOf(unbanned, "id", 7), R.id.showLastMessages);
        Fragment dialog = unbanned.getChildFragmentManager().findFragmentByTag("dialog");
        until("last messages", () -> Moder.list(dialog).getTotalItemCount() == 6);
        // The row is fetched only to have it shown before the visible texts are read; its result
        // is unused.
        Moder.row(dialog, 0);
        assertTrue(StubServerRule.visibleTexts(dialog.getView()).contains("Познакомлюсь! Мои фото тут: www.love-example.ru"));
    }
    /** A second action tapped before the first one's answer still takes its own row away. */
    @Test
    public void secondActionBeforeTheFirstAnswerRemovesItsOwnRow() throws Exception {
        Store store = mServer.server().store();
        for (int i = 1; i <= 3; i++) {
            // Each pass adds three kinds of user: with spam and banned fields set, inactive, and
            // owning a photo with status PHOTO_WAIT, so the tabs checked get more than one row, as
            // twoInARow asserts.
            store.createUser(Json.obj("first_name", "Спамер" + i, "sex", 2, "country_id", 1, "city_id", 1, "spam", 2, "banned", 1));
            store.createUser(Json.obj("first_name", "Забанен" + i, "sex", 2, "country_id", 1, "city_id", 1, "active", 0));
            int waiting = store.createUser(Json.obj("first_name", "Фото" + i, "sex", 2, "country_id", 1, "city_id", 1)).optInt("id");
            store.insert("photos", Json.obj("owner_id", waiting, "status", Store.PHOTO_WAIT, "avatar", 0, "color", "#64b5f6"));
        }
        MainActivity activity = StubServerRule.startMain("tok-admin", "ru").get();
        Fragment screen = Moder.open(activity, R.id.navModerUsers);
        twoInARow(store, Moder.tab(screen, 0), R.id.banUser);
        twoInARow(store, Moder.tab(screen, 2), R.id.banUser);
        twoInARow(store, Moder.tab(screen, 3), R.id.unbanUser);
        twoInARow(store, Moder.tab(screen, 4), R.id.banUser);
    }

    /** Confirms the button of the first row, and taps the one of the last row before that answer. */
    private static void twoInARow(Store store, Fragment tab, int button) {
        List<JSONObject> items = Moder.adapter(tab).getItems();
        int last = Moder.adapter(tab).getTotalItemCount() - 1;
        // Both ids are read before any tap, because removing the first row shifts the index of the
        // last.
        int first = items.get(0).optInt("id"), second = items.get(last).optInt("id");
        // With a single row, first and last would be the same row.
        assertTrue(last > 0);
        synchronized (store) { // the server answers once both are tapped
            Moder.click(tab, 0, button);
            Moder.confirm(tab.getChildFragmentManager());
            // The last row's button is tapped while the first action still waits for its answer;
            // its confirm is tapped only after the first row has gone, so its old index is stale
            // by then.
            Moder.click(tab, last, button);
        }
        until("first row gone", () -> Moder.indexOf(tab, "id", first) < 0);
        Moder.confirm(tab.getChildFragmentManager());
        until("second row gone", () -> Moder.indexOf(tab, "id", second) < 0);
    }
}
