/*
 * Holds an immutable value and title pair that can travel through a Parcel; toString gives the
 * title, so views that print an item as text show its title.
 */
package com.lanvaria.vznakomstve.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A list entry: value is the key sent to the server ("0" means none/all), title is shown.
 */
public class KeyValueItem implements Parcelable {

    private final String mValue;
    private final String mTitle;

    public KeyValueItem(String value, String title) {
        mValue = value;
        mTitle = title;
    }

    /**
     * Reads value then title, the order writeToParcel writes them; changing one order without the
     * other swaps the fields.
     */
    protected KeyValueItem(Parcel in) {
        mValue = in.readString();
        mTitle = in.readString();
    }

    public static final Creator<KeyValueItem> CREATOR = new Creator<KeyValueItem>() {
        @Override
        public KeyValueItem createFromParcel(Parcel in) {
            return new KeyValueItem(in);
        }

        @Override
        public KeyValueItem[] newArray(int size) {
            return new KeyValueItem[size];
        }
    };

    public String getValue() {
        return mValue;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        return mTitle;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mValue);
        dest.writeString(mTitle);
    }
}
