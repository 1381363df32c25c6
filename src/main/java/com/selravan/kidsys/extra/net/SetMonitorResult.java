/*
 * Holds one int state from a monitor reply; it reads 0 until assigned.
 */
package com.selravan.kidsys.extra.net;

public class SetMonitorResult {

    public int	state;

}
