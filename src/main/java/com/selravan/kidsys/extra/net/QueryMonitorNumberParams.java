/*
 * Request fragment for "querymonitornumber": serialize appends userkey then terminalid as two
 * comma-separated quoted pairs into the inherited builder, without braces.
 */
package com.selravan.kidsys.extra.net;

public class QueryMonitorNumberParams extends Params {

    private String userkey;


    private String terminalid;


    public QueryMonitorNumberParams(String userkey, String terminalid) {
        super("querymonitornumber");

        this.userkey = userkey;
        this.terminalid = terminalid;
    }


    @Override
    public int getType() {
        return 1019;
    }


    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\"");
    }
}
