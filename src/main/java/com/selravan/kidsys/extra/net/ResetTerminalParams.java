/*
 * Request fragment for the "reset" command, with public, mutable fields read at serialize time.
 * The constructor takes userkey before userid, unlike the detach-notice query, so argument order
 * must be checked at each call.
 */
package com.selravan.kidsys.extra.net;

public class ResetTerminalParams extends Params {

    public String userid;

    public String terminalid;

    public String userkey;


    public ResetTerminalParams(String userkey, String userid, String terminalid) {
        super("reset");
        this.userid = userid;
        this.terminalid = terminalid;
        this.userkey = userkey;
    }


    @Override
    public int getType() {
        return 1079;
    }


    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("userid")
                .append("\":\"").append(userid).append("\",\"").append("terminalid").append("\":\"").append(terminalid)
                .append("\"");
    }
}
