/*
 * Robolectric tests of the contacts list, signed in as user 1 ("tok-anna") against the stub
 * server. The first test posts messages as other users through ChatSupport.post, delivers the
 * pushes, and checks how the rows reorder. It also checks that a tap opens a chat and that a long
 * press plus confirm hides that chat's messages on the server. The second test seeds 23 more
 * contacts and checks that the first page and a pull-to-refresh both leave the list at its first
 * row. assertRow checks a row's name and its unread badge.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import static com.lanvaria.vznakomstve.StubServerRule.openDrawerItem;
import static com.lanvaria.vznakomstve.StubServerRule.startMain;
import static com.lanvaria.vznakomstve.StubServerRule.until;
import static com.lanvaria.vznakomstve.StubServerRule.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.holder.ContactsViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Json;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void contactsListOpenMoveByPushAndRemove() throws Exception {
        Store store = mServer.server().store();
        MainActivity activity = startMain("tok-anna", "ru").get();
        openDrawerItem(activity, R.id.navContacts);
        ContactsFragment contacts = (ContactsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        RecyclerView recycler = contacts.getView().findViewById(R.id.recycler);
        AbstractJsonRecyclerLoaderAdapter adapter = (AbstractJsonRecyclerLoaderAdapter) recycler.getAdapter();
        // The seeded store gives user 1 one contact, Дмитрий, with one unread message. Waiting for
        // position 0's holder makes sure the row is bound before assertRow reads it.
        until("contacts", () -> adapter.getTotalItemCount() == 1 && recycler.findViewHolderForAdapterPosition(0) != null);
        assertRow(recycler, 0, "Дмитрий", "1");

        // Сергей writes: the pushed contacts put his row on top with its unread mark
        ChatSupport.post(mServer.server(), "tok-sergey", "user/addMessage", "user_id", "1", "message", "Привет", "mode", "1",
                "captcha_id", "", "captcha_value", "");
        // Hands user 1's newest "message" event to the activity. The list then grows to two rows
        // with Сергей on top.
        ChatSupport.deliver(activity, store, 1, "message");
        // Also waits for position 1's holder so that both rows can be checked.
        until("Сергей's row", () -> adapter.getTotalItemCount() == 2 && recycler.findViewHolderForAdapterPosition(1) != null);
        assertRow(recycler, 0, "Сергей", "1");
        assertRow(recycler, 1, "Дмитрий", "1");

        // a row opens the chat with that user
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping Дмитрий's row opens a dialog tagged "chat". Waiting for the tag to disappear
        // after dismiss means the next steps start with no chat.
        until("chat", () -> activity.getSupportFragmentManager().findFragmentByTag("chat") != null);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("chat")).dismiss();
        until("chat closed", () -> activity.getSupportFragmentManager().findFragmentByTag("chat") == null);

        // a long press asks and opens no chat; Мария writes meanwhile and comes on top; then the
        // chat is removed on the server and from the list
        StubServerRule.longPress(recycler.findViewHolderForAdapterPosition(1).itemView);
        // Мария's message arrives while the confirm dialog is still open. The confirm still
        // removes Дмитрий even though his row has moved to position 2, leaving Мария and Сергей.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("chat"));
        ChatSupport.post(mServer.server(), "tok-maria", "user/addMessage", "user_id", "1", "message", "Привет", "mode", "1",
                "captcha_id", "", "captcha_value", "");
        ChatSupport.deliver(activity, store, 1, "message");
        until("Мария's row", () -> adapter.getTotalItemCount() == 3);
        // The confirm dialog lives in the contacts fragment's child manager.
        ChatSupport.confirm(contacts.getChildFragmentManager());
        until("row removed", () -> adapter.getTotalItemCount() == 2);
        assertEquals(activity.getString(R.string.toast_chat_deleted), ShadowToast.getTextOfLatestToast());
        // A sum of 3 selects messages between users 1 and 2 (Дмитрий) in either direction. After
        // removal, none of them may have hidden_1 other than 1.
        assertEquals(0, store.count("messages", m -> (m.optInt("owner_id") + m.optInt("user_id") == 3)
                && m.optInt("hidden_1") != 1));
        assertRow(recycler, 0, "Мария", "1");
        assertRow(recycler, 1, "Сергей", "1");
    }

    /** A list longer than the screen opens at its first row, and a pull reloads it there. */
    @Test
    public void longListOpensAndReloadsAtItsFirstRow() throws Exception {
        Store store = mServer.server().store();
        // 23 senders, each with one unread message to user 1. That is more than the first page of
        // at least 20 rows waited for below.
        for (int i = 1; i <= 23; i++) {
            // createUser returns the new user, whose id becomes the message's owner.
            int id = store.createUser(Json.obj("first_name", "Гость" + i, "sex", 2, "country_id", 1, "city_id", 1)).optInt("id");
            store.insert("messages", Json.obj("owner_id", id, "user_id", 1, "type", 0, "message", "Привет", "readed", 0, "ago", 100 + i));
        }
        MainActivity activity = startMain("tok-anna", "ru").get();
        openDrawerItem(activity, R.id.navContacts);
        RecyclerView recycler = activity.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(R.id.recycler);
        AbstractJsonRecyclerLoaderAdapter adapter = (AbstractJsonRecyclerLoaderAdapter) recycler.getAdapter();
        LinearLayoutManager layout = (LinearLayoutManager) recycler.getLayoutManager();
        // Waits for at least 20 rows and no load in flight before checking the scroll position.
        until("the first page", () -> adapter.getTotalItemCount() >= 20 && !adapter.isLoading());
        assertEquals(0, layout.findFirstCompletelyVisibleItemPosition());
        assertRow(recycler, 0, "Гость1", "1");
        // and asks for no second page until it is scrolled
        assertEquals(1, store.calls().stream().filter(c -> c.optString("route").endsWith("getContacts")).count());

        // A second unread message from user 2 puts Дмитрий on top after the reload, with 2 unread
        // (the seeded one plus this one).
        store.insert("messages", Json.obj("owner_id", 2, "user_id", 1, "type", 0, "message", "Ау", "readed", 0));
        // The pull is given to the recycler's parent, the view that handles it.
        StubServerRule.pullToRefresh((View) recycler.getParent());
        until("the reload", () -> adapter.getTotalItemCount() >= 20 && !adapter.isLoading());
        assertEquals(0, layout.findFirstCompletelyVisibleItemPosition());
        assertRow(recycler, 0, "Дмитрий", "2");
    }

    /**
     * The name must equal one of the row's visible texts. The unread badge must be visible and
     * show exactly the given count.
     */
    private static void assertRow(RecyclerView recycler, int position, String name, String unread) {
        ContactsViewHolder h = (ContactsViewHolder) recycler.findViewHolderForAdapterPosition(position);
        assertNotNull(h);
        assertTrue(visibleTexts(h.itemView).toString(), visibleTexts(h.itemView).contains(name));
        assertEquals(View.VISIBLE, h.mUnreadCount.getVisibility());
        assertEquals(unread, h.mUnreadCount.getText().toString());
    }
}
