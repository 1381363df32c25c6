/*
 * Reply holder for per-hour step items in one public list.
 */
package com.selravan.kidsys.extra.net;

import java.util.List;

public class QueryStepHourListResult {

    public List<StepItem> hourlist;

}
