/*
 * Shows candidate users one page at a time in a ViewPager and sends like, rapture or skip actions
 * for them. Every server response goes through updateViewPager, which replaces the adapter, clears
 * mHistory and jumps back to page 0. That includes the first load, reaching the last page, the
 * filter dialog and a restart. mPosition and mHistory together decide whether leaving a page
 * counts as a skip, so the like and rapture buttons mark the page processed before the pager
 * advances. The latest response is kept in mServerData and saved in the instance state, so a
 * recreated fragment can rebuild the pager without a new request.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.adapter.ViewPagerAdapter;
import com.lanvaria.vznakomstve.fragment.Dialog.ConfirmDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.DatingFilterDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.MessagesDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.PhotosDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.SendGiftDialogFragment;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class DatingFragment extends AbstractDrawerFragment implements DatingFilterDialogFragment.Listener, ConfirmDialogFragment.Listener
{
    /**
     * Shown instead of mDating when the server result is treated as having no users.
     */
    private View mEmpty;
    private View mDating;
    private View mProgress;
    private ViewPager mViewPager;
    private ViewPagerAdapter mAdapter;
    /**
     * Index of the current page; while onPageSelected runs it still holds the page being left,
     * which is how the skip check knows which user to skip.
     */
    private int mPosition;
    /**
     * Pages already handled, as string position keys mapped to true. A like, rapture or skip adds
     * one, so a liked user is not skipped as well. Reset whenever the adapter is replaced, because
     * positions then refer to other users.
     */
    private JSONObject mHistory = new JSONObject();
    /**
     * The last response given to updateViewPager, kept so the pager can be rebuilt from saved
     * state.
     */
    private JSONObject mServerData;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_dating, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mySupportActionBar(R.string.title_dating);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The saved response is parsed back here so onViewCreated can skip the first network load;
        // if parsing fails, mServerData stays null and the load runs as usual.
        if(savedInstanceState != null && savedInstanceState.getString("data") != null) {
            try {
                mServerData = new JSONObject(savedInstanceState.getString("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the raw response is saved; position and history are rebuilt from page 0 by
        // updateViewPager on restore.
        if(mServerData != null){
            outState.putString("data", mServerData.toString());
        }
    }

    /**
     * Marks a page as handled, so swiping forward from it no longer sends a skip.
     */
    private void setProcessed(int position)
    {
        try {
            mHistory.put(Integer.toString(position), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mEmpty = view.findViewById(R.id.empty);
        mDating = view.findViewById(R.id.dating);
        mProgress = view.findViewById(R.id.progress);

        mViewPager = view.findViewById(R.id.pager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // Swiping forward past an unprocessed user counts as a skip
                if (!mHistory.optBoolean(Integer.toString(mPosition), false) && position > mPosition) {
                    // The page is marked first, then the skip is sent and its answer ignored.
                    // Example: on page 2 with nothing sent, swiping to page 3 skips the user at
                    // index 2, while swiping back from 3 to 2 sends nothing because the position
                    // does not grow.
                    setProcessed(mPosition);
                    try {
                        NetHelper.getUserApi().skipUser(mAdapter.getItems().get(mPosition).getInt("id"))
                                .enqueue(new RetryCallback<JSONObject>(getActivity(), object -> {
                                }));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Updated only after the skip check, which needs the page being left.
                mPosition = position;

                // Reaching the last page, the trailing empty one, asks for more users and passes
                // the current page count. With five users the count is six, so arriving at page 5
                // calls getUsers(6). The answer replaces the whole adapter through updateViewPager
                // rather than appending to it.
                if (mViewPager.getAdapter() != null && position == mViewPager.getAdapter().getCount() - 1) {
                    NetHelper.getUserApi().getUsers(mViewPager.getAdapter().getCount())
                            .enqueue(new RetryCallback<JSONObject>(getActivity(), object -> {
                                updateViewPager(object);
                                MainActivity activity = (MainActivity) getActivity();
                                if (activity != null) activity.interstitialAd(4);
                            }) {
                                // The spinner is shown while the call retries and hidden once it
                                // ends.
                                @Override
                                protected void onDone(Call<JSONObject> call) {
                                    mProgress.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                protected void onRetry() {
                                    mProgress.setVisibility(View.VISIBLE);
                                }
                            });
                }
            }
        });

        view.findViewById(R.id.openFilter).setOnClickListener(v -> filter());
        view.findViewById(R.id.restart).setOnClickListener(v -> restart());
        view.findViewById(R.id.sendLike).setOnClickListener(v -> {
            // The trailing empty page has no id and no user to like.
            if (mAdapter.getItems().get(mPosition).optInt("id") == 0) return;
            // Marked before the like is sent, so the advance in the success callback passes
            // through onPageSelected without also sending a skip.
            setProcessed(mPosition);
            ActionHelper.sendLikeAction(getActivity(), mAdapter.getItems().get(mPosition).optInt("id"), () -> mViewPager.setCurrentItem(mPosition + 1, true));
        });
        view.findViewById(R.id.sendRapture).setOnClickListener(v -> {
            // Same rule as the like button: the trailing page is ignored, and the page is marked
            // handled before the pager moves on.
            if (mAdapter.getItems().get(mPosition).optInt("id") == 0) return;
            setProcessed(mPosition);
            ActionHelper.sendRaptureAction(getActivity(), mAdapter.getItems().get(mPosition).optInt("id"), () -> mViewPager.setCurrentItem(mPosition + 1, true));
        });
        view.findViewById(R.id.goToProfile).setOnClickListener(v -> {
            if(getActivity() != null) {
                try {
                    // Errors from showNow, such as showing after state is saved, are only printed.
                    ProfileDialogFragment.newInstance(mAdapter.getItems().get(mPosition).optInt("id")).showNow(getActivity().getSupportFragmentManager(), "profile");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        view.findViewById(R.id.openChat).setOnClickListener(v -> {
            if(getActivity() != null) {
                try {
                    // The chat dialog receives the whole user object of the current page, not just
                    // its id.
                    MessagesDialogFragment.newInstance(mAdapter.getItems().get(mPosition)).showNow(getActivity().getSupportFragmentManager(), "chat");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        view.findViewById(R.id.sendGift).setOnClickListener(v -> {
            try {
                SendGiftDialogFragment.newInstance(mAdapter.getItems().get(mPosition).optInt("id")).showNow(getChildFragmentManager(), "send-gift");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        view.findViewById(R.id.addToFavorites).setOnClickListener(v -> {
            // Only asks for confirmation here; the favorite is added in onConfirm once the dialog
            // reports the add-to-favorites action.
            if(getActivity() != null) ActionHelper.addToFavoritesConfirm(getActivity(), getChildFragmentManager());
        });

        // Without saved data, the first batch is requested with 0; otherwise the saved response is
        // bound directly and the spinner hidden at once.
        if(mServerData == null) {
            NetHelper.getUserApi().getUsers(0)
                    .enqueue(new RetryCallback<JSONObject>(getActivity(), this::updateViewPager) {
                        @Override
                        protected void onDone(Call<JSONObject> call) {
                            mProgress.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        protected void onRetry() {
                            mProgress.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            try {
                updateViewPager(mServerData);
                mProgress.setVisibility(View.INVISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfirm(JSONObject data, String action)
    {
        // Only add-to-favorites is handled, for the user on the current page. On the trailing page
        // there is no id, so getInt throws and nothing is sent.
        switch (action) {
            case "add-to-favorites": {
                try {
                    ActionHelper.addToFavoritesAction(getActivity(), mAdapter.getItems().get(mPosition).getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSave(JSONObject data)
    {
        // Receives the result of the filter dialog and replaces the pager the same way as any
        // other load.
        try {
            updateViewPager(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_options_dating, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The menu items share ids with the on-screen filter and restart buttons and run the same
        // methods.
        switch (item.getItemId()) {
            case R.id.openFilter: {
                filter();
                return true;
            }
            case R.id.restart: {
                restart();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void restart()
    {
        // Shows the server's answer as a fresh pager; unlike the other loads, this one does not
        // touch the spinner.
        NetHelper.getUserApi().restart()
                .enqueue(new RetryCallback<JSONObject>(getActivity(), this::updateViewPager));
    }

    private void filter()
    {
        try {
            DatingFilterDialogFragment.newInstance().showNow(getChildFragmentManager(), "filter");
        } catch (Exception e) {
            // A failure to show the dialog is logged instead of thrown.
            Helper.logException(e, true);
        }
    }

    private void updateViewPager(JSONObject data) throws JSONException
    {
        // Stored so onSaveInstanceState keeps the newest response.
        mServerData = data;
        // A new adapter is built for every response, so users never pile up across loads.
        mViewPager.setAdapter(mAdapter = new ViewPagerAdapter(R.layout.pager_user, data.getJSONArray("items")) {

            @Override
            public void addItems(JSONArray data) throws JSONException {
                // Each call appends the given users and then ends the list with one empty object.
                for (int i = 0; i < data.length(); i++) {
                    mItems.add(data.getJSONObject(i));
                }

                // Empty trailing page shown after the last user
                mItems.add(new JSONObject());

                notifyDataSetChanged();
            }

            @Override
            protected void bind(View convertView, JSONObject data)
            {
                View progress = convertView.findViewById(R.id.progress);

                ImageView image = convertView.findViewById(R.id.image);

                // Each page starts with the spinner shown and the photo hidden; the photo appears
                // only after Picasso loads it.
                progress.setVisibility(View.VISIBLE);
                image.setVisibility(View.INVISIBLE);

                // A single page means there are no users, so the spinner is hidden and the page
                // stays blank.
                if (getCount() == 1) {
                    progress.setVisibility(View.INVISIBLE);
                } else {
                    // The trailing empty page returns here with its spinner still visible, which
                    // is what shows while the next batch loads.
                    if (data.length() == 0) {
                        return;
                    }

                    BindHelper.name(convertView.findViewById(R.id.name), data);
                    BindHelper.info(convertView.findViewById(R.id.info), data, getContext());
                    BindHelper.vip(convertView.findViewById(R.id.vip), data);
                    BindHelper.status(getActivity(), convertView.findViewById(R.id.statusIcon), convertView.findViewById(R.id.statusText), data);
                    BindHelper.reputation(convertView.findViewById(R.id.reputation), data);
                    BindHelper.photosCount(convertView.findViewById(R.id.photosCount), data);

                    {
                        // Builds the search summary from the user's search settings. Example:
                        // search_sex 1, ages 18 to 25 and a city give the find text, the girl
                        // text, the from and to texts with 18 and 25, then the city. A missing or
                        // zero age is left out because optInt gives 0.
                        String find = ctx().getString(R.string.text_find);

                        if (data.optInt("search_sex") == 1) {
                            find = Helper.merge(find, ctx().getString(R.string.text_girl), " ");
                        } else if (data.optInt("search_sex") == 2) {
                            find = Helper.merge(find, ctx().getString(R.string.text_boy), " ");
                        } else {
                            find = Helper.merge(find, ctx().getString(R.string.text_boy_or_girl), " ");
                        }

                        if (data.optInt("search_age_from") > 0) {
                            find = Helper.merge(find, ctx().getString(R.string.text_from, data.optString("search_age_from")), " ");
                        }

                        if (data.optInt("search_age_to") > 0) {
                            find = Helper.merge(find, ctx().getString(R.string.text_to, data.optString("search_age_to")), " ");
                        }

                        if (!data.optString("search_city").isEmpty()) {
                            find = Helper.merge(find, data.optString("search_city"));
                        }

                        if (!data.optString("search_country").isEmpty()) {
                            find = Helper.merge(find, data.optString("search_country"));
                        }

                        ((TextView) convertView.findViewById(R.id.find)).setText(find);
                    }

                    // Captured for the photo click listener below.
                    final int id = data.optInt("id");

                    image.setOnClickListener(v -> {
                        try {
                            // The child fragment manager is tried first; if showing there throws,
                            // the activity's manager is used instead.
                            PhotosDialogFragment.newInstance(id).showNow(getChildFragmentManager(), "photos");
                        } catch (Exception e) {
                            try{
                                if(getActivity() != null)
                                    PhotosDialogFragment.newInstance(id).showNow(getActivity().getSupportFragmentManager(), "photos");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                    try {
                        // If getting the Picasso singleton throws, one is built from ctx() and
                        // installed before the load below.
                        Picasso.get();
                    } catch (Exception e) {
                        Picasso.setSingletonInstance(new Picasso.Builder(ctx()).build());
                    }

                    // The big avatar is loaded through Settings.proxyPhoto. The info panel and
                    // photo counter are shown only on success; on error only the spinner is
                    // hidden, and the photo stays invisible.
                    Picasso.get().load(Settings.proxyPhoto(data.optString("avatar_big")))
                            .noFade().into(image, new Callback() {
                        @Override
                        public void onSuccess() {
                            progress.setVisibility(View.INVISIBLE);
                            image.setVisibility(View.VISIBLE);
                            convertView.findViewById(R.id.userInfoPanel).setVisibility(View.VISIBLE);
                            convertView.findViewById(R.id.photosCounter).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            progress.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });

        // A count of one is treated as an empty result and swaps the dating view for the empty
        // view.
        if (mAdapter.getCount() == 1) {
            mDating.setVisibility(View.GONE);
            mEmpty.setVisibility(View.VISIBLE);
        } else {
            mDating.setVisibility(View.VISIBLE);
            mEmpty.setVisibility(View.GONE);
        }

        // Reset because page indexes now point at the new batch; otherwise a page handled in the
        // old batch would block the skip of the user now at that index.
        mHistory = new JSONObject();

        mViewPager.setCurrentItem(0, false);
        mPosition = 0;
    }

    /**
     * Falls back to the application context when the fragment is detached, so late callbacks can
     * still read strings.
     */
    private Context ctx()
    {
        if (getContext() != null) {
            return getContext();
        }

        return App.getContext();
    }
}
