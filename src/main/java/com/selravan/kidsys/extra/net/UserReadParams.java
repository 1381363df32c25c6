/*
 * Requests the authentication state of one terminal by sending a fixed command name and type code.
 * serialize writes userkey, userid and terminalid as quoted JSON pairs into the inherited builder,
 * without outer braces.
 */
package com.selravan.kidsys.extra.net;

/**
 * 获取认证情况
 */
public class UserReadParams extends Params {
    private String userkey;
    private String userid;
    private String terminalid;


    public UserReadParams(String userkey, String userid, String terminalid) {
        super("userread");
        this.userkey = userkey;
        this.userid = userid;
        this.terminalid = terminalid;
    }

    @Override
    public int getType() {
        return 1041;
    }

    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"")
                .append(userkey).append("\",\"").append("userid")
                .append("\":\"").append(userid).append("\",\"")
                .append("terminalid").append("\":\"")
                .append(terminalid).append("\"");
    }
}
