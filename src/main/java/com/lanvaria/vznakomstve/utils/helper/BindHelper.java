package com.lanvaria.vznakomstve.utils.helper;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.PhotosDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.ProfileFragment;
import com.lanvaria.vznakomstve.holder.UserViewHolder;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

/**
 * Помощник для автоматического единообразного заполнения стандартных полей
 */
public class BindHelper {

    /**
     * Полное заполнение объединения view в холдере UserViewHolder
     *
     * @param activity FragmentActivity
     * @param holder   Холдер элемента списка
     * @param data     JSONObject с данными о пользователе
     */
    public static void userData(FragmentActivity activity, UserViewHolder holder, JSONObject data) {
        userData(activity, holder, data, true);
    }


    /**
     * Полное заполнение объединения view в холдере UserViewHolder
     *
     * @param activity FragmentActivity
     * @param holder   Холдер элемента списка
     * @param data     JSONObject с данными о пользователе
     * @param setClick Установить сразу обработчик нажатия на holder.itemView
     */
    public static void userData(FragmentActivity activity, UserViewHolder holder, JSONObject data, Boolean setClick) {
        // Fills each standard field of a user row in a fixed order; the avatar step also sets the
        // avatar click.
        name(holder.mName, data);
        info(holder.mInfo, data, activity);
        vip(holder.mVip, data);
        status(activity, holder.mStatusIcon, holder.mStatusText, data);
        reputation(holder.mReputation, data);
        photosCount(holder.mPhotosCount, data);
        smallUserAvatar(holder.mAvatar, data, activity);
        if (setClick) {
            defaultClickListener(holder.itemView, data, activity);
        }
    }

