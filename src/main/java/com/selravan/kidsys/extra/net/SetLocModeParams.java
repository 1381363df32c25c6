/*
 * Sends a terminal's mode value under the request name "setworkmode", with the identifiers and the
 * mode written as quoted JSON members.
 */
package com.selravan.kidsys.extra.net;

public class SetLocModeParams extends Params {
    private String	userkey;

    private String	userid;

    private String	terminalid;

    /**
     * Written under the key "workmode"; it is kept as a string, so it is quoted in the output
     * whatever it holds.
     */
    private String	mWatchLocationMode;

    public SetLocModeParams(String userKey, String userId, String terminalId,
            String mWatchLocationMode) {
        super("setworkmode");
        userkey = userKey;
        userid = userId;
        terminalid = terminalId;
        this.mWatchLocationMode = mWatchLocationMode;
    }

    @Override
    public int getType() {
        return 1072;
    }

    @Override
    protected void serialize() {
        // Appends the members in a fixed order ending with workmode; no value is escaped, so a
        // quote inside any of them would end its string early.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("userid").append("\":\"").append(userid).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\",\"").append("workmode").append("\":\"")
                .append(mWatchLocationMode).append("\"");
    }
}
