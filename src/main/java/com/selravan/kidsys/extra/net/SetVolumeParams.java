/*
 * Sends userkey, userid, terminalid and a date-time string under the request name "setdatetime",
 * each as a quoted JSON member.
 */
package com.selravan.kidsys.extra.net;

public class SetVolumeParams extends Params {

    private String	userkey;

    private String	userid;

    private String	terminalid;

    private String	datetime;

    /**
     * The dataTime argument is stored as given; no format is checked here, so the caller must pass
     * text in the form the server expects.
     */
    public SetVolumeParams(String userKey, String userId, String terminalId, String dataTime) {
        super("setdatetime");
        userkey = userKey;
        userid = userId;
        terminalid = terminalId;
        datetime = dataTime;
    }

    @Override
    public int getType() {
        return 1070;
    }

    @Override
    protected void serialize() {
        // datetime comes last and is quoted; a null datetime is written as the text null.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("userid").append("\":\"").append(userid).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\",\"").append("datetime").append("\":\"")
                .append(datetime).append("\"");
    }

}
