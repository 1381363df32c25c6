/*
 * Reply holder for per-day step items in one public list.
 */
package com.selravan.kidsys.extra.net;

import java.util.List;

public class QueryStepDayListResult {

    public List<StepItem> daylist;

}
