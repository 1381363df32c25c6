/*
 * Holds a reply as public fields only, with one list for each kind of record. Each record carries
 * imei and time strings plus its own extra fields. There are no methods, so whatever fills the
 * object sets the fields directly, and lists never set stay null.
 */
package com.selravan.kidsys.extra.net;

import java.util.List;

public class UserReadResult {

    public String terminalid;

    public List<AuthPass> authpass;

    public List<AuthPhone> authphone;

    public List<KickUser> kickuser;

    public List<OwnerChange> ownerchange;


    public static class AuthPass {

        public String imei;

        public String time;

        public boolean ispass;
    }

    public static class AuthPhone {

        public String imei;

        public String logid;

        public String phone;

        public String time;

        public boolean isauth;
    }

    public static class KickUser {

        public String terminalid;

        public String imei;

        public String time;

    }


    public static class OwnerChange {
        public String imei;

        public String time;

    }
}
