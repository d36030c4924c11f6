/*
 * Shows a full-screen dialog for picking a gift from a server-provided list and sending it to the
 * user whose id came in the arguments. The gifts are JSON objects in a JsonRecyclerAdapter. Each
 * object's "checked" flag drives its row's checked state, and mGiftId holds the chosen id. Sending
 * posts the gift, the text and a privacy flag. A response with "error" set opens a confirm dialog,
 * whose onConfirm opens BuyMonetsDialogFragment. Success dismisses this dialog and shows an
 * information alert on the activity.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.adapter.JsonRecyclerAdapter;
import com.lanvaria.vznakomstve.fragment.Dialog.AlertDialogFragment;
import com.lanvaria.vznakomstve.fragment.Dialog.ConfirmDialogFragment;
import com.lanvaria.vznakomstve.holder.SelectGiftViewHolder;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.lanvaria.vznakomstve.utils.input.TextInput;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendGiftDialogFragment extends DialogFragment implements ConfirmDialogFragment.Listener {
    private CheckBox mPrivateGift;
    private TextInput mText;
    /**
     * 0 means no gift is chosen; the send button refuses to send in that state.
     */
    private int mGiftId = 0;
    private JsonRecyclerAdapter mAdapter;
    /**
     * Read from the "userId" argument in onCreate; it stays 0 if no arguments were set.
     */
    private int mUserId;

    public SendGiftDialogFragment() {
        // Required empty public constructor
    }

    /**
     * The user id is stored in the arguments bundle, so onCreate can read it again when the
     * fragment is recreated.
     */
    public static SendGiftDialogFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        SendGiftDialogFragment fragment = new SendGiftDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTheme() {
        return R.style.MyTheme_App_NoActionBar_Anim;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);

        if (getArguments() != null) {
            mUserId = getArguments().getInt("userId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_send_gift, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_send_gift);
        toolbar.setNavigationOnClickListener(v -> {
            try { dismiss(); } catch (Exception ex) { ex.printStackTrace(); }
        });

        // The adapter starts empty; gifts are added once the gift data request returns.
        mAdapter = new JsonRecyclerAdapter(new JSONArray()) {
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new SelectGiftViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_select_gift, parent, false));
            }

            @Override
            protected void bind(RecyclerView.ViewHolder holder, JSONObject item) {
                SelectGiftViewHolder giftHolder = (SelectGiftViewHolder)holder;
                // The image address comes from Settings.asset with "%s" replaced by the gift id;
                // for example, id 12 fills the pattern to "/gifts/12.png".
                BindHelper.image(giftHolder.mImage, Settings.asset("/gifts/%s.png").replace("%s", item.optString("id")), getContext());
                giftHolder.mTitle.setText(item.optString("title"));
                // The row's checked state follows the JSON flag, so rebinding after
                // notifyDataSetChanged shows the current selection.
                giftHolder.mTitle.setChecked(item.optBoolean("checked"));
                // Tapping either the title or the whole row selects the gift.
                giftHolder.mTitle.setOnClickListener(v -> onSelect(item));
                giftHolder.itemView.setOnClickListener(v -> onSelect(item));
            }
        };

        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setAdapter(mAdapter);

        // The first gift is preselected, so sending works without a tap.
        NetHelper.getUserApi().getGiftsData().enqueue( new RetryCallback<>(getActivity(), response -> {
            JSONArray items = response.getJSONArray("items");
            JSONObject gift = items.getJSONObject(0);
            selectGift(gift);
            mAdapter.addItems(response, "items");
        }));

        mText = new TextInput(getActivity(), view.findViewById(R.id.text));
        mPrivateGift = view.findViewById(R.id.privateGift);
        view.findViewById(R.id.sendButton).setOnClickListener(v -> {
            // Blocks sending until a gift id is set.
            if (mGiftId == 0) {
                Helper.toast(R.string.please_select_gift);
                return;
            }
            final ProgressDialog progressDialog = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_loading));
            // The private checkbox is sent as 1 when checked and 0 otherwise.
            NetHelper.getUserApi().sendGift(mUserId, mGiftId, mText.getValue().toString(), mPrivateGift.isChecked() ? 1 : 0).enqueue(new RetryCallback<>(getActivity(), response -> {
                try { progressDialog.dismiss(); } catch (Exception ex) { ex.printStackTrace(); }

                // On an error response the dialog stays open and shows the confirm_buy_monets
                // prompt, which leads to onConfirm.
                if (response.optBoolean("error")) {
                    try { ConfirmDialogFragment.newInstance(ctx().getString(R.string.confirm_buy_monets)).showNow(getChildFragmentManager(), "confirm"); } catch (Exception ex) { ex.printStackTrace(); }
                    return;
                }

                // The alert goes to the activity's fragment manager because this dialog and its
                // child manager are being dismissed.
                try {
                    dismiss();
                    AlertDialogFragment.newInstance(ctx().getString(R.string.toast_gift_sended), ctx().getString(R.string.alert_title_information)).showNow(getActivity().getSupportFragmentManager(), "alert");
                } catch (Exception ex) { ex.printStackTrace(); }
                // The send-gift event is recorded on the success path even if dismissing or
                // showing the alert threw.
                Helper.doEvent(getActivity(), "send-gift");
            }));
        });
    }

    /**
     * Any confirmation opens the purchase dialog; object and type are not used.
     */
    @Override
    public void onConfirm(JSONObject object, String type) {
        try {
            BuyMonetsDialogFragment.newInstance().showNow(getChildFragmentManager(), "dialog");
        } catch (Exception ex) {
            Helper.logException(ex, true);
        }
    }

    /**
     * Clears "checked" on every item and then sets it on the tapped one, keeping a single
     * selection, before redrawing the whole list.
     */
    private void onSelect(JSONObject item) {
        try {
            for (int i = 0; i < mAdapter.getItems().size(); i++) {
                mAdapter.getItems().get(i).put("checked", false);
            }
            selectGift(item);
            mAdapter.notifyDataSetChanged();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * optInt yields 0 when "id" is missing, which leaves sending blocked.
     */
    private void selectGift(JSONObject gift) throws JSONException {
        mGiftId = gift.optInt("id");
        gift.put("checked", true);
    }

    /**
     * Falls back to the application context when detached, so late callbacks can still load
     * strings.
     */
    private Context ctx() {
        if (getContext() != null) {
            return getContext();
        }
        return App.getContext();
    }
}
