/*
 * Builds the "setmonitor" body from three identifiers and a phone number. serialize appends all
 * four as quoted members, and only the phone number is escaped, through the local jsonText copy.
 */
package com.selravan.kidsys.extra.net;

public class SetMonitorParams extends Params {
    private String	userkey;

    private String	userid;

    private String	terminalid;

    private String	phonenumber;

    public SetMonitorParams(String userKey, String userId, String terminalId, String phoneNumber) {
        super("setmonitor");
        userkey = userKey;
        userid = userId;
        terminalid = terminalId;
        phonenumber = phoneNumber;
    }

    @Override
    public int getType() {
        return 1061;
    }

    @Override
    protected void serialize() {
        // The phone number is the one value that goes through jsonText, so a quote in it becomes
        // \" and the member's string stays intact.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("userid").append("\":\"").append(userid).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\",\"").append("phonenumber")
                .append("\":\"").append(jsonText(phonenumber)).append("\"");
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
