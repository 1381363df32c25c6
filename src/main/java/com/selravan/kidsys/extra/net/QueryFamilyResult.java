/*
 * Holder for a family reply: one public list of contacts, with no logic.
 */
package com.selravan.kidsys.extra.net;

import java.util.List;

public class QueryFamilyResult {

    public List<ContactInfo> family;

}
