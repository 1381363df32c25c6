/*
 * Requests the terminal list for a user, sending userkey, the inherited accountSystem as
 * "channel", and userid.
 */
package com.selravan.kidsys.extra.net;

public class TerminalListParams extends Params {

    private String	userkey;

    private String	userid;

    public TerminalListParams(String userKey, String userId) {
        super("terminallist");
        userkey = userKey;
        userid = userId;
    }

    @Override
    public int getType() {
        return 1004;
    }

    @Override
    protected void serialize() {
        // channel sits between userkey and userid; all three are quoted and unescaped.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("channel").append("\":\"").append(accountSystem).append("\",\"").append("userid")
                .append("\":\"").append(userid).append("\"");
    }
}
