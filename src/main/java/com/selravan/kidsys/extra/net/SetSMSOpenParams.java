/*
 * Sends the SMS switch value for a terminal. No userid is included, only userkey, terminalid and
 * smsopen.
 */
package com.selravan.kidsys.extra.net;

public class SetSMSOpenParams extends Params {

    private String	userkey;

    private String	terminalid;

    private int		smsopen;

    public SetSMSOpenParams(String userkey, String terminalid, int smsopen) {
        super("setsmsopen");
        this.userkey = userkey;
        this.terminalid = terminalid;
        this.smsopen = smsopen;
    }

    @Override
    public int getType() {
        return 1053;
    }

    @Override
    protected void serialize() {
        // smsopen is appended after ":" with no quotes, so it lands as a JSON number; 1, for
        // example, gives "smsopen":1.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("terminalid").append("\":\"").append(terminalid).append("\",\"")
                .append("smsopen").append("\":").append(smsopen);
    }

}
