/*
 * Checks the chat filter against the stub server from end to end. User 1 opens the filter from the
 * contacts screen, waits for the stored values to load, and saves a minimum reputation of 60 with
 * matching turned on. The test then checks the user row in the store and that the dialog closed.
 * It opens the same filter again from a chat's menu to see the saved values. Last, user 6 posts to
 * user 1, and the server refuses the message.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import static com.lanvaria.vznakomstve.StubServerRule.openDrawerItem;
import static com.lanvaria.vznakomstve.StubServerRule.startMain;
import static com.lanvaria.vznakomstve.StubServerRule.until;
import static com.lanvaria.vznakomstve.fragment.Main.ChatSupport.menu;
import static com.lanvaria.vznakomstve.fragment.Main.ChatSupport.openChat;
import static com.lanvaria.vznakomstve.fragment.Main.ChatSupport.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ChatFilterDialogFragmentTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void filterLoadsAndSavesFromContactsShowsInChatAndServerRefusesOthers() throws Exception {
        Store store = mServer.server().store();
        MainActivity activity = startMain("tok-anna", "ru").get();
        openDrawerItem(activity, R.id.navContacts);
        Fragment contacts = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The filter is opened by calling the fragment's options handler with a fake menu item, so
        // no toolbar has to be drawn. The dialog then lives under the "filter" tag in the contacts
        // fragment's child manager.
        contacts.onOptionsItemSelected(new RoboMenuItem(R.id.openFilter));
        Fragment filter = contacts.getChildFragmentManager().findFragmentByTag("filter");
        EditText reputation = filter.getView().findViewById(R.id.reputation);
        CheckBox match = filter.getView().findViewById(R.id.matchFilter);
        // The fields fill in asynchronously. Polling until the reputation reads "0" makes the
        // edits below start from the loaded values.
        until("filter loaded", () -> "0".equals(reputation.getText().toString()));
        assertTrue(!match.isChecked());
        reputation.setText("60");
        match.setChecked(true);
        menu(filter.getView(), R.id.done);
        // Waiting for the save toast puts the store checks after the request has finished.
        // Match-filter is stored as the int 1, not a boolean.
        until("saved", () -> activity.getString(R.string.toast_chat_filter_save).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(60, store.user(1).optInt("min_reputation"));
        assertEquals(1, store.user(1).optInt("match_filter"));
        // After a save, the dialog leaves the contacts fragment's child manager.
        until("closed", () -> contacts.getChildFragmentManager().findFragmentByTag("filter") == null);

        // the chat's menu opens the same filter with the saved values
        MessagesDialogFragment chat = openChat(activity, "Дмитрий");
        menu(chat.getView(), R.id.openChatFilter);
        // The chat hosts its own copy of the filter, so it is looked up in the chat's child
        // manager and not the contacts one.
        FragmentManager fm = chat.getChildFragmentManager();
        EditText saved = fm.findFragmentByTag("filter").getView().findViewById(R.id.reputation);
        until("saved values", () -> "60".equals(saved.getText().toString()));
        assertTrue(((CheckBox) fm.findFragmentByTag("filter").getView().findViewById(R.id.matchFilter)).isChecked());

        // Сергей (reputation 55) is now refused with the server's message
        JSONObject refused = post(mServer.server(), "tok-sergey", "user/addMessage", "user_id", "1", "message", "Привет", "mode", "1",
                "captcha_id", "", "captcha_value", "");
        // The whole response is the assertion message, so a failure shows what the server
        // returned. The refusal must carry an error flag and name the 60% threshold.
        assertTrue(refused.toString(), refused.optBoolean("error") && refused.optString("msg").contains("60%"));
        // No row from user 6 to user 1 exists, so the refused message was never stored.
        assertEquals(0, store.count("messages", m -> m.optInt("owner_id") == 6 && m.optInt("user_id") == 1));
    }
}
