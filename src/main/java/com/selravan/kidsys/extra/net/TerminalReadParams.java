/*
 * Builds the "terminalread" body for one terminal from userkey, userid and terminalid, each
 * written as a quoted, unescaped member.
 */
package com.selravan.kidsys.extra.net;

public class TerminalReadParams extends Params {

    private String	userkey;

    private String	userid;

    private String	terminalid;

    public TerminalReadParams(String userKey, String userid, String terminalId) {
        super("terminalread");
        this.userkey = userKey;
        this.userid = userid;
        this.terminalid = terminalId;
    }

    @Override
    public int getType() {
        return 1042;
    }

    @Override
    protected void serialize() {
        // Writes the same three members in the same order as the synctime and search bodies; a
        // null shows as null inside its quotes.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("userid").append("\":\"").append(userid).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\"");
    }

}
