/*
 * Carries one detach-notice record, made of an id, a begin and end time, an open flag and a week
 * value, across Android Parcels. The write and read order must match field for field.
 */
package com.selravan.kidsys.activity;

import android.os.Parcel;
import android.os.Parcelable;

public class QueryDetachNoticeResult implements Parcelable {
    
    public String detachId;
    public String beginTime;
    public String endTime;
    public int isOpen;
    public int week;

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(detachId);
        dest.writeString(beginTime);
        dest.writeString(endTime);
        dest.writeInt(isOpen);
        dest.writeInt(week);
    }
    
    /**
     * Parcelable requires this public static CREATOR field so the system can rebuild instances.
     */
    public static final Creator<QueryDetachNoticeResult> CREATOR = new Creator<QueryDetachNoticeResult>() {
        
        @Override
        public QueryDetachNoticeResult[] newArray(int size) {
            return null;
        }
        
        @Override
        public QueryDetachNoticeResult createFromParcel(Parcel source) {
            return readFromParcel(source);
        }
        
        // Reads values in exactly the order writeToParcel writes them, three strings then two
        // ints; changing either side alone would misassign the fields.
        public QueryDetachNoticeResult readFromParcel(Parcel source) {
            QueryDetachNoticeResult result = new QueryDetachNoticeResult();
            result.detachId = source.readString();
            result.beginTime = source.readString();
            result.endTime = source.readString();
            result.isOpen = source.readInt();
            result.week = source.readInt();
            return result;
        }
    };

}
