/*
 * Displays one received gift full-screen. newInstance stores the gift JSON in the arguments as a
 * string, onCreate parses it back into item, and onViewCreated binds the gift image, time, sender
 * name and optional text from that object. Tapping the sender name closes any dialog tagged
 * "profile" in the activity's fragment manager, then opens a ProfileDialogFragment for the
 * sender's id under the same tag.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftDialogFragment extends DialogFragment {
	/**
	 * Parsed gift record, set once in onCreate and read by onViewCreated and the sender click
	 * listener.
	 */
	private JSONObject item;

	public static GiftDialogFragment newInstance(JSONObject item) {
		Bundle args = new Bundle();
		// A Bundle cannot hold a JSONObject, so the gift travels as its JSON text and is parsed
		// again in onCreate, including when the fragment is recreated from its arguments.
		args.putString("item", item.toString());
		GiftDialogFragment fragment = new GiftDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.MyTheme_App_NoActionBar_TranslucentStatus);

		if (getArguments() != null) {
			try {
				item = new JSONObject(getArguments().getString("item"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_gift, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Toolbar toolbar = view.findViewById(R.id.toolbar);
		// dismiss commits a fragment transaction, which throws IllegalStateException once the host
		// state has been saved, so the catch keeps a late tap from crashing.
		toolbar.setNavigationOnClickListener(v -> {
			try {
				dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});

		try {
			// The gift name is substituted into the asset path with replace rather than
			// String.format; for example, gift "rose" turns a path ending in "/gifts/%s.png" into
			// ".../gifts/rose.png". A missing "gift" key throws here, and every later binding is
			// skipped.
			String url = Settings.asset("/gifts/%s.png").replace("%s", item.getString("gift"));
			BindHelper.image(view.findViewById(R.id.image), url, getContext());
			// ctx() is used for the format resource so it can still be read when the fragment has
			// no context of its own.
			BindHelper.datetime(view.findViewById(R.id.datetime), item.optString("datetime"), ctx().getString(R.string.datetime));

			if (item.has("sender")) {
				BindHelper.name(view.findViewById(R.id.userName), item.getJSONObject("sender"));
				view.findViewById(R.id.userName).setOnClickListener(v -> {
					if (getActivity() != null) {
						// The sender's profile may already be open as a dialog under the "profile"
						// tag. It is closed first so that two profile dialogs do not stack.
						DialogFragment profileDialog = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("profile");
						if (profileDialog != null) {
							try {
								profileDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						try {
							// optInt yields 0 when the sender has no "id".
							ProfileDialogFragment dialogFragment = ProfileDialogFragment.newInstance(item.optJSONObject("sender").optInt("id"));
							// showNow commits synchronously, so the next tap's
							// findFragmentByTag("profile") sees this dialog.
							dialogFragment.showNow(getActivity().getSupportFragmentManager(), "profile");
						} catch (Exception e) {
							Helper.logException(e, true);
						}
					}
				});
			} else {
				view.findViewById(R.id.userName).setVisibility(View.GONE);
			}

			// An absent or empty "text" hides the view.
			if (!item.optString("text").isEmpty()) {
				((TextView) view.findViewById(R.id.text)).setText(item.optString("text"));
			} else {
				view.findViewById(R.id.text).setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private Context ctx() {
		// Falls back to the application context when the fragment is detached, so string lookups
		// still work.
		return getContext() != null ? getContext() : App.getContext();
	}

	@Override
	public int getTheme() {
		// DialogFragment builds its dialog with the theme returned here, so this style is the one
		// the dialog window gets.
		return R.style.MyTheme_App_NoActionBar_Anim;
	}
}
