/*
 * Request fragment for "queryuserterminainfolist", covering several terminals at once. serialize
 * writes userkey, then joins every id into one quoted, comma-separated value under
 * "userterminalid".
 */
package com.selravan.kidsys.extra.net;

public class QueryUserTerminalInfoParams extends Params {

    private String userkey;

    private String[] userterminalids;


    public QueryUserTerminalInfoParams(String userkey, String[] userterminalids) {
        super("queryuserterminainfolist");

        this.userkey = userkey;
        this.userterminalids = userterminalids;
    }


    @Override
    public int getType() {
        return 1036;
    }


    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
				.append("userterminalid").append("\":\"");

        // For ids {"a","b"} the loop writes a,b, and the trailing comma is removed below. An empty
        // array yields "", and a null array throws at this loop.
        for (String terminalId : userterminalids) {
            builder.append(terminalId).append(",");
        }

        // drop the trailing comma, if any id was written
        if (userterminalids.length > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        builder.append("\"");
    }
}
