/*
 * Plain holder of one step record: a time text, an index and a count.
 */
package com.selravan.kidsys.extra.net;

public class StepItem {

    public String	time;

    public int		index;

    public int		stepcount;

}
