package com.lanvaria.vznakomstve.fragment.Main;

import static com.lanvaria.vznakomstve.StubServerRule.until;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Steps the moderation screen tests share: open a drawer screen, show a tab, reach a row. */
public final class Moder {

    /**
     * Holds only static steps.
     */
    private Moder() {
    }

    /** Taps the drawer item and returns the screen it opened. */
    public static Fragment open(FragmentActivity activity, int navId) {
        StubServerRule.openDrawerItem(activity, navId);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Shows the tab at position, as a tap on its title does, and waits until its list has loaded. */
    public static Fragment tab(Fragment screen, int position) {
        ViewPager pager = screen.getView().findViewById(R.id.pager);
        // setCurrentItem() is what tapping a tab title does.
        pager.setCurrentItem(position);
        // An array, so the lambda can hand back the fragment it found.
        Fragment[] tab = new Fragment[1];
        until("tab " + position, () -> {
            for (Fragment f : screen.getChildFragmentManager().getFragments()) {
                // The pager's fragments have tags that end in ":" plus their position.
                if (f.getTag() != null && f.getTag().endsWith(":" + position) && f instanceof RecyclerTab) {
                    tab[0] = f;
                }
            }
            AbstractJsonRecyclerLoaderAdapter a = tab[0] == null ? null : ((RecyclerTab) tab[0]).getAdapter();
            // Loaded means not loading, with rows or with the end reached. An empty list counts as
            // loaded only when finished.
            return a != null && !a.isLoading() && (a.getTotalItemCount() > 0 || a.isFinish());
        });
        return tab[0];
    }

    public static AbstractJsonRecyclerLoaderAdapter adapter(Fragment tab) {
        return ((RecyclerTab) tab).getAdapter();
    }

    /** The view of row i, laid out. */
    public static View row(Fragment tab, int i) {
        RecyclerView recycler = tab.getView().findViewById(R.id.recycler);
        // Lays out 1080 × 20000 px so that rows far down still get holders. A row past that height
        // has no holder, and the return then throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 20000);
        return recycler.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The position of the row whose key holds value, or -1. */
    public static int indexOf(Fragment tab, String key, int value) {
        List<JSONObject> items = adapter(tab).getItems();
        for (int i = 0; i < items.size(); i++) {
            // Null entries in the adapter's list are skipped. The first match wins.
            if (items.get(i) != null && items.get(i).optInt(key) == value) {
                return i;
            }
        }
        return -1;
    }

    /** Presses the positive button of the confirm dialog shown in fm. */
    public static void confirm(FragmentManager fm) {
        until("confirm dialog", () -> fm.findFragmentByTag("confirm") != null);
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("confirm");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the click posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row titled title in the bottom-sheet menu shown in fm. */
    public static void sheet(FragmentManager fm, String title) {
        until("menu", () -> fm.findFragmentByTag("menu") != null && fm.findFragmentByTag("menu").getView() != null);
        // The sheet's first child holds one TextView per row. Every row with the title is clicked.
        ViewGroup list = (ViewGroup) ((ViewGroup) fm.findFragmentByTag("menu").getView()).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list adapter of a list dialog. */
    public static AbstractJsonRecyclerLoaderAdapter list(Fragment dialog) {
        return (AbstractJsonRecyclerLoaderAdapter) ((RecyclerView) dialog.getView().findViewById(R.id.recycler)).getAdapter();
    }

    /** Clicks the view with this id in row i. */
    public static void click(Fragment tab, int i, int id) {
        row(tab, i).findViewById(id).performClick();
    }

    /** Taps row 0's button and scrolls its holder onto another row before the answer; a problem unless just that row went. */
    public static void tapThenScrollAway(Fragment tab, int button, List<String> problems) {
        RecyclerView recycler = tab.requireView().findViewById(R.id.recycler);
        // The rows expected after the answer: all but row 0.
        List<JSONObject> rest = new ArrayList<>(adapter(tab).getItems());
        RecyclerView.ViewHolder holder = StubServerRule.shown(recycler, 0);
        rest.remove(0);
        // A new toast marks the answer.
        int toasts = ShadowToast.shownToastCount();
        holder.itemView.findViewById(button).performClick();
        // Scrolls 50 px at a time until row 0's holder is rebound to another position, or until
        // the list can scroll no further.
        while (holder.getAdapterPosition() <= 0 && recycler.canScrollVertically(1)) {
            recycler.scrollBy(0, 50);
        }
        // Fails if the list is too short for the holder to be reused.
        assertTrue("holder of row 0 rebound", holder.getAdapterPosition() > 0);
        until("the answer", () -> ShadowToast.shownToastCount() > toasts && !adapter(tab).isLoading());
        List<JSONObject> left = new ArrayList<>(adapter(tab).getItems());
        // Drops only the first null entry, since List.remove(Object) removes one occurrence.
        left.remove(null);
        // JSONObject does not override equals(), so this holds only if the same row objects remain
        // in the same order.
        if (!left.equals(rest)) {
            problems.add(tab.getClass().getSimpleName() + ": rows " + ids(rest) + " became " + ids(left));
        }
    }

    /** Whether a ban confirm is shown in fm; it is closed. */
    public static boolean closeConfirm(FragmentManager fm) {
        // Returns whether a confirm was shown. If one was, it is dismissed and the step waits for
        // it to go.
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("confirm");
        if (dialog != null) {
            dialog.dismiss();
            until("confirm closed", () -> fm.findFragmentByTag("confirm") == null);
        }
        return dialog != null;
    }

    private static List<Integer> ids(List<JSONObject> items) {
        List<Integer> ids = new ArrayList<>();
        for (JSONObject item : items) {
            // A row without an id shows as 0.
            ids.add(item.optInt("id"));
        }
        return ids;
    }
}
