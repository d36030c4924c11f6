package com.lanvaria.vznakomstve.utils.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.utils.KeyValueItem;
import com.lanvaria.vznakomstve.utils.callback.SimpleCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Static helpers: toasts, progress dialogs, in-app events, text and date formatting, lists for
 * pickers, and verification of store purchases.
 */
public class Helper {

    /**
     * Tag for every line that logException writes.
     */
    private static final String TAG = "MY";

    // In-app events are broadcasts of this action, limited to this app's package
    private static final String ACTION_EVENT = "com.lanvaria.vznakomstve.EVENT";
    private static final String EXTRA_EVENT = "event";
    private static final String EXTRA_DATA = "data";

    /**
     * Server datetimes are parsed with this pattern, in UTC.
     */
    private static final String SERVER_DATETIME = "yyyy-MM-dd HH:mm:ss";

    public interface EventListener {
        void run(String event, JSONObject data) throws JSONException;
    }

    public interface DataListener {
        void run(JSONObject data) throws JSONException;
    }

    // Toasts

    public static void toast(int resId) {
        // Nothing is shown until App has a context.
        Context ctx = App.getContext();
        if (ctx != null) {
            toast(ctx.getString(resId), Toast.LENGTH_SHORT);
        }
    }

    public static void toast(String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    /**
     * Shows the text on the main thread, whatever thread calls.
     */
    public static void toast(String text, int duration) {
        final Context ctx = App.getContext();
        if (ctx == null || text == null) {
            return;
        }
        // A toast needs a looper thread, so it is posted to the main looper. It appears after this
        // method returns, whichever thread called.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Toast.makeText(ctx, text, duration).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Shows a progress dialog and returns it; the back key closes it, a touch outside does not.
     */
    public static ProgressDialog showProgressDialog(Context context, String message) {
        // The caller owns the dialog and must dismiss it. If show() throws, for example on a
        // finishing activity, the dialog is still returned but is not showing.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return progressDialog;
    }

    /**
     * Logs an error that was caught instead of crashing. No crash reporter is set up, so
     * {@code report} (true everywhere but in the background service) changes nothing: both log.
     */
    public static void logException(Throwable throwable, boolean report) {
        if (throwable == null) {
            return;
        }
        // String.valueOf lets a throwable with no message still be logged, as "null".
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    // Events

    /**
     * Registers a receiver for every in-app event. Unregister it with unEvent.
     */
    public static BroadcastReceiver onEvent(Context context, EventListener listener) {
        // Returns null when there is no context. unEvent accepts that null.
        if (context == null) {
            return null;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String event = intent.getStringExtra(EXTRA_EVENT);
                // A broadcast of this action with no event name is ignored.
                if (event == null) {
                    return;
                }
                // Listener errors, and bad JSON in the data extra, are logged instead of being
                // thrown out of onReceive.
                try {
                    listener.run(event, readData(intent));
                } catch (Exception e) {
                    logException(e, true);
                }
            }
        };
        // Each call registers a new receiver. It stays registered with this context until the same
        // receiver is passed to unEvent.
        register(context, receiver);
        return receiver;
    }

    /**
     * Registers a receiver for the named in-app event only.
     */
    public static BroadcastReceiver onEvent(Context context, String event, DataListener listener) {
        return onEvent(context, (name, data) -> {
            // The match is case-sensitive, and a null event never matches.
            if (name.equals(event)) {
                listener.run(data);
            }
        });
    }

    /**
     * Unregisters a receiver from onEvent; a null receiver or context is ignored.
     */
    public static void unEvent(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        try {
            // Unregistering a receiver twice, or with another context, throws
            // IllegalArgumentException; here that is only printed.
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void doEvent(Context context, String event) {
        doEvent(context, event, null);
    }

    /**
     * Sends an in-app event with its data to every receiver registered with onEvent.
     */
    public static void doEvent(Context context, String event, JSONObject data) {
        // Without a context, the application context is used, so events can be sent from outside
        // an activity.
        Context ctx = (context == null) ? App.getContext() : context;
        if (ctx == null || event == null) {
            return;
        }
        Intent intent = new Intent(ACTION_EVENT);
        // Limiting the broadcast to this package keeps it inside the app.
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(EXTRA_EVENT, event);
        if (data != null) {
            // Data travels as JSON text and each receiver parses its own copy, so listeners never
            // share the sender's object.
            intent.putExtra(EXTRA_DATA, data.toString());
        }
        ctx.sendBroadcast(intent);
    }

    private static void register(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_EVENT);
        // The exported flag exists from Android 13 (TIRAMISU). Not exported means other apps
        // cannot deliver this action to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private static JSONObject readData(Intent intent) throws JSONException {
        String data = intent.getStringExtra(EXTRA_DATA);
        // With no data the listener gets an empty object, never null.
        return (data == null) ? new JSONObject() : new JSONObject(data);
    }

    // Text

    public static String merge(String first, String second) {
        return merge(first, second, ", ");
    }

    /**
     * Joins two parts with the separator, leaving out empty parts.
     */
    public static String merge(String first, String second, String separator) {
        // Null counts as empty, but whitespace does not. Examples: merge("A", "") is "A";
        // merge("A", "B") is "A, B".
        String a = (first == null) ? "" : first;
        String b = (second == null) ? "" : second;
        if (a.isEmpty()) {
            return b;
        }
        if (b.isEmpty()) {
            return a;
        }
        return a + separator + b;
    }

    /**
     * Formats a server datetime ("yyyy-MM-dd HH:mm:ss", UTC) with the pattern in the local time
     * zone; "" when the date is empty, unset ("0000-…") or unreadable.
     */
    public static String datetime(String serverDate, String format) {
        if (serverDate == null || serverDate.isEmpty() || serverDate.startsWith("0000")) {
            return "";
        }
        try {
            // New formatters are made on every call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat parser = new SimpleDateFormat(SERVER_DATETIME, Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict parsing rejects a value such as month 13 instead of rolling it into the next
            // year.
            parser.setLenient(false);
            Date date = parser.parse(serverDate);
            if (date == null) {
                return "";
            }
            // format is a SimpleDateFormat pattern. An invalid pattern throws, and the result is
            // "".
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
            formatter.setTimeZone(TimeZone.getDefault());
            return formatter.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Full years since a "yyyy-MM-dd" date; 0 when it cannot be read.
     */
    public static int getAgeFromDate(String date) {
        try {
            // Parsed in the default time zone, the same zone as "now", so the birth day does not
            // shift.
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            parser.setLenient(false);
            Date birth = parser.parse(date);
            if (birth == null) {
                return 0;
            }
            Calendar born = Calendar.getInstance();
            born.setTime(birth);
            Calendar now = Calendar.getInstance();

            // The year difference is reduced by one if this year's birthday has not come yet.
            // Example: born on 20 June and today is 19 June thirty years later: 30 - 1 = 29.
            int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH)
                    || (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
            // A birth date in the future gives 0, not a negative age.
            return Math.max(age, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    private static final Map<Character, String> TRANSLIT = new HashMap<>();

    static {
        // Keys are lower-case letters; transliterate handles upper case. ъ and ь map to "", so
        // they vanish from the output.
        String[][] pairs = {
                {"а", "a"}, {"б", "b"}, {"в", "v"}, {"г", "g"}, {"д", "d"}, {"е", "e"}, {"ё", "yo"},
                {"ж", "zh"}, {"з", "z"}, {"и", "i"}, {"й", "y"}, {"к", "k"}, {"л", "l"}, {"м", "m"},
                {"н", "n"}, {"о", "o"}, {"п", "p"}, {"р", "r"}, {"с", "s"}, {"т", "t"}, {"у", "u"},
                {"ф", "f"}, {"х", "kh"}, {"ц", "ts"}, {"ч", "ch"}, {"ш", "sh"}, {"щ", "shch"},
                {"ъ", ""}, {"ы", "y"}, {"ь", ""}, {"э", "e"}, {"ю", "yu"}, {"я", "ya"},
                // Ukrainian
                {"є", "ye"}, {"і", "i"}, {"ї", "yi"}, {"ґ", "g"}
        };
        for (String[] pair : pairs) {
            // Only the first char of each key is used, so every key must be one letter.
            TRANSLIT.put(pair[0].charAt(0), pair[1]);
        }
    }

    /**
     * Cyrillic (Russian and Ukrainian) letters to Latin; other characters are kept.
     */
    public static String transliterate(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The lookup is done on the lower-case letter; c is compared with it to tell upper
            // case.
            char lower = Character.toLowerCase(c);
            String latin = TRANSLIT.get(lower);
            if (latin == null) {
                result.append(c);
            } else if (c != lower && !latin.isEmpty()) {
                // An upper-case letter next to another upper-case letter is part of a word in
                // capitals, so all of its Latin letters are capitals too
                boolean allCaps = (i + 1 < text.length() && Character.isUpperCase(text.charAt(i + 1)))
                        || (i > 0 && Character.isUpperCase(text.charAt(i - 1)));
                // Example: "Щука" gives "Shchuka", while "ЩУКА" gives "SHCHUKA". A single capital,
                // as in "Я", gives "Ya".
                result.append(allCaps
                        ? latin.toUpperCase(Locale.US)
                        : Character.toUpperCase(latin.charAt(0)) + latin.substring(1));
            } else {
                // Upper-case Ъ and Ь also reach this line and add nothing.
                result.append(latin);
            }
        }
        return result.toString();
    }

    /**
     * Cuts the text to at most length characters, marking a cut with "…".
     */
    public static String limit(String text, int length) {
        if (text == null) {
            return "";
        }
        // Counts code points, so a surrogate pair counts as one character and is never split.
        // Example: limit("abcdef", 3) is "abc…", one char longer than length. length must not be
        // negative.
        if (text.codePointCount(0, text.length()) <= length) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, length)) + "…";
    }

    /**
     * Whether this device ("MANUFACTURER MODEL") matches the regular expression; an empty or
     * invalid expression matches nothing.
     */
    public static boolean isDeviceMatch(String expr) {
        if (expr == null || expr.isEmpty()) {
            return false;
        }
        try {
            String device = Build.MANUFACTURER + " " + Build.MODEL;
            // find() accepts a match anywhere in the name. Use ^ and $ to match the whole name.
            return Pattern.compile(expr, Pattern.CASE_INSENSITIVE).matcher(device).find();
        } catch (Exception e) {
            return false;
        }
    }

    // Lists

    /**
     * Numbers from "from" to "to" inclusive, value and title both the number.
     */
    public static ArrayList<KeyValueItem> getListByRange(int from, int to, int step) {
        ArrayList<KeyValueItem> list = new ArrayList<>();
        // step must be greater than zero. When from is greater than to, the list is empty.
        // Example: (1, 10, 3) gives 1, 4, 7, 10.
        for (int i = from; i <= to; i += step) {
            list.add(new KeyValueItem(String.valueOf(i), String.valueOf(i)));
        }
        return list;
    }

    /**
     * Numbers from "from" to "to" inclusive, titled by the template with ":value:" replaced by the
     * number, optionally after a first item (firstValue, firstTitle).
     */
    public static ArrayList<KeyValueItem> getListByRange(int from, int to, int step, String template, boolean addFirst, String firstTitle, String firstValue) {
        ArrayList<KeyValueItem> list = new ArrayList<>();
        if (addFirst) {
            // The first item comes before the range. It is given value first, then title, like the
            // items below.
            list.add(new KeyValueItem(firstValue, firstTitle));
        }
        for (int i = from; i <= to; i += step) {
            // template must not be null. Example: ":value: cm" with i = 170 gives the title "170
            // cm".
            list.add(new KeyValueItem(String.valueOf(i), template.replace(":value:", String.valueOf(i))));
        }
        return list;
    }

    /**
     * Labels of an array, each keyed by its index.
     */
    public static ArrayList<KeyValueItem> convertJSONArrayToKeyValueArrayList(JSONArray array) {
        ArrayList<KeyValueItem> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(new KeyValueItem(String.valueOf(i), array.optString(i)));
            }
        }
        return list;
    }

    /**
     * Key to label pairs of an object, in the object's order.
     */
    public static ArrayList<KeyValueItem> convertJSONObjectToKeyValueArrayList(JSONObject object) {
        ArrayList<KeyValueItem> list = new ArrayList<>();
        if (object != null) {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                list.add(new KeyValueItem(key, object.optString(key)));
            }
        }
        return list;
    }

    // Data

    /**
     * Decodes base64 image data, with or without a "data:…;base64," prefix; null on failure.
     */
    public static Bitmap getBitmapFromBase64String(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            String base64 = data;
            // Only a string starting with "data:" loses its prefix, up to the first comma. Plain
            // base64 is decoded as it is.
            int comma = base64.indexOf(',');
            if (base64.startsWith("data:") && comma >= 0) {
                base64 = base64.substring(comma + 1);
            }
            // Invalid base64 throws and is caught below. Bytes that are not an image make
            // decodeByteArray return null.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole stream (and closes it) into an image request body.
     */
    public static RequestBody getRequestBodyFromInputStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new IOException("No input stream");
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads in 16 KiB chunks. The whole image is held in memory before the body is built.
            byte[] chunk = new byte[16384];
            int read;
            while ((read = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            // The media type is always image/jpeg, whatever the stream holds.
            return RequestBody.create(MediaType.parse("image/jpeg"), buffer.toByteArray());
        } finally {
            // The stream is closed even when reading fails, so the caller must not reuse it.
            inputStream.close();
        }
    }

    // Purchases

    /**
     * Sends the store's owned in-app purchases to payVerify, so purchases not yet credited (or not
     * yet consumed) are completed.
     */
    public static void verifyOwnedPurchases(BillingClient billingClient, Activity activity) {
        if (billingClient == null) {
            return;
        }
        try {
            // Only in-app products are queried; subscriptions are not.
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    (billingResult, purchases) -> {
                        // Any other response code is dropped without a message.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            payVerify(purchases, billingClient, activity);
                        }
                    });
        } catch (Exception e) {
            logException(e, true);
        }
    }

    /**
     * Has the server check each purchased item, which credits the monets once per purchase token
     * (the balance comes back as a "balance" event). When the server accepts it, the purchase is
     * consumed so the product can be bought again. The server's message, if any, is shown.
     */
    public static void payVerify(List<Purchase> purchases, BillingClient billingClient, Activity activity) {
        if (purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Purchases that are not PURCHASED yet, such as pending ones, are skipped. Only the
            // first product of each purchase is sent.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                    || purchase.getProducts() == null || purchase.getProducts().isEmpty()) {
                continue;
            }
            final String purchaseToken = purchase.getPurchaseToken();
            NetHelper.getUserApi()
                    .payVerify(purchase.getProducts().get(0), purchaseToken)
                    .enqueue(new SimpleCallback<>(r -> {
                        // On an error nothing is consumed, so the purchase stays owned and a later
                        // verifyOwnedPurchases sends it again.
                        if (r.optBoolean("error", false)) {
                            if (!r.optString("msg").isEmpty()) {
                                toast(r.optString("msg"));
                            } else {
                                toast(R.string.something_went_wrong);
                            }
                            return;
                        }

                        if (!r.optString("msg").isEmpty()) {
                            toast(r.optString("msg"));
                        }

                        // Consuming only after the server accepts keeps a purchase from being used
                        // up before it is credited.
                        if (billingClient != null) {
                            billingClient.consumeAsync(
                                    ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                                    (billingResult, token) -> {
                                        // Nothing to do: a purchase left unconsumed is verified
                                        // again on the next check
                                    });
                        }
                    }));
        }
    }
}
