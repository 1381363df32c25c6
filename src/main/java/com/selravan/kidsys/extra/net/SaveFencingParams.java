/*
 * Saves a geofence definition for "savefencing". serialize writes userkey, terminalid, fencingdesc
 * and fencingname as quoted strings, then fencingtype, maptype and notice as bare numbers.
 */
package com.selravan.kidsys.extra.net;

public class SaveFencingParams extends Params {

    private String userkey;

    private String terminalid;

    private String fencingdesc;

    private String fencingname;

    private int fencingtype;

    private int notice;

    private int maptype;


    public SaveFencingParams(String userkey, String terminalid, String fencingdesc, String fencingname, int
			fencingtype, int notice, int maptype) {
        super("savefencing");

        this.userkey = userkey;
        this.terminalid = terminalid;
        this.fencingdesc = fencingdesc;
        this.fencingname = fencingname;
        this.fencingtype = fencingtype;
        this.notice = notice;
        this.maptype = maptype;
    }


    @Override
    public int getType() {
        return 1011;
    }


    @Override
    protected void serialize() {
        // Only fencingname goes through the inherited string helper; fencingdesc is appended as
        // given. Output puts maptype before notice, the reverse of the constructor's argument
        // order, e.g. ..."fencingtype":1,"maptype":0,"notice":1 with no closing quote.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"").append("terminalid")
                .append("\":\"").append(terminalid).append("\",\"").append("fencingdesc").append("\":\"").append
                (fencingdesc)
                .append("\",\"").append("fencingname").append("\":\"").append(string(fencingname)).append("\",\"")
                .append("fencingtype").append("\":").append(fencingtype).append(",\"").append("maptype").append("\":")
                .append(maptype).append(",\"")
                .append("notice").append("\":").append(notice);
    }
}
