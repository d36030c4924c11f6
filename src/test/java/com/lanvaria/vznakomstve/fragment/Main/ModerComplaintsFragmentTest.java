/*
 * Checks the moderation complaints screen for an admin and for a moderator. Each test starts
 * MainActivity with a token and opens the screen from the drawer. It uses the Moder helpers to
 * show a tab, wait for its list and tap buttons in rows. It then waits for the row count to drop
 * and checks the toast and the stub server's tables. One test seeds many complaints so that it can
 * check answers reaching their own rows after the holders are recycled.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import static com.lanvaria.vznakomstve.StubServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.activity.MainActivity;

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
public class ModerComplaintsFragmentTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void adminResolvesPhotoAndUserComplaints() {
        MainActivity activity = StubServerRule.startMain("tok-admin", "ru").get();
        Store store = mServer.server().store();
        Fragment screen = Moder.open(activity, R.id.navModerComplains);

        // Tab 0 holds photo complaints; the stub store starts with two of them.
        Fragment photos = Moder.tab(screen, 0);
        assertEquals(2, Moder.adapter(photos).getTotalItemCount());
        Moder.click(photos, 0, R.id.ban);
        // The ban answer removes one row, leaving 1 of 2.
        until("banned photo row gone", () -> Moder.adapter(photos).getTotalItemCount() == 1);
        assertEquals("Фото забанено.", ShadowToast.getTextOfLatestToast());
        Moder.click(photos, 0, R.id.remove);
        until("blocked photo row gone", () -> Moder.adapter(photos).getTotalItemCount() == 0);
        // Both actions leave photo 801 banned and photo 102 with status 4. Both complaint rows are
        // deleted from the store.
        assertEquals(Store.PHOTO_BANNED, store.get("photos", 801).optInt("status"));
        assertEquals(4, store.get("photos", 102).optInt("status"));
        assertEquals(0, store.table("photo_complaints").size());

        // Tab 1 holds user complaints, two in the starting store.
        Fragment users = Moder.tab(screen, 1);
        assertEquals(2, Moder.adapter(users).getTotalItemCount());
        Moder.click(users, 0, R.id.ignore);
        until("ignored row gone", () -> Moder.adapter(users).getTotalItemCount() == 1);
        // After ignore removed row 0, the remaining complaint is the one about user 8.
        Moder.click(users, 0, R.id.ban);
        until("banned user row gone", () -> Moder.adapter(users).getTotalItemCount() == 0);
        assertEquals("Пользователь заблокирован.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, store.user(8).optInt("active"));
        // A push containing "bann" was recorded for the blocked user.
        assertTrue(store.pushed(8).toString().contains("bann"));
        assertEquals(0, store.table("user_complaints").size());
    }

    /** A complaint's answer removes its own row though its holder shows another row by then. */
    @Test
    public void answersRemoveTheirOwnComplaintAfterTheHolderWasScrolledAway() {
        Store store = mServer.server().store();
        // Twelve extra complaints per table make each list long enough to scroll row 0's holder
        // onto another row.
        for (int i = 0; i < 12; i++) {
            store.insert("photo_complaints", Json.obj("owner_id", 2, "photo_id", 102, "photo_owner_id", 1));
            store.insert("user_complaints", Json.obj("owner_id", 5, "user_id", 8, "reason", 2, "comment", "Спам " + i));
        }
        MainActivity activity = StubServerRule.startMain("tok-admin", "ru").get();
        Fragment screen = Moder.open(activity, R.id.navModerComplains);
        List<String> problems = new ArrayList<>();
        // Problems are collected so that both tabs are checked before the single assertion.
        Moder.tapThenScrollAway(Moder.tab(screen, 0), R.id.approve, problems);
        Moder.tapThenScrollAway(Moder.tab(screen, 1), R.id.ignore, problems);
        assertEquals(Collections.emptyList(), problems);
    }

    @Test
    public void moderatorGetsPhotoScreensOnly() {
        // This token signs in a moderator rather than an admin.
        MainActivity activity = StubServerRule.startMain("tok-elena", "ru").get();
        Store store = mServer.server().store();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
        assertTrue(menu.findItem(R.id.moder).isVisible());
        // The moderator sees the moderation group, but not the spam or user screens.
        assertFalse(menu.findItem(R.id.navModerSpam).isVisible() || menu.findItem(R.id.navModerUsers).isVisible());

        Fragment screen = Moder.open(activity, R.id.navModerComplains);
        // Only one page, photo complaints, is offered to a moderator.
        assertEquals(1, ((ViewPager) screen.getView().findViewById(R.id.pager)).getAdapter().getCount());
        Fragment photos = Moder.tab(screen, 0);
        Moder.click(photos, 0, R.id.approve);
        // Approving removes one of the two rows.
        until("ignored row gone", () -> Moder.adapter(photos).getTotalItemCount() == 1);
        assertEquals("Жалоба отклонена.", ShadowToast.getTextOfLatestToast());
        // One complaint row is left in the store, so approving deleted just the complaint it
        // answered.
        assertEquals(1, store.table("photo_complaints").size());
    }
}
