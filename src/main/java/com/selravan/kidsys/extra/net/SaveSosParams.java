/*
 * Saves SOS contacts for "savesos". serialize writes userkey, userid and terminalid as quoted
 * strings, then an "sos" array with one object per contact. Each object carries a 1-based idx,
 * phonename through the inherited string helper, and phonenumber as given.
 */
package com.selravan.kidsys.extra.net;


public class SaveSosParams extends Params {

    private String userkey;

    private String userid;

    private String terminalid;

    private ContactInfo[] sos;


    public SaveSosParams(String userkey, String userid, String terminalid, ContactInfo[] sos) {
        super("savesos");

        this.userkey = userkey;
        this.userid = userid;
        this.terminalid = terminalid;
        this.sos = sos;
    }


    @Override
    public int getType() {
        return 1018;
    }


    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("userid")
                .append("\":\"").append(userid).append("\",\"").append("terminalid").append("\":\"").append
                (terminalid)
                .append("\",\"").append("sos").append("\":[");

        // idx is the array position plus one, so the second contact gets idx 2; an empty array
        // yields "sos":[].
        int idx = 1;

        // A null sos array throws NullPointerException here.
        for (ContactInfo item : sos) {
            builder.append("{\"idx\":").append(idx).append(",\"").append("phonename").append("\":\"")
                    .append(string(item.phonename)).append("\",\"").append("phonenumber").append("\":\"")
                    .append(item.phonenumber).append("\"},");
            ++idx;
        }

        // drop the trailing comma, if any entry was written
        if (sos.length > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        builder.append("]");
    }
}
