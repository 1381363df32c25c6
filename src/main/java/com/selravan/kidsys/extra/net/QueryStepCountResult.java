/*
 * Reply holder for a single step total as an int.
 */
package com.selravan.kidsys.extra.net;

public class QueryStepCountResult {

    public int stepcount;

}
