/*
 * Builds the "updatesilence" body. The identifiers, begin and end times, and the silence id are
 * quoted strings; isopen and week are bare numbers.
 */
package com.selravan.kidsys.extra.net;

public class UpdateSilenceParams extends Params {
    private String	userkey;

    private String	userid;

    private String	terminalid;

    /**
     * These fields are public, so changes made after construction show up in the serialize output.
     */
    public String	begintime;

    public String	endtime;

    public int		isopen;

    public int		week;

    public String	silenceid;

    public UpdateSilenceParams(String userKey, String userId, String terminalId, String beginTime,
            String endTime, int opening, int week, String silenceId) {
        super("updatesilence");
        this.userkey = userKey;
        this.userid = userId;
        this.terminalid = terminalId;
        this.begintime = beginTime;
        this.endtime = endTime;
        this.isopen = opening;
        this.week = week;
        this.silenceid = silenceId;
    }

    @Override
    public int getType() {
        return 1027;
    }

    @Override
    protected void serialize() {
        // Members go out in a fixed order, with silenceid before isopen and week; isopen 0 and
        // week 5 give "isopen":0,"week":5. Nothing is escaped.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("userid").append("\":\"").append(userid).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\",\"").append("begintime").append("\":\"")
                .append(begintime).append("\",\"").append("endtime").append("\":\"").append(endtime)
                .append("\",\"").append("silenceid").append("\":\"").append(silenceid).append("\",\"")
                .append("isopen").append("\":").append(isopen).append(",\"").append("week")
                .append("\":").append(week);
    }
}
