/*
 * Drives the chat dialog against the stub server. Each test signs in as user 1 and opens a chat,
 * then acts through views, menus and child dialogs. Other users act by posting straight to the
 * server with post. Pushes reach the open activity only when deliver hands them over, so every
 * push-driven change is checked after a deliver call. Results are read back both from the adapter
 * and view holders and from the store's tables, call log and pushed-message log.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import static com.lanvaria.vznakomstve.StubServerRule.startMain;
import static com.lanvaria.vznakomstve.StubServerRule.until;
import static com.lanvaria.vznakomstve.StubServerRule.visibleTexts;
import static com.lanvaria.vznakomstve.fragment.Main.ChatSupport.adapter;
import static com.lanvaria.vznakomstve.fragment.Main.ChatSupport.confirm;
import static com.lanvaria.vznakomstve.fragment.Main.ChatSupport.deliver;
import static com.lanvaria.vznakomstve.fragment.Main.ChatSupport.lastPushed;
import static com.lanvaria.vznakomstve.fragment.Main.ChatSupport.menu;
import static com.lanvaria.vznakomstve.fragment.Main.ChatSupport.message;
import static com.lanvaria.vznakomstve.fragment.Main.ChatSupport.openChat;
import static com.lanvaria.vznakomstve.fragment.Main.ChatSupport.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;
import com.google.android.material.navigation.NavigationView;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.holder.MessagesViewHolder;
import com.vdurmont.emoji.EmojiParser;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class MessagesDialogFragmentTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void historyPagesBackMarksReadAndDeletesOwnMessage() throws Exception {
        Store store = mServer.server().store();
        // Seeds 40 read messages that alternate direction. Even i is sent from user 1 to user 2
        // and odd i the other way. Each is one day plus i seconds old, so all of them come before
        // the fixture's own conversation. For example, i = 3 gives owner 2, recipient 1, sent one
        // day and 3 s ago.
        for (int i = 0; i < 40; i++) {
            store.insert("messages", new JSONObject().put("owner_id", 1 + i % 2).put("user_id", 2 - i % 2)
                    .put("type", 0).put("message", "old " + i).put("data", "").put("readed", 1)
                    .put("datetime", Store.fmt(System.currentTimeMillis() - 86400000L - i * 1000L)));
        }
        MainActivity activity = startMain("tok-anna", "ru").get();
        MessagesDialogFragment chat = openChat(activity, "Дмитрий");
        // Position 0 of the list holds the newest message.
        assertTrue(visibleTexts(message(chat, 0).itemView).contains("Отлично \uD83D\uDE04 Может, погуляем в выходные?"));
        // the newest message was Дмитрий's unread one: opening the chat marks it read for him
        until("read mark", () -> store.get("messages", 3).optInt("readed") == 1);
        // The read mark is pushed to user 2's channel with user_id 1, which names the reader.
        assertEquals(1, lastPushed(store, 2, "read-messages").optInt("user_id"));

        // scrolling back through the history loads the older pages
        RecyclerView list = chat.getView().findViewById(R.id.recycler);
        // Each poll scrolls to the last loaded item so the next older page is requested. It stops
        // at 43: the 40 seeded rows plus the three already between the two users.
        until("older pages", () -> {
            list.scrollToPosition(adapter(chat).getTotalItemCount() - 1);
            return adapter(chat).getTotalItemCount() == 43;
        });

        // A long press on the second-newest message opens the delete question for that row, which
        // has id 2. The question stays open while a new message arrives.
        message(chat, 1).mMessageBox.performLongClick();
        // a new message comes in while the question is open
        post(mServer.server(), "tok-dmitry", "user/addMessage", "user_id", "1", "message", "Ты тут?", "mode", "1",
                "captcha_id", "", "captcha_value", "");
        deliver(activity, store, 1, "message");
        until("the new message", () -> adapter(chat).getTotalItemCount() == 44);
        // The confirm comes after the list grew to 44, so the deletion is checked against the
        // long-pressed row even though it no longer sits at position 1.
        confirm(chat.getChildFragmentManager());
        until("deleted", () -> adapter(chat).getTotalItemCount() == 43);
        assertTrue(adapter(chat).getItems().stream().noneMatch(m -> m != null && m.optInt("id") == 2));
        assertEquals(activity.getString(R.string.toast_message_deleted), ShadowToast.getTextOfLatestToast());
        // Deleting for one side leaves the row in the table and sets hidden_1 on it.
        assertEquals(1, store.get("messages", 2).optInt("hidden_1"));
    }

    @Test
    public void textWithEmojiReachesBothSidesByPushWithTypingAndReadMarks() throws Exception {
        Store store = mServer.server().store();
        MainActivity activity = startMain("tok-anna", "ru").get();
        MessagesDialogFragment chat = openChat(activity, "Дмитрий");
        View root = chat.getView();
        EditText input = root.findViewById(R.id.input);
        input.setText("Привет ");
        // Editing the input pushes a typing notice to user 2 before anything is sent.
        until("typing sent", () -> store.pushed(2).toString().contains("typing-message"));
        root.findViewById(R.id.smiles).performClick();
        // The smiles picker opens as a dialog. Its grid is found by walking that window's view
        // tree with find.
        GridView grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        // The expected emoji is read from the grid's adapter, so the check does not depend on the
        // order of the set.
        String emoji = (String) grid.getAdapter().getItem(0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        String text = input.getText().toString();
        assertTrue(text, text.contains(emoji) && text.contains("Привет"));
        root.findViewById(R.id.send).performClick();
        // A cleared input marks an accepted send.
        until("sent", () -> input.getText().length() == 0);

        List<JSONObject> rows = store.table("messages");
        JSONObject sent = rows.get(rows.size() - 1);
        // The stored text is the input with emoji turned into aliases and trimmed, so the trailing
        // space typed after the greeting does not survive.
        assertEquals(EmojiParser.parseToAliases(text).trim(), sent.optString("message"));
        // Дмитрий's channel got it with his unread total
        JSONObject toDmitry = lastPushed(store, 2, "message");
        assertEquals(sent.optInt("id"), toDmitry.getJSONObject("message").optInt("id"));
        // totalUnreaded is the recipient's unread count across all chats, here 1.
        assertEquals(1, toDmitry.optInt("totalUnreaded"));

        // the sender's copy arrives by push: sent, then read once Дмитрий reads it
        deliver(activity, store, 1, "message");
        // The sent mark shows only after the sender's own copy arrives by push.
        assertEquals(View.VISIBLE, message(chat, 0).mSended.getVisibility());
        post(mServer.server(), "tok-dmitry", "user/setReaded", "user_id", "1");
        // User 2 marks the chat read, and the pushed read-messages event turns on the read mark of
        // the newest message.
        deliver(activity, store, 1, "read-messages");
        assertEquals(View.VISIBLE, message(chat, 0).mReaded.getVisibility());

        // Дмитрий types, then answers: the open chat shows both and marks the answer read
        post(mServer.server(), "tok-dmitry", "user/setTyping", "user_id", "1");
        deliver(activity, store, 1, "typing-message");
        TextView typing = root.findViewById(R.id.typing);
        assertEquals(View.VISIBLE, typing.getVisibility());
        // The typing line is built from the other user's first name.
        assertEquals("Дмитрий печатает…", typing.getText().toString());
        JSONObject answer = post(mServer.server(), "tok-dmitry", "user/addMessage", "user_id", "1", "message", "Ответ :wink:",
                "mode", "1", "captcha_id", "", "captcha_value", "");
        deliver(activity, store, 1, "message");
        // The incoming :wink: alias is shown as the emoji character. The arriving message hides
        // the typing line as INVISIBLE, not GONE.
        assertTrue(visibleTexts(message(chat, 0).itemView).contains("Ответ \uD83D\uDE09"));
        assertEquals(View.INVISIBLE, typing.getVisibility());
        NavigationView navigation = activity.findViewById(R.id.navigation);
        TextView badge = navigation.getMenu().findItem(R.id.navContacts).getActionView().findViewById(R.id.badge);
        // The contacts badge in the drawer counts the new unread answer.
        assertEquals("1", badge.getText().toString());
        // Because the chat is open, the answer is also marked read on the server.
        until("answer read", () -> store.get("messages", answer.optInt("id")).optInt("readed") == 1);
    }

    @Test
    public void emptyMessageRefusedAndCaptchaResendsWithAnswer() throws Exception {
        Store store = mServer.server().store();
        MainActivity activity = startMain("tok-anna", "ru").get();
        MessagesDialogFragment chat = openChat(activity, "Дмитрий");
        EditText input = chat.getView().findViewById(R.id.input);
        View send = chat.getView().findViewById(R.id.send);
        FragmentManager fm = chat.getChildFragmentManager();
        // The first send is with an empty field and the second with spaces only. Only one
        // addMessage call is logged for the two, so one of them is stopped before any request.
        send.performClick();
        input.setText("   ");
        send.performClick();
        until("refusal", () -> fm.findFragmentByTag("alert") != null);
        TextView refusal = ((DialogFragment) fm.findFragmentByTag("alert")).getDialog().findViewById(android.R.id.message);
        assertEquals("Введите сообщение.", refusal.getText().toString());
        assertEquals(1, store.calls().stream().filter(c -> c.optString("route").equals("user/addMessage")).count());

        // Five sends in a row. Each waits until the input clears, meaning it was accepted, or
        // until the captcha dialog appears. After the loop the captcha dialog must be there.
        for (int i = 1; i <= 5; i++) {
            input.setText("m" + i);
            send.performClick();
            until("answer " + i, () -> input.getText().length() == 0 || fm.findFragmentByTag("chat-captcha") != null);
        }
        AlertDialog captcha = (AlertDialog) ((DialogFragment) fm.findFragmentByTag("chat-captcha")).getDialog();
        assertNotNull(((ImageView) captcha.findViewById(R.id.captcha)).getDrawable());
        List<JSONObject> codes = store.table("captchas");
        ((EditText) captcha.findViewById(R.id.code)).setText(codes.get(codes.size() - 1).optString("code"));
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("sent with the answer", () -> input.getText().length() == 0);
        // The regex matches m1 to m5. Five rows, counting the one resent with the answer, mean the
        // held message was sent once and neither dropped nor doubled.
        assertEquals(5, store.count("messages", m -> m.optInt("owner_id") == 1 && m.optString("message").matches("m\\d")));
    }

    @Test
    public void pickedPhotoIsSentAndOpensInViewer() throws Exception {
        Store store = mServer.server().store();
        MainActivity activity = startMain("tok-anna", "ru").get();
        MessagesDialogFragment chat = openChat(activity, "Дмитрий");
        // The permission is granted before the click, so the click starts the picker instead of a
        // permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        chat.getView().findViewById(R.id.sendPhoto).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());

        File png = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8x8 PNG is written to the cache and returned as the picker's result URI.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Photo messages are rows of type 1. Polling waits for the upload to be stored.
        until("photo message", () -> store.count("messages", m -> m.optInt("type") == 1 && m.optInt("owner_id") == 1) == 1);
        JSONObject row = store.first("messages", m -> m.optInt("type") == 1 && m.optInt("owner_id") == 1);
        assertEquals(2, row.optInt("user_id"));
        // The data column names the stored file. Its bytes must equal the picked file byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(png.toPath()), store.file(row.optString("data")));

        deliver(activity, store, 1, "message");
        MessagesViewHolder photo = message(chat, 0);
        assertEquals(View.VISIBLE, photo.mPhoto.getVisibility());
        // Tapping the photo bubble opens the "chat-photo" viewer. The image view becomes visible
        // only after the picture loads.
        photo.mMessageBox.performClick();
        until("viewer", () -> chat.getChildFragmentManager().findFragmentByTag("chat-photo") != null);
        View image = chat.getChildFragmentManager().findFragmentByTag("chat-photo").getView().findViewById(R.id.image);
        until("photo shown", () -> image.getVisibility() == View.VISIBLE);
    }

    @Test
    public void menuOpensProfileAddsFavoriteAndBlacklistComplainsShowsRulesRemovesChat() throws Exception {
        Store store = mServer.server().store();
        // User 6 writes first, so user 1 has a chat with him to open.
        post(mServer.server(), "tok-sergey", "user/addMessage", "user_id", "1", "message", "Привет", "mode", "1",
                "captcha_id", "", "captcha_value", "");
        MainActivity activity = startMain("tok-anna", "ru").get();
        MessagesDialogFragment chat = openChat(activity, "Сергей");
        View root = chat.getView();
        FragmentManager fm = chat.getChildFragmentManager();

        menu(root, R.id.goToProfile);
        until("profile", () -> activity.getSupportFragmentManager().findFragmentByTag("profile") != null);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("profile")).dismiss();
        menu(root, R.id.addToFavorites);
        // Each of these menu actions asks a question first. confirm answers it in the chat's child
        // manager.
        confirm(fm);
        until("favorite", () -> store.count("favorites", r -> r.optInt("owner_id") == 1 && r.optInt("user_id") == 6) == 1);
        menu(root, R.id.addToBlackList);
        confirm(fm);
        until("blacklisted", () -> store.count("blacklist", r -> r.optInt("owner_id") == 1 && r.optInt("user_id") == 6) == 1);

        menu(root, R.id.sendComplaint);
        View complaint = fm.findFragmentByTag("user-complaint").getView();
        ((RadioButton) complaint.findViewById(R.id.reason1)).setChecked(true);
        complaint.findViewById(R.id.sendButton).performClick();
        until("complaint", () -> store.count("user_complaints", r -> r.optInt("owner_id") == 1 && r.optInt("user_id") == 6) == 1);

        menu(root, R.id.openRules);
        WebView page = fm.findFragmentByTag("page").getView().findViewById(R.id.html);
        String rules = store.pages().getJSONObject("rules").getString("ru");
        // The rules page is checked through the WebView shadow's last loadDataWithBaseURL call,
        // which must contain the Russian rules text from the store.
        until("rules", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null && shadowOf(page).getLastLoadDataWithBaseURL().data.contains(rules));
        ((DialogFragment) fm.findFragmentByTag("page")).dismiss();

        menu(root, R.id.removeChat);
        confirm(fm);
        // Removing the chat closes the chat dialog. Every row from user 6 to user 1 must then
        // carry hidden_1.
        until("chat removed", () -> activity.getSupportFragmentManager().findFragmentByTag("chat") == null);
        assertEquals(0, store.count("messages", m -> m.optInt("owner_id") == 6 && m.optInt("user_id") == 1
                && m.optInt("hidden_1") != 1));
    }

    /**
     * Depth-first search that tests the view itself before its children and returns the first view
     * of the given type. It returns null when the tree has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
