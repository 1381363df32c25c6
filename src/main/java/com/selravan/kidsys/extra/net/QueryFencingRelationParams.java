/*
 * Request fragment for "queryfencingrelation", carrying the user key, terminal id and fence id.
 * serialize writes them in constructor order as three quoted string pairs, so a fencingid of 7
 * goes out as "fencingid":"7", not as a bare number.
 */
package com.selravan.kidsys.extra.net;

public class QueryFencingRelationParams extends Params {

    private String userkey;
    private String terminalid;
    private String fencingid;

    public QueryFencingRelationParams(String userkey, String terminalid, String fencingid) {
        super("queryfencingrelation");

        this.userkey = userkey;
        this.terminalid = terminalid;
        this.fencingid = fencingid;

    }

    @Override
    public int getType() {
        return 1013;
    }

    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\",\"").append("fencingid").append("\":\"").append(fencingid)
                .append("\"");
    }
}
