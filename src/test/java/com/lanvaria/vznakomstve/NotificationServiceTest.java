/*
 * Checks that NotificationService carries other users' actions, made through the stub server's
 * routes, to the signed-in user's screen. Each test opens the main screen for a token, creates the
 * service, then plays calls as other users and waits with until for the effect: drawer badges,
 * alert dialogs, the top panel, a status update and, once the screen is paused, a system
 * notification whose text matches the stored counters. The second test repeats the message case
 * with the usePushStream setting false. The service is destroyed in finally, so a failed wait does
 * not leave it running.
 */
package com.lanvaria.vznakomstve;

import static com.lanvaria.vznakomstve.MainScreen.badge;
import static com.lanvaria.vznakomstve.MainScreen.dialog;
import static com.lanvaria.vznakomstve.MainScreen.message;
import static com.lanvaria.vznakomstve.StubServerRule.startMain;
import static com.lanvaria.vznakomstve.StubServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerAdapter;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void pushStreamBringsOtherUsersActionsToBadgesAlertsAndNotification() throws Exception {
        Store store = mServer.server().store();
        // A short long-poll time makes each held request return quickly, so events arrive within
        // the until waits.
        mServer.server().setLongPollMillis(300);
        // Timeouts of 1 make the online status and the top panel refresh almost at once, which the
        // later waits on user/updateStatus and on the panel rely on.
        store.settings().put("onlineTimeout", 1).put("topPanelTimeout", 1);
        ActivityController<MainActivity> controller = startMain("tok-anna", "ru");
        MainActivity activity = controller.get();
        // Only create is driven and no start command is sent, so the service's work must begin in
        // its creation.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        try {
            call("user/addMessage", 2, "user_id", "1", "message", "Ты тут?");
            until("message badge", () -> badge(activity, R.id.navContacts).equals("2"));
            call("user/setLike", 5, "user_id", "1");
            until("likes badge", () -> badge(activity, R.id.navLikes).equals("3"));
            call("user/getUser", 6, "user_id", "1");
            until("guests badge", () -> badge(activity, R.id.navGuests).equals("2"));
            // Reading the messages must clear the contacts badge and bring the stored message
            // count down to 0 with it.
            call("user/setReaded", 1, "user_id", "2");
            until("read badge", () -> badge(activity, R.id.navContacts).isEmpty());
            assertEquals(0, Settings.getUserData().getInt(Settings.KEY_COUNT_MESSAGES));

            call("user/banUser", 4, "user_id", "1");
            until("ban alert", () -> message(activity, "alert").equals(activity.getString(R.string.alert_bann_user)));
            // The ban alert is closed so that the next showing dialog tagged alert is the unban
            // alert.
            dialog(activity, "alert").dismiss();
            call("user/unbanUser", 4, "user_id", "1");
            until("unban alert", () -> message(activity, "alert").equals(activity.getString(R.string.alert_unbann_user)));

            // The online status and the top panel are fetched on their timeouts
            call("user/banUser", 4, "user_id", "6");
            RecyclerView panel = ((NavigationView) activity.findViewById(R.id.navigation)).getHeaderView(0).findViewById(R.id.recycler);
            // Banning user 6 must drop that user from the top panel, leaving a single entry, user
            // 2.
            until("panel without Sergey", () -> ((AbstractJsonRecyclerAdapter) panel.getAdapter()).getItems().size() == 1);
            assertEquals(2, ((AbstractJsonRecyclerAdapter) panel.getAdapter()).getItems().get(0).optInt("id"));
            until("online status", () -> store.calls().stream().anyMatch(c -> c.optString("route").equals("user/updateStatus") && c.optInt("user_id") == 1));

            // In the background a new event raises a notification with the new total
            controller.pause();
            // With the screen paused, this like is a background event and must raise a system
            // notification rather than only update badges.
            call("user/setLike", 4, "user_id", "1");
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            until("notification", () -> shadowOf(manager).getNotification(0) != null);
            JSONObject counters = store.counters(1);
            // The expected text uses the sum of the six counters; for example counts 3, 0, 2, 0, 0
            // and 1 give 6, and the notify plural for 6.
            int total = 0;
            for (String key : new String[]{"likesCount", "mutuallyCount", "guestsCount", "fansCount", "messagesCount", "giftsCount"}) {
                total += counters.getInt(key);
            }
            assertEquals(App.getContext().getResources().getQuantityString(R.plurals.notify, total, total),
                    shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void apeBringsEventsWhenPushStreamIsOff() throws Exception {
        mServer.server().setLongPollMillis(300);
        mServer.server().store().settings().put("usePushStream", false);
        MainActivity activity = startMain("tok-anna", "ru").get();
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        try {
            call("user/addMessage", 2, "user_id", "1", "message", "Ты тут?");
            until("message badge", () -> badge(activity, R.id.navContacts).equals("2"));
        } finally {
            service.destroy();
        }
    }

    /** Calls a route as the given user does from their own device. */
    private void call(String route, int userId, String... form) throws Exception {
        Map<String, String> fields = new HashMap<>();
        // form holds name and value pairs in turn; an odd length throws on the last name.
        for (int i = 0; i < form.length; i += 2) {
            fields.put(form[i], form[i + 1]);
        }
        mServer.server().call(route, mServer.server().store().user(userId), fields);
    }
}
