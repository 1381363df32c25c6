// Stand-in for the watch service: the message centre (push counts, user/watch news, chat
// messages), bind approvals, pictures taken by the watch, and the app/service look-ups.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/** Queues are per user and watch; reading a queue empties it. */
public class Messages {

    static void install(Map<String, Req.Command> c, final Store store) {
        c.put("getpushnotification", new Req.Command() {
            public JsonObject handle(Req r) {
                Set<String> ids = new LinkedHashSet<String>();
                for (Store.Terminal t : store.terminalsOf(r.user)) ids.add(t.terminalid);
                Map<String, Store.Queue> mine = store.queues.get(r.user.userid);
                if (mine != null) ids.addAll(mine.keySet());
                JsonArray list = new JsonArray();
                int total = 0;
                for (String id : ids) {
                    Store.Queue q = store.queue(r.user, id);
                    JsonObject o = new JsonObject();
                    o.addProperty("terminalid", id);
                    o.addProperty("chatcount", q.voice.size());
                    o.addProperty("imgcount", q.img.size());
                    o.addProperty("usercount", q.userCount());
                    o.addProperty("terminalcount", q.terminalCount());
                    total += q.voice.size() + q.img.size() + q.userCount() + q.terminalCount();
                    list.add(o);
                }
                JsonObject o = new JsonObject();
                o.addProperty("totalcount", total);
                o.add("terminallist", list);
                return Req.ok(o);
            }
        });
        c.put("userread", new Req.Command() {
            public JsonObject handle(Req r) {
                Store.Queue q = store.queue(r.user, r.str("terminalid"));
                JsonObject o = new JsonObject();
                o.addProperty("terminalid", r.str("terminalid"));
                o.add("authpass", take(q.authpass));
                o.add("authphone", take(q.authphone));
                o.add("kickuser", take(q.kickuser));
                o.add("ownerchange", take(q.ownerchange));
                return Req.ok(o);
            }
        });
        c.put("terminalread", new Req.Command() {
            public JsonObject handle(Req r) {
                String id = r.str("terminalid");
                Store.Queue q = store.queue(r.user, id);
                Store.Terminal t = store.terminals.get(id);
                JsonObject o = new JsonObject();
                o.addProperty("terminalid", id);
                o.addProperty("userterminalname",
                        t == null ? "" : t.config.get("terminalname").getAsString());
                for (String kind : new String[] {"sosmsg", "ischager", "isdetached", "islowbat",
                        "pushfencing"}) {
                    o.add(kind, take(q.watchList(kind)));
                }
                return Req.ok(o);
            }
        });
        c.put("querychatmsg", new Req.Command() {
            public JsonObject handle(Req r) {
                Store.Queue q = store.queue(r.user, r.str("terminalid"));
                JsonObject o = new JsonObject();
                o.addProperty("terminalid", r.str("terminalid"));
                o.add("voice", take(q.voice));
                o.add("img", take(q.img));
                return Req.ok(o);
            }
        });
        c.put("authphone", new Req.Command() {
            public JsonObject handle(Req r) {
                Store.Pending p = store.pending.get(r.str("logid"));
                if (p == null || !store.terminals.containsKey(p.terminal.terminalid)) {
                    return Req.fail(7, "request expired");
                }
                Store.Member owner = p.terminal.owner();
                if (owner == null || owner.user != r.user) return Req.fail(4, "not the owner");
                store.pending.remove(p.logid);
                boolean pass = r.num("ispass", 0) == 1;
                if (pass && p.terminal.member(p.requester) == null) {
                    if (store.familyFull(p.terminal)) return Req.fail(101, "family full");
                    store.addMember(p.terminal, p.requester, 0);
                }
                JsonObject e = new JsonObject();
                e.addProperty("imei", p.terminal.imei);
                e.addProperty("time", Store.now());
                e.addProperty("ispass", pass);
                store.queue(p.requester, p.terminal.terminalid).authpass.add(e);
                return Req.ok();
            }
        });
        c.put("getownerlog", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonArray list = new JsonArray();
                for (Store.Pending p : store.pending.values()) {
                    Store.Member owner = p.terminal.owner();
                    if (owner == null || owner.user != r.user) continue;
                    if (r.has("terminalid") && !p.terminal.terminalid.equals(r.str("terminalid"))) {
                        continue;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("status", 0);
                    o.addProperty("logid", p.logid);
                    o.addProperty("terminalid", p.terminal.terminalid);
                    o.addProperty("phone", p.requester.phone.isEmpty() ? p.requester.username
                            : p.requester.phone);
                    o.addProperty("time", p.time);
                    o.addProperty("imei", p.terminal.imei);
                    list.add(o);
                }
                return Req.ok(list);
            }
        });
        c.put("deleteownerlog", new Req.Command() {
            public JsonObject handle(Req r) {
                Store.Pending p = store.pending.get(r.str("logid"));
                if (p == null) return Req.fail(4, "unknown logid");
                Store.Member owner = p.terminal.owner();
                if (owner == null || owner.user != r.user) return Req.fail(4, "not the owner");
                store.pending.remove(p.logid);
                return Req.ok();
            }
        });
        c.put("takepicture", new Req.Command() {
            public JsonObject handle(Req r) {
                Store.Terminal t = Terminals.terminal(store, r);
                byte[] picture = t.avatars.get(t.member(r.user).userterminalid);
                if (picture == null) picture = store.stockPicture;
                if (picture == null) picture = generatedPicture();
                String msgid = store.newId();
                store.chatFiles.put(msgid, picture);
                JsonObject e = new JsonObject();
                e.addProperty("msgid", msgid);
                e.addProperty("category", 0);
                e.addProperty("time", System.currentTimeMillis());
                e.addProperty("imgType", 0);
                store.queue(r.user, t.terminalid).img.add(e);
                return Req.ok();
            }
        });

