/*
 * Builds the "updatedetachnotice" body. The identifiers, begin and end times, and the notice id
 * are quoted strings; isopen and week are bare numbers.
 */
package com.selravan.kidsys.extra.net;

public class UpdateDetachNoticeParams extends Params {
    private String	userkey;

    private String	userid;

    private String	terminalid;

    /**
     * These five fields are public, so callers may change them after construction; serialize reads
     * whatever they hold when it runs.
     */
    public String	beginTime;

    public String	endTime;

    public int		isOpen;

    public int		week;

    public String	detachnoticeId;

    /**
     * The opening argument lands in isOpen. The output keys are all lower case (begintime, isopen,
     * detachnoticeid), unlike these field names.
     */
    public UpdateDetachNoticeParams(String userKey, String userId, String terminalId,
            String beginTime, String endTime, int opening, int week, String detachnoticeId) {
        super("updatedetachnotice");
        this.userkey = userKey;
        this.userid = userId;
        this.terminalid = terminalId;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.isOpen = opening;
        this.week = week;
        this.detachnoticeId = detachnoticeId;
    }

    @Override
    public int getType() {
        return 1075;
    }

    @Override
    protected void serialize() {
        // detachnoticeid is written before isopen and week, even though the constructor takes it
        // last; isOpen 1 and week 3 end the body with "isopen":1,"week":3.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("userid").append("\":\"").append(userid).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\",\"").append("begintime").append("\":\"")
                .append(beginTime).append("\",\"").append("endtime").append("\":\"").append(endTime)
                .append("\",\"").append("detachnoticeid").append("\":\"").append(detachnoticeId)
                .append("\",\"").append("isopen").append("\":").append(isOpen).append(",\"")
                .append("week").append("\":").append(week);
    }
}