    /**
     * Установить обычный OnClickListener для вызова диалогового окна профиля пользователя
     *
     * @param view     View
     * @param data     Объект с информацией о пользователе (должен содержать id)
     * @param activity Активити
     */
    public static void defaultClickListener(View view, JSONObject data, FragmentActivity activity) {
        // The id is read once at bind time; a missing id becomes 0.
        int id = data.optInt("id");
        view.setOnClickListener(event -> {
            // The current user's own row opens the profile screen in place. This cast requires the
            // activity to be a MainActivity.
            if (id == Settings.getCurrentUserId()) {
                ((MainActivity) activity).startFragment(ProfileFragment.class);
            } else {
                try {
                    ProfileDialogFragment.newInstance(id).showNow(activity.getSupportFragmentManager(), "profile");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Заполнить ImageView (маленький аватар) и назначить OnClickListener для вызова диалогового окна фото альбома пользователя
     *
     * @param view     ImageView
     * @param data     Объект с информацией о пользователе
     * @param activity Активити
     */
    public static void smallUserAvatar(ImageView view, JSONObject data, FragmentActivity activity) {
        // A missing "active" field also reads as 0, so such users are shown as banned. The check
        // for banned comes before the check for deleted.
        if (data.optInt("active") == 0) {
            image(view, "https://dating-app.example/images/banned.jpg", activity);
            view.setOnClickListener(null);
        } else if(data.optInt("deleted") == 1) {
            image(view, "https://media-proxy.example/proxy/avatar-bucket.example/small.png", activity);
            view.setOnClickListener(null);
        } else {
            smallAvatar(view, data, activity);
            view.setOnClickListener(v -> {
                try {
                    PhotosDialogFragment.newInstance(data.optInt("id")).showNow(activity.getSupportFragmentManager(), "photos");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
        // The cast requires the avatar view to be a CircleImageView.
        avatarVip((CircleImageView) view, data);
    }

    /**
     * Only the exact string "1" counts as VIP; the number 1 also matches because optString
     * converts it.
     */
    public static void avatarVip(CircleImageView view, JSONObject data) {
        // Установка цвета границы аватара в случае VIP
        if (data.optString("vip").equals("1")) {
            view.setBorderColor(view.getContext().getResources().getColor(R.color.colorAvatarVipBorder));
        } else {
            view.setBorderColor(view.getContext().getResources().getColor(R.color.colorAvatarBorder));
        }
    }

    public static String getName(JSONObject data) {
        String name = data.optString("first_name");
        // For English and German the name is transliterated.
        if (App.getLang().equals("en") || App.getLang().equals("de")) {
            name = Helper.transliterate(name);
        }
        return name;
    }

    /**
     * Заполнить TextField именем
     *
     * @param text TextField
     * @param data Объект с информацией о пользователе (должен содержать first_name)
     */
    public static void name(TextView text, JSONObject data) {
        text.setText(getName(data));
    }

    public static void image(ImageView view, String path, Context context) {
        Context ctx = (context == null) ? App.getContext() : context;
        try {
            // Пытаемся переиспользовать объект
            Picasso.get();
        } catch (Exception e) {
            // Если ещё не создан (не был инициализирован), то создаём
            Picasso.setSingletonInstance(new Picasso.Builder(ctx).build());
        }
        Picasso.get().load(path).into(view);
    }

    public static void photo(ImageView view, JSONObject data, String key, Context context) {
        Context ctx = (context == null) ? App.getContext() : context;
        try {
            // Пытаемся переиспользовать объект
            Picasso.get();
        } catch (Exception e) {
            // Если ещё не создан (не был инициализирован), то создаём
            Picasso.setSingletonInstance(new Picasso.Builder(ctx).build());
        }
        // The stored path is sent through Settings.proxyPhoto before loading; a missing key gives
        // an empty string.
        Picasso.get().load(Settings.proxyPhoto(data.optString(key))).into(view);
    }

    public static void smallAvatar(ImageView view, JSONObject data, Context context) {
        photo(view, data, "avatar_small", context);
    }

    /**
     * Получить дополнительную информацию (возраст, город, страна)
     *
     * @param user    Объект с информацией о пользователе
     */
    public static String getInfo(JSONObject user) {
        return getInfo(user, null);
    }

    /**
     * Получить дополнительную информацию (возраст, город, страна)
     *
     * @param user    Объект с информацией о пользователе
     * @param context Контекст
     */
    public static String getInfo(JSONObject user, Context context) {
        String text = "";
        // The date "0000-00-00" means no birth date is set.
        if (!user.optString("birth_date").equals("0000-00-00")) {
            int age = Helper.getAgeFromDate(user.optString("birth_date"));
            // Age is shown from 18 on.
            if (age >= 18) {
                text = Helper.merge(text, (context == null ? App.getContext() : context).getResources().getQuantityString(R.plurals.years, age, age));
            }
        }
        // isNull is checked first because optString returns the text "null" for a JSON null.
        if (!user.isNull("city")) {
            if (!user.optString("city", "").isEmpty()) {
                text = Helper.merge(text, user.optString("city"));
            }
        }
        if (!user.isNull("country")) {
            if (!user.optString("country", "").isEmpty()) {
                text = Helper.merge(text, user.optString("country"));
            }
        }
        return text;
    }

    public static void info(TextView text, JSONObject user, Context context) {
        String result = getInfo(user, context);
        if (result.isEmpty()) {
            text.setVisibility(View.GONE);
        } else {
            text.setText(result);
            text.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Заполнить поле VIP-статусом
     *
     * @param text TextField
     * @param data Объект с информацией о пользователе
     */
    public static void vip(TextView text, JSONObject data) {
        if (data.optString("vip").equals("1")) {
            text.setVisibility(View.VISIBLE);
        } else {
            text.setVisibility(View.GONE);
        }
    }

    public static void status(FragmentActivity activity, ImageView icon, TextView text, JSONObject user) {
        status(activity, icon, text, user, false);
    }

    /**
     * With timeago true, "last_activity" is formatted as a date and takes priority over the raw
     * "last_visit" text; with timeago false, an offline user always shows plain offline. sex 1
     * selects the female wording.
     */
    public static void status(FragmentActivity activity, ImageView icon, TextView text, JSONObject user, Boolean timeago) {
        Context context = (activity == null) ? App.getContext() : activity;
        if (user.optInt("online") == 1) {
            icon.setImageResource(R.drawable.ic_online);
            text.setText(context.getString(R.string.online));
        } else {
            icon.setImageResource(R.drawable.ic_offline);
            // Высчитываем статус пользователя на основе даты последнего визита
            if (user.has("last_activity") && timeago) {
                String status = Helper.datetime(user.optString("last_activity"), context.getString(R.string.datetime));
                String last_visit = (user.optInt("sex") == 1) ? context.getString(R.string.last_visit_female, status) : context.getString(R.string.last_visit_male, status);
                text.setText(last_visit);
            } else if (!user.has("last_visit") || !timeago) {
                text.setText(context.getString(R.string.offline));
            } else {
                String last_visit = (user.optInt("sex") == 1) ? context.getString(R.string.last_visit_female, user.optString("last_visit")) : context.getString(R.string.last_visit_male, user.optString("last_visit"));
                text.setText(last_visit);
            }
        }
    }

    /**
     * Заполнить количеством фотографий
     *
     * @param text TextField
     * @param data Объект с информацией о пользователе
     */
    public static void photosCount(TextView text, JSONObject data) {
        text.setText(data.optString("photos"));
    }

    /**
     * Заполнить репутацией пользователя
     *
     * @param text TextField
     * @param data Объект с информацией о пользователе
     */
    public static void reputation(TextView text, JSONObject data) {
        text.setText(data.optString("reputation") + "%");
    }

    /**
     * Заполнить количеством полученных оценок
     *
     * @param text TextField
     * @param data Объект с информацией о пользователе
     */
    public static void scores(TextView text, JSONObject data) {
        text.setText(data.optString("rate_main_sum"));
    }

    /**
     * Заполнить рейтингом пользователя
     *
     * @param text TextField
     * @param data Объект с информацией о пользователе
     */
    public static void rating(TextView text, JSONObject data) {
        // rate_main is scaled by 1000 and rounded, so 0.8534 shows as 853. A missing value is NaN
        // and shows as 0.
        text.setText(Long.toString(Math.round(data.optDouble("rate_main") * 1000)));
    }

    /**
     * Заполнить рейтингом и количеством полученных оценок пользователя
     *
     * @param context Контекст
     * @param text    TextField
     * @param data    Объект с информацией о пользователе
     */
    public static void ratingWithScores(Context context, TextView text, JSONObject data) {
        Context ctx = (context == null) ? App.getContext() : context;
        String message = ctx.getString(R.string.rating_value,
                Long.toString(Math.round(data.optDouble("rate_main") * 1000)),
                ctx.getResources().getQuantityString(R.plurals.scores, data.optInt("rate_main_sum"), data.optInt("rate_main_sum"))
        );
        text.setText(message);
    }

    /**
     * Заполнить дату
     *
     * @param text     TextField
     * @param datetime Дата в формате даты сервера
     * @param format   Формат вывода даты на экран
     */
    public static void datetime(TextView text, String datetime, String format) {
        // Covers both a Java null and the text "null" that optString returns for a JSON null.
        if (datetime == null || datetime.equals("null")) {
            text.setVisibility(View.GONE);
        } else {
            text.setText(Helper.datetime(datetime, format));
            text.setVisibility(View.VISIBLE);
        }
    }
}
