/*
 * Reply holder for one terminal's profile: height, weight and gender are ints, the rest are
 * strings, and there is no logic.
 */
package com.selravan.kidsys.extra.net;

public class QueryUserTerminalInfoResult {

    public String birthday;

    public int height;

    public String relation;

    public String mobile;

    public String expire;

    public String name;

    public int gender;

    public String grade;

    public int weight;

    public String areacode;

}
