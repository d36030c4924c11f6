/*
 * Robolectric tests that drive the About screen of the main activity against a stub server and
 * check what it shows against the server's store. Each test first calls openAbout, which signs in
 * with "tok-anna" in Russian and keeps the activity in mActivity. Each test then opens a dialog
 * from the About fragment's child fragment manager by its tag. The pages test compares three
 * WebView pages with the store. The help test lays out nested recycler lists and follows a section
 * by its alias. The feedback test checks validation, the row the server stores and the
 * activity-level alert.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import static com.lanvaria.vznakomstve.StubServerRule.until;
import static com.lanvaria.vznakomstve.StubServerRule.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.BuildConfig;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    /**
     * Each test gets its own stub server, and store() reads that server's data.
     */
    @Rule
    public StubServerRule mServer = new StubServerRule();

    /**
     * Only openAbout sets this, so it must run before the feedback test reads strings or the
     * activity's "alert" dialog through it.
     */
    private MainActivity mActivity;

    @Test
    public void aboutShowsTheVersionAndTheServersPages() throws Exception {
        Fragment about = openAbout();
        assertTrue(visibleTexts(about.requireView()).contains(BuildConfig.VERSION_NAME));
        // All three buttons open a dialog under the same tag "page". Dismissing it and idling the
        // main looper lets the removal run, so the next findFragmentByTag("page") finds the new
        // dialog and not the old one.
        for (int id : new int[]{R.id.rules, R.id.terms, R.id.privacy}) {
            about.requireView().findViewById(id).performClick();
            DialogFragment page = (DialogFragment) about.getChildFragmentManager().findFragmentByTag("page");
            WebView web = page.requireView().findViewById(R.id.html);
            // The HTML arrives only after the server answers, so this polls until the WebView's
            // shadow has recorded a loadDataWithBaseURL call.
            until("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
            // Maps the tapped button to the key of its page in the store's pages object.
            String alias = id == R.id.rules ? "rules" : id == R.id.terms ? "terms" : "privacy";
            // Store.loc picks the "ru" text of that page. The loaded data only has to contain it,
            // not equal it.
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(Store.loc(store().pages().getJSONObject(alias), "ru")));
            page.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void helpShowsTheServersSectionsAndOpensASectionByItsAlias() throws Exception {
        Fragment about = openAbout();
        about.requireView().findViewById(R.id.help).performClick();
        DialogFragment help = (DialogFragment) about.getChildFragmentManager().findFragmentByTag("help");
        List<String> texts = helpTexts(help);
        // index is the third item of the first index group and card is the first item of the
        // second group. Both titles must be among the laid-out texts.
        JSONObject index = store().help().getJSONObject("ru").getJSONArray("index").getJSONObject(0).getJSONArray("items").getJSONObject(2);
        JSONObject card = store().help().getJSONObject("ru").getJSONArray("index").getJSONObject(1).getJSONArray("items").getJSONObject(0);
        assertTrue(texts.toString(), texts.contains(index.getString("title")));
        assertTrue(texts.toString(), texts.contains(card.getString("title")));

        // Each row of the dialog's outer list holds its own inner recycler. This takes the first
        // group's inner list, whose position 2 is the same item as index.
        RecyclerView list = ((RecyclerView) help.requireView().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.title).performClick();
        // The opened section is looked up in the help dialog's own child manager, under the same
        // tag "help".
        DialogFragment section = (DialogFragment) help.getChildFragmentManager().findFragmentByTag("help");
        // The section's content sits in the ru help object under the index item's alias. Its first
        // entry's header and second item must both be shown.
        JSONObject safety = store().help().getJSONObject("ru").getJSONArray(index.getString("alias")).getJSONObject(0);
        List<String> sectionTexts = helpTexts(section);
        assertTrue(sectionTexts.toString(), sectionTexts.contains(safety.getString("header")));
        assertTrue(sectionTexts.toString(), sectionTexts.contains(safety.getJSONArray("items").getString(1)));
    }

    @Test
    public void feedbackRefusesAnEmptyMessageThenTheServerStoresItAndAnswers() {
        Fragment about = openAbout();
        about.requireView().findViewById(R.id.feedback).performClick();
        DialogFragment form = (DialogFragment) about.getChildFragmentManager().findFragmentByTag("feedback");
        TextView email = form.requireView().findViewById(R.id.email);
        TextView message = form.requireView().findViewById(R.id.message);
        assertEquals("anna@example.com", email.getText().toString());
        form.requireView().findViewById(R.id.sendButton).performClick();
        // An empty message only puts an error on the message field, and the feedback table stays
        // empty.
        assertEquals(mActivity.getString(R.string.error_enter_message), String.valueOf(message.getError()));
        assertTrue(store().table("feedback").isEmpty());

        message.setText("Не приходят уведомления");
        form.requireView().findViewById(R.id.sendButton).performClick();
        // The thank-you alert belongs to the activity's fragment manager, not the form's, and
        // appears only after the server answers.
        until("the answer", () -> mActivity.getSupportFragmentManager().findFragmentByTag("alert") != null);
        DialogFragment alert = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("alert");
        assertEquals("Спасибо! Ваше сообщение отправлено.",
                ((TextView) alert.requireDialog().findViewById(android.R.id.message)).getText().toString());
        JSONObject row = store().table("feedback").get(0);
        // The row must carry user id 1, the user behind "tok-anna".
        assertEquals(1, row.optInt("user_id"));
        assertEquals("Не приходят уведомления", row.optString("message"));
    }

    private Store store() {
        return mServer.server().store();
    }

    private Fragment openAbout() {
        mActivity = StubServerRule.startMain("tok-anna", "ru").get();
        StubServerRule.openDrawerItem(mActivity, R.id.navAbout);
        Fragment about = mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(about instanceof AboutFragment);
        return about;
    }

    /** The texts of a help dialog once the server's sections are laid out. */
    private static List<String> helpTexts(DialogFragment help) {
        // The adapter is set only once the sections have loaded, so the wait must come first.
        // Measuring 400 px wide and up to 3000 px tall, then laying out, binds the rows so that
        // visibleTexts can see them.
        RecyclerView recycler = help.requireView().findViewById(R.id.recycler);
        until("the help sections", () -> recycler.getAdapter() != null);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 400, recycler.getMeasuredHeight());
        return visibleTexts(recycler);
    }
}
