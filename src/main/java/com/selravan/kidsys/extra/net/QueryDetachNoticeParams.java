/*
 * Builds the "querydetachnotice" request fragment from a user id, user key and terminal id.
 * serialize writes three quoted key/value pairs into the inherited builder and adds no braces of
 * its own.
 */
package com.selravan.kidsys.extra.net;

public class QueryDetachNoticeParams extends Params {

    private String userid;

    private String userkey;

    private String terminalid;


    /**
     * The constructor takes userid before userkey, but serialize emits userkey first.
     */
    public QueryDetachNoticeParams(String userid, String userkey, String terminalid) {
        super("querydetachnotice");

        this.userid = userid;
        this.userkey = userkey;
        this.terminalid = terminalid;
    }


    @Override
    public int getType() {
        return 1074;
    }


    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("userid")
                .append("\":\"").append(userid).append("\",\"")
                .append("terminalid").append("\":\"").append(terminalid).append("\"");
    }
}
