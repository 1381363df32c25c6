/*
 * Sends a confirm state for a terminal under "updateconfirmstate": three quoted identifiers and
 * the state as a bare number.
 */
package com.selravan.kidsys.extra.net;

public class UpdateConfirmStateParams extends Params {

    private String	userkey;

    private String	userid;

    private String	terminalid;

    private int		confirmstate;

    public UpdateConfirmStateParams(String userKey, String userid, String terminalId,
            int confirmState) {
        super("updateconfirmstate");
        this.userkey = userKey;
        this.userid = userid;
        this.terminalid = terminalId;
        this.confirmstate = confirmState;
    }

    @Override
    public int getType() {
        return 1059;
    }

    @Override
    protected void serialize() {
        // confirmstate comes last and unquoted, so 2 gives "confirmstate":2; the identifiers are
        // not escaped.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("userid").append("\":\"").append(userid).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\",\"").append("confirmstate")
                .append("\":").append(confirmstate);
    }
}
