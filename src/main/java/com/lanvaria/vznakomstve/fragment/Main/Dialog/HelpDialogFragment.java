/*
 * Shows a help page identified by an alias that the server sends as a JSON array of blocks.
 * onCreate reads the alias, and onViewCreated requests getHelp(alias) through a RetryCallback.
 * When the array arrives, the callback installs an outer adapter in which every block row owns a
 * nested RecyclerView. The nested adapter is chosen by the block's "type": "list" gives tappable
 * titles that open another HelpDialogFragment for their own alias, "cards" gives a title with an
 * HTML body, and "content" gives a header above plain strings. Nested help pages are shown on this
 * dialog's child fragment manager.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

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

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.adapter.JsonRecyclerAdapter;
import com.lanvaria.vznakomstve.holder.HelpCardViewHolder;
import com.lanvaria.vznakomstve.holder.HelpContentViewHolder;
import com.lanvaria.vznakomstve.holder.HelpListViewHolder;
import com.lanvaria.vznakomstve.holder.HelpViewHolder;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpDialogFragment extends DialogFragment {
	/**
	 * Help page key sent to getHelp; stays null when the fragment has no arguments.
	 */
	private String mAlias;

	public static HelpDialogFragment newInstance(String alias) {
		Bundle args = new Bundle();
		args.putString("alias", alias);
		HelpDialogFragment fragment = new HelpDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);

		if (getArguments() != null) {
			mAlias = getArguments().getString("alias");
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_help, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Toolbar toolbar = view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.title_help);
		toolbar.setNavigationOnClickListener(v -> {
			try {
				dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});

		// The lambda runs only with the loaded array; the view captured from onViewCreated is
		// where the recycler is looked up.
		NetHelper.getUserApi().getHelp(mAlias).enqueue(new RetryCallback<JSONArray>(getActivity(), array -> {
			RecyclerView rv = view.findViewById(R.id.recycler);
			// The outer adapter hands each block of the response to bind as a JSONObject.
			rv.setAdapter(new JsonRecyclerAdapter(array) {
				@Override
				public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
					return new HelpViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_help, parent, false));
				}

				@Override
				protected void bind(RecyclerView.ViewHolder holder, JSONObject item) {
					HelpViewHolder viewHolder = (HelpViewHolder) holder;
					// optString returns "" when "type" is absent, and "" matches no case.
					String type = item.optString("type");
					switch (type) {
						case "list":
							// The header is hidden explicitly because a recycled holder may still
							// show one from an earlier "content" block.
							viewHolder.mHeader.setVisibility(View.GONE);
							viewHolder.mRecycler.setAdapter(new JsonRecyclerAdapter(item.optJSONArray("items")) {
								@Override
								public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
									return new HelpListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_help_list, parent, false));
								}

								@Override
								protected void bind(RecyclerView.ViewHolder holder, JSONObject item) {
									HelpListViewHolder viewHolder = (HelpListViewHolder) holder;
									viewHolder.mTitle.setText(item.optString("title"));
									// The click captures this row's item, so each title opens the
									// page for its own "alias".
									viewHolder.mTitle.setOnClickListener(v -> {
										try {
											HelpDialogFragment helpDialog = HelpDialogFragment.newInstance(item.optString("alias"));
											// The child fragment manager makes the nested page a
											// child of this dialog, so it is removed together with
											// it.
											helpDialog.showNow(getChildFragmentManager(), "help");
										} catch (Exception e) {
											Helper.logException(e, true);
										}
									});
								}
							});
							break;
						case "cards":
							viewHolder.mHeader.setVisibility(View.GONE);
							viewHolder.mRecycler.setAdapter(new JsonRecyclerAdapter(item.optJSONArray("items")) {
								@Override
								public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
									return new HelpCardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_help_card, parent, false));
								}

								@Override
								protected void bind(RecyclerView.ViewHolder holder, JSONObject item) {
									HelpCardViewHolder viewHolder = (HelpCardViewHolder) holder;
									// Title comes from "title" and becomes "" when that key is
									// absent.
									viewHolder.mTitle.setText(item.optString("title"));
									// Line breaks become spaces and tabs are dropped before HTML
									// parsing, so words at line ends stay apart.
									viewHolder.mHtml.setText(Html.fromHtml(item.optString("html").replace("\n", " ").replace("\r", "").replace("\t", "")));
								}
							});
							break;
						case "content":
							// Made visible again because a recycled holder may have hidden the
							// header for a "list" or "cards" block.
							viewHolder.mHeader.setVisibility(View.VISIBLE);
							viewHolder.mHeader.setText(item.optString("header"));
							// A plain adapter is used because "content" items are strings, while
							// JsonRecyclerAdapter binds JSONObjects.
							viewHolder.mRecycler.setAdapter(new RecyclerView.Adapter() {
								// The items array is read once, when the adapter is created for
								// this block.
								JSONArray mItems = item.optJSONArray("items");

								@Override
								public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
									return new HelpContentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_help_content, parent, false));
								}

								@Override
								public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
									HelpContentViewHolder viewHolder = (HelpContentViewHolder) holder;
									// optString converts the element at this position to text,
									// returning "" for an index with no value.
									viewHolder.mContent.setText(mItems.optString(position));
								}

								@Override
								public int getItemCount() {
									return mItems.length();
								}
							});
							break;
					}
				}
			});
		}));
	}

	@Override
	public int getTheme() {
		// DialogFragment creates its dialog with this theme rather than the one given to setStyle.
		return R.style.MyTheme_App_NoActionBar_Anim;
	}
}
