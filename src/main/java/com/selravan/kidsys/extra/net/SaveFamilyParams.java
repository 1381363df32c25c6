/*
 * Saves a family contact list for "savefamily". serialize writes the three id strings, then a JSON
 * array with one object per contact. Each object holds a 1-based idx, phonename passed through the
 * inherited string helper, and phonenumber as given.
 */
package com.selravan.kidsys.extra.net;


public class SaveFamilyParams extends Params {

    private String userkey;

    private String userid;


    private String terminalid;

    private ContactInfo[] family;


    public SaveFamilyParams(String userkey, String userid, String terminalid, ContactInfo[] family) {
        super("savefamily");

        this.userkey = userkey;
        this.userid = userid;
        this.terminalid = terminalid;
        this.family = family;
    }


    @Override
    public int getType() {
        return 1016;
    }


    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("userid")
                .append("\":\"").append(userid).append("\",\"").append("terminalid").append("\":\"").append
                (terminalid)
                .append("\",\"").append("family").append("\":[");

        // idx counts from 1 in array order, so two contacts give [{"idx":1,...},{"idx":2,...}],
        // and an empty array gives [].
        int idx = 1;

        // A null array, or a null element whose fields are read, throws NullPointerException here.
        for (ContactInfo item : family) {
            builder.append("{\"idx\":").append(idx).append(",\"").append("phonename").append("\":\"")
                    .append(string(item.phonename)).append("\",\"").append("phonenumber").append("\":\"").append(item
                    .phonenumber)
                    .append("\"},");
            ++idx;
        }

        // drop the trailing comma, if any entry was written
        if (family.length > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        builder.append("]");
    }
}
