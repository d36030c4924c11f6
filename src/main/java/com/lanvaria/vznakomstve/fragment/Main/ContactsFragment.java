/*
 * Lists the user's chat contacts in a paged list, keeps them current from app events, and removes
 * a chat after confirmation. Pages load from the user API at the adapter's item count, and their
 * user objects are collected into mContactsUsersItems, which the "message" event later reuses to
 * rebuild the whole list. A click opens the chat dialog for the row's user, a long press asks
 * ConfirmDialogFragment, and onConfirm sends the removal and drops the row. The event receiver is
 * registered in onViewCreated and released in onDestroyView.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.adapter.RecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.fragment.Dialog.ConfirmDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ChatFilterDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.MessagesDialogFragment;
import com.lanvaria.vznakomstve.holder.ContactsViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsFragment extends AbstractDrawerFragment implements ConfirmDialogFragment.Listener
{
    /**
     * Receiver returned by Helper.onEvent; kept so onDestroyView can unregister it.
     */
    private BroadcastReceiver mEvent;
    private RecyclerLoaderAdapter mAdapter;

    private RecyclerView mRecycler;
    /**
     * Maps a user id to a JSON array holding that user, merged from every loaded page and from new
     * senders; this class only adds to it, so it persists across reloads.
     */
    private final JSONObject mContactsUsersItems = new JSONObject();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_contacts,
                container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mySupportActionBar(R.string.title_contacts);
        // Without this the toolbar never calls onCreateOptionsMenu and the filter item does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_options_contacts, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the filter item is handled here; other items go to the superclass.
        if (item.getItemId() == R.id.openFilter) {
            filter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void filter()
    {
        try {
            ChatFilterDialogFragment.newInstance().showNow(
                    getChildFragmentManager(), "filter");
        } catch (Exception e) {
            Helper.logException(e, true);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new RecyclerLoaderAdapter(view.findViewById(R.id.swipeRefresh),
                (AbstractJsonRecyclerLoaderAdapter adapter) ->
        {
            // The offset equals the rows already held, so each page continues after the last one.
            int offset = adapter.getTotalItemCount();
            NetHelper.getUserApi().getContacts(offset)
                    .enqueue(new RecyclerRetryCallback(getActivity(), adapter,
                            (JSONObject object) ->
                    {
                        adapter.addItems(object, "contactsItems",
                                "contactsUsersItems", "user_id", "user");

                        // Remember loaded users so incoming messages can rebuild the list
                        JSONObject users = object.optJSONObject("contactsUsersItems");
                        if (users != null)
                        {
                            Iterator<String> iterator = users.keys();
                            while (iterator.hasNext())
                            {
                                String key = iterator.next();
                                // put replaces an id that is already present, so a user seen on
                                // several pages keeps one entry.
                                mContactsUsersItems.put(key, users.getJSONArray(key));
                            }
                        }
                    }));
        })
        {
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent)
            {
                return new ContactsViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_contacts, parent, false));
            }

            protected void bind(RecyclerView.ViewHolder holder, JSONObject object)
            {
                ContactsViewHolder h = (ContactsViewHolder) holder;
                try
                {
                    BindHelper.userData(getActivity(), h,
                            object.getJSONObject("user"), false);

                    // The badge shows only for a positive count; a row with no "unread_count"
                    // throws and falls into the catch below.
                    if (object.getInt("unread_count") > 0)
                    {
                        h.mUnreadCount.setText(object.getString("unread_count"));
                        h.mUnreadCount.setVisibility(View.VISIBLE);
                    }
                    else {
                        h.mUnreadCount.setVisibility(View.GONE);
                    }

                    h.itemView.setOnLongClickListener(v ->
                    {
                        try {
                            // The whole row object travels with the dialog under the tag
                            // "remove-chat" and comes back to onConfirm.
                            ConfirmDialogFragment.newInstance(ctx().getString(R.string.confirm_remove_chat),
                                    "remove-chat", object).showNow(getChildFragmentManager(), "confirm");
                        } catch (Exception e) { e.printStackTrace(); }
                        // The long press is consumed, so the click that ends it opens no chat.
                        return true;
                    });

                    h.itemView.setOnClickListener(v ->
                    {
                        if (getActivity() != null)
                        {
                            // The chat is shown on the activity's fragment manager first; if that
                            // throws, it is retried on this fragment's child manager, and a second
                            // failure is only logged.
                            try {
                                MessagesDialogFragment.newInstance(object.optJSONObject("user")).showNow(
                                        getActivity().getSupportFragmentManager(), "chat");
                            }
                            catch (Exception e1) {
                                try {
                                    MessagesDialogFragment.newInstance(object.optJSONObject("user")).showNow(
                                            getChildFragmentManager(), "chat");
                                }
                                catch (Exception e2) { e2.printStackTrace(); }
                            }
                        }
                    });
                }
                catch (JSONException e) { e.printStackTrace(); }
            }
        };

        mRecycler = view.findViewById(R.id.recycler);
        mRecycler.setAdapter(mAdapter);

        mEvent = Helper.onEvent(getActivity(), (name, json) ->
        {
        switch (name)
        {
            case "read-messages":
                // Example: an event with user_id 7 sets the unread count of the first row whose
                // user_id is 7 to 0, and the rebind after notifyDataSetChanged hides its badge.
                for (JSONObject contact: mAdapter.getItems())
                {
                    if (contact != null && json != null)
                    {
                        if (contact.optInt("user_id") == json.optInt("user_id"))
                        {
                            contact.put("unread_count", 0);
                            break;
                        }
                    }
                }
                // Runs even when no row matched, which rebinds every visible row.
                mAdapter.notifyDataSetChanged();
                break;
            case "message":
                // Only a message carrying a full "contactsItems" list updates the screen; other
                // messages are ignored here.
                if (json.has("contactsItems"))
                {
                    JSONObject user = json.getJSONObject("user");
                    // An unknown sender is stored as a one-element array, the same shape the pages
                    // provide, so addItems can find its user object.
                    if (!mContactsUsersItems.has(user.getString("id")))
                    {
                        JSONArray users = new JSONArray();
                        mContactsUsersItems.put(user.getString("id"), users.put(user));
                    }

                    // The accumulated map is written into the event payload itself. The list is
                    // then cleared and refilled from the payload's rows, so the event's order
                    // replaces the loaded pages.
                    json.put("contactsUsersItems", mContactsUsersItems);
                    mAdapter.clear();
                    mAdapter.addItems(json, "contactsItems",
                            "contactsUsersItems", "user_id", "user");
                }
                break;
            case "reload-contacts":
                mAdapter.reload();
                break;
        }});
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so a destroyed view's adapter no longer
        // receives events.
        Helper.unEvent(getActivity(), mEvent);
    }

    @Override
    public void onConfirm(JSONObject object, String tag)
    {
        switch(tag)
        {
            case "remove-chat":
            // The confirmation is skipped when the fragment has no activity, since the progress
            // dialog and the callback need one.
            if (getActivity() != null)
            {
                ProgressDialog progress = Helper.showProgressDialog(getActivity(),
                        ctx().getString(R.string.progress_deleting));
                // optInt gives 0 when "user_id" is missing.
                int chatId = object.optInt("user_id");

                NetHelper.getUserApi().removeChat(chatId)
                        .enqueue(new RetryCallback<>(getActivity(), (JSONArray response) ->
                        {
                            try {
                                progress.dismiss();
                                Helper.toast(R.string.toast_chat_deleted);
                                // The row is found by the chat's user id, as rows may have moved
                                // since the long press.
                                mAdapter.remove(mAdapter.indexOf("user_id", chatId));
                            } catch (Exception e) { e.printStackTrace(); }
                        }));
            }
            break;
        }
    }

    /**
     * The application context stands in when the fragment is detached, since strings are also read
     * from click handlers and onConfirm.
     */
    private Context ctx()
    {
        return getContext() != null ? getContext() : App.getContext();
    }
}
