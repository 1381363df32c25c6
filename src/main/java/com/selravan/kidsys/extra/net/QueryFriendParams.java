/*
 * Request fragment for "queryfriend". The constructor takes userid, userkey, terminalid and imei,
 * but serialize writes userkey, userid, imei and terminalid, each as a quoted string pair in the
 * inherited builder.
 */
package com.selravan.kidsys.extra.net;

public class QueryFriendParams extends Params {

    private String userkey;

    private String userid;

    private String terminalid;

    private String imei;


    /**
     * Swapping the first two arguments goes unnoticed by the compiler, since both are Strings.
     */
    public QueryFriendParams(String userid, String userkey, String terminalid, String imei) {
        super("queryfriend");

        this.userid = userid;
        this.userkey = userkey;
        this.terminalid = terminalid;
        this.imei = imei;
    }


    @Override
    public int getType() {
        return 1067;
    }


    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("userid")
                .append("\":\"").append(userid).append("\",\"").append("imei").append("\":\"").append(imei)
                .append("\",\"").append("terminalid").append("\":\"").append(terminalid).append
				("\"");
    }
}
