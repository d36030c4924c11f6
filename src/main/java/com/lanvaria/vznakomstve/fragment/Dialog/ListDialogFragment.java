/*
 * Shows a titled single-choice list of KeyValueItem entries and reports the tapped entry together
 * with the event name to a listener. The list, title and event travel in the arguments set by
 * newInstance and are read back in onCreateDialog. The listener is the parent fragment if there is
 * one, else the host context, set in onAttach and cleared in onDetach.
 */
package com.lanvaria.vznakomstve.fragment.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lanvaria.vznakomstve.utils.KeyValueItem;

import java.util.ArrayList;

public class ListDialogFragment extends DialogFragment {
    private String eventName;
    private String title;
    private ArrayList<KeyValueItem> mList;

    public interface Listener {
        void onListItemSelect(KeyValueItem item, String eventName);
    }

    public static ListDialogFragment newInstance(ArrayList<KeyValueItem> list, String title, String event) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("event", event);
        // Stored as a parcelable list so the items survive fragment recreation; KeyValueItem has
        // to be Parcelable for this call to compile.
        args.putParcelableArrayList("list", list);
        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ListDialogFragment() {
    }

    private Listener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            // A parent or host that does not implement Listener makes this cast throw.
            mListener = (Listener) parentFragment;
        } else {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            this.title = getArguments().getString("title");
            this.eventName = getArguments().getString("event");
            this.mList = getArguments().getParcelableArrayList("list");
        }
        if (getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        // ArrayAdapter shows each item through its toString, and initial checked index 0 marks the
        // first row as selected.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setSingleChoiceItems(
                        new ArrayAdapter<KeyValueItem>(
                                getActivity(),
                                android.R.layout.simple_list_item_1,
                                mList
                        ), 0, (dialog, which) -> {
                    if (mListener != null) {
                        // which is the tapped row's position, which indexes mList directly because
                        // the adapter wraps that same list.
                        mListener.onListItemSelect(mList.get(which), eventName);
                    }
                    // The selection has already been delivered, so a failure to dismiss is only
                    // printed.
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .create();
    }
}
