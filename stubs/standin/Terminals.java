// Stand-in for the watch service: watches, binding and family (members, profiles, ownership,
// white list, friends).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Binding and family commands. Members + white-list numbers of a watch are capped at 16. */
public class Terminals {

    static void install(Map<String, Req.Command> c, final Store store) {
        c.put("addterminal", new Req.Command() {
            public JsonObject handle(Req r) {
                return addTerminal(store, r);
            }
        });
        c.put("updateuserterminainfo", new Req.Command() {
            public JsonObject handle(Req r) {
                Object[] link = store.link(r.str("userterminalid"));
                if (link == null || ((Store.Member) link[1]).user != r.user) {
                    return Req.fail(4, "unknown userterminalid");
                }
                Store.Terminal t = (Store.Terminal) link[0];
                Store.Member m = (Store.Member) link[1];
                JsonObject p = t.profiles.get(m.userterminalid);
                for (String key : new String[] {"birthday", "relation", "mobile", "name", "grade",
                        "areacode"}) {
                    if (r.has(key)) p.addProperty(key, r.str(key));
                }
                for (String key : new String[] {"height", "weight", "gender"}) {
                    if (r.has(key)) p.addProperty(key, r.num(key, 0));
                }
                if (m.relation.isEmpty()) m.relation = r.str("relation");
                return Req.ok();
            }
        });
        c.put("queryuserterminainfolist", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonArray list = new JsonArray();
                for (String id : r.ids("userterminalid")) {
                    Object[] link = store.link(id);
                    if (link == null || ((Store.Member) link[1]).user != r.user) {
                        return Req.fail(4, "unknown userterminalid " + id);
                    }
                    list.add(((Store.Terminal) link[0]).profiles.get(id).deepCopy());
                }
                return Req.ok(list);
            }
        });
        c.put("terminallist", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonArray list = new JsonArray();
                for (Store.Terminal t : store.terminalsOf(r.user)) {
                    Store.Member m = t.member(r.user);
                    JsonObject o = new JsonObject();
                    o.addProperty("isowner", m.isowner);
                    o.addProperty("terminalid", t.terminalid);
                    o.addProperty("userterminalid", m.userterminalid);
                    o.addProperty("msgCount", 0);
                    o.addProperty("chatMsgCount", 0);
                    JsonObject icon = new JsonObject();
                    icon.addProperty("fencing", store.fenceCount(t));
                    icon.addProperty("alarm", t.alarms.size());
                    icon.addProperty("silence", t.silences.size());
                    o.add("icon", icon);
                    list.add(o);
                }
                return Req.ok(list);
            }
        });
        c.put("terminalconfig", new Req.Command() {
            public JsonObject handle(Req r) {
                return Req.ok(terminal(store, r).config.deepCopy());
            }
        });
        c.put("deleteterminal", new Req.Command() {
            public JsonObject handle(Req r) {
                Store.Terminal t = terminal(store, r);
                store.removeMember(t, t.member(r.user));
                JsonObject o = new JsonObject();
                o.add("terminaluserlist", usernames(t, null));
                return Req.ok(o);
            }
        });
        c.put("changeterminalowner", new Req.Command() {
            public JsonObject handle(Req r) {
                Store.Terminal t = terminal(store, r);
                Store.Member me = t.member(r.user);
                Store.Member to = t.memberByName(r.str("username"));
                if (me.isowner != 1) return Req.fail(4, "not the owner");
                if (to == null) return Req.fail(4, "not a member");
                me.isowner = 0;
                to.isowner = 1;
                if (to != me) {
                    JsonObject e = new JsonObject();
                    e.addProperty("imei", t.imei);
                    e.addProperty("time", Store.now());
                    store.queue(to.user, t.terminalid).ownerchange.add(e);
                }
                return Req.ok();
            }
        });
        c.put("kickterminaluser", new Req.Command() {
            public JsonObject handle(Req r) {
                Store.Terminal t = terminal(store, r);
                Store.Member to = t.memberByName(r.str("username"));
                if (t.member(r.user).isowner != 1) return Req.fail(4, "not the owner");
                if (to == null) return Req.fail(4, "not a member");
                store.removeMember(t, to);
                JsonObject e = new JsonObject();
                e.addProperty("terminalid", t.terminalid);
                e.addProperty("imei", t.imei);
                e.addProperty("time", Store.now());
                store.queue(to.user, t.terminalid).kickuser.add(e);
                return Req.ok();
            }
        });
        c.put("getuserterminallist", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject o = new JsonObject();
                o.add("terminaluserlist", usernames(terminal(store, r), r.user));
                return Req.ok(o);
            }
        });
        c.put("querywatcherlist", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonArray list = new JsonArray();
                for (Store.Member m : terminal(store, r).members) {
                    JsonObject o = new JsonObject();
                    o.addProperty("isowner", m.isowner);
                    o.addProperty("username", m.user.username);
                    o.add("phone", phone(m.relation, m.phone));
                    list.add(o);
                }
                return Req.ok(list);
            }
        });
        c.put("updateuserterminalinfo2", new Req.Command() {
            public JsonObject handle(Req r) {
                Store.Member m = terminal(store, r).memberByName(r.str("username"));
                if (m == null) return Req.fail(4, "not a member");
                m.relation = r.str("relation");
                m.phone = r.str("phone");
                return Req.ok();
            }
        });
        c.put("updateconfirmstate", new Req.Command() {
            public JsonObject handle(Req r) {
                terminal(store, r).config.addProperty("confirmstate", r.num("confirmstate", 1));
                return Req.ok();
            }
        });

        // ---- white list ----
        c.put("querywhitelist", new Req.Command() {
            public JsonObject handle(Req r) {
                return Req.ok(Store.array(terminal(store, r).whitelist));
            }
        });
        c.put("savewhitelist", new Req.Command() {
            public JsonObject handle(Req r) {
                Store.Terminal t = terminal(store, r);
                if (store.familyFull(t)) return Req.fail(101, "family full");
                JsonObject p = r.obj("phone");
                JsonObject o = new JsonObject();
                o.addProperty("phoneid", store.newId());
                o.addProperty("username", r.user.username);
                o.add("phone", phone(str(p, "phonename"), str(p, "phonenumber")));
                t.whitelist.add(o);
                return Req.ok();
            }
        });
        c.put("updatewhitelist", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject o = byId(terminal(store, r).whitelist, "phoneid", r.str("phoneid"));
                if (o == null) return Req.fail(4, "unknown phoneid");
                JsonObject p = r.obj("phone");
                o.add("phone", phone(str(p, "phonename"), str(p, "phonenumber")));
                return Req.ok();
            }
        });
        c.put("deletewhitelist", remove(store, t -> t.whitelist, "phoneid", "phoneid"));

        // ---- friends (made by the watch itself; seeded) ----
        c.put("queryfriend", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject o = new JsonObject();
                o.add("friends", Store.array(terminal(store, r).friends));
                return Req.ok(o);
            }
        });
        c.put("updatefriend", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject o = byId(terminal(store, r).friends, "friendid", r.str("friendid"));
                if (o == null) return Req.fail(4, "unknown friendid");
                o.addProperty("relation", r.str("relation"));
                return Req.ok();
            }
        });
        c.put("deletefriend", remove(store, t -> t.friends, "friendid", "friendid"));
    }

    static JsonObject addTerminal(Store store, Req r) {
        String imei = r.str("imei");
        String cid = r.str("cid");
        String code = imei.isEmpty() ? cid : imei;
        if (code.isEmpty() || (!imei.isEmpty() && !imei.matches("\\d{15}"))) {
            return Req.fail(300, "bad IMEI or CID");
        }
        Store.Terminal t = store.terminalByCode(code);
        Store.Member m;
        int confirmstate = 1;
        if (t == null) {
            t = store.newTerminal(imei, cid);
            t.config.addProperty("terminalname", r.str("terminalname"));
            t.config.addProperty("mobile", r.str("mobile"));
            m = store.addMember(t, r.user, 1);
            t.profiles.get(m.userterminalid).addProperty("areacode", r.str("areacode"));
        } else if (t.member(r.user) != null) {
            return Req.fail(5, "already bound");
        } else if (store.familyFull(t)) {
            return Req.fail(101, "family full");
        } else if (t.config.get("confirmstate").getAsInt() == 1) {
            m = store.addMember(t, r.user, 0);
        } else {
            // the owner has to agree: a pending request and an authphone message for the owner
            confirmstate = 0;
            m = null;
            Store.Pending p = new Store.Pending();
            p.logid = store.newId();
            p.requester = r.user;
            p.terminal = t;
            p.time = Store.now();
            store.pending.put(p.logid, p);
            JsonObject e = new JsonObject();
            e.addProperty("imei", t.imei);
            e.addProperty("logid", p.logid);
            e.addProperty("phone", r.user.phone.isEmpty() ? r.user.username : r.user.phone);
            e.addProperty("time", p.time);
            e.addProperty("isauth", false);
            store.queue(t.owner().user, t.terminalid).authphone.add(e);
        }
        Store.Member owner = t.owner();
        JsonObject o = new JsonObject();
        o.addProperty("terminalid", t.terminalid);
        o.addProperty("userterminalid", m == null ? "" : m.userterminalid);
        o.addProperty("confirmstate", confirmstate);
        o.addProperty("isOwner", m == null ? 0 : m.isowner);
        o.addProperty("ownerphone", !owner.phone.isEmpty() ? owner.phone
                : !owner.user.phone.isEmpty() ? owner.user.phone : owner.user.username);
        return Req.ok(o);
    }

    /** The (already authorised) watch named by the request's terminalid. */
    static Store.Terminal terminal(Store store, Req r) {
        Store.Terminal t = store.terminals.get(r.str("terminalid"));
        if (t == null) throw new IllegalArgumentException("terminalid required");
        return t;
    }

    static JsonArray usernames(Store.Terminal t, Store.User except) {
        JsonArray a = new JsonArray();
        for (Store.Member m : t.members) {
            if (m.user != except) a.add(m.user.username);
        }
        return a;
    }

    static JsonObject phone(String name, String number) {
        JsonObject p = new JsonObject();
        p.addProperty("phonename", name == null ? "" : name);
        p.addProperty("phonenumber", number == null ? "" : number);
        return p;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static JsonObject byId(Iterable<JsonObject> list, String key, String id) {
        for (JsonObject o : list) {
            if (id.equals(str(o, key))) return o;
        }
        return null;
    }

    /** Deletes from one of the watch's lists the item whose key equals the request's idField. */
    static Req.Command remove(final Store store, final Function<Store.Terminal, List<JsonObject>> list,
            final String key, final String idField) {
        return new Req.Command() {
            public JsonObject handle(Req r) {
                List<JsonObject> items = list.apply(terminal(store, r));
                JsonObject o = byId(items, key, r.str(idField));
                if (o == null) return Req.fail(4, "unknown " + idField);
                items.remove(o);
                return Req.ok();
            }
        };
    }
}
