/*
 * Packs a terminal profile update into a request. The constructor hands a fixed command name to
 * the Params superclass and keeps the eleven values, and getType reports a fixed type code.
 * serialize writes the values as JSON key/value pairs into the inherited builder. Only grade, name
 * and relation pass through the inherited string() helper, while the other text values are
 * appended exactly as given.
 */
package com.selravan.kidsys.extra.net;

public class UpdateUserTerminalInfoParams extends Params {

    private String userkey;
    private String grade;// 年级
    private String areacode;
    private String mobile;
    private String name;
    private String userterminalid;
    private String birthday;
    private int height;// 身高
    private int weight;// 体重
    private int gender;// 性別
    private String relation;

    public UpdateUserTerminalInfoParams(String userkey, String userterminalid,
                                        String birthday, String grade, String mobile,
                                        String name, String relation, int height,
                                        int weight, int gender, String areacode) {
        // The constructor's argument order differs from both the field order and the order in
        // which serialize writes the keys.
        super("updateuserterminainfo");
        this.userkey = userkey;
        this.userterminalid = userterminalid;
        this.birthday = birthday;
        this.grade = grade;
        this.mobile = mobile;
        this.name = name;
        this.relation = relation;
        this.weight = weight;
        this.height = height;
        this.gender = gender;
        this.areacode = areacode;
    }

    @Override
    public int getType() {
        return 1037;
    }

    @Override
    protected void serialize() {
        // Writes only the key/value pairs, without enclosing braces. Text values are quoted, but
        // weight, height and gender are written bare, so a weight of 25 becomes "weight":25.
        // Weight comes before height, and gender ends the output with no trailing comma.
        builder.append("\"").append("userkey").append("\":\"").append(userkey)
                .append("\",\"").append("grade").append("\":\"")
                .append(string(grade)).append("\",\"").append("areacode")
                .append("\":\"").append(areacode).append("\",\"")
                .append("mobile").append("\":\"").append(mobile)
                .append("\",\"").append("name").append("\":\"")
                .append(string(name)).append("\",\"").append("relation")
                .append("\":\"").append(string(relation)).append("\",\"")
                .append("userterminalid").append("\":\"")
                .append(userterminalid).append("\",\"").append("birthday")
                .append("\":\"").append(birthday).append("\",\"")
                .append("weight").append("\":").append(weight).append(",\"")
                .append("height").append("\":").append(height).append(",\"")
                .append("gender").append("\":").append(gender);
    }
}
