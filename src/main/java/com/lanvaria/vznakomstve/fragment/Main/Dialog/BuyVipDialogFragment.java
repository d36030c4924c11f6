/*
 * Loads VIP offers from the server, lists them in a full-screen dialog and buys one for in-app
 * currency after the user confirms. The response object is turned into an array, with each key
 * stored in its entry as "offer", and shown through a JsonRecyclerAdapter; tapping a row opens a
 * child ConfirmDialogFragment tagged "buy-vip" that carries the row's item. onConfirm handles that
 * tag by sending the purchase request. A response with "error" opens a second confirmation tagged
 * "buy-monets" that leads to BuyMonetsDialogFragment; otherwise the new vip_end is saved to the
 * stored user data and a success alert is shown, and onAlert then closes this dialog.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.adapter.JsonRecyclerAdapter;
import com.lanvaria.vznakomstve.fragment.Dialog.AlertDialogFragment;
import com.lanvaria.vznakomstve.fragment.Dialog.ConfirmDialogFragment;
import com.lanvaria.vznakomstve.holder.BuyVipViewHolder;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyVipDialogFragment extends DialogFragment implements ConfirmDialogFragment.Listener,
        AlertDialogFragment.Listener{

    // Adapter
    private JsonRecyclerAdapter mAdapter;

    // New instance
    public static BuyVipDialogFragment newInstance(){
        return new BuyVipDialogFragment();
    }

    // On create
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);
    }

    // Create view
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_buy_vip, container, false);
    }

    // On view created
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_buy_vip);
        toolbar.setNavigationOnClickListener(v -> {
            try {
                dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
        });

        // Vip adapter
        mAdapter = new JsonRecyclerAdapter(new JSONArray()) {
            @NonNull
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(@NonNull ViewGroup parent) {
                return new BuyVipViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_buy_vip, parent, false));
            }

            @Override
            protected void bind(RecyclerView.ViewHolder holder, JSONObject item) {
                BuyVipViewHolder buyVipViewHolder = (BuyVipViewHolder) holder;

                // Title, price and description
                buyVipViewHolder.mTitle.setText(item.optJSONObject("text").optString("title"));
                // The price row shows the top-level "price" of the offer.
                buyVipViewHolder.mPrice.setText(item.optString("price"));
                // The description row shows the "price" string inside the "text" object, not the
                // top-level price used above.
                buyVipViewHolder.mDescription.setText(item.optJSONObject("text").optString("price"));

                // Click on item -> show confirm dialog
                buyVipViewHolder.itemView.setOnClickListener(v -> {
                    try {
                        // The HTML message gets the offer title and a plural of monets chosen and
                        // filled by the integer price, e.g. a price of 5 picks the plural form for
                        // 5 and inserts 5; the item itself is passed as data so onConfirm receives
                        // its offer key and title.
                        ConfirmDialogFragment.newInstance(Html.fromHtml(ctx()
                                .getString(R.string.confirm_buy_vip,
                                item.optJSONObject("text").optString("title"),
                                ctx().getResources().getQuantityString(R.plurals.monets,
                                        item.optInt("price"), item.optInt("price")))),
                                "buy-vip", item).showNow(getChildFragmentManager(), "confirm");
                    }catch (Exception e){
                        // Any exception from showing the dialog is passed to Helper.logException.
                        Helper.logException(e, true);
                    }
                });
            }
        };
        ((RecyclerView) view.findViewById(R.id.recycler)).setAdapter(mAdapter);

        // Load offers
        NetHelper.getUserApi().getVipOffers().enqueue(new RetryCallback<>(getActivity(), json -> {
            // The server answers with an object keyed by offer id; rows follow the order of
            // json.keys().
            JSONArray array = new JSONArray();
            Iterator<String> i = json.keys();
            while (i.hasNext()){
                String key = i.next();
                JSONObject object = json.optJSONObject(key);
                // The key is written into the response object itself, so onConfirm can send it
                // back as the offer to buy.
                object.put("offer", key);
                array.put(object);
            }

            // Add array, hide progress
            mAdapter.addItems(array);
            // The progress bar is hidden only after the offers are added to the adapter.
            view.findViewById(R.id.progress).setVisibility(View.GONE);
        }));
    }

    // Event from confirm dialogs -> buy vip or show buy monets
    @Override
    public void onConfirm(JSONObject data, String tag) {
        // The tag tells apart the two confirmation dialogs this fragment opens.
        switch (tag) {
            case "buy-vip":
                // Show loading
                ProgressDialog dialog = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_loading));

                // Buy vip
                NetHelper.getUserApi().buyVip(data.optString("offer")).enqueue(new RetryCallback<>(getActivity(), json -> {
                    try {
                        // The progress dialog is closed before the response is checked, whether or
                        // not it holds an error.
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Any response with an "error" key, whatever its content, leads to the offer
                    // to buy monets.
                    if (json.has("error")) {
                        // Show confirm buy monets
                        try {
                            ConfirmDialogFragment.newInstance(ctx().getString(R.string.confirm_buy_monets),
                                    "buy-monets").showNow(getChildFragmentManager(), "confirm");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Update my user data
                        try {
                            // If saving the new end date fails, the method returns and no success
                            // alert is shown.
                            Settings.getUserData().put("vip_end", json.optString("datetime"));
                            Settings.save();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }

                        // If everything ok the show success message
                        try {
                            // The success text is HTML built from the offer title and the returned
                            // datetime, formatted with the R.string.datetime pattern.
                            AlertDialogFragment.newInstance(Html.fromHtml(ctx()
                                    .getString(R.string.success_buy_vip,
                                            data.optJSONObject("text").optString("title"),
                                            Helper.datetime(json.optString("datetime"),
                                                    ctx().getString(R.string.datetime))))).showNow(getChildFragmentManager(), "alert");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));
                break;
            case "buy-monets":
                // Show buy monets
                try {
                    // BuyMonetsDialogFragment is shown as a child of this dialog, on top of it.
                    BuyMonetsDialogFragment.newInstance().showNow(getChildFragmentManager(), "dialog");
                }catch (Exception e){
                    Helper.logException(e, true);
                }
                break;
        }
    }

    // Second message dialog -> close this dialog
    @Override
    public void onAlert(String tag) {
        // Whatever the tag, the alert closes this dialog, and the only alert this fragment shows
        // is the success message.
        try {
            dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the application context when the fragment has no context, so string lookups
     * still work in late callbacks.
     */
    private Context ctx(){
        return getContext() != null ? getContext() : App.getContext();
    }

    /**
     * DialogFragment builds its dialog with the theme returned here.
     */
    @Override
    public int getTheme(){
        return R.style.MyTheme_App_NoActionBar_Anim;
    }
}
