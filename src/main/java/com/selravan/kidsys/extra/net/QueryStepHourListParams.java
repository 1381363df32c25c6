/*
 * Request fragment for "querystephourlist", shaped exactly like the day-list request: userkey,
 * terminalid, begintime and endtime as quoted pairs. Only the command name and the type code 1055
 * differ, and the range strings pass through unchecked.
 */
package com.selravan.kidsys.extra.net;

public class QueryStepHourListParams extends Params {

    private String userkey;

    private String terminalid;

    private String begintime;

    private String endtime;


    public QueryStepHourListParams(String userkey, String terminalid, String begintime, String endtime) {
        super("querystephourlist");

        this.userkey = userkey;
        this.terminalid = terminalid;
        this.begintime = begintime;
        this.endtime = endtime;
    }


    @Override
    public int getType() {
        return 1055;
    }


    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\",\"").append("begintime").append("\":\"").append(begintime)
                .append("\",\"").append("endtime").append("\":\"").append(endtime).append("\"");
    }
}