        // ---- app and service look-ups ----
        c.put("getnewapp", new Req.Command() {
            public JsonObject handle(Req r) {
                if (store.newApp != null && Double.parseDouble(store.newApp.get("ver").getAsString())
                        > Double.parseDouble(r.str("ver"))) {
                    return Req.ok(store.newApp.deepCopy());
                }
                // none newer than the version the app runs: no url, so no update prompt
                JsonObject o = new JsonObject();
                o.addProperty("ver", r.str("ver"));
                return Req.ok(o);
            }
        });
        c.put("getdownloadurl", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject o = new JsonObject();
                o.addProperty("url", store.downloadUrl != null ? store.downloadUrl
                        : "http://" + r.localHost + ":" + r.httpPort + "/kidsys.apk");
                return Req.ok(o);
            }
        });
        c.put("getserviceip", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject o = new JsonObject();
                o.addProperty("ip", r.localHost);
                o.addProperty("port", r.localPort);
                return Req.ok(o);
            }
        });
    }

    /** Queues a voice message for the other members (the sender's chat has it already). */
    static String addVoice(Store store, Store.Terminal t, Store.User sender, byte[] data, long time) {
        String msgid = store.newId();
        store.chatFiles.put(msgid, data);
        for (Store.Member m : t.members) {
            if (m.user == sender) continue;
            JsonObject e = new JsonObject();
            e.addProperty("msgid", msgid);
            e.addProperty("category", 1);
            e.addProperty("time", time);
            store.queue(m.user, t.terminalid).voice.add(e);
        }
        return msgid;
    }

    private static JsonArray take(JsonArray a) {
        JsonArray copy = a.deepCopy();
        while (a.size() > 0) a.remove(0);
        return copy;
    }

    /** A plain JPEG (a sky-blue square) standing for what the watch camera saw. */
    static byte[] generatedPicture() {
        try {
            BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x87CEEB));
            g.fillRect(0, 0, 120, 120);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
