/*
 * Saves a silence period for "savesilence", matching the detach-notice save field for field.
 * serialize writes the three ids and the begin and end times as quoted strings, then isopen and
 * week as bare numbers.
 */
package com.selravan.kidsys.extra.net;

public class SaveSilenceParams extends Params {

    private String userkey;

    private String userid;

    private String terminalid;

    /**
     * These four schedule fields are public and read when serialize runs, so changes made after
     * construction reach the request.
     */
    public String begintime;

    public String endtime;

    public int isopen;

    public int week;


    public SaveSilenceParams(String userkey, String userid, String terminalid, String begintime, String endtime, int
			isopen, int week) {
        super("savesilence");

        this.userkey = userkey;
        this.userid = userid;
        this.terminalid = terminalid;
        this.begintime = begintime;
        this.endtime = endtime;
        this.isopen = isopen;
        this.week = week;
    }


    @Override
    public int getType() {
        return 1026;
    }


    @Override
    protected void serialize() {
        // With isopen 1 and week 3, the fragment ends ..."isopen":1,"week":3 with no closing
        // quote.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("userid")
                .append("\":\"").append(userid).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\",\"").append("begintime").append("\":\"").append
                (begintime)
                .append("\",\"").append("endtime").append("\":\"").append(endtime).append("\",\"")
                .append("isopen").append("\":").append(isopen).append(",\"").append("week").append("\":").append(week);
    }
}
