/*
 * Shows the About screen: it sets the toolbar title and wires five rows to their content. Three
 * rows open a page dialog by key. The feedback and help rows show dialogs in this fragment's child
 * fragment manager and log any exception instead of crashing.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.fragment.Dialog.PageDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.FeedbackDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.HelpDialogFragment;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;
import com.lanvaria.vznakomstve.utils.helper.Helper;

public class AboutFragment extends AbstractDrawerFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_about,
                container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mySupportActionBar(R.string.title_about);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Each key is passed to PageDialogFragment.openPage together with this fragment, so a new
        // page needs only a new row and key here.
        view.findViewById(R.id.rules).setOnClickListener(v ->
        {
            PageDialogFragment.openPage(AboutFragment.this, "rules");
        });
        view.findViewById(R.id.terms).setOnClickListener(v ->
        {
            PageDialogFragment.openPage(AboutFragment.this, "terms");
        });
        view.findViewById(R.id.privacy).setOnClickListener(v ->
        {
            PageDialogFragment.openPage(AboutFragment.this, "privacy");
        });
        view.findViewById(R.id.feedback).setOnClickListener(v ->
        {
            // showNow commits at once and can throw if the fragment's state has already been
            // saved; the catch logs that failure and leaves the screen unchanged.
            try {
                FeedbackDialogFragment.newInstance().showNow(
                        getChildFragmentManager(), "feedback");
            } catch (Exception e) {
                Helper.logException(e, true);
            }
        });
        view.findViewById(R.id.help).setOnClickListener(v ->
        {
            try {
                // The help dialog opens at its "index" entry.
                HelpDialogFragment.newInstance("index").showNow(
                        getChildFragmentManager(), "help");
            } catch (Exception e) {
                Helper.logException(e, true);
            }
        });
    }
}
