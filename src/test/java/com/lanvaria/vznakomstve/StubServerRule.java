package com.lanvaria.vznakomstve;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.android.billingclient.api.TestStore;
import com.google.android.material.navigation.NavigationView;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.activity.EmailLoginActivity;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.orhanobut.hawk.Hawk;
import com.squareup.picasso.Picasso;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stub server in-process for each test, and gives the app the fresh start a new process
 * would have: Robolectric keeps classes loaded between tests, so their static caches are cleared.
 */
public class StubServerRule extends ExternalResource {

    /**
     * One server per test: started in before, stopped in after, and null until before has run.
     */
    private StubServer mServer;

    @Override
    protected void before() throws Throwable {
        // Only static, non-final reference fields are set to null. Final fields cannot be set this
        // way and primitives cannot hold null, so those are reset by name below.
        for (Class<?> cls : new Class<?>[]{Settings.class, NetHelper.class, NotificationService.class,
                EmailLoginActivity.class}) {
            for (Field field : cls.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // These statics are skipped by the loop above, or need a value other than null.
        EmailLoginActivity.fragment = 0;
        App.mOnlineNotification = null;
        App.setAppInBackground(false);
        App.updateLastLoginTime(0L);
        // Destroyed and built again so values stored by one test never reach the next.
        Hawk.destroy();
        Hawk.init(RuntimeEnvironment.getApplication()).build();
        TestStore.reset();
        // On the port of the app's one server setting
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        // The stub listens on the port of the app's own server URL, so the app's requests reach it
        // unchanged. A URL without a port gives -1 here.
        mServer = new StubServer(URI.create(url).getPort()).start();
    }

    @Override
    protected void after() {
        mServer.stop();
        // The next test's App sets its own Picasso, as a new process would
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public StubServer server() {
        return mServer;
    }

    /**
     * Starts MainActivity with the account's stored token, as the app does after a sign-in, and
     * waits until its start-up login has opened the first screen.
     */
    public static ActivityController<MainActivity> startMain(String token, String lang) {
        // Both are set before setup() so they are already in place when the activity starts.
        App.setLang(lang);
        Storage.setToken(token);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The wait ends only when a fragment sits in R.id.fragment, so callers never see an empty
        // content area.
        until("the start-up login", () -> controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment) != null);
        return controller;
    }

    /** Taps a drawer item, as a person does in the navigation drawer. */
    public static void openDrawerItem(Activity activity, int itemId) {
        NavigationView navigation = activity.findViewById(R.id.navigation);
        // Runs the item's selection as a tap would, without opening the drawer. Idling then runs
        // the fragment change it posted.
        navigation.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls a SwipeRefreshLayout down, as a person does: its refresh listener runs. */
    public static void pullToRefresh(View swipeRefresh) throws ReflectiveOperationException {
        // The listener is read from the private field mListener. If the library renames that
        // field, this throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
    }

    /** Holds a finger on the view past the long-press timeout and lifts it, as a person does. */
    public static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advances the looper clock past the timeout plus 200 ms, so the long-press check posted
        // on ACTION_DOWN fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // Keeps the down time of the first event, so the view sees both events as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The holder of row i as the screen lays the list out, scrolled into view. */
    public static RecyclerView.ViewHolder shown(RecyclerView recycler, int i) {
        recycler.scrollToPosition(i);
        // A holder exists only after layout, which the looper runs inside until perform.
        until("row " + i, () -> recycler.findViewHolderForAdapterPosition(i) != null);
        return recycler.findViewHolderForAdapterPosition(i);
    }

    /** Runs the main looper, with the network answering in between, until the condition holds. */
    public static void until(String what, BooleanSupplier condition) {
        // 30 seconds of wall-clock time, because the server answers on real threads, not on the
        // looper clock.
        long end = System.currentTimeMillis() + 30000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                AssertionError error = new AssertionError("Timed out waiting for " + what);
                try {
                    // On timeout the condition runs once more, so any exception it throws becomes
                    // the cause of the failure.
                    condition.getAsBoolean();
                } catch (RuntimeException e) {
                    error.initCause(e);
                }
                throw error;
            }
            // Each round moves the looper clock on by 50 ms, running delayed tasks that fall due.
            // It then sleeps 10 ms of real time so network threads can deliver their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the final answer posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A condition on a screen still being built (a view or adapter not there yet) does not hold yet. */
    private static boolean holds(BooleanSupplier condition) {
        // Any RuntimeException, such as a NullPointerException from a view not yet inflated,
        // counts as false until the deadline.
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The texts a person sees in a view tree. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so the walk stops here for all of its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
