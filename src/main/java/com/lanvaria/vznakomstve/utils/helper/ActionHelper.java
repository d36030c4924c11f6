/*
 * Static entry points for runtime permissions, session changes and user-to-user actions. login
 * stores the token both natively and in the Flutter preferences file, and logout calls
 * NetHelper.logout, then stops the notification service and restarts at StartActivity in a fresh
 * task. Favorites, blacklist, ban and unban each have a Confirm method that shows
 * ConfirmDialogFragment with one of the EVENT_ constants, and a matching Action method. Every
 * Action sends its request through NetHelper's user API with a RetryCallback, so a network failure
 * offers the retry dialog. Optional Listener arguments are invoked from inside the response
 * handler, after any toast.
 */
package com.lanvaria.vznakomstve.utils.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.NotificationService;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.Storage;
import com.lanvaria.vznakomstve.activity.StartActivity;
import com.lanvaria.vznakomstve.fragment.Dialog.ConfirmDialogFragment;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;

import org.json.JSONObject;

public class ActionHelper {

    /**
     * Event names passed to ConfirmDialogFragment.newInstance. The four values are distinct, so a
     * confirmation can be told apart by its event.
     */
    public static final String EVENT_ADD_TO_FAVORITES = "add-to-favorites";
    public static final String EVENT_ADD_TO_BLACKLIST = "add-to-blacklist";
    public static final String EVENT_BAN_USER = "ban-user";
    public static final String EVENT_UNBAN_USER = "unban-user";

