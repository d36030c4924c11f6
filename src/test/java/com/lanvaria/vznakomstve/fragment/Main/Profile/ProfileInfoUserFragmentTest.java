/*
 * Robolectric test of the admin controls on another user's profile, run against the server behind
 * StubServerRule. It signs in as "tok-admin", opens the moderator users screen and clicks the row
 * with "id" 8 on tab 1. It then waits for the info child of the profile dialog to show its admin
 * block. Each admin action goes through act, and the test checks both the reloaded screen and user
 * 8's row in the store.
 */
package com.lanvaria.vznakomstve.fragment.Main.Profile;

import static com.lanvaria.vznakomstve.StubServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.fragment.Main.Moder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ProfileInfoUserFragmentTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void adminBlockActsOnTheProfile() {
        MainActivity activity = StubServerRule.startMain("tok-admin", "ru").get();
        Store store = mServer.server().store();
        Fragment suspicious = Moder.tab(Moder.open(activity, R.id.navModerUsers), 1);
        Moder.row(suspicious, Moder.indexOf(suspicious, "id", 8)).performClick();
        // The row click shows the profile as a DialogFragment tagged "profile" in the activity's
        // manager, and the info tab lives in that dialog's child manager.
        DialogFragment profile = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("profile");
        // This is a Supplier rather than a variable, so every step looks the info fragment up
        // again. It gives null until the fragment is attached, which the null check on the next
        // line covers.
        Supplier<Fragment> info = () -> profile.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ProfileInfoUserFragment).findFirst().orElse(null);
        until("admin block", () -> info.get() != null && info.get().getView().findViewById(R.id.adminBlock).getVisibility() == View.VISIBLE);

        // Banning swaps in the unban button and sets user 8's "active" to 0. Unbanning below hides
        // the block info and sets it back to 1.
        act(info, R.id.banUser, () -> info.get().getView().findViewById(R.id.unbanUser).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.info_moder_user_banned), text(info, R.id.adminBlockText));
        assertEquals(0, store.user(8).optInt("active"));
        act(info, R.id.unbanUser, () -> info.get().getView().findViewById(R.id.adminBlockInfo).getVisibility() == View.GONE);
        assertEquals(1, store.user(8).optInt("active"));
        act(info, R.id.resetUserName, () -> text(info, R.id.name).contains("Пользователь"));
        act(info, R.id.hideTextFields, () -> info.get().getView().findViewById(R.id.adminBlockTextFields).getVisibility() == View.VISIBLE);
        assertEquals(1, store.user(8).optInt("hide_text_fields"));
        act(info, R.id.changeSex, () -> text(info, R.id.sex).equals(activity.getString(R.string.info_female)));
        assertEquals(1, store.user(8).optInt("sex"));

        info.get().getView().findViewById(R.id.showLastMessages).performClick();
        DialogFragment last = (DialogFragment) info.get().getChildFragmentManager().findFragmentByTag("show-last-messages");
        // The list must reach three items, and the toast awaited below reports the same 3 once the
        // spam block is confirmed.
        until("last messages", () -> Moder.list(last).getTotalItemCount() == 3);
        ((Toolbar) last.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.block_user_spam, 0);
        Moder.confirm(last.getChildFragmentManager());
        until("spam blocked", () -> "Заблокировано спам-сообщений: 3".equals(ShadowToast.getTextOfLatestToast()));
        // The list reloads after the block, and allMatch passes only when every loaded item is
        // non-null and has spam 1.
        until("reloaded as spam", () -> Moder.list(last).getItems().stream()
                .allMatch(m -> m != null && m.optInt("spam") == 1));
        last.dismiss();

        info.get().getView().findViewById(R.id.showUserClones).performClick();
        Fragment clones = info.get().getChildFragmentManager().findFragmentByTag("show-user-clones");
        until("clones", () -> Moder.list(clones).getTotalItemCount() == 1);
        ((Toolbar) clones.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.basedOnIp, 0);
        // Toggling basedOnIp must send a user/getUserClones call with by_ip "0". The test looks
        // for it in the store's recorded calls before checking the list again.
        until("clones by agent only", () -> store.calls().stream().anyMatch(c -> c.optString("route").equals("user/getUserClones")
                && c.optJSONObject("params").optString("by_ip").equals("0")));
        until("listed again", () -> Moder.list(clones).getTotalItemCount() == 1);
        // The single clone is user 7, and its email must appear among the visible texts of the
        // clones screen.
        assertEquals(7, Moder.list(clones).getItems().get(0).optInt("user_id"));
        assertTrue(StubServerRule.visibleTexts(clones.getView()).contains("olga@example.com"));
    }

    /** Presses an admin button, confirms, and waits until the reloaded profile shows the change. */
    private static void act(Supplier<Fragment> info, int button, java.util.function.BooleanSupplier shown) {
        info.get().getView().findViewById(button).performClick();
        Moder.confirm(info.get().getChildFragmentManager());
        until("profile reloaded after " + button, shown);
    }

    private static String text(Supplier<Fragment> info, int id) {
        return ((TextView) info.get().getView().findViewById(id)).getText().toString();
    }
}
