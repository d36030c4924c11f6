/*
 * Keeps the signed-in user's realtime connection alive as a started service. onCreate optionally
 * goes foreground with a persistent notification and starts three timers: one restarts a long-poll
 * chain, one reports online status and one fetches the top panel. The chain uses either an nginx
 * push stream or an APE session, with each request scheduling the next from its callback. Once
 * onDestroy sets mIsDestroyed, the next step of the chain calls stopSelf instead. Received events
 * go through pushEvent, which drops repeats and broadcasts them via Helper.doEvent; when the app
 * is in the background, it also turns count increases into a notification.
 */
package com.lanvaria.vznakomstve;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.utils.callback.ApeCallback;
import com.lanvaria.vznakomstve.utils.callback.SimpleCallback;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.orhanobut.hawk.Hawk;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationService extends Service {
    private Timer mApeTimer;
    private Timer mUpdateStatusTimer;
    private Timer mGetTopPanelTimer;
    private String mSessionId;
    /**
     * Sequence number put in every APE command's chl field and incremented per command. For
     * example, the first CONNECT and JOIN take 1 and 2, and the following CHECK takes 3.
     */
    private long mApeChl = 1;
    /**
     * Set by onDestroy and read at the start of each long-poll step to end the chain.
     */
    private boolean mIsDestroyed = false;
    /**
     * Time of the last long-poll request, in App.getCurrentTime units. The APE timer starts a new
     * chain only when this value is more than 60 units old, so a chain that keeps requesting is
     * not duplicated.
     */
    private long mApeLastRequestTime = 0;
    /**
     * Key of the last forwarded event. It is static, so it persists across service instances in
     * the same process, and it filters only a repeat of the immediately preceding event.
     */
    private static String mLastApeKey;

    @Override
    public IBinder onBind(Intent intent) {
        // Not a bound service; it can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Builds Hawk only when it is not already built, before Settings is read.
        if (!Hawk.isBuilt()) {
            Hawk.init(this).build();
        }
        JSONObject settings = Settings.get();
        // Foreground mode is skipped when disable_online_notification is true. A failure to go
        // foreground is printed, and the timers still start.
        if (!settings.optBoolean("disable_online_notification", false)) {
            try {
                Notification notification = createEndlessNotification();
                // Uses notification id 1, distinct from the id 0 used for event notifications, so
                // the two never replace each other.
                startForeground(1, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mApeTimer = new Timer();
        // Fires immediately and then every 20 seconds, but acts only when no long-poll request was
        // made in the last 60 units. On each tick, usePushStream is read from the settings object
        // taken at creation.
        mApeTimer.schedule(new TimerTask() {
            public void run() {
                if ((App.getCurrentTime() - mApeLastRequestTime) > 60) {
                    if (settings.optBoolean("usePushStream", false)) {
                        nginxPushStream();
                    } else {
                        apeConnectAndJoin();
                    }
                }
            }
        }, 0, 20 * 1000);

        // Seconds from settings are converted to milliseconds; the default 300 gives a 300000 ms
        // first delay and period.
        long onlineTimeout = settings.optInt("onlineTimeout", 300) * 1000L;
        mUpdateStatusTimer = new Timer();
        mUpdateStatusTimer.schedule(new TimerTask() {
            public void run() {
                NetHelper.getUserApi().updateStatus().enqueue(new SimpleCallback<>(object -> {
                    // Nothing to do
                }));
            }
        }, onlineTimeout, onlineTimeout);

        // The default of 309 seconds gives 309000 ms. Each result is broadcast as an
        // update-top-panel event, and the request uses the user's country_id.
        long topPanelTimeout = settings.optInt("topPanelTimeout", 309) * 1000L;
        mGetTopPanelTimer = new Timer();
        mGetTopPanelTimer.schedule(new TimerTask() {
            public void run() {
                int countryId = Settings.getUserData().optInt("country_id");
                NetHelper.getUserApi().getTopPanel(countryId).enqueue(new SimpleCallback<>(object -> Helper.doEvent(NotificationService.this, "update-top-panel", object)));
            }
        }, topPanelTimeout, topPanelTimeout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending long-poll callbacks still run after this; each stops at its next step by seeing
        // the flag and calling stopSelf. The timers are cancelled, so no new chain or status
        // request starts.
        mIsDestroyed = true;

        mApeTimer.cancel();
        mUpdateStatusTimer.cancel();
        mGetTopPanelTimer.cancel();
    }

    /**
     * Expects an object with a raw event name and a data object carrying a key. Events without
     * data, or with the same key as the last forwarded one, are dropped: two consecutive events
     * with key k1 are delivered once, while k1, k2, k1 are all delivered.
     */
    private void pushEvent(JSONObject object) {
        if (object != null) {
            JSONObject data = object.optJSONObject("data");
            if (data != null && !data.optString("key").equals(mLastApeKey)) {
                mLastApeKey = data.optString("key");
                Helper.doEvent(this, object.optString("raw"), data);
                // While the app is in the foreground it receives only the broadcast; the
                // notification path runs only in the background.
                if (App.isAppInBackground()) {
                    notify(object.optString("raw"), data);
                }
            }
        }
    }

    private void nginxPushStream() {
        if (!mIsDestroyed) {
            try {
                mApeLastRequestTime = App.getCurrentTime();
                // The session id from the stored user data, or an empty string, selects the
                // stream. The response and failure callbacks both call this method again, which
                // forms the loop.
                NetHelper.getPushStream().lp(Settings.getUserData().optString("sid", "")).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                String body = response.body().string();
                                Object json;
                                try {
                                    json = new JSONTokener(body).nextValue();
                                } catch (JSONException je) {
                                    // Several concatenated objects: wrap them into an array
                                    json = (new JSONTokener("[" + body.replace("}{", "},{") + "]")).nextValue();
                                }
                                // A single object, or each array element, carries the event under
                                // text, which is passed to pushEvent. Other value types are
                                // ignored.
                                if (json instanceof JSONObject) {
                                    pushEvent(((JSONObject) json).optJSONObject("text"));
                                } else if (json instanceof JSONArray) {
                                    JSONArray jsonArray = (JSONArray) json;
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        pushEvent(jsonArray.getJSONObject(i).optJSONObject("text"));
                                    }
                                }
                            } catch (Exception e) {
                                // A parse error is printed, and the loop still continues below.
                                e.printStackTrace();
                            }
                        }
                        // Reached after success, an empty body or a parse failure alike, so the
                        // chain continues until the service is destroyed.
                        nginxPushStream();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        nginxPushStream();
                    }
                });
            } catch (Exception e) {
                // An exception while building the request ends this chain. The timer starts a new
                // one once the last request time is more than 60 units old.
                e.printStackTrace();
            }
        } else {
            stopSelf();
        }
    }

    private void apeConnectAndJoin() {
        if (!mIsDestroyed) {
            try {
                mApeLastRequestTime = App.getCurrentTime();
                // CONNECT and JOIN go in one batch, with the stored sid as both the connection
                // name and the channel, or empty strings when there is no user data.
                NetHelper.getApe().request(new JSONArray()
                        .put(new JSONObject()
                                .put("cmd", "CONNECT")
                                .put("chl", mApeChl++)
                                .put("params", new JSONObject().put("name", Settings.getUserData() != null ? Settings.getUserData().optString("sid", "") : "")))
                        .put(new JSONObject()
                                .put("cmd", "JOIN")
                                .put("chl", mApeChl++)
                                .put("params", new JSONObject().put("channels", Settings.getUserData() != null ? Settings.getUserData().optString("sid", "") : ""))))
                        .enqueue(new ApeCallback<JSONArray>(array -> {
                            // Only the first response element is read for the session id, which
                            // every following CHECK sends.
                            mSessionId = array.getJSONObject(0).getJSONObject("data").getString("sessid");
                            apeCheck();
                        }) {
                            @Override
                            protected void onFail(Throwable t) {
                                // A failure reconnects straight away, with no delay.
                                apeConnectAndJoin();
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            stopSelf();
        }
    }

    private void apeCheck() {
        if (!mIsDestroyed) {
            try {
                mApeLastRequestTime = App.getCurrentTime();
                NetHelper.getApe().request(new JSONArray()
                        .put(new JSONObject()
                                .put("cmd", "CHECK")
                                .put("chl", mApeChl++)
                                .put("sessid", mSessionId)))
                        .enqueue(new ApeCallback<JSONArray>(array -> {
                            JSONObject data = array.getJSONObject(0);
                            // ERR or CLOSE in the first element discards the session and
                            // reconnects. Otherwise every element, including the first, is pushed
                            // as an event and another CHECK is sent.
                            if (data.getString("raw").equals("ERR")) {
                                apeConnectAndJoin();
                            } else if (data.getString("raw").equals("CLOSE")) {
                                apeConnectAndJoin();
                            } else {
                                for (int i = 0; i < array.length(); i++) {
                                    pushEvent(array.getJSONObject(i));
                                }
                                apeCheck();
                            }
                        }) {
                            @Override
                            protected void onFail(Throwable t) {
                                // A failed CHECK is retried on the same session.
                                apeCheck();
                            }
                        });
            } catch (JSONException e) {
                // JSON errors while building the request are printed and other exceptions are
                // logged via Helper. Either way this chain ends until the timer restarts it.
                e.printStackTrace();
            } catch (Exception e) {
                Helper.logException(e, false);
            }
        } else {
            stopSelf();
        }
    }

    /**
     * Notifies only when the total of the six stored counters would grow. For example, stored
     * likes 2 and messages 1 with the rest at 0 give oldCount 3. A counts event with likesCount 4
     * and no other fields keeps the stored values for the rest, so newCount is 5 and a
     * notification for 5 is sent.
     */
    private void notify(String channel, JSONObject eventData) {
        try {
            JSONObject userData = Settings.getUserData();

            // getInt throws when any counter is missing from the user data, and the outer catch
            // then skips the notification.
            int oldCount = userData.getInt(Settings.KEY_COUNT_LIKES) +
                    userData.getInt(Settings.KEY_COUNT_MUTUALLY) +
                    userData.getInt(Settings.KEY_COUNT_GUESTS) +
                    userData.getInt(Settings.KEY_COUNT_FANS) +
                    userData.getInt(Settings.KEY_COUNT_MESSAGES) +
                    userData.getInt(Settings.KEY_COUNT_GIFTS);

            int newCount = 0;

            switch (channel) {
                case "counts":
                    newCount = eventData.optInt("likesCount", userData.getInt(Settings.KEY_COUNT_LIKES)) +
                            eventData.optInt("mutuallyCount", userData.getInt(Settings.KEY_COUNT_MUTUALLY)) +
                            eventData.optInt("guestsCount", userData.getInt(Settings.KEY_COUNT_GUESTS)) +
                            eventData.optInt("fansCount", userData.getInt(Settings.KEY_COUNT_FANS)) +
                            eventData.optInt("messagesCount", userData.getInt(Settings.KEY_COUNT_MESSAGES)) +
                            eventData.optInt("giftsCount", userData.getInt(Settings.KEY_COUNT_GIFTS));
                    break;
                case "message":
                    // A message event counts only when totalUnreaded exceeds the stored message
                    // count, in which case it replaces that counter in the sum; otherwise newCount
                    // stays 0.
                    if (eventData.has("totalUnreaded") &&
                            eventData.getInt("totalUnreaded") > userData.getInt(Settings.KEY_COUNT_MESSAGES)) {
                        newCount = userData.getInt(Settings.KEY_COUNT_LIKES) +
                                userData.getInt(Settings.KEY_COUNT_MUTUALLY) +
                                userData.getInt(Settings.KEY_COUNT_GUESTS) +
                                userData.getInt(Settings.KEY_COUNT_FANS) +
                                eventData.optInt("totalUnreaded", 0) +
                                userData.getInt(Settings.KEY_COUNT_GIFTS);
                    }
                    break;
                // Other channels leave newCount at 0, which cannot exceed a non-negative oldCount.
                default:
                    // Unknown event
            }

            if (newCount > oldCount) {
                try {
                    // Both the plural form and the number shown come from newCount.
                    String notifyText = ctx().getResources().getQuantityString(R.plurals.notify, newCount, newCount);
                    sendNotification(notifyText, newCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendNotification(String message, int badgeNumber) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the channel on every call is allowed; re-creating an existing channel id does
        // not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("indating_channel", ctx().getString(R.string.notification_events), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Opens MainActivity the way a launcher would, with the MAIN action and LAUNCHER category.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        String title;
        try {
            title = ctx().getString(R.string.app_name);
        } catch (Exception e) {
            // Fallback title, used if the string cannot be read through ctx().
            title = "InDating";
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "indating_channel")
                        .setSmallIcon(R.drawable.logo)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setTicker(message)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Android 12 and later require a mutability flag on PendingIntents, so FLAG_IMMUTABLE is
        // used there and no flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(contentIntent);
        } else {
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            builder.setContentIntent(contentIntent);
        }

        if (badgeNumber > 0) {
            builder.setNumber(badgeNumber);
        }
        if (notificationManager != null) {
            // The fixed id 0 makes each event notification replace the previous one.
            notificationManager.notify(0, builder.build());
        }
    }

    private Notification createEndlessNotification() {
        // Creates the low-importance online channel, which must exist on Android 8 and later
        // before a notification can be posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    "indating_online_channel", getString(R.string.notification_online),
                    NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            notificationManager.createNotificationChannel(channel);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "indating_online_channel");

        // The defaults are kept if either string lookup throws; a failure on the second lookup
        // keeps the title already read.
        String title = "InDating";
        String text = "Online";
        try {
            title = ctx().getString(R.string.app_name);
            text = ctx().getString(R.string.online);
        } catch (Exception e) {
            // Keep the default texts
        }

        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(text);

        // Priority only takes effect below Android 8; from Android 8 on, the channel's low
        // importance is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        return builder.build();
    }

    /**
     * Prefers the application context from App when it is set, falling back to this service.
     */
    private Context ctx() {
        if (App.getContext() != null) {
            return App.getContext();
        } else {
            return this;
        }
    }
}
