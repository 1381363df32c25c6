/*
 * Reply holder with one public list of SOS contacts, with no logic.
 */
package com.selravan.kidsys.extra.net;

import java.util.List;

public class QuerySosResult {

    public List<ContactInfo> sos;

}
