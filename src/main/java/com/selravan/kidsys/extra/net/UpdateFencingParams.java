/*
 * Builds the "updatefencing" body for one fence from its id, description, name, type, notice value
 * and map type. serialize writes the strings quoted and the three ints bare. Only the description
 * is escaped, by the local jsonText, and the name is passed through the inherited string helper;
 * the key and ids are written as given.
 */
package com.selravan.kidsys.extra.net;

public class UpdateFencingParams extends Params {

    private String	userkey;

    private String	terminalid;

    private String	fencingdesc;

    /**
     * 电子栅栏名称
     */
    private String	fencingname;

    private int		fencingtype;

    private int		notice;

    private String	fencingid;
    
    private int		maptype;

    /**
     * Parameter order differs from output order: fencingid is taken seventh but written third,
     * right after terminalid.
     */
    public UpdateFencingParams(String userKey, String terminalId, String fencingdesc,
            String fencingname, int fencingtype, int notice, String fencingid, int maptype) {
        super("updatefencing");
        this.userkey = userKey;
        this.terminalid = terminalId;
        this.fencingdesc = fencingdesc;
        this.fencingname = fencingname;
        this.fencingtype = fencingtype;
        this.notice = notice;
        this.fencingid = fencingid;
        this.maptype = maptype;
    }

    @Override
    public int getType() {
        return 1052;
    }

    @Override
    protected void serialize() {
        // The ints follow "\":" without quotes, so fencingtype 1, maptype 0 and notice 1 end the
        // body as "fencingtype":1,"maptype":0,"notice":1.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("terminalid").append("\":\"").append(terminalid).append("\",\"")
                .append("fencingid").append("\":\"").append(fencingid).append("\",\"")
                .append("fencingdesc").append("\":\"").append(jsonText(fencingdesc)).append("\",\"")
                .append("fencingname").append("\":\"").append(string(fencingname)).append("\",\"")
                .append("fencingtype").append("\":").append(fencingtype).append(",\"").append("maptype")
                .append("\":").append(maptype).append(",\"").append("notice").append("\":")
                .append(notice);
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
