/*
 * Carries the three identifiers for the "search" request and writes them as quoted, unescaped JSON
 * members.
 */
package com.selravan.kidsys.extra.net;

public class SearchParams extends Params {

    private String	userkey;

    private String	userid;

    private String	terminalid;

    public SearchParams(String userKey, String userId, String terminalId) {
        super("search");
        userkey = userKey;
        userid = userId;
        terminalid = terminalId;
    }

    @Override
    public int getType() {
        return 1049;
    }

    @Override
    protected void serialize() {
        // Produces "userkey":"…","userid":"…","terminalid":"…" in that order, with no surrounding
        // braces; a null field appears as the text null inside its quotes.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("userid").append("\":\"").append(userid).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\"");
    }
}
