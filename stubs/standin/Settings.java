// Stand-in for the watch service: watch settings and one-shot watch commands (volume, SMS,
// location mode, silence periods, detach notices, alarms, shutdown, ring, clock, reset, ...).
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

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
        items(c, store, t -> t.silences, "silenceid", "silenceid",
                (o, r) -> fillPeriod(o, r, "begintime", "endtime", "isopen"),
                "querysilence", new String[] {"savesilence"}, "updatesilence", "deletesilence");

        // ---- detach notices: stored and answered with camelCase keys ----
        items(c, store, t -> t.detaches, "detachId", "detachnoticeid",
                (o, r) -> fillPeriod(o, r, "beginTime", "endTime", "isOpen"),
                "querydetachnotice", new String[] {"savedetachnotice"}, "updatedetachnotice",
                "deletedetachnotice");

        // ---- alarms: {alarmid, time, ringid, isopen, week, name} ----
        items(c, store, t -> t.alarms, "alarmid", "alarmid", Settings::fillAlarm,
                "queryalarm", new String[] {"savealarm", "addalarm"}, "updatealarm", "deletealarm");

        // ---- commands the watch carries out; only acknowledged ----
        Req.Command ack = new Req.Command() {
            public JsonObject handle(Req r) {
                if (r.has("terminalid")) Terminals.terminal(store, r);
                return Req.ok();
            }
        };
        for (String cmd : new String[] {"shutdown", "search", "setdatetime", "reset"}) {
            c.put(cmd, ack);
        }

        // ---- balance: checkbill asks the watch; getbill hands its report out once, "" until it came ----
        c.put("checkbill", new Req.Command() {
            public JsonObject handle(Req r) {
                Terminals.terminal(store, r).billQuery = r.num("traffic", 0);
                return Req.ok();
            }
        });
        c.put("getbill", new Req.Command() {
            public JsonObject handle(Req r) {
                Store.Terminal t = Terminals.terminal(store, r);
                String bill = t.bills.remove(t.billQuery);
                if (bill != null) t.billQuery = null;
                return Req.ok(new JsonPrimitive(bill == null ? "" : bill));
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

    /**
     * The query, save, update and delete commands of one of the watch's lists: a saved item gets a
     * new id under key, and update/delete find it by the request's idField; fill copies the rest.
     */
    private static void items(Map<String, Req.Command> c, final Store store,
            final Function<Store.Terminal, List<JsonObject>> list, final String key,
            final String idField, final BiConsumer<JsonObject, Req> fill, String query,
            String[] saves, String update, String delete) {
        c.put(query, new Req.Command() {
            public JsonObject handle(Req r) {
                return Req.ok(Store.array(list.apply(Terminals.terminal(store, r))));
            }
        });
        Req.Command save = new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject o = new JsonObject();
                o.addProperty(key, store.newId());
                fill.accept(o, r);
                list.apply(Terminals.terminal(store, r)).add(o);
                return Req.ok();
            }
        };
        for (String cmd : saves) {
            c.put(cmd, save);
        }
        c.put(update, new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject o = Terminals.byId(list.apply(Terminals.terminal(store, r)), key,
                        r.str(idField));
                if (o == null) return Req.fail(4, "unknown " + idField);
                fill.accept(o, r);
                return Req.ok();
            }
        });
        c.put(delete, Terminals.remove(store, list, key, idField));
    }
}
