/*
 * Asks for one terminal's configuration using only userkey and terminalid; no userid goes in this
 * body.
 */
package com.selravan.kidsys.extra.net;

public class TerminalConfigParams extends Params {

    private String	userkey;

    private String	terminalid;

    public TerminalConfigParams(String userKey, String terminalId) {
        super("terminalconfig");
        this.userkey = userKey;
        this.terminalid = terminalId;
    }

    @Override
    public int getType() {
        return 1005;
    }

    @Override
    protected void serialize() {
        // Writes two quoted members, userkey first; the values are not escaped.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("terminalid").append("\":\"").append(terminalid).append("\"");
    }

}
