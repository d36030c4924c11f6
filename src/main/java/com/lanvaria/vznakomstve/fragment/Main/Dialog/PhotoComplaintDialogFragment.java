/*
 * Asks the user to confirm a photo complaint and, on "yes", calls onPhotoComplaint on a listener.
 * onAttach takes the listener from the parent fragment when shown as a child, otherwise from the
 * host activity. Whichever host it picks must implement Listener, or the cast throws. onDetach
 * drops the reference, so send does nothing after detaching.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lanvaria.vznakomstve.R;

public class PhotoComplaintDialogFragment extends DialogFragment {
	public interface Listener {
		void onPhotoComplaint();
	}

	private Listener mListener;

	public static PhotoComplaintDialogFragment newInstance() {
		return new PhotoComplaintDialogFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Fragment parent = getParentFragment();
		if (parent != null) {
			mListener = (Listener) parent;
		} else {
			mListener = (Listener) context;
		}
	}

	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		if (getActivity() == null) {
			// Without an activity there is no inflater or builder context, so the default dialog
			// is returned.
			return super.onCreateDialog(savedInstanceState);
		}

		@SuppressLint("InflateParams")
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_photo_complaint, null);

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.title_photo_complaint)
				.setView(view)
				.setPositiveButton(R.string.button_yes, (dialog, which) -> send())
				.setNegativeButton(android.R.string.no, null)
				.create();
	}

	void send() {
		if (mListener != null) {
			mListener.onPhotoComplaint();
		}
	}
}
