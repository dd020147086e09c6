/*
 * Stand-in for the SublimeNavigationView library's menu (not served), as the caller reads it back
 * from saved state: a Parcelable holding the ids of the checked menu items.
 */
package com.appeaser.sublimenavigationviewlibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class SublimeMenu implements Parcelable {

    private final int[] checkedItemIds;

    protected SublimeMenu(Parcel in) {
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

    public static final Creator<SublimeMenu> CREATOR = new Creator<SublimeMenu>() {
        @Override
        public SublimeMenu createFromParcel(Parcel in) {
            return new SublimeMenu(in);
        }

        @Override
        public SublimeMenu[] newArray(int size) {
            return new SublimeMenu[size];
        }
    };
}
