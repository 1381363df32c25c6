/*
 * Request fragment for "querystepcount". The constructor stamps the current date, and serialize
 * sends it as sysdatetime between userkey and terminalid, all as quoted strings.
 */
package com.selravan.kidsys.extra.net;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QueryStepCountParams extends Params {

    private String userkey;

    private String terminalid;

    private String sysdatetime;


    public QueryStepCountParams(String userkey, String terminalid) {
        super("querystepcount");

        this.userkey = userkey;
        this.terminalid = terminalid;

        // The date is taken once, in the device's default time zone, as year-month-day with
        // dashes. An object built before midnight and serialized after it still carries the
        // earlier day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        this.sysdatetime = sdf.format(new Date());
    }


    @Override
    public int getType() {
        return 1054;
    }


    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("sysdatetime")
                .append("\":\"").append(sysdatetime).append("\",\"").append("terminalid").append("\":\"")
                .append(terminalid).append("\"");
    }
}
