/*
 * Builds the "updateuser" body from userkey, userid, a user name, and the current and new
 * passwords, plus the inherited accountSystem as channel. The user name is escaped by the local
 * jsonText, both passwords go through the inherited string helper, and the ids are written as
 * given.
 */
package com.selravan.kidsys.extra.net;

public class UpdateUserParams extends Params {
    private String	userkey;

    private String	userid;

    private String	username;

    private String	userpwd;

    private String	newpwd;

    public UpdateUserParams(String userKey, String userId, String userName, String pwd,
            String newPwd) {
        super("updateuser");
        this.userkey = userKey;
        this.userid = userId;
        this.username = userName;
        this.userpwd = pwd;
        this.newpwd = newPwd;
    }

    @Override
    public int getType() {
        return 1003;
    }

    @Override
    protected void serialize() {
        // The order is userkey, userid, channel, username, userpwd, newpwd, all quoted.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("userid").append("\":\"").append(userid).append("\",\"").append("channel")
                .append("\":\"").append(accountSystem).append("\",\"").append("username")
                .append("\":\"").append(jsonText(username)).append("\",\"").append("userpwd").append("\":\"")
                .append(string(userpwd)).append("\",\"").append("newpwd").append("\":\"")
                .append(string(newpwd)).append("\"");
    }

    private static String jsonText(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
