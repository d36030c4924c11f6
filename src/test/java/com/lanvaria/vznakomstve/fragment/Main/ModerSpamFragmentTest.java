/*
 * Robolectric tests drive the moderator spam screen of MainActivity, signed in as tok-admin, and
 * check each action by reading the store of the server the rule exposes. The probable tab test
 * queues texts through the server's message route, judges rows as spam, ham or removal from a
 * sheet, bans a sender by long press and then clears the whole queue from the toolbar. A second
 * test fills the queue past one screen to check recycled rows and long presses. A third picks a
 * count on the mass tab, then opens a photo, last messages and the block dialog. Results are
 * awaited with until, since the screen and store change some time after each tap rather than at
 * once.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import static com.lanvaria.vznakomstve.StubServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.Json;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ModerSpamFragmentTest {

    /**
     * Every test reaches the server, its log of calls and its store through this rule.
     */
    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void probableTabJudgesQueuedTexts() throws Exception {
        Store store = mServer.server().store();
        send(6, "Мой сайт www.sergey-example.com");
        send(5, "Write to @maria_channel");
        send(2, "Заходи на www.dmitry-example.com");
        MainActivity activity = StubServerRule.startMain("tok-admin", "ru").get();
        Fragment screen = Moder.open(activity, R.id.navModerSpam);
        Fragment probable = Moder.tab(screen, 0);
        // Four rows: the three texts just sent plus one already queued for owner 8, which the
        // first judgement below finds and removes.
        assertEquals(4, Moder.adapter(probable).getTotalItemCount());

        // Spam copies the judged text into spam_base and flags that owner's messages; 3 is the
        // count of owner 8's messages whose spam field is 1.
        judge(probable, 8, activity.getString(R.string.menu_spam));
        assertEquals(1, store.count("spam_base", r -> r.optString("text").contains("@alex_dating_bot")));
        assertEquals(3, store.count("messages", m -> m.optInt("owner_id") == 8 && m.optInt("spam") == 1));
        judge(probable, 6, activity.getString(R.string.menu_ham));
        assertEquals(1, store.count("spam_ham", r -> r.optString("text").contains("sergey-example")));
        // Three of the four queued texts have now been judged, so the one left in spam_texts is
        // owner 2's.
        judge(probable, 5, activity.getString(R.string.menu_remove));
        assertEquals(1, store.table("spam_texts").size());

        // Only owner 2's row remains, at index 0; a long press offers the ban, whose confirm sets
        // that user's active field to 0 and strikes the row's text through.
        Moder.row(probable, 0).performLongClick();
        Moder.confirm(probable.getChildFragmentManager());
        until("sender banned", () -> store.user(2).optInt("active") == 0);
        TextView message = Moder.row(probable, 0).findViewById(R.id.message);
        assertTrue((message.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        Toolbar toolbar = screen.getView().findViewById(R.id.toolbar);
        // Processing the whole queue empties spam_texts, reloads the tab with no rows and files
        // the remaining text under spam_base.
        toolbar.getMenu().performIdentifierAction(R.id.remove, 0);
        until("queue processed", () -> store.table("spam_texts").isEmpty());
        until("list reloaded empty", () -> Moder.adapter(probable).isFinish() && Moder.adapter(probable).getTotalItemCount() == 0);
        assertEquals(1, store.count("spam_base", r -> r.optString("text").contains("dmitry-example")));
    }

    /** A recycled row of a banned sender offers no ban, and the click ending a long press opens no menu. */
    @Test
    public void probableRowsOfferNoStaleBanAndALongPressOpensNoMenu() throws Exception {
        Store store = mServer.server().store();
        for (int i = 0; i < 14; i++) {
            // Fourteen fresh senders fill more than a screen, so the last row is reached only by
            // scrolling and gets a recycled holder.
            int owner = store.createUser(Json.obj("first_name", "Спамер" + i, "sex", 2, "country_id", 1, "city_id", 1)).optInt("id");
            store.insert("spam_texts", Json.obj("owner_id", owner, "text", "Пиши мне в телеграм @bot" + i, "count", 1));
        }
        // Owner 7's text gets an ago of 300000, and the assertion below shows it sorts last.
        store.insert("spam_texts", Json.obj("owner_id", 7, "text", "Пишите мне в telegram", "count", 1, "ago", 300000));
        MainActivity activity = StubServerRule.startMain("tok-admin", "ru").get();
        Fragment probable = Moder.tab(Moder.open(activity, R.id.navModerSpam), 0);
        FragmentManager fm = probable.getChildFragmentManager();
        RecyclerView recycler = probable.getView().findViewById(R.id.recycler);
        // Problems are gathered so both checks report in one failure rather than stopping at the
        // first.
        List<String> problems = new ArrayList<>();
        StubServerRule.shown(recycler, 0);
        // A scroll of 100000 pixels goes far past the end, so the list lands on its last rows.
        recycler.scrollBy(0, 100000);
        int last = Moder.adapter(probable).getTotalItemCount() - 1;
        assertEquals(7, Moder.adapter(probable).getItems().get(last).optInt("owner_id"));
        StubServerRule.shown(recycler, last).itemView.performLongClick();
        // A confirm found open after the long press means a ban was offered for this sender.
        if (Moder.closeConfirm(fm)) {
            problems.add("a ban is offered for the banned sender's row");
        }
        // longPress ends in a click; a fragment tagged menu found afterwards means that click also
        // acted as a tap.
        StubServerRule.longPress(StubServerRule.shown(recycler, last - 1).itemView);
        if (fm.findFragmentByTag("menu") != null) {
            problems.add("the click ending a long press opens the menu");
        }
        assertEquals(Collections.emptyList(), problems);
    }

    @Test
    public void massTabBlocksTextsAndOpensMessagesAndPhotos() {
        Store store = mServer.server().store();
        MainActivity activity = StubServerRule.startMain("tok-admin", "ru").get();
        Fragment screen = Moder.open(activity, R.id.navModerSpam);
        Fragment mass = Moder.tab(screen, 1);
        FragmentManager fm = mass.getChildFragmentManager();

        Toolbar toolbar = screen.getView().findViewById(R.id.toolbar);
        // The settings item opens a list dialog; its item 0 is the one that, as the wait below
        // shows, reloads user/getSpam with count 25000.
        toolbar.getMenu().performIdentifierAction(R.id.settings, 0);
        until("count list", () -> fm.findFragmentByTag("list") != null);
        ((AlertDialog) ((DialogFragment) fm.findFragmentByTag("list")).getDialog()).getListView().performItemClick(null, 0, 0);
        until("reloaded with count 25000", () -> store.calls().stream().anyMatch(c -> c.optString("route").equals("user/getSpam")
                && c.optJSONObject("params").optString("count").equals("25000")));
        // Loading must have finished too, so the 3 rows are the reloaded list and not a partial
        // one.
        until("mass list", () -> !Moder.adapter(mass).isLoading() && Moder.adapter(mass).getTotalItemCount() == 3);

        // The row of type 1 carries a photo; tapping it opens the chat-photo dialog, ready once
        // its image view is visible.
        int photo = Moder.indexOf(mass, "type", 1);
        Moder.click(mass, photo, R.id.photo);
        until("photo shown", () -> fm.findFragmentByTag("chat-photo") != null
                && fm.findFragmentByTag("chat-photo").getView().findViewById(R.id.image).getVisibility() == View.VISIBLE);
        close(fm, "chat-photo");

        int alexey = Moder.indexOf(mass, "owner_id", 8);
        Moder.row(mass, alexey).performClick();
        // The sheet item opens a dialog listing owner 8's last messages, 3 of them.
        Moder.sheet(fm, activity.getString(R.string.menu_show_last_messages));
        until("last messages", () -> Moder.list(fm.findFragmentByTag("dialog")).getTotalItemCount() == 3);
        close(fm, "dialog");

        Moder.row(mass, alexey).performClick();
        Moder.sheet(fm, activity.getString(R.string.menu_block_spam));
        View block = ((DialogFragment) fm.findFragmentByTag("dialog")).getView();
        ((CheckBox) block.findViewById(R.id.addToStopList)).setChecked(true);
        // With addToStopList checked, the ban also files the text in spam_stoplist, checked below
        // with the user's active field and the flagged messages.
        block.findViewById(R.id.banButton).performClick();
        until("blocked", () -> activity.getString(R.string.toast_block_spam).equals(ShadowToast.getTextOfLatestToast()));
        TextView message = Moder.row(mass, alexey).findViewById(R.id.message);
        assertTrue((message.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(1, store.count("spam_stoplist", r -> r.optString("text").contains("@alex_dating_bot")));
        assertEquals(0, store.user(8).optInt("active"));
        assertEquals(3, store.count("messages", m -> m.optInt("owner_id") == 8 && m.optInt("spam") == 1));
    }

    /** Taps the queued text of this sender and picks the sheet's row; the row leaves the list. */
    private static void judge(Fragment tab, int ownerId, String title) {
        // Rows are found by owner id rather than position, since each judgement shifts the rows
        // after it.
        Moder.row(tab, Moder.indexOf(tab, "owner_id", ownerId)).performClick();
        Moder.sheet(tab.getChildFragmentManager(), title);
        // The row is gone right after the sheet pick, before the server's answer; the progress
        // wait then lets that answer land before the store is read.
        assertEquals(-1, Moder.indexOf(tab, "owner_id", ownerId));
        until("answer", () -> tab.getView().findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    private static void close(FragmentManager fm, String tag) {
        ((DialogFragment) fm.findFragmentByTag(tag)).dismiss();
        // dismiss commits its removal later, so the tag is awaited to clear before a later dialog
        // with the same tag is looked up.
        until(tag + " closed", () -> fm.findFragmentByTag(tag) == null);
    }

    /** The user sends a text to Анна through the server, as their own app would. */
    private void send(int from, String text) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("user_id", "1");
        form.put("message", text);
        // The call is made as user from and addressed to user_id 1; if the answer holds no message
        // object, its text becomes the failure message.
        JSONObject answer = (JSONObject) mServer.server().call("user/addMessage", mServer.server().store().user(from), form);
        assertNotNull(answer.toString(), answer.optJSONObject("message"));
    }
}
