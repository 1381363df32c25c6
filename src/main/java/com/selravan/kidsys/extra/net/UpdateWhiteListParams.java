/*
 * Builds the request that changes one whitelist entry. The constructor passes a fixed command name
 * to Params and stores seven strings, getType returns a fixed type code, and serialize writes the
 * values as JSON pairs into the inherited builder.
 */
package com.selravan.kidsys.extra.net;

public class UpdateWhiteListParams extends Params {
    private String userkey;
    private String userid;
    private String terminalid;
    private String phonenumber;
    private String phonename;

    private String phoneid;
    private String username;

    public UpdateWhiteListParams(String userkey, String userid,
                                 String terminalid, String phonenumber, String phonename,
                                 String phoneid, String username) {
        super("updatewhitelist");
        this.userkey = userkey;
        this.userid = userid;
        this.terminalid = terminalid;
        this.phonenumber = phonenumber;
        this.phonename = phonename;
        this.phoneid = phoneid;
        this.username = username;
    }

    @Override
    public int getType() {
        return 1023;
    }

    @Override
    protected void serialize() {
        // Adds a channel key taken from the inherited accountSystem field, which this constructor
        // never sets. phonename and phonenumber are nested in a phone object, and only phonename
        // goes through string(). The output ends with the quoted phoneid and has no outer braces.
        builder.append("\"").append("userkey").append("\":\"")
                .append(userkey).append("\",\"").append("userid")
                .append("\":\"").append(userid).append("\",\"")
                .append("username").append("\":\"").append(username)
                .append("\",\"").append("channel").append("\":\"")
                .append(accountSystem).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\",\"")
                .append("phone").append("\":{\"").append("phonename")
                .append("\":\"").append(string(phonename)).append("\",\"")
                .append("phonenumber").append("\":\"")
                .append(phonenumber).append("\"},\"")
                .append("phoneid").append("\":\"")
                .append(phoneid).append("\"");
    }
}