    /**
     * Returns true only when the permission is already held; otherwise it starts or offers a
     * request and returns false.
     */
    public static boolean checkPermission(Fragment fragment, String permission, Integer message, int code) {
        // Before Android 6.0 (API 23), permissions are granted at install time, so nothing needs
        // to be requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // A fragment without an activity counts as not granted and falls through to the request
        // branches.
        if (fragment.getActivity() != null && fragment.getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // The system asks for a rationale after an earlier denial. With a message, the request
            // waits for the user's Yes, and cancelling the dialog leaves it unrequested. With a
            // null message, the request is made directly.
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                if (message == null) {
                    try {
                        fragment.requestPermissions(new String[]{permission}, code);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                    builder.setCancelable(true);
                    builder.setTitle(R.string.permission_required);
                    builder.setMessage(message);
                    builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        try {
                            fragment.requestPermissions(new String[]{permission}, code);
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                fragment.requestPermissions(new String[]{permission}, code);
            }
        }
        // False means "not granted yet". The outcome reaches the fragment later through
        // onRequestPermissionsResult with the same code.
        return false;
    }

    public static void login(JSONObject json) {
        // optString yields an empty string when "token" is missing, and that empty value is stored
        // in both places.
        Storage.setToken(json.optString("token"));
        Settings.init(json);

        // Updating LastLoginTime
        App.updateLastLoginTime();

        // Storing token in Flutter SharedPreferences
        try {
            // Without an app context only the Flutter copy is skipped; the native token and
            // settings are already saved.
            if (App.getContext() != null) {
                // The Flutter shared_preferences plugin on Android reads this file and prefixes
                // keys with "flutter.", so Flutter code sees the value under the key "token".
                // apply() writes asynchronously.
                SharedPreferences preferences = App.getContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("flutter.token", json.optString("token")).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logout(Activity currentActivity) {
        // Runs even when currentActivity is null; only the service stop and the screen switch need
        // an activity.
        NetHelper.logout();
        if (currentActivity != null) {
            currentActivity.stopService(new Intent(currentActivity, NotificationService.class));
            Intent intent = new Intent(currentActivity, StartActivity.class);
            // NEW_TASK combined with CLEAR_TASK finishes every activity in the task and leaves
            // StartActivity as the only one, so Back cannot return to logged-in screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            currentActivity.startActivity(intent);
            // Zero enter and exit animations make the switch instant.
            currentActivity.overridePendingTransition(0, 0);
        }
    }

    public static void addToFavoritesConfirm(Context context, FragmentManager fm) {
        // A null context falls back to App.getContext() for string lookup; the other actions
        // repeat this pattern.
        Context ctx = (context == null) ? App.getContext() : context;
        try {
            // showNow commits immediately and throws if the FragmentManager has already saved its
            // state. The catch turns that into a log line and no dialog.
            ConfirmDialogFragment.newInstance(ctx.getString(R.string.confirm_add_to_favorites), EVENT_ADD_TO_FAVORITES).showNow(fm, "confirm");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Добавление пользователя с id в избранное
     *
     * @param context  Контекст
     * @param id       ID пользователя
     */
    public static void addToFavoritesAction(Context context, int id) {
        Context ctx = (context == null) ? App.getContext() : context;
        try {
            // Exceptions thrown while creating or enqueuing the call are logged rather than
            // propagated; network errors go to RetryCallback instead.
            NetHelper.getUserApi().addToFavorite(id).enqueue(new RetryCallback<>(ctx, data -> {
                // isNull is true both for a missing key and for an explicit JSON null, so
                // getString below always has a value to read.
                if (!data.isNull("text")) {
                    Helper.toast(data.getString("text"));
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Диалоговое окно подтверждения добавления пользователя в ЧС
     *
     * @param context  Контекст
     * @param fm       FragmentManager
     */
    public static void addToBlacklistConfirm(Context context, FragmentManager fm) {
        Context ctx = (context == null) ? App.getContext() : context;
        try {
            ConfirmDialogFragment.newInstance(ctx.getString(R.string.confirm_add_to_blacklist), EVENT_ADD_TO_BLACKLIST).showNow(fm, "confirm");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Добавление пользователя в ЧС
     *
     * @param context  Контекст
     * @param id       ID пользователя
     */
    public static void addToBlacklistAction(Context context, int id) {
        Context ctx = (context == null) ? App.getContext() : context;
        // This method has no try/catch, so exceptions thrown while creating the call reach the
        // caller.
        NetHelper.getUserApi().addToBlacklist(id).enqueue(new RetryCallback<>(ctx, data -> {
            if (!data.isNull("text")) {
                Helper.toast(data.getString("text"));
            }
        }));
    }

    /**
     * Поставить лайк пользователю с id
     *
     * @param context  Контекст
     * @param id       ID пользователя
     */
    public static void sendLikeAction(Context context, int id) {
        // Delegates with no listener, so only the toast follows a response.
        sendLikeAction(context, id, null);
    }

    /**
     * Поставить лайк пользователю с id
     *
     * @param context  Контекст
     * @param id       ID пользователя
     * @param listener Листенер окончания запроса
     */
    public static void sendLikeAction(Context context, int id, Listener listener) {
        Context ctx = (context == null) ? App.getContext() : context;
        // The toast is a fixed string, and the response body is ignored.
        NetHelper.getUserApi().setLike(id).enqueue(new RetryCallback<>(ctx, data -> {
            Helper.toast(R.string.toast_like_sended);
            // The listener is optional and runs after the toast.
            if (listener != null) {
                listener.run();
            }
        }));
    }

    /**
     * Отправить назойливость пользователю с id
     *
     * @param context  Контекст
     * @param id       ID пользователя
     */
    public static void sendRaptureAction(Context context, int id) {
        sendRaptureAction(context, id, null);
    }

    /**
     * Отправить назойливость пользователю с id
     *
     * @param context  Контекст
     * @param id       ID пользователя
     * @param listener Листенер окончания запроса
     */
    public static void sendRaptureAction(Context context, int id, Listener listener) {
        Context ctx = (context == null) ? App.getContext() : context;
        // Same shape as sendLikeAction, with the rapture endpoint and its own toast.
        NetHelper.getUserApi().setRapture(id).enqueue(new RetryCallback<>(ctx, data -> {
            Helper.toast(R.string.toast_rapture_sended);
            if (listener != null) {
                listener.run();
            }
        }));
    }

    /**
     * Диалоговое окно подтверждения блокировки пользователя
     *
     * @param context  Контекст
     * @param fm       FragmentManager
     * @param data     JSONObject с данными о пользователе
     */
    public static void banUserConfirm(Context context, FragmentManager fm, JSONObject data) {
        Context ctx = (context == null) ? App.getContext() : context;
        try {
            // The user's JSON travels with the event, unlike the favorites and blacklist
            // confirmations, which pass only text and event.
            ConfirmDialogFragment.newInstance(ctx.getString(R.string.confirm_block_user), EVENT_BAN_USER, data).showNow(fm, "confirm");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Заблокировать пользователя с id
     *
     * @param context  Контекст
     * @param id       ID пользователя
     * @param listener Листенер окончания запроса
     */
    public static void banUserAction(Context context, int id, Listener listener) {
        Context ctx = (context == null) ? App.getContext() : context;
        NetHelper.getUserApi().banUser(id).enqueue(new RetryCallback<>(ctx, data -> {
            // The server's text is shown whenever the key is present. The listener runs whether or
            // not a text was shown.
            if (data.has("text")) {
                Helper.toast(data.getString("text"));
            }
            if (listener != null) {
                listener.run();
            }
        }));
    }

    /**
     * Диалоговое окно подтвеждения на разблокировку пользователя
     *
     * @param context  Контекст
     * @param fm       FragmentManager
     * @param data     JSONObject с данными о пользователе
     */
    public static void unbanUserConfirm(Context context, FragmentManager fm, JSONObject data) {
        Context ctx = (context == null) ? App.getContext() : context;
        try {
            // Mirrors banUserConfirm with the unblock text and EVENT_UNBAN_USER.
            ConfirmDialogFragment.newInstance(ctx.getString(R.string.confirm_unblock_user), EVENT_UNBAN_USER, data).showNow(fm, "confirm");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Разблокировать пользователя с id
     *
     * @param context  Контекст
     * @param id       ID пользователя
     * @param listener Листенер окончания запроса
     */
    public static void unbanUserAction(Context context, int id, Listener listener) {
        Context ctx = (context == null) ? App.getContext() : context;
        // Same flow as banUserAction, using the unban endpoint.
        NetHelper.getUserApi().unbanUser(id).enqueue(new RetryCallback<>(ctx, data -> {
            if (data.has("text")) {
                Helper.toast(data.getString("text"));
            }
            if (listener != null) {
                listener.run();
            }
        }));
    }

    /**
     * No-argument callback used by the like, rapture, ban and unban actions after they handle the
     * response.
     */
    public interface Listener {
        void run();
    }
}
