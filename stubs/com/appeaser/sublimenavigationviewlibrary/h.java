/*
 * Stand-in for the SublimeNavigationView library's saved menu state (not served; the caller uses
 * its obfuscated name h): a Parcelable holding the ids of the checked menu items.
 */
package com.appeaser.sublimenavigationviewlibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class h implements Parcelable {

    private final int[] checkedItemIds;

    protected h(Parcel in) {
        checkedItemIds = in.createIntArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(checkedItemIds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<h> CREATOR = new Creator<h>() {
        @Override
        public h createFromParcel(Parcel in) {
            return new h(in);
        }

        @Override
        public h[] newArray(int size) {
            return new h[size];
        }
    };
}
