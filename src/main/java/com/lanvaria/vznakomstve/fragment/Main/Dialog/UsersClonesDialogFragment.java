/*
 * Lists the accounts that the server matches to one user by IP, by agent, or by both. Toolbar menu
 * items switch each criterion, and every switch reloads the adapter. The adapter's loader makes
 * one request, or it clears the list when both criteria are off. Each row shows the matched user
 * and offers last messages plus a ban or unban button. The button stores the row position in its
 * item and asks for confirmation. onConfirm then runs the action and flips the cached user's
 * "active" flag, so the rows rebind with the other button.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.content.Context;
import android.os.Bundle;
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
import com.lanvaria.vznakomstve.adapter.RecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.fragment.Dialog.ConfirmDialogFragment;
import com.lanvaria.vznakomstve.holder.UserClonesViewHolder;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersClonesDialogFragment extends DialogFragment implements ConfirmDialogFragment.Listener {
    private int mUserId;
    /**
     * Both criteria are 1/0 ints sent as they are to the server; both start at 1, so the first
     * load uses IP and agent together.
     */
    private int mBaseByIp = 1;
    private int mBaseByAgent = 1;
    private RecyclerLoaderAdapter mAdapter;
    private RecyclerView mRecyclerView;

    public static UsersClonesDialogFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        UsersClonesDialogFragment fragment = new UsersClonesDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);
        if (getArguments() != null) {
            mUserId = getArguments().getInt("userId");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_recycler_linear, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_user_clones);
        toolbar.setNavigationOnClickListener(v -> {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        toolbar.inflateMenu(R.menu.fragment_options_user_clones);
        toolbar.setOnMenuItemClickListener(item -> {
            // The checked state is flipped by hand first, and the new state sets the flag; for
            // example, unchecking the IP item sets mBaseByIp to 0 and the reload matches by agent
            // only.
            item.setChecked(!item.isChecked());
            switch (item.getItemId()) {
                case R.id.basedOnIp:
                    mBaseByIp = item.isChecked() ? 1 : 0;
                    break;
                case R.id.basedOnAgent:
                    mBaseByAgent = item.isChecked() ? 1 : 0;
                    break;
            }
            // mAdapter is assigned further down in onViewCreated, before any menu click can
            // arrive.
            mAdapter.reload();
            return true;
        });

        //Загрузчик
        mAdapter = new RecyclerLoaderAdapter(view.findViewById(R.id.swipeRefresh), adapter -> {
            // With both criteria at 0 nothing is requested and the list is emptied.
            if (mBaseByAgent == 1 || mBaseByIp == 1) {
                NetHelper.getUserApi().getUserClones(mUserId, mBaseByAgent, mBaseByIp)
                        .enqueue(new RecyclerRetryCallback(getActivity(), adapter, response -> {
                            // Everything comes in one response, so loading is marked finished
                            // right after the rows are added.
                            adapter.addItems(response, "items", "usersItems", "user_id", "user");
                            adapter.setFinish(true);
                        }));
            } else {
                adapter.clear();
            }
        }) {
            @NonNull
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new UserClonesViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_user_clones, parent, false));
            }

            @Override
            protected void bind(RecyclerView.ViewHolder holder, final JSONObject item) {
                final UserClonesViewHolder clonesHolder = (UserClonesViewHolder) holder;
                final JSONObject user = item.optJSONObject("user");
                // A JSON null email reads as the string "null" through optString, and so does a
                // missing user here; both display the info_none text.
                final String email = user != null ? user.optString("email") : "null";

                // A row without its user is bound as an unknown user.
                BindHelper.userData(getActivity(), clonesHolder, user != null ? user : new JSONObject());
                BindHelper.datetime(clonesHolder.mDatetime, item.optString("datetime"), ctx().getString(R.string.datetime));
                clonesHolder.mEmail.setText(email.equals("null") ? getResources().getString(R.string.info_none) : email);
                clonesHolder.mIp.setText(Helper.merge(item.optString("ip"), item.optString("country")));
                clonesHolder.mAgent.setText(item.optString("agent"));
                // The spinner is hidden on every bind, so the refresh after a ban or unban also
                // clears the spinner that onConfirm showed.
                clonesHolder.mProgress.setVisibility(View.GONE);

                // Opens the row user's last messages as a child dialog; any failure is logged
                // rather than thrown.
                clonesHolder.mShowLastMessagesButton.setOnClickListener(v -> {
                    try {
                        LastMessagesDialogFragment.newInstance(user.optInt("id"))
                                .showNow(getChildFragmentManager(), "dialog");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                });

                // Only an active user (active == 1) gets the ban button; inactive or missing users
                // get unban.
                if (user != null && user.optInt("active") == 1) {
                    clonesHolder.mUnbanUserButton.setVisibility(View.GONE);
                    clonesHolder.mBanUserButton.setVisibility(View.VISIBLE);
                    clonesHolder.mBanUserButton.setOnClickListener(v -> {
                        try {
                            // The position is written into the adapter's own item, so onConfirm
                            // can find both the holder and the stored row later.
                            item.put("position", clonesHolder.getAdapterPosition());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // onConfirm reads "position" and "user_id" from the confirmed data, so the
                        // whole item is passed on.
                        if (getActivity() != null)
                            ActionHelper.banUserConfirm(getActivity(), getChildFragmentManager(), item);
                    });
                } else {
                    clonesHolder.mBanUserButton.setVisibility(View.GONE);
                    clonesHolder.mUnbanUserButton.setVisibility(View.VISIBLE);
                    clonesHolder.mUnbanUserButton.setOnClickListener(v -> {
                        try {
                            item.put("position", clonesHolder.getAdapterPosition());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (getActivity() != null)
                            ActionHelper.unbanUserConfirm(getActivity(), getChildFragmentManager(), item);
                    });
                }


            }
        };

        mRecyclerView = view.findViewById(R.id.recycler);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onConfirm(JSONObject data, String tag) {
        // The holder is null when the row is off screen; the spinner is then skipped, but the
        // action and data update still run.
        UserClonesViewHolder holder = ((UserClonesViewHolder) mRecyclerView.findViewHolderForAdapterPosition(data.optInt("position")));
        switch (tag) {
            case "ban-user":
                if (holder != null) holder.mProgress.setVisibility(View.VISIBLE);
                ActionHelper.banUserAction(getActivity(), data.optInt("user_id"), () -> {
                    try {
                        // On success the cached user's flag is flipped and the full refresh
                        // rebinds the row, which swaps ban and unban via the check in bind.
                        mAdapter.getItems().get(data.optInt("position"))
                                .getJSONObject("user").put("active", 0);
                        mAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
                break;
            case "unban-user":
                if (holder != null) holder.mProgress.setVisibility(View.VISIBLE);
                ActionHelper.unbanUserAction(getActivity(), data.optInt("user_id"), () -> {
                    try {
                        mAdapter.getItems().get(data.optInt("position"))
                                .getJSONObject("user").put("active", 1);
                        mAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
                break;
        }
    }

    @Override
    public int getTheme() {
        return R.style.MyTheme_App_NoActionBar_Anim;
    }

    /**
     * Application context fallback keeps the datetime format lookup in bind working when the
     * fragment is detached.
     */
    private Context ctx() {
        return getContext() != null ? getContext() : App.getContext();
    }

}
