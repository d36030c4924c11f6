package com.lanvaria.vznakomstve.fragment.Main;

import static com.lanvaria.vznakomstve.StubServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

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
        assertTrue(store.pushed(8).toString().contains("\"bann\""));

        Fragment banned = Moder.tab(screen, 3);
        assertTrue(Moder.indexOf(banned, "id", 8) >= 0);
        Moder.click(banned, Moder.indexOf(banned, "id", 7), R.id.unbanUser);
        Moder.confirm(banned.getChildFragmentManager());
        until("olga's row gone", () -> Moder.indexOf(banned, "id", 7) < 0);
        assertEquals("Пользователь разблокирован.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.user(7).optInt("active"));
        assertTrue(store.pushed(7).toString().contains("unbann"));

        Fragment unbanned = Moder.tab(screen, 4);
        Moder.click(unbanned, Moder.indexOf(unbanned, "id", 7), R.id.showLastMessages);
        Fragment dialog = unbanned.getChildFragmentManager().findFragmentByTag("dialog");
        until("last messages", () -> Moder.list(dialog).getTotalItemCount() == 6);
        Moder.row(dialog, 0);
        assertTrue(StubServerRule.visibleTexts(dialog.getView()).contains("Познакомлюсь! Мои фото тут: www.love-example.ru"));
    }
}
