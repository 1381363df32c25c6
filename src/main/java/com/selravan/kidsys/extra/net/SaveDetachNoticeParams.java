/*
 * Saves a detach-notice schedule for "savedetachnotice". serialize writes userkey, userid,
 * terminalid, begintime and endtime as quoted strings, then isopen and week as bare JSON numbers,
 * e.g. "isopen":1,"week":5.
 */
package com.selravan.kidsys.extra.net;

public class SaveDetachNoticeParams extends Params {

    private String userkey;

    private String userid;

    private String terminalid;

    /**
     * These schedule fields are public and read at serialize time, so changes made after
     * construction are sent.
     */
    public String beginTime;

    public String endTime;

    public int isOpen;

    public int week;


    public SaveDetachNoticeParams(String userkey, String userid, String terminalid, String beginTime, String
            endTime, int isOpen, int week) {
        super("savedetachnotice");

        this.userkey = userkey;
        this.userid = userid;
        this.terminalid = terminalid;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.isOpen = isOpen;
        this.week = week;
    }


    @Override
    public int getType() {
        return 1073;
    }


    @Override
    protected void serialize() {
        // The fragment ends after the week value with no closing quote, unlike the string-only
        // requests, because its last value is a number.
        this.builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("userid")
                .append("\":\"").append(userid).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\",\"").append("begintime").append("\":\"").append
                (beginTime)
                .append("\",\"").append("endtime").append("\":\"").append(endTime).append("\",\"")
                .append("isopen").append("\":").append(isOpen).append(",\"").append("week").append("\":").append(week);
    }
}
