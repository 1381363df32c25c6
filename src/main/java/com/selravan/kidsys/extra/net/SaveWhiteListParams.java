/*
 * Builds the body of the "savewhitelist" request. The constructor stores the caller's identifiers
 * and one phone entry, and serialize writes them into the inherited builder as JSON members plus a
 * nested "phone" object. Values go out as given, except two: phonenumber is escaped by the local
 * jsonText, and phonename is passed through the inherited string helper.
 */
package com.selravan.kidsys.extra.net;

public class SaveWhiteListParams extends Params {

    private String	userkey;

    private String	userid;

    private String	username;

    private String	terminalid;

    private String	phonename;

    private String	phonenumber;

    public SaveWhiteListParams(String userKey, String userId, String terminalId, String phoneNumber,
            String userName) {
        // Passes the request name to the Params constructor; getType and serialize supply the rest
        // of the request.
        super("savewhitelist");
        userkey = userKey;
        userid = userId;
        terminalid = terminalId;
        phonename = userName;
        phonenumber = phoneNumber;
    }

    @Override
    public int getType() {
        return 1022;
    }

    @Override
    protected void serialize() {
        // The output starts with a quote, not a brace, so only members are appended; the final "}"
        // closes just the nested phone object. "channel" comes from the inherited accountSystem.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("userid").append("\":\"").append(userid).append("\",\"").append("channel")
                .append("\":\"").append(accountSystem).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\",\"").append("username").append("\":\"")
                .append("").append("\",\"phone\":{\"").append("phonename").append("\":\"")
                .append(string(phonename)).append("\",\"").append("phonenumber").append("\":\"")
                .append(jsonText(phonenumber)).append("\"}");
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
