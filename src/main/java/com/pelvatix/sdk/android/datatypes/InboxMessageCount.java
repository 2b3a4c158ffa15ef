/*
 * Holds an inbox's total and unread message counts as an immutable pair that can cross Android
 * process or component boundaries through a Parcel.
 */
package com.pelvatix.sdk.android.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class InboxMessageCount implements Parcelable {

    private final int totalMessageCount;
    private final int unreadMessageCount;

    /**
     * Neither count is checked, so negative values, or an unread count larger than the total, are
     * kept as given.
     */
    public InboxMessageCount(int totalMessageCount, int unreadMessageCount) {
        this.totalMessageCount = totalMessageCount;
        this.unreadMessageCount = unreadMessageCount;
    }

    public int getTotalMessageCount() {
        return this.totalMessageCount;
    }

    public int getUnreadMessageCount() {
        return this.unreadMessageCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Total is written before unread, and the Parcel constructor reads them in that order;
        // reversing either side would swap the two counts.
        dest.writeInt(this.totalMessageCount);
        dest.writeInt(this.unreadMessageCount);
    }

    public InboxMessageCount(Parcel source) {
        this.totalMessageCount = source.readInt();
        this.unreadMessageCount = source.readInt();
    }

    public static final Creator<InboxMessageCount> CREATOR = new Creator<InboxMessageCount>() {
        @Override
        public InboxMessageCount createFromParcel(Parcel source) {
            return new InboxMessageCount(source);
        }

        @Override
        public InboxMessageCount[] newArray(int size) {
            return new InboxMessageCount[size];
        }
    };
}
