/*
 * Reply holder pairing one fence id with a terminal id, with no logic.
 */
package com.selravan.kidsys.extra.net;

public class QueryFencingRelationResult {

    public String fencingid;

    public String terminalId;
}
