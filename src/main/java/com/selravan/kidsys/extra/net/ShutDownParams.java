/*
 * Builds the "shutdown" body in one of two shapes, chosen by whether datetime is set. The
 * three-argument constructor leaves it null and serialize then omits that key; the four-argument
 * one adds it.
 */
package com.selravan.kidsys.extra.net;

public class ShutDownParams extends Params {

    private String	userkey;

    private String	userid;

    private String	terminalid;

    private String	datetime;

    /**
     * datetime stays null here, which selects the branch without a datetime member.
     */
    public ShutDownParams(String userKey, String userid, String terminalId) {
        super("shutdown");
        this.userkey = userKey;
        this.userid = userid;
        this.terminalid = terminalId;
    }

    /**
     * Passing null as datetime gives the same output as the three-argument constructor.
     */
    public ShutDownParams(String userKey, String userid, String terminalId, String datetime) {
        super("shutdown");
        this.userkey = userKey;
        this.userid = userid;
        this.terminalid = terminalId;
        this.datetime = datetime;
    }

    @Override
    public int getType() {
        return 1048;
    }

    @Override
    protected void serialize() {
        // Null is the only test, so an empty string still takes the else branch and sends
        // "datetime":"".
        if (datetime == null) {
            builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                    .append("userid").append("\":\"").append(userid).append("\",\"")
                    .append("terminalid").append("\":\"").append(terminalid).append("\"");
        } else {
            // In this branch datetime sits between userid and terminalid, so the member order
            // differs from the first branch.
            builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                    .append("userid").append("\":\"").append(userid).append("\",\"").append("datetime")
                    .append("\":\"").append(datetime).append("\",\"").append("terminalid").append("\":\"")
                    .append(terminalid).append("\"");
        }
    }
}
