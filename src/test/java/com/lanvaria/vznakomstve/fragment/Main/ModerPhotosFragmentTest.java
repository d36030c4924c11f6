package com.lanvaria.vznakomstve.fragment.Main;

import static com.lanvaria.vznakomstve.StubServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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

        Fragment wait = Moder.tab(screen, 0);
        act(wait, 103, R.id.approve);
        assertEquals("Фото одобрено.", ShadowToast.getTextOfLatestToast());
        assertEquals(Store.PHOTO_APPROVED, store.get("photos", 103).optInt("status"));

        act(Moder.tab(screen, 1), 801, R.id.ban);
        assertEquals(Store.PHOTO_BANNED, store.get("photos", 801).optInt("status"));

        act(Moder.tab(screen, 2), 103, R.id.remove);
        assertEquals("Фото заблокировано.", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, Moder.indexOf(Moder.tab(screen, 2), "id", 103));

        Fragment banned = Moder.tab(screen, 3);
        act(banned, 801, R.id.approve);
        assertEquals(Store.PHOTO_APPROVED, store.get("photos", 801).optInt("status"));

        Moder.row(banned, Moder.indexOf(banned, "id", 202)).performLongClick();
        Moder.confirm(banned.getChildFragmentManager());
        until("owner banned", () -> store.user(2).optInt("active") == 0);
        until("ban toast", () -> "Пользователь заблокирован.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(store.pushed(2).toString().contains("bann"));
    }

    /** Presses the button in the row of this photo and waits until the row has left the tab. */
    private static void act(Fragment tab, int photoId, int button) {
        int position = Moder.indexOf(tab, "id", photoId);
        assertTrue("photo " + photoId + " listed", position >= 0);
        Moder.click(tab, position, button);
        until("row of photo " + photoId + " gone", () -> Moder.indexOf(tab, "id", photoId) < 0);
    }
}
