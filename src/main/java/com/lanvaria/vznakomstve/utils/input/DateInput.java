package com.lanvaria.vznakomstve.utils.input;

import android.app.DatePickerDialog;
import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import com.google.android.material.textfield.TextInputEditText;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Read-only date field: a tap opens a date picker, and the field shows the chosen date in the
 * app's language. The value is the server form yyyy-MM-dd. setMinYear and setMaxYear bound the
 * picker in years from today, so -100 and -18 allow dates from 100 down to 18 years ago.
 */
public class DateInput {

    private static final String SERVER_FORMAT = "yyyy-MM-dd";

    private final Context mContext;
    private final TextInputEditText mEditText;
    private String mValue;
    private Integer mMinYear;
    private Integer mMaxYear;

    public DateInput(Context context, TextInputEditText editText) {
        mContext = context;
        mEditText = editText;

        // The text comes only from the picker, so the field takes no typing and no focus.
        mEditText.setKeyListener(null);
        mEditText.setFocusable(false);
        mEditText.setCursorVisible(false);
        mEditText.setLongClickable(false);
        mEditText.setOnClickListener(v -> showPicker());
    }

    public void setMinYear(int years) {
        mMinYear = years;
    }

    public void setMaxYear(int years) {
        mMaxYear = years;
    }

    /**
     * Sets a yyyy-MM-dd date; a value that does not parse clears the field.
     */
    public void setValue(String value) {
        Calendar calendar = parse(value);
        if (calendar == null) {
            mValue = null;
            mEditText.setText("");
        } else {
            setValue(calendar);
        }
    }

    /**
     * The date as yyyy-MM-dd, or null when none is set.
     */
    public String getValue() {
        return mValue;
    }

    public TextInputEditText getEditText() {
        return mEditText;
    }

    private void setValue(Calendar calendar) {
        // Locale.US keeps the server value in ASCII digits in any app language. Only the shown
        // text follows the app's locale.
        mValue = new SimpleDateFormat(SERVER_FORMAT, Locale.US).format(calendar.getTime());
        mEditText.setText(DateFormat.getDateInstance(DateFormat.LONG, locale()).format(calendar.getTime()));
        mEditText.setError(null);
    }

    private void showPicker() {
        // The context given to the constructor may be null. The field's own context is used then.
        Context context = mContext != null ? mContext : mEditText.getContext();

        // Without a value the picker opens on the latest allowed date.
        Calendar current = parse(mValue);
        if (current == null) {
            current = mMaxYear != null ? yearsFromToday(mMaxYear) : Calendar.getInstance();
        }

        try {
            DatePickerDialog dialog = new DatePickerDialog(context, (view, year, month, dayOfMonth) -> {
                Calendar picked = Calendar.getInstance();
                // clear() drops the time of day, so the stored date is midnight of the picked day.
                // The picker's month is zero-based, as Calendar expects.
                picked.clear();
                picked.set(year, month, dayOfMonth);
                setValue(picked);
            }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));

            if (mMinYear != null) {
                // The bounds are counted from the moment the picker opens. With -18 on 2024-05-10
                // the latest date is 2006-05-10, and it moves forward a day each day.
                dialog.getDatePicker().setMinDate(yearsFromToday(mMinYear).getTimeInMillis());
            }
            if (mMaxYear != null) {
                dialog.getDatePicker().setMaxDate(yearsFromToday(mMaxYear).getTimeInMillis());
            }
            dialog.show();
        } catch (Exception e) {
            // A window that is already gone cannot show the picker.
            e.printStackTrace();
        }
    }

    private static Calendar yearsFromToday(int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, years);
        return calendar;
    }

    private static Calendar parse(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
            // Strict parsing rejects a value like 2023-02-30 instead of rolling it into March, so
            // such a value clears the field.
            format.setLenient(false);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(value));
            return calendar;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The language of the context's resources, which follows the app's language setting.
     */
    private Locale locale() {
        Context context = mContext != null ? mContext : mEditText.getContext();
        Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        // An empty locale list falls back to the JVM default, so the date can still be formatted.
        return locale != null ? locale : Locale.getDefault();
    }
}
