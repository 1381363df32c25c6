/*
 * Reply holder: a public list of friends, each with an id, a phone number and a relation.
 */
package com.selravan.kidsys.extra.net;

import java.util.List;

public class QueryFriendResult {

    public List<Friend> friends;


    public static class Friend {

        public String friendid;

        public String phonenumber;

        public String relation;
    }
}
