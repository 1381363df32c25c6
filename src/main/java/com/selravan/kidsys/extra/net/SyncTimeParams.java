/*
 * Builds the "synctime" body from userkey, userid and terminalid, written in that order as quoted
 * members with no escaping.
 */
package com.selravan.kidsys.extra.net;

public class SyncTimeParams extends Params {
    private String	userkey;

    private String	userid;

    private String	terminalid;

    public SyncTimeParams(String userKey, String userid, String terminalId) {
        super("synctime");
        this.userkey = userKey;
        this.userid = userid;
        this.terminalid = terminalId;
    }

    @Override
    public int getType() {
        return 1062;
    }

    @Override
    protected void serialize() {
        // Output looks like "userkey":"k","userid":"u","terminalid":"t"; a null shows as the text
        // null.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("userid").append("\":\"").append(userid).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\"");
    }

}
