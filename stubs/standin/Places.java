// Stand-in for the watch service: safe zones (fences), positions, tracks and step counts.
// Positions and steps have no sender in the app: they come from seeding (WatchServer.addPosition,
// setSteps, a fixture file) and from the live-locate stream.
package standin;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/** Fence, location, track and pedometer commands. */
public class Places {

    static void install(Map<String, Req.Command> c, final Store store) {
        c.put("savefencing", new Req.Command() {
            public JsonObject handle(Req r) {
                if (r.ids("terminalid").length == 0) return Req.fail(1, "terminalid required");
                Store.Fence f = new Store.Fence();
                f.data.addProperty("fencingid", store.newId());
                fill(f, r);
                for (String id : r.ids("terminalid")) {
                    f.relations.put(store.newId(), id);
                }
                store.fences.put(f.data.get("fencingid").getAsString(), f);
                return Req.ok();
            }
        });
        c.put("updatefencing", new Req.Command() {
            public JsonObject handle(Req r) {
                Store.Fence f = fenceOf(store, r, r.str("fencingid"));
                if (f == null) return Req.fail(4, "unknown fencingid");
                fill(f, r);
                // relations follow the listed watches (those of this user)
                java.util.List<String> listed = java.util.Arrays.asList(r.ids("terminalid"));
                for (Map.Entry<String, String> e : new ArrayList<Map.Entry<String, String>>(
                        f.relations.entrySet())) {
                    Store.Terminal t = store.terminals.get(e.getValue());
                    if (!listed.contains(e.getValue()) && t != null && t.member(r.user) != null) {
                        f.relations.remove(e.getKey());
                    }
                }
                for (String id : listed) {
                    if (!f.relations.containsValue(id)) f.relations.put(store.newId(), id);
                }
                return Req.ok();
            }
        });
        c.put("getfencinglist", new Req.Command() {
            public JsonObject handle(Req r) {
                String terminalid = Terminals.terminal(store, r).terminalid;
                JsonArray list = new JsonArray();
                for (Store.Fence f : store.fences.values()) {
                    for (Map.Entry<String, String> e : f.relations.entrySet()) {
                        if (e.getValue().equals(terminalid)) {
                            JsonObject o = f.data.deepCopy();
                            o.addProperty("relationId", e.getKey());
                            list.add(o);
                        }
                    }
                }
                return Req.ok(list);
            }
        });
        c.put("queryfencingrelation", new Req.Command() {
            public JsonObject handle(Req r) {
                Store.Fence f = fenceOf(store, r, r.str("fencingid"));
                if (f == null) return Req.fail(4, "unknown fencingid");
                JsonArray list = new JsonArray();
                for (String terminalid : f.relations.values()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("fencingid", r.str("fencingid"));
                    o.addProperty("terminalId", terminalid);
                    list.add(o);
                }
                return Req.ok(list);
            }
        });
        c.put("deletefencingrelation", new Req.Command() {
            public JsonObject handle(Req r) {
                String relationId = r.str("relationId");
                for (Store.Fence f : store.fences.values()) {
                    String terminalid = f.relations.get(relationId);
                    if (terminalid == null) continue;
                    Store.Terminal t = store.terminals.get(terminalid);
                    if (t == null || t.member(r.user) == null) break;
                    f.relations.remove(relationId);
                    if (f.relations.isEmpty()) store.fences.remove(f.data.get("fencingid").getAsString());
                    return Req.ok();
                }
                return Req.fail(4, "unknown relationId");
            }
        });

        // ---- positions ----
        c.put("location", new Req.Command() {
            public JsonObject handle(Req r) {
                // one id (LocationParams) or a comma list (LocationParamsPlus): the latest fix of
                // each watch that has one, as an array ("result":[{...}] for a single watch)
                JsonArray list = new JsonArray();
                for (String id : r.ids("terminalid")) {
                    JsonObject p = store.terminals.get(id).latestPosition();
                    if (p != null) list.add(p.deepCopy());
                }
                return Req.ok(list);
            }
        });
        c.put("locus", new Req.Command() {
            public JsonObject handle(Req r) {
                String begin = Store.packed(r.str("begintime"));
                String end = Store.packed(r.str("endtime"));
                int type = r.num("positiontype", 0);
                JsonArray list = new JsonArray();
                for (JsonObject p : Terminals.terminal(store, r).positions) {
                    String time = p.get("datetime").getAsString();
                    if (time.compareTo(begin) < 0 || time.compareTo(end) > 0) continue;
                    if (type != 0 && p.get("positiontype").getAsInt() != type) continue;
                    JsonObject o = p.deepCopy();
                    o.remove("datetime");
                    o.addProperty("dateTime", time);
                    list.add(o);
                }
                return Req.ok(list);
            }
        });

        // ---- steps: hours "yyyy-MM-dd HH" with the day's count so far ----
        c.put("querystephourlist", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, Integer> e : hours(store, r).entrySet()) {
                    list.add(step(e.getKey(), e.getValue()));
                }
                JsonObject o = new JsonObject();
                o.add("hourlist", list);
                return Req.ok(o);
            }
        });
        c.put("querystepdaylist", new Req.Command() {
            public JsonObject handle(Req r) {
                TreeMap<String, Integer> days = new TreeMap<String, Integer>();
                for (Map.Entry<String, Integer> e : hours(store, r).entrySet()) {
                    String day = e.getKey().substring(0, 10);
                    Integer old = days.get(day);
                    days.put(day, old == null ? e.getValue() : Math.max(old, e.getValue()));
                }
                JsonArray list = new JsonArray();
                for (Map.Entry<String, Integer> e : days.entrySet()) {
                    list.add(step(e.getKey(), e.getValue()));
                }
                JsonObject o = new JsonObject();
                o.add("daylist", list);
                return Req.ok(o);
            }
        });
    }

    private static void fill(Store.Fence f, Req r) {
        f.data.addProperty("fencingname", r.str("fencingname"));
        f.data.addProperty("fencingdesc", r.str("fencingdesc"));
        f.data.addProperty("fencingtype", r.num("fencingtype", 1));
        f.data.addProperty("notice", r.num("notice", 0));
        f.data.addProperty("maptype", r.num("maptype", 0));
        // the address of the place nearest the centre (the mean of the zone's points)
        String[] points = r.str("fencingdesc").split(";");
        double lat = 0, lng = 0;
        for (String p : points) {
            String[] n = p.split(",");
            lat += Integer.parseInt(n[0]) / 1e6 / points.length;
            lng += Integer.parseInt(n[1]) / 1e6 / points.length;
        }
        // the place list is in BD-09; the Google editor (maptype 1) sends GCJ-02
        if (r.num("maptype", 0) == 1) {
            double[] bd = Geo.gcjToBd(lat, lng);
            lat = bd[0];
            lng = bd[1];
        }
        String address = PlaceList.addressNear(new LatLng(lat, lng), GeoCoder.MAX_DISTANCE_METERS);
        f.data.addProperty("address", address == null ? "" : address);
    }

    /** The fence, if one of its watches belongs to the requesting user. */
    private static Store.Fence fenceOf(Store store, Req r, String fencingid) {
        Store.Fence f = store.fences.get(fencingid);
        if (f == null) return null;
        for (String terminalid : f.relations.values()) {
            Store.Terminal t = store.terminals.get(terminalid);
            if (t != null && t.member(r.user) != null) return f;
        }
        return null;
    }

    /** Seeded hours of the watch within [begintime, endtime]. */
    private static TreeMap<String, Integer> hours(Store store, Req r) {
        String begin = Store.packed(r.str("begintime")).substring(0, 10);
        String end = Store.packed(r.str("endtime")).substring(0, 10);
        TreeMap<String, Integer> out = new TreeMap<String, Integer>();
        for (Map.Entry<String, Integer> e : Terminals.terminal(store, r).hourSteps.entrySet()) {
            String h = Store.packed(e.getKey()).substring(0, 10);
            if (h.compareTo(begin) >= 0 && h.compareTo(end) <= 0) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    private static JsonObject step(String time, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("time", time);
        o.addProperty("stepcount", count);
        return o;
    }
}
