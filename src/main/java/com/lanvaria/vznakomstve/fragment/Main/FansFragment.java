/*
 * Lists the user's fans in a paged grid, where hidden fans can be opened for a price in monets.
 * Opening runs in order. The open button shows a confirm dialog carrying the row's item, and
 * onConfirm with open-fan calls the server. An error flag in the answer brings a second confirm,
 * whose buy-monets action opens the purchase dialog. On success, the stored item and the visible
 * row both switch to the opened user.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.adapter.RecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.fragment.Dialog.ConfirmDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.BuyMonetsDialogFragment;
import com.lanvaria.vznakomstve.holder.FansViewHolder;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FansFragment extends AbstractDrawerFragment implements ConfirmDialogFragment.Listener
{
    /**
     * Kept so onConfirm can reach the adapter and the holder of the row being opened.
     */
    private RecyclerView mRecycler;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_recycler_grid, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mySupportActionBar(R.string.title_fans);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mRecycler = view.findViewById(R.id.recycler);

        mRecycler.setAdapter(new RecyclerLoaderAdapter(view.findViewById(R.id.swipeRefresh), adapter -> {
            // Each time the adapter asks for more, the total item count is passed: 0 on the first
            // call, 20 once twenty rows are loaded.
            NetHelper.getUserApi().getFans(adapter.getTotalItemCount())
                    .enqueue(new RecyclerRetryCallback(getActivity(), adapter, object -> adapter.addItems(object, "items", "usersItems", "owner_id", "user")));
        }) {

            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent)
            {
                return new FansViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_fans, parent, false));
            }

            @Override
            protected void bind(RecyclerView.ViewHolder holder, JSONObject item)
            {
                FansViewHolder viewHolder = (FansViewHolder) holder;

                try {
                    // owner_id 0 means the fan is still hidden and has to be opened
                    if (item.getInt("owner_id") == 0) {
                        // Hidden rows show a fixed placeholder avatar and the open button instead
                        // of user data.
                        viewHolder.mHidden.setVisibility(View.VISIBLE);
                        viewHolder.mOpened.setVisibility(View.GONE);

                        BindHelper.image(viewHolder.mHiddenAvatar, "https://media.example/proxy/storage.example/big.png", getContext());

                        viewHolder.mOpenButton.setOnClickListener(view -> {
                            try {
                                // Settings.PRICE_OPEN_FAN both picks the plural form and is the
                                // number shown. The item is passed as the dialog data and comes
                                // back in onConfirm.
                                ConfirmDialogFragment.newInstance(Html.fromHtml(ctx().getString(R.string.confirm_open_fun, ctx().getResources().getQuantityString(R.plurals.monets, Settings.PRICE_OPEN_FAN, Settings.PRICE_OPEN_FAN))), "open-fan", item)
                                        .showNow(getChildFragmentManager(), "confirm");
                            } catch (Exception e) {
                                Helper.logException(e, true);
                            }
                        });
                    } else {
                        viewHolder.mHidden.setVisibility(View.GONE);
                        viewHolder.mOpened.setVisibility(View.VISIBLE);

                        // Opened rows read the nested user object; if it is missing, getJSONObject
                        // throws and the trace is only printed.
                        BindHelper.userData(getActivity(), viewHolder, item.getJSONObject("user"));
                        BindHelper.datetime(viewHolder.mDatetime, item.optString("datetime"), ctx().getString(R.string.datetime));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onConfirm(JSONObject data, String action)
    {
        switch (action) {
            case "open-fan": {
                // The fan is opened by the item's id, and the answer decides between asking to buy
                // monets and showing the user.
                NetHelper.getUserApi().openFan(data.optInt("id"))
                        .enqueue(new RetryCallback<JSONObject>(getActivity(), object -> {
                            try {
                                // An error flag leads to a second confirm whose action,
                                // buy-monets, comes back to this method.
                                if (object.optBoolean("error", false)) {
                                    try {
                                        ConfirmDialogFragment.newInstance(ctx().getString(R.string.confirm_buy_monets), "buy-monets")
                                                .showNow(getChildFragmentManager(), "confirm");
                                    } catch (Exception e) {
                                        Helper.logException(e, true);
                                    }
                                } else {
                                    // The row is found by its id when the answer arrives, and the
                                    // stored item is replaced by the opened one so the row stays
                                    // open when it is bound again. owner_id becomes non-zero, which
                                    // switches bind to the opened branch. The holder is the one that
                                    // shows the row now; it is null when the row is off screen, and
                                    // then the bind below throws and is only logged.
                                    data.put("user", object.getJSONObject("user"));
                                    data.put("owner_id", object.getJSONObject("user").getInt("id"));
                                    RecyclerLoaderAdapter adapter = (RecyclerLoaderAdapter) mRecycler.getAdapter();
                                    int position = adapter.indexOf("id", data.optLong("id"));
                                    adapter.getItems().set(position, data);
                                    FansViewHolder holder = (FansViewHolder) mRecycler.findViewHolderForAdapterPosition(position);

                                    BindHelper.userData(getActivity(), holder, data.getJSONObject("user"));
                                    BindHelper.datetime(holder.mDatetime, data.optString("datetime"), ctx().getString(R.string.datetime));

                                    holder.mHidden.setVisibility(View.GONE);
                                    holder.mOpened.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }));

                break;
            }
            case "buy-monets": {
                try {
                    // Opens the purchase dialog once the user agrees to buy monets.
                    BuyMonetsDialogFragment.newInstance().showNow(getChildFragmentManager(), "dialog");
                } catch (Exception e) {
                    Helper.logException(e, true);
                }

                break;
            }
        }
    }


    /**
     * Returns the application context when the fragment is no longer attached, since the network
     * answer may arrive after that.
     */
    private Context ctx()
    {
        if (getContext() != null) {
            return getContext();
        }

        return App.getContext();
    }
}
