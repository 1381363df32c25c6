/*
 * Request fragment for "querywhitelist": serialize appends userkey then terminalid as two quoted
 * pairs, the same shape used by the SOS and silence queries.
 */
package com.selravan.kidsys.extra.net;

public class QueryWhiteListParams extends Params {

    private String userkey;

    private String terminalid;


    public QueryWhiteListParams(String userkey, String terminalid) {
        super("querywhitelist");

        this.userkey = userkey;
        this.terminalid = terminalid;
    }


    @Override
    public int getType() {
        return 1021;
    }


    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\"");
    }
}
