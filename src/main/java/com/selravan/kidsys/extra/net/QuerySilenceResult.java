/*
 * Silence-period record that can travel inside an Android Parcel. writeToParcel writes three
 * strings and then two ints, and CREATOR reads them back in that same order. Adding or reordering
 * a field means changing both sides together, or values shift into the wrong fields.
 */
package com.selravan.kidsys.extra.net;

import android.os.Parcel;
import android.os.Parcelable;

public class QuerySilenceResult implements Parcelable {

    public static final Parcelable.Creator<QuerySilenceResult> CREATOR = new Parcelable.Creator<QuerySilenceResult>() {

        @Override
        public QuerySilenceResult createFromParcel(Parcel source) {
            QuerySilenceResult mode = new QuerySilenceResult();

            mode.silenceid = source.readString();
            mode.begintime = source.readString();
            mode.endtime = source.readString();
            // isopen and week travel as plain ints, and neither side checks their range.
            mode.isopen = source.readInt();
            mode.week = source.readInt();

            return mode;
        }


        @Override
        public QuerySilenceResult[] newArray(int size) {
            return null;
        }
    };

    public String silenceid;

    public String begintime;

    public String endtime;

    public int isopen;

    public int week;


    public QuerySilenceResult() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(silenceid);
        dest.writeString(begintime);
        dest.writeString(endtime);
        dest.writeInt(isopen);
        dest.writeInt(week);
    }
}
