/*
 * Reply holder for one white-list entry: a user name, a phone id and a nested name/number pair.
 */
package com.selravan.kidsys.extra.net;

public class QueryWhiteListResult {

    public String username;

    public WhitePhone phone;

    public String phoneid;


    public static class WhitePhone {

        public String phonename;

        public String phonenumber;
    }

}
