/*
 * Static helpers shared by the chat tests. post plays another user's client: a form POST over HTTP
 * to the stub server. lastPushed and deliver read the events the server queued for a user and feed
 * the newest one to the app through Helper.doEvent. The view helpers open a chat from the contacts
 * drawer, read its adapter and rows, tap toolbar items and press "yes" in a confirm dialog. Most
 * of them wait through StubServerRule.until, so the caller sees the state after pending work has
 * run.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.MessagesDialogFragment;
import com.lanvaria.vznakomstve.holder.MessagesViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.helper.Helper;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import stubserver.Store;
import stubserver.StubServer;

/** Helpers of the chat tests: another user's client, push delivery, confirm dialogs. */
public final class ChatSupport {

    private ChatSupport() {
    }

    /** What another user's app sends: a form POST to the server with that user's token. */
    public static JSONObject post(StubServer server, String token, String route, String... keyValues) throws Exception {
        // keyValues alternate key and value. Only values are URL-encoded, so ("a","1","b","x y")
        // gives "a=1&b=x+y". An odd count throws ArrayIndexOutOfBoundsException when it reaches
        // the last key.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        // For the route "user/addMessage" this opens baseUrl + "api/user/addMessage".
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/" + route).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The X-Token header tells the server which user is posting.
        c.setRequestProperty("X-Token", token);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // With the "\\A" delimiter, next() returns the whole body as one token. The body must
        // parse as a JSON object, and HttpURLConnection throws here on an error status.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** The newest event of that name the server queued for the user. */
    public static JSONObject lastPushed(Store store, int userId, String raw) {
        List<JSONObject> events = store.pushed(userId);
        // Walks backwards, so the newest matching event wins. The result is its "data" object,
        // which optJSONObject returns as null if absent. If nothing matches, the AssertionError
        // lists every queued event.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (raw.equals(events.get(i).optString("raw"))) {
                return events.get(i).optJSONObject("data");
            }
        }
        throw new AssertionError("no " + raw + " pushed to " + userId + ": " + events);
    }

    /** Hands the user's newest event of that name to the app, as NotificationService does. */
    public static JSONObject deliver(Activity activity, Store store, int userId, String raw) {
        JSONObject data = lastPushed(store, userId, raw);
        Helper.doEvent(activity, raw, data);
        // The condition is always true, so this call serves only to let until run whatever work it
        // processes before its check.
        StubServerRule.until(raw + " delivered", () -> true);
        return data;
    }

    /** Opens the drawer's contacts, taps the row of that user and waits for the chat's history. */
    public static MessagesDialogFragment openChat(MainActivity activity, String name) {
        StubServerRule.openDrawerItem(activity, R.id.navContacts);
        RecyclerView contacts = activity.getSupportFragmentManager().findFragmentById(R.id.fragment)
                .getView().findViewById(R.id.recycler);
        // row searches only attached children, so the contact must be laid out in the list.
        StubServerRule.until("contact " + name, () -> row(contacts, name) != null);
        row(contacts, name).performClick();
        StubServerRule.until("chat", () -> activity.getSupportFragmentManager().findFragmentByTag("chat") != null);
        MessagesDialogFragment chat = (MessagesDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("chat");
        // Waits for at least one history row and no load in flight. A chat with empty history
        // never meets this.
        StubServerRule.until("history", () -> adapter(chat).getTotalItemCount() > 0 && !adapter(chat).isLoading());
        return chat;
    }

    /**
     * Returns the first attached child that shows a text equal to name, or null if none does.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StubServerRule.visibleTexts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Throws ClassCastException if the chat's list uses another adapter type.
     */
    public static AbstractJsonRecyclerLoaderAdapter adapter(MessagesDialogFragment chat) {
        return (AbstractJsonRecyclerLoaderAdapter) ((RecyclerView) chat.getView().findViewById(R.id.recycler)).getAdapter();
    }

    /** The chat's message row at that position (0 = newest). */
    public static MessagesViewHolder message(MessagesDialogFragment chat, int position) {
        RecyclerView list = chat.getView().findViewById(R.id.recycler);
        return (MessagesViewHolder) StubServerRule.shown(list, position);
    }

    /** Taps an item of a toolbar's menu. */
    public static void menu(View root, int itemId) {
        ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        // Same always-true use of until, to let the menu action's work run.
        StubServerRule.until("menu item", () -> true);
    }

    /** Presses "yes" in the ConfirmDialogFragment shown under the tag "confirm". */
    public static void confirm(FragmentManager fm) {
        // AlertDialog.getButton returns null until the dialog has been created, so the wait also
        // requires the dialog to be showing.
        StubServerRule.until("confirm dialog", () -> fm.findFragmentByTag("confirm") != null
                && ((DialogFragment) fm.findFragmentByTag("confirm")).getDialog().isShowing());
        // The cast requires the "confirm" fragment to build an appcompat AlertDialog.
        Dialog d = ((DialogFragment) fm.findFragmentByTag("confirm")).getDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
