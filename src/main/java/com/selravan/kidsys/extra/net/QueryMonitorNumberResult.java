/*
 * Reply holder with one public list of monitor contacts, with no logic.
 */
package com.selravan.kidsys.extra.net;

import java.util.List;

public class QueryMonitorNumberResult {

    public List<ContactInfo> monitor;

}
