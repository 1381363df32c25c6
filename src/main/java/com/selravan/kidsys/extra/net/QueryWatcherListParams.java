/*
 * Request fragment for "querywatcherlist": serialize appends userkey and terminalid as two quoted
 * pairs into the inherited builder, with no braces.
 */
package com.selravan.kidsys.extra.net;

public class QueryWatcherListParams extends Params {

    private String userkey;

    private String terminalid;


    public QueryWatcherListParams(String userkey, String terminalid) {
        super("querywatcherlist");
        this.userkey = userkey;
        this.terminalid = terminalid;
    }


    @Override
    public int getType() {
        return 1058;
    }


    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\"");
    }
}
