/*
 * Holds one terminal's read result: its id and name, plus five lists of timed entries, each
 * element being a small nested holder with a time string. Any list left unassigned is null rather
 * than empty, so readers must check it before iterating.
 */
package com.selravan.kidsys.extra.net;

import java.util.List;

public class TerminalReadResult {

    public String				terminalid;

    public String				userterminalname;

    public List<Sosmsg>			sosmsg;

    public List<IsChager>		ischager;

    public List<IsDetached>		isdetached;

    public List<IsLowbat>		islowbat;

    public List<PushFencing>	pushfencing;

    /**
     * Sosmsg, IsDetached and PushFencing each carry origilat and origilng as ints next to the
     * time.
     */
    public static class Sosmsg {

        public String	time;

        public int		origilat;

        public int		origilng;

        public String	pushdesc;
    }

    public static class IsChager {
        public String	time;

        public boolean	ischager;
    }

    public static class IsDetached {
        public String	time;

        public int		origilat;

        public int		origilng;

        public int		isdetached;
    }

    public static class IsLowbat {
        public String	time;

        public boolean	islowbat;
    }

    public static class PushFencing {

        public String	time;

        public String	fencingname;

        public int		origilat;

        public int		origilng;

        public String	pushdesc;

        public String	fencingid;

        public int		notice;

    }

}
