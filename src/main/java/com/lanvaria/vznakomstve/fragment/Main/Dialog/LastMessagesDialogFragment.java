/*
 * Lists a user's recent messages page by page for moderation and lets the moderator flag or block
 * them. The RecyclerLoaderAdapter's loader calls getLastUserMessages with mCount, a page size of
 * 100 and the adapter's current total item count as the offset, adding mOwnerId only when it is
 * positive. The toolbar menu opens a list of count values, a block confirmation, or clears the
 * owner filter. The child dialogs report back through the three listener methods here:
 * onListItemSelect changes mCount, onConfirm blocks the user, and onBlockSpam restyles or reloads
 * rows. Each reload restarts paging with the current mUserId, mOwnerId and mCount.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.adapter.RecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.fragment.Dialog.ConfirmDialogFragment;
import com.lanvaria.vznakomstve.fragment.Dialog.ListDialogFragment;
import com.lanvaria.vznakomstve.holder.LastMessagesViewHolder;
import com.lanvaria.vznakomstve.utils.KeyValueItem;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.vdurmont.emoji.EmojiParser;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LastMessagesDialogFragment extends DialogFragment implements ListDialogFragment.Listener,
		BlockSpamDialogFragment.Listener, ConfirmDialogFragment.Listener {
	/**
	 * Event tag given to ConfirmDialogFragment and matched in onConfirm to tell which confirmation
	 * came back.
	 */
	private static final String EVENT_BLOCK_USER_MESSAGES = "block-user-messages";
	private RecyclerLoaderAdapter mAdapter;
	private RecyclerView mRecyclerView;
	private int mUserId;
	/**
	 * Owner filter for the query; 0 means no filter, and the "show all" menu item resets it to 0.
	 */
	private int mOwnerId;
	/**
	 * Sent as the second argument of getLastUserMessages. It starts at 500000 and is replaced by
	 * the value picked from the settings list.
	 */
	private Integer mCount = 500000;

	public static LastMessagesDialogFragment newInstance(int userId) {
		// Owner 0 means the list starts without an owner filter.
		return newInstance(userId, 0);
	}

	public static LastMessagesDialogFragment newInstance(int userId, int ownerId) {
		Bundle args = new Bundle();
		args.putInt("userId", userId);
		args.putInt("ownerId", ownerId);
		LastMessagesDialogFragment fragment = new LastMessagesDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);

		if (getArguments() != null) {
			mUserId = getArguments().getInt("userId");
			mOwnerId = getArguments().getInt("ownerId");
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_recycler_linear, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Toolbar toolbar = view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.title_last_messages);
		toolbar.setNavigationOnClickListener(v -> {
			try {
				dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});

		toolbar.inflateMenu(R.menu.fragment_options_last_user_messages);

		toolbar.setOnMenuItemClickListener(item -> {
			int itemId = item.getItemId();
			if (itemId == R.id.settings) {
				// The options are four getListByRange results appended in this order. The chosen
				// item's value string is parsed back into mCount in onListItemSelect.
				ArrayList<KeyValueItem> list = Helper.getListByRange(25000, 100000, 25000);
				list.addAll(Helper.getListByRange(200000, 1000000, 100000));
				list.addAll(Helper.getListByRange(2000000, 10000000, 1000000));
				list.addAll(Helper.getListByRange(15000000, 30000000, 5000000));

				try {
					// The event argument is empty because onListItemSelect does not look at it.
					ListDialogFragment dialog = ListDialogFragment.newInstance(list, ctx().getString(R.string.list_title_settings), "");
					dialog.showNow(getChildFragmentManager(), "list");
				} catch (Exception e) {
					Helper.logException(e, true);
				}
			} else if (itemId == R.id.block_user_spam) {
				try {
					ConfirmDialogFragment.newInstance(getString(R.string.confirm_block_user_spam), EVENT_BLOCK_USER_MESSAGES)
							.showNow(getChildFragmentManager(), "confirm");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (itemId == R.id.show_all_messages) {
				// Clearing the owner makes the loader take the branch without an owner id, and
				// reload starts paging over.
				mOwnerId = 0;
				mAdapter.reload();
			}
			// Returning true marks every menu click as handled.
			return true;
		});

		mAdapter = new RecyclerLoaderAdapter(view.findViewById(R.id.swipeRefresh), adapter -> {
			// The loader passes the adapter's total item count as the offset, so each load asks
			// for the next 100 after the rows already loaded. Rows are read from the response's
			// "items" array.
			if (mOwnerId > 0) {
				NetHelper.getUserApi().getLastUserMessages(mUserId, mCount, 100, adapter.getTotalItemCount(), mOwnerId)
						.enqueue(new RecyclerRetryCallback(getActivity(), adapter, messages -> adapter.addItems(messages, "items")));
			} else {
				NetHelper.getUserApi().getLastUserMessages(mUserId, mCount, 100, adapter.getTotalItemCount())
						.enqueue(new RecyclerRetryCallback(getActivity(), adapter, messages -> adapter.addItems(messages, "items")));
			}
		}) {
			@Override
			public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
				return new LastMessagesViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_last_messages, parent, false));
			}

			@Override
			protected void bind(RecyclerView.ViewHolder holder, JSONObject item) {
				LastMessagesViewHolder viewHolder = (LastMessagesViewHolder) holder;

				try {
					// Type 1 rows show a photo; any other type shows text. A missing "type"
					// throws, and the row then gets no click handlers.
					if (item.getInt("type") == 1) {
						BindHelper.photo(viewHolder.mPhoto, item, "data", getContext());
						viewHolder.mPhoto.setOnClickListener(v -> {
							try {
								ChatPhotoDialogFragment.newInstance(item.optString("data")).showNow(getChildFragmentManager(), "chat-photo");
							} catch (Exception e) {
								Helper.logException(e, true);
							}
						});
						viewHolder.mPhoto.setVisibility(View.VISIBLE);
						viewHolder.mMessage.setVisibility(View.GONE);
					} else {
						String message = item.getString("message");
						// Highlight fragments matched by the moderation regex
						if (!Settings.get().getString("moder_texts_regex").isEmpty()) {
							message = highlight(message, Settings.get().getString("moder_texts_regex"));
						} else {
							// With no moderation regex, the text is still HTML-escaped so that
							// Html.fromHtml shows user markup literally. Emoji aliases are
							// converted after escaping, which they survive because they contain no
							// HTML special characters.
							message = TextUtils.htmlEncode(message);
						}
						viewHolder.mMessage.setText(Html.fromHtml(EmojiParser.parseToUnicode(message)));
						viewHolder.mMessage.setVisibility(View.VISIBLE);
						viewHolder.mPhoto.setVisibility(View.GONE);

						// Both branches set the color and strike-through because holders are
						// recycled. OR-ing the flag in, or AND-ing its complement, changes only
						// the strike-through bit and keeps the other paint flags.
						if (item.optInt("spam") == 1) {
							viewHolder.mMessage.setTextColor(getResources().getColor(R.color.colorRedText));
							viewHolder.mMessage.setPaintFlags(viewHolder.mMessage.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						} else {
							viewHolder.mMessage.setTextColor(getResources().getColor(R.color.colorDarkGrayText));
							viewHolder.mMessage.setPaintFlags(viewHolder.mMessage.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
						}
					}

					viewHolder.itemView.setOnClickListener(v -> {
						try {
							// The adapter position is passed so onBlockSpam can restyle this exact
							// row. The raw "message" is passed, not the highlighted HTML.
							BlockSpamDialogFragment.newInstance(item.optInt("owner_id"), item.optString("message"), viewHolder.getAdapterPosition())
									.showNow(getChildFragmentManager(), "dialog");
						} catch (Exception e) {
							Helper.logException(e, true);
						}
					});

					viewHolder.itemView.setOnLongClickListener(v -> {
						MainActivity activity = (MainActivity) getActivity();
						if (activity != null) {
							ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
							if (cm != null) {
								// The raw message text is copied, without highlight markup or
								// emoji conversion.
								ClipData clip = ClipData.newPlainText("", item.optString("message"));
								cm.setPrimaryClip(clip);
								Helper.toast(R.string.toast_message_copied);
							}
						}
						return true;
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		mRecyclerView = view.findViewById(R.id.recycler);
		mRecyclerView.setAdapter(mAdapter);
	}

	@Override
	public void onConfirm(JSONObject data, String event) {
		switch (event) {
			case EVENT_BLOCK_USER_MESSAGES:
				// The progress dialog is dismissed inside the success callback, after
				// blockUserSpam answers.
				ProgressDialog progress = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_loading));
				NetHelper.getUserApi().blockUserSpam(mUserId).enqueue(new RetryCallback<JSONObject>(getActivity(), json -> {
					try {
						progress.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}

					Helper.toast(json.getString("text"), Toast.LENGTH_LONG);
					// Reloading refetches the list so rows reflect the block.
					mAdapter.reload();
				}));
				break;
		}
	}

	@Override
	public void onListItemSelect(KeyValueItem item, String event) {
		// The selected value is parsed as an integer and becomes the new mCount; reload then
		// fetches from offset zero.
		mCount = Integer.valueOf(item.getValue());
		mAdapter.reload();
	}

	@Override
	public void onBlockSpam(int position, Boolean edited) {
		// A text edited before the block may match other rows, so the list is reloaded; otherwise
		// only the visible row is marked as spam.
		if (edited) {
			mAdapter.reload();
		} else {
			// findViewHolderForAdapterPosition returns null when the row is not laid out, and then
			// nothing is restyled.
			LastMessagesViewHolder holder = (LastMessagesViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
			if (holder != null) {
				holder.mMessage.setTextColor(getResources().getColor(R.color.colorRedText));
				holder.mMessage.setPaintFlags(holder.mMessage.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}
	}

	/**
	 * Rebuilds the message as HTML by matching the regex case-insensitively. Text between matches
	 * is HTML-escaped, and each match is replaced by only its first capture group wrapped in bold
	 * underline. For example, regex "x(y)" on "axyb" gives "a<b><u>y</u></b>b", because the "x"
	 * outside the group is dropped. A regex with no groups leaves empty tags in place of each
	 * match.
	 */
	private static String highlight(String message, String regex) {
		Matcher matcher = Pattern.compile("(?i)" + regex).matcher(message);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		while (matcher.find()) {
			sb.append(TextUtils.htmlEncode(message.substring(last, matcher.start())));
			// group(1) is null when that group did not take part in the match, and then nothing is
			// written inside the tags.
			String group = matcher.groupCount() >= 1 ? matcher.group(1) : null;
			sb.append("<b><u>").append(group != null ? TextUtils.htmlEncode(group) : "").append("</u></b>");
			last = matcher.end();
		}
		// Escapes and appends the tail after the last match, or the whole message when nothing
		// matched.
		sb.append(TextUtils.htmlEncode(message.substring(last)));
		return sb.toString();
	}

	private Context ctx() {
		// Falls back to the application context when detached, so string resources can still be
		// read from callbacks.
		return getContext() != null ? getContext() : App.getContext();
	}

	@Override
	public int getTheme() {
		// DialogFragment builds its dialog with this theme rather than the one passed to setStyle.
		return R.style.MyTheme_App_NoActionBar_Anim;
	}
}
