/*
 * Saves monitor numbers for "savemonitornumber", using the same array layout as the family and SOS
 * saves. After the three id strings it writes "monitor":[ and then one object per contact. Each
 * object holds a 1-based idx, phonename through the inherited string helper, and phonenumber as
 * given.
 */
package com.selravan.kidsys.extra.net;


public class SaveMonitorNumberParams extends Params {

    private String userkey;

    private String userid;

    private String terminalid;

    private ContactInfo[] monitor;


    public SaveMonitorNumberParams(String userkey, String userid, String terminalid, ContactInfo[] monitor) {
        super("savemonitornumber");

        this.userkey = userkey;
        this.userid = userid;
        this.terminalid = terminalid;
        this.monitor = monitor;
    }


    @Override
    public int getType() {
        return 1020;
    }


    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("userid")
                .append("\":\"").append(userid).append("\",\"").append("terminalid").append("\":\"").append
				(terminalid)
                .append("\",\"").append("monitor").append("\":[");

        // For three contacts idx runs 1, 2, 3 in array order; with none, the array closes as [].
        int idx = 1;

        // A null monitor array throws at this loop.
        for (ContactInfo item : monitor) {
            builder.append("{\"idx\":").append(idx).append(",\"").append("phonename").append("\":\"")
                    .append(string(item.phonename)).append("\",\"").append("phonenumber").append("\":\"").append
					(item.phonenumber)
                    .append("\"},");
            ++idx;
        }

        // drop the trailing comma, if any entry was written
        if (monitor.length > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        builder.append("]");
    }
}
