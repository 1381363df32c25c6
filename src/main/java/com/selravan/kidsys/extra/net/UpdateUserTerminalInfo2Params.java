/*
 * Builds the "updateuserterminalinfo2" body, carrying a user name, relation and phone for a
 * terminal along with userkey and the inherited channel; no userid goes in. The name and phone are
 * escaped by the local jsonText and relation goes through the inherited string helper. Two getters
 * expose relation and terminalid.
 */
package com.selravan.kidsys.extra.net;

public class UpdateUserTerminalInfo2Params extends Params {
    private String	userkey;

    private String	terminalid;

    private String	username;

    private String	relation;

    private String	phone;

    public UpdateUserTerminalInfo2Params(String userKey, String terminalId, String userName,
            String relation, String phone) {
        super("updateuserterminalinfo2");
        this.userkey = userKey;
        this.terminalid = terminalId;
        this.username = userName;
        this.relation = relation;
        this.phone = phone;
    }

    /**
     * Returns the relation as passed in, not the form written by serialize.
     */
    public String getRelation() {
        return relation;
    }

    public String getTerminalid() {
        return terminalid;
    }

    @Override
    public int getType() {
        return 1063;
    }

    @Override
    protected void serialize() {
        // The order is userkey, terminalid, channel, username, phone, relation, each quoted; a
        // phone of a"b, for example, is written as a\"b.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("terminalid").append("\":\"").append(terminalid).append("\",\"")
                .append("channel").append("\":\"").append(accountSystem).append("\",\"")
                .append("username").append("\":\"").append(jsonText(username)).append("\",\"").append("phone")
                .append("\":\"").append(jsonText(phone)).append("\",\"").append("relation").append("\":\"")
                .append(string(relation)).append("\"");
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
