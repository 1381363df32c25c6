/*
 * Request fragment for "querysilence": serialize writes userkey then terminalid as quoted pairs
 * into the inherited builder, the same two-key shape as the family, SOS and white-list queries.
 */
package com.selravan.kidsys.extra.net;

public class QuerySilenceParams extends Params {

    private String userkey;


    private String terminalid;


    public QuerySilenceParams(String userkey, String terminalid) {
        super("querysilence");

        this.userkey = userkey;
        this.terminalid = terminalid;
    }


    @Override
    public int getType() {
        return 1025;
    }


    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\"");
    }
}
