/*
 * Sends two int levels, ring and call, for a terminal as the "setvolume" request. The identifiers
 * are quoted and both levels are written as bare numbers.
 */
package com.selravan.kidsys.extra.net;

public class SetWatchVolumeParams extends Params {

    private String	userkey;

    private String	userid;

    private String	terminalid;

    private int		mRingVolume;

    private int		mCallVolume;

    /**
     * ring and call are stored unchecked, so any int, negative included, is sent as given.
     */
    public SetWatchVolumeParams(String userKey, String userId, String terminalId, int ring, int call) {
        super("setvolume");
        userkey = userKey;
        userid = userId;
        terminalid = terminalId;
        mRingVolume = ring;
        mCallVolume = call;
    }

    @Override
    public int getType() {
        return 1071;
    }

    @Override
    protected void serialize() {
        // After terminalid's closing quote the ints follow without quotes, so ring 5 and call 3
        // give "ring":5,"call":3.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("userid").append("\":\"").append(userid).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\",\"").append("ring").append("\":")
                .append(mRingVolume).append(",\"").append("call").append("\":").append(mCallVolume);
    }

}
