/*
 * Request fragment for "querysos": serialize appends userkey and terminalid as quoted pairs, e.g.
 * "userkey":"k","terminalid":"t", and writes no braces.
 */
package com.selravan.kidsys.extra.net;

public class QuerySosParams extends Params {

    private String userkey;

    private String terminalid;


    public QuerySosParams(String userkey, String terminalid) {
        super("querysos");

        this.userkey = userkey;
        this.terminalid = terminalid;
    }


    @Override
    public int getType() {
        return 1017;
    }


    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\"");
    }
}
