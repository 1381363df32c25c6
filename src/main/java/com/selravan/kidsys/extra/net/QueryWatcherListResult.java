/*
 * Reply holder for one watcher: an owner flag as an int, a user name and a nested phone entry.
 */
package com.selravan.kidsys.extra.net;

public class QueryWatcherListResult {

    public int isowner;

    public Phone phone;

    public String username;


    public static class Phone {

        public String phonename;

        public String phonenumber;
    }
}
