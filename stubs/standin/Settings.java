// Stand-in for the watch service: watch settings and one-shot watch commands (volume, SMS,
// location mode, silence periods, detach notices, alarms, shutdown, ring, clock, reset, ...).
package standin;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Setting commands store into the watch's config (seen through terminalconfig) or into its
 * lists (seen through the matching query). Commands the watch itself carries out are only
 * acknowledged; what was sent stays visible through WatchServer.requests().
 */
public class Settings {

    static void install(Map<String, Req.Command> c, final Store store) {
        c.put("setsmsopen", new Req.Command() {
            public JsonObject handle(Req r) {
                Terminals.terminal(store, r).config.addProperty("smsopen", r.num("smsopen", 0));
                return Req.ok();
            }
        });
        c.put("setvolume", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject config = Terminals.terminal(store, r).config;
                config.addProperty("ring_vol", r.num("ring", 1));
                config.addProperty("call_vol", r.num("call", 1));
                return Req.ok();
            }
        });
        c.put("setworkmode", new Req.Command() {
            public JsonObject handle(Req r) {
                if (r.str("workmode").isEmpty()) return Req.fail(1, "workmode required");
                Terminals.terminal(store, r).config.addProperty("workmode", r.str("workmode"));
                return Req.ok();
            }
        });

        // ---- silence periods: {silenceid, begintime, endtime, isopen, week} ----
        c.put("querysilence", new Req.Command() {
            public JsonObject handle(Req r) {
                return Req.ok(Store.array(Terminals.terminal(store, r).silences));
            }
        });
        c.put("savesilence", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject o = new JsonObject();
                o.addProperty("silenceid", store.newId());
                fillPeriod(o, r, "begintime", "endtime", "isopen");
                Terminals.terminal(store, r).silences.add(o);
                return Req.ok();
            }
        });
        c.put("updatesilence", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject o = Terminals.byId(Terminals.terminal(store, r).silences, "silenceid",
                        r.str("silenceid"));
                if (o == null) return Req.fail(4, "unknown silenceid");
                fillPeriod(o, r, "begintime", "endtime", "isopen");
                return Req.ok();
            }
        });
        c.put("deletesilence", remove(store, "silenceid", "silenceid", 0));

        // ---- detach notices: stored and answered with camelCase keys ----
        c.put("querydetachnotice", new Req.Command() {
            public JsonObject handle(Req r) {
                return Req.ok(Store.array(Terminals.terminal(store, r).detaches));
            }
        });
        c.put("savedetachnotice", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject o = new JsonObject();
                o.addProperty("detachId", store.newId());
                fillPeriod(o, r, "beginTime", "endTime", "isOpen");
                Terminals.terminal(store, r).detaches.add(o);
                return Req.ok();
            }
        });
        c.put("updatedetachnotice", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject o = Terminals.byId(Terminals.terminal(store, r).detaches, "detachId",
                        r.str("detachnoticeid"));
                if (o == null) return Req.fail(4, "unknown detachnoticeid");
                fillPeriod(o, r, "beginTime", "endTime", "isOpen");
                return Req.ok();
            }
        });
        c.put("deletedetachnotice", remove(store, "detachId", "detachnoticeid", 1));

        // ---- alarms: {alarmid, time, ringid, isopen, week, name} ----
        c.put("queryalarm", new Req.Command() {
            public JsonObject handle(Req r) {
                return Req.ok(Store.array(Terminals.terminal(store, r).alarms));
            }
        });
        Req.Command addAlarm = new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject o = new JsonObject();
                o.addProperty("alarmid", store.newId());
                fillAlarm(o, r);
                Terminals.terminal(store, r).alarms.add(o);
                return Req.ok();
            }
        };
        c.put("savealarm", addAlarm);
        c.put("addalarm", addAlarm);
        c.put("updatealarm", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject o = Terminals.byId(Terminals.terminal(store, r).alarms, "alarmid",
                        r.str("alarmid"));
                if (o == null) return Req.fail(4, "unknown alarmid");
                fillAlarm(o, r);
                return Req.ok();
            }
        });
        c.put("deletealarm", remove(store, "alarmid", "alarmid", 2));

        // ---- commands the watch carries out; only acknowledged ----
        Req.Command ack = new Req.Command() {
            public JsonObject handle(Req r) {
                if (r.has("terminalid")) Terminals.terminal(store, r);
                return Req.ok();
            }
        };
        for (String cmd : new String[] {"shutdown", "search", "setdatetime", "reset", "checkbill",
                "getbill"}) {
            c.put(cmd, ack);
        }
        c.put("setmonitor", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject o = new JsonObject();
                o.addProperty("state", 0);
                return Req.ok(o);
            }
        });
        c.put("updatepushnotificationforgetui", new Req.Command() {
            public JsonObject handle(Req r) {
                store.pushRegistrations.put(r.user.userid, r.body.deepCopy());
                return Req.ok();
            }
        });
    }

    private static void fillPeriod(JsonObject o, Req r, String begin, String end, String open) {
        o.addProperty(begin, r.str("begintime"));
        o.addProperty(end, r.str("endtime"));
        o.addProperty(open, r.num("isopen", 0));
        o.addProperty("week", r.num("week", 0));
    }

    private static void fillAlarm(JsonObject o, Req r) {
        o.addProperty("time", r.str("time"));
        o.addProperty("ringid", r.num("ringid", 1));
        o.addProperty("isopen", r.num("isopen", 0));
        o.addProperty("week", r.num("week", 0));
        o.addProperty("name", r.str("name"));
    }

    /** Removes the item whose key equals the request's idField; list 0 silences, 1 detach, 2 alarms. */
    private static Req.Command remove(final Store store, final String key, final String idField,
            final int which) {
        return new Req.Command() {
            public JsonObject handle(Req r) {
                Store.Terminal t = Terminals.terminal(store, r);
                List<JsonObject> list = which == 0 ? t.silences : which == 1 ? t.detaches : t.alarms;
                JsonObject o = Terminals.byId(list, key, r.str(idField));
                if (o == null) return Req.fail(4, "unknown " + idField);
                list.remove(o);
                return Req.ok();
            }
        };
    }
}
