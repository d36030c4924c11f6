/*
 * Robolectric tests of the user's own profile screens, each run against the server behind
 * StubServerRule. There are four tests: info refresh and restore, photo upload, setting the main
 * photo and removing photos, and the profile editor. Each test signs in with a token, drives the
 * UI, then reads the server store to check what was saved. The "tok-anna" user is row 1 in the
 * store and "tok-dmitry" is row 2. openProfile opens the profile from the drawer and waits for the
 * info tab, and tapPhotoMenu runs one item of a photo's bottom-sheet menu.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import static com.lanvaria.vznakomstve.StubServerRule.openDrawerItem;
import static com.lanvaria.vznakomstve.StubServerRule.startMain;
import static com.lanvaria.vznakomstve.StubServerRule.until;
import static com.lanvaria.vznakomstve.StubServerRule.visibleTexts;
import static com.lanvaria.vznakomstve.fragment.Main.ProfileSteps.child;
import static com.lanvaria.vznakomstve.fragment.Main.ProfileSteps.latestMessage;
import static com.lanvaria.vznakomstve.fragment.Main.ProfileSteps.pick;
import static com.lanvaria.vznakomstve.fragment.Main.ProfileSteps.withText;
import static com.lanvaria.vznakomstve.fragment.Main.ProfileSteps.yes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.StubServerRule;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.fragment.Dialog.BottomSheetDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.BuyMonetsDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.BuyVipDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.CropDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileEdit.ProfileEditAdditionalFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileEdit.ProfileEditMainFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileEdit.ProfileEditSettingsFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileEditDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Profile.ProfileInfoOwnerFragment;
import com.lanvaria.vznakomstve.fragment.Main.Profile.ProfilePhotosFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import stubserver.Png;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own rule and
     * store.
     */
    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void ownProfileShowsInfoRefreshesAndRestores() throws Exception {
        MainActivity activity = startMain("tok-anna", "ru").get();
        ProfileInfoOwnerFragment info = child(openProfile(activity), ProfileInfoOwnerFragment.class);
        View view = info.requireView();
        List<String> texts = visibleTexts(view);
        // The monets plural is formatted for quantity 0, so the text only matches if the screen
        // shows a zero balance.
        for (String text : new String[]{"Анна", "Люблю путешествия и хорошие книги.", "Путешествия, йога",
                activity.getResources().getQuantityString(R.plurals.monets, 0, 0), activity.getString(R.string.button_buy_vip)}) {
            assertTrue(texts + " lacks " + text, texts.contains(text));
        }
        assertEquals(activity.getString(R.string.info_none), ((TextView) view.findViewById(R.id.vipEndDate)).getText().toString());
        view.findViewById(R.id.buyMonets).performClick();
        assertTrue(info.getChildFragmentManager().findFragmentByTag("dialog") instanceof BuyMonetsDialogFragment);
        ((DialogFragment) info.getChildFragmentManager().findFragmentByTag("dialog")).dismiss();
        // DialogFragment.dismiss removes the fragment through a posted transaction. Idling the
        // main looper lets it run, so the next findFragmentByTag("dialog") sees the new dialog and
        // not the dismissed one.
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.buyVip).performClick();
        assertTrue(info.getChildFragmentManager().findFragmentByTag("dialog") instanceof BuyVipDialogFragment);
        ((DialogFragment) info.getChildFragmentManager().findFragmentByTag("dialog")).dismiss();

        // Pull to refresh shows what the server holds now: a removed profile, which can be restored.
        Store store = mServer.server().store();
        // The row is changed directly in the store, so nothing on screen changes until the pull to
        // refresh reloads it.
        store.user(1).put("deleted", 1).put("about", "Снова здесь");
        StubServerRule.pullToRefresh(view.findViewById(R.id.swipeRefresh));
        until("refreshed", () -> view.findViewById(R.id.profileRemovedBlock).getVisibility() == View.VISIBLE);
        assertEquals("Снова здесь", ((TextView) view.findViewById(R.id.about)).getText().toString());
        // Restoring must hide the removed block again and write "deleted" 0 back to row 1.
        view.findViewById(R.id.restoreProfileButton).performClick();
        until("restored", () -> view.findViewById(R.id.profileRemovedBlock).getVisibility() == View.GONE);
        assertEquals(0, store.user(1).optInt("deleted"));
    }

    @Test
    public void uploadPickedPhoto() throws Exception {
        MainActivity activity = startMain("tok-anna", "ru").get();
        ProfilePhotosFragment photos = child(openProfile(activity), ProfilePhotosFragment.class);
        // The permission is granted through the shadow application before the tap on the add
        // button.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        photos.requireView().findViewById(R.id.addButton).performClick();
        ShadowActivity.IntentForResult picker;
        // The loop drains intents started for a result until it finds a chooser. If none was
        // started, picker becomes null and the loop fails with a NullPointerException.
        do {
            picker = shadowOf(activity).getNextStartedActivityForResult();
        } while (!Intent.ACTION_CHOOSER.equals(picker.intent.getAction()));

        byte[] png = Png.solid(300, 400, "#3366cc");
        File file = new File(activity.getCacheDir(), "picked.png");
        Files.write(file.toPath(), png);
        // This delivers the chooser's answer to the activity: RESULT_OK with a file Uri to the PNG
        // written above.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        until("uploaded", () -> "Фото загружено и появится после проверки.".equals(ShadowToast.getTextOfLatestToast()));
        Store store = mServer.server().store();
        // This is the newest photo row owned by user 1. Its status 0 goes with the toast saying
        // the photo appears after a check, and with the waiting label asserted below.
        JSONObject row = store.selectNewest("photos", r -> r.optInt("owner_id") == 1).get(0);
        assertEquals(0, row.optInt("status"));
        // The stored file must equal the uploaded bytes exactly, under a path built from the row
        // id, for example /photos/<id>.png.
        assertArrayEquals(png, store.file("/photos/" + row.optInt("id") + ".png"));
        RecyclerView recycler = photos.requireView().findViewById(R.id.recycler);
        // Three photos existed before, so the upload is the fourth item at position 3. The wait
        // also requires its view holder to be bound before its label is read.
        until("new photo", () -> recycler.getAdapter().getItemCount() == 4 && recycler.findViewHolderForAdapterPosition(3) != null);
        assertEquals(activity.getString(R.string.info_photo_status_wait),
                ((TextView) recycler.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.photoStatus)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mainPhotoIsCroppedAndKept() {
        MainActivity activity = startMain("tok-anna", "ru").get();
        ProfilePhotosFragment photos = child(openProfile(activity), ProfilePhotosFragment.class);
        RecyclerView recycler = photos.requireView().findViewById(R.id.recycler);
        // Position 0 holds photo 101 and position 1 holds photo 102, as the avatar flags and
        // badges checked below show.
        until("photos", () -> recycler.getAdapter().getItemCount() == 3 && recycler.findViewHolderForAdapterPosition(1) != null);

        tapPhotoMenu(photos, 1, R.string.menu_set_avatar);
        CropDialogFragment crop = (CropDialogFragment) photos.getChildFragmentManager().findFragmentByTag("dialog");
        // The crop dialog is only pressed once its progress view is no longer visible, that is
        // once the photo has loaded.
        until("photo to crop", () -> crop.requireView().findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        crop.requireView().findViewById(R.id.button).performClick();
        until("main photo", () -> activity.getString(R.string.toast_photo_set_as_main).equals(ShadowToast.getTextOfLatestToast()));
        Store store = mServer.server().store();
        assertEquals(1, store.get("photos", 102).optInt("avatar"));
        assertEquals(0, store.get("photos", 101).optInt("avatar"));
        // The avatar_small path is read from the JSON object returned by store.u, and the file at
        // that path is fetched.
        byte[] avatar = store.file(store.u(store.user(1), store.user(2)).optString("avatar_small"));
        // In a PNG, the IHDR width is a big-endian int at bytes 16 to 19, after the 8-byte
        // signature, chunk length and chunk type. The value 100 therefore means the small avatar
        // is 100 pixels wide.
        assertEquals(100, ByteBuffer.wrap(avatar, 16, 4).getInt());
        until("badge", () -> recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mainPhoto).getVisibility() == View.VISIBLE
                && recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mainPhoto).getVisibility() == View.GONE);

        // Another photo is removed after a confirm; the main one cannot be.
        tapPhotoMenu(photos, 0, R.string.menu_remove_photo);
        yes();
        until("removed", () -> activity.getString(R.string.toast_photo_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(store.get("photos", 101));
        assertEquals(2, recycler.getAdapter().getItemCount());
        // Once 101 is gone, photo 102 moves to position 0. Removing it only shows an alert, with
        // no confirm, and the store keeps its row.
        tapPhotoMenu(photos, 0, R.string.menu_remove_photo);
        assertEquals(activity.getString(R.string.alert_cant_remove_main_photo), latestMessage());
        assertNotNull(store.get("photos", 102));
    }

    @Test
    public void editProfileChecksAndSavesAllFields() {
        // The controller is kept so later steps call controller.get() instead of holding one
        // activity reference across the language change.
        ActivityController<MainActivity> controller = startMain("tok-dmitry", "ru");
        ProfileInfoOwnerFragment info = child(openProfile(controller.get()), ProfileInfoOwnerFragment.class);
        info.requireView().findViewById(R.id.profileEdit).performClick();
        ProfileEditDialogFragment edit = (ProfileEditDialogFragment) info.getChildFragmentManager().findFragmentByTag("dialog");
        until("editor", () -> edit.requireView().findViewById(R.id.pager).getVisibility() == View.VISIBLE);
        View main = child(edit, ProfileEditMainFragment.class).requireView();
        Toolbar toolbar = edit.requireView().findViewById(R.id.toolbar);

        // Dmitry's reasons are 1 and 2: without any the save is refused.
        main.findViewById(R.id.reason1).performClick();
        main.findViewById(R.id.reason2).performClick();
        toolbar.getMenu().performIdentifierAction(R.id.done, 0);
        assertEquals(controller.get().getString(R.string.alert_select_dating_reason), latestMessage());
        Store store = mServer.server().store();
        assertEquals("1,2", store.user(2).optString("reason"));
        ((DialogFragment) edit.getChildFragmentManager().findFragmentByTag("alert")).dismiss();

        // Only reason 4 is checked now, so the saved reason string is "4".
        main.findViewById(R.id.reason4).performClick();
        ((TextView) main.findViewById(R.id.name)).setText("Дима");
        View additional = child(edit, ProfileEditAdditionalFragment.class).requireView();
        // Here the list index maps straight to the stored value: index 2 saves marriage 2, checked
        // below.
        pick(additional.findViewById(R.id.marriage), 2);
        ((TextView) additional.findViewById(R.id.music)).setText("Джаз");
        View settings = child(edit, ProfileEditSettingsFragment.class).requireView();
        settings.findViewById(R.id.invisible).performClick();
        // Index 1 of the language list saves "en", and the wait below is on App.getLang()
        // reporting it.
        pick(settings.findViewById(R.id.lang), 1);
        toolbar.getMenu().performIdentifierAction(R.id.done, 0);
        until("saved", () -> "en".equals(App.getLang()));
        JSONObject me = store.user(2);
        assertEquals("4", me.optString("reason"));
        assertEquals("Дима", me.optString("first_name"));
        assertEquals(2, me.optInt("marriage"));
        assertEquals("Джаз", me.optString("music"));
        assertEquals(1, me.optInt("invisible"));
        assertEquals("en", me.optString("lang"));
        // The birth date was never edited, yet it must still hold its stored value after the save.
        assertEquals("1990-08-01", me.optString("birth_date"));

        // The app speaks the new language now, and the profile shows the new values.
        ProfileInfoOwnerFragment again = child(openProfile(controller.get()), ProfileInfoOwnerFragment.class);
        List<String> texts = visibleTexts(again.requireView());
        // The labels are expected in English now. Marriage is compared with the store's English
        // label for option 2, and the free-text music stays as typed.
        for (String text : new String[]{"Dima", "Male", store.optionLabel("marriage", 2, "en"), "Джаз"}) {
            assertTrue(texts + " lacks " + text, texts.contains(text));
        }
    }

    /**
     * This opens the profile from the drawer and takes the ProfileFragment from the R.id.fragment
     * container. It then waits until the info tab's container is visible.
     */
    private static ProfileFragment openProfile(MainActivity activity) {
        openDrawerItem(activity, R.id.navProfile);
        ProfileFragment profile = (ProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        until("profile", () -> child(profile, ProfileInfoOwnerFragment.class).requireView().findViewById(R.id.container).getVisibility() == View.VISIBLE);
        return profile;
    }

    /** Taps the photo at position, then the item of its menu. */
    private static void tapPhotoMenu(ProfilePhotosFragment photos, int position, int item) {
        RecyclerView recycler = photos.requireView().findViewById(R.id.recycler);
        // Tapping the photo opens a bottom sheet tagged "menu" in the photos fragment's child
        // manager.
        recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.photo).performClick();
        BottomSheetDialogFragment menu = (BottomSheetDialogFragment) photos.getChildFragmentManager().findFragmentByTag("menu");
        // The menu item is found by its exact text, and withText gives null if no view shows it,
        // so a missing item fails here.
        withText(menu.requireView(), photos.getString(item)).performClick();
        // Idling the main looper lets the chosen action and any dialog it shows run before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
