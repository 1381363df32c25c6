/*
 * One entry of a terminal list, which Android can pass between components as a Parcelable.
 * writeToParcel writes five fields in a fixed order, and CREATOR.createFromParcel reads them back
 * in the same order into a new instance. The two must stay in step: a Parcel carries no field
 * names, so a reordered read would put values into the wrong fields.
 */
package com.selravan.kidsys.extra.net;

import android.os.Parcel;
import android.os.Parcelable;

public class TerminalListResult implements Parcelable {
    public int						isowner;

    public String					terminalid;

    public String					userterminalid;

    public int						msgCount;						// sos,fencing预警消息

    public int						chatMsgCount;

    /**
     * icon is not written to the parcel, so an entry rebuilt by CREATOR has icon null.
     */
    public Icon						icon;

    /**
     * Groups three int values under icon; this type is not Parcelable itself.
     */
    public static class Icon {
        public int	fencing;

        public int	alarm;

        public int	silence;
    }

    /**
     * Returns 0 because the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order int, string, string, int, int, which createFromParcel reads back in the
     * same sequence; flags are not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isowner);
        dest.writeString(terminalid);
        dest.writeString(userterminalid);
        dest.writeInt(msgCount);
        dest.writeInt(chatMsgCount);
    }

    public static final Parcelable.Creator<TerminalListResult>	CREATOR			= new Parcelable.Creator<TerminalListResult>() {
                                                                                    @Override
                                                                                    public TerminalListResult createFromParcel(
                                                                                            Parcel source) {
                                                                                        // Builds a fresh instance and fills it with reads
                                                                                        // that mirror writeToParcel exactly. Adding a field
                                                                                        // means adding its write and its read at the same
                                                                                        // position in both methods.
                                                                                        TerminalListResult item = new TerminalListResult();
                                                                                        item.isowner = source
                                                                                                .readInt();
                                                                                        item.terminalid = source
                                                                                                .readString();
                                                                                        item.userterminalid = source
                                                                                                .readString();
                                                                                        item.msgCount = source
                                                                                                .readInt();
                                                                                        item.chatMsgCount = source
                                                                                                .readInt();
                                                                                        return item;
                                                                                    }

                                                                                    @Override
                                                                                    public TerminalListResult[] newArray(
                                                                                            int size) {

                                                                                        return null;
                                                                                    }
                                                                                };


}
