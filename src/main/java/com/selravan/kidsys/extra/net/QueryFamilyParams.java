/*
 * Request fragment for "queryfamily": serialize appends userkey and terminalid as two quoted pairs
 * into the inherited builder, e.g. "userkey":"k","terminalid":"t".
 */
package com.selravan.kidsys.extra.net;

public class QueryFamilyParams extends Params {

    private String userkey;

    private String terminalid;


    public QueryFamilyParams(String userkey, String terminalid) {
        super("queryfamily");

        this.userkey = userkey;
        this.terminalid = terminalid;
    }


    /**
     * The type code 1015 differs from that of every other request class here.
     */
    @Override
    public int getType() {
        return 1015;
    }


    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\"");
    }
}
