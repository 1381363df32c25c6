/*
 * Request fragment for "querystepdaylist" over a range the caller gives. serialize writes userkey,
 * terminalid, begintime and endtime as quoted strings exactly as passed. Nothing here checks their
 * format or that begintime comes before endtime.
 */
package com.selravan.kidsys.extra.net;

public class QueryStepDayListParams extends Params {

    private String userkey;

    private String terminalid;

    private String begintime;

    private String endtime;


    public QueryStepDayListParams(String userkey, String terminalid, String begintime, String endtime) {
        super("querystepdaylist");

        this.userkey = userkey;
        this.terminalid = terminalid;
        this.begintime = begintime;
        this.endtime = endtime;
    }


    @Override
    public int getType() {
        return 1056;
    }


    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\",\"").append("begintime").append("\":\"").append(begintime)
                .append("\",\"").append("endtime").append("\":\"").append(endtime).append("\"");
    }
}
