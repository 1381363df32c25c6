// Stand-in for the watch service (the vendor's server that commands the watches): its in-memory
// state. Nothing is persisted; everything the app sends is kept here and answered from here.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** Users, watches, fences, queues and files of the stand-in server. Guarded by its own lock. */
public class Store {

    /** Members + white-list numbers a watch can hold. */
    public static final int FAMILY_LIMIT = 16;

    public static class User {
        public String userid;
        public String userkey;
        public String username;
        public String password;
        public String country = "";
        public String phone = "";
        public String mail = "";
        public String products = "1";
    }

    public static class Member {
        public User user;
        public int isowner;
        public String userterminalid;
        public String relation = "";
        public String phone = "";
        public String bindDate;
    }

    public static class Terminal {
        public String terminalid;
        public String imei = "";
        public String cid = "";
        public JsonObject config = new JsonObject();
        public final List<Member> members = new ArrayList<Member>();
        /** userterminalid -> profile (QueryUserTerminalInfoResult keys). */
        public final Map<String, JsonObject> profiles = new LinkedHashMap<String, JsonObject>();
        public final List<JsonObject> whitelist = new ArrayList<JsonObject>();
        public final List<JsonObject> friends = new ArrayList<JsonObject>();
        public final List<JsonObject> silences = new ArrayList<JsonObject>();
        public final List<JsonObject> detaches = new ArrayList<JsonObject>();
        public final List<JsonObject> alarms = new ArrayList<JsonObject>();
        /** Time-ordered positions with LocationResult keys. */
        public final List<JsonObject> positions = new ArrayList<JsonObject>();
        /** "yyyy-MM-dd HH" -> step count of the day up to that hour (cumulative). */
        public final TreeMap<String, Integer> hourSteps = new TreeMap<String, Integer>();
        /** userterminalid -> avatar bytes. */
        public final Map<String, byte[]> avatars = new LinkedHashMap<String, byte[]>();
        /** Bill text the watch reported, by kind (traffic 0 call charges, 1 data), until getbill hands it out. */
        public final Map<Integer, String> bills = new LinkedHashMap<Integer, String>();
        /** The kind checkbill asked for, until getbill has answered its bill; else null. */
        public Integer billQuery;

        public Member member(User u) {
            for (Member m : members) {
                if (m.user == u) return m;
            }
            return null;
        }

        public Member owner() {
            for (Member m : members) {
                if (m.isowner == 1) return m;
            }
            return null;
        }

        public Member memberByName(String username) {
            for (Member m : members) {
                if (m.user.username.equalsIgnoreCase(username)) return m;
            }
            return null;
        }

        public JsonObject latestPosition() {
            return positions.isEmpty() ? null : positions.get(positions.size() - 1);
        }
    }

    public static class Fence {
        /** fencingid, fencingname, fencingdesc, fencingtype, notice, maptype, address. */
        public JsonObject data = new JsonObject();
        /** relationId -> terminalid. */
        public final Map<String, String> relations = new LinkedHashMap<String, String>();
    }

    /** A bind request waiting for the owner's answer (authphone). */
    public static class Pending {
        public String logid;
        public User requester;
        public Terminal terminal;
        public String time;
    }

    /** What one user has not yet fetched about one watch. */
    public static class Queue {
        public final JsonArray authpass = new JsonArray();
        public final JsonArray authphone = new JsonArray();
        public final JsonArray kickuser = new JsonArray();
        public final JsonArray ownerchange = new JsonArray();
        public final JsonArray sosmsg = new JsonArray();
        public final JsonArray ischager = new JsonArray();
        public final JsonArray isdetached = new JsonArray();
        public final JsonArray islowbat = new JsonArray();
        public final JsonArray pushfencing = new JsonArray();
        public final JsonArray voice = new JsonArray();
        public final JsonArray img = new JsonArray();

        public int userCount() {
            return authpass.size() + authphone.size() + kickuser.size() + ownerchange.size();
        }

        public int terminalCount() {
            return sosmsg.size() + ischager.size() + isdetached.size() + islowbat.size()
                    + pushfencing.size();
        }

        public JsonArray watchList(String kind) {
            if ("sosmsg".equals(kind)) return sosmsg;
            if ("ischager".equals(kind)) return ischager;
            if ("isdetached".equals(kind)) return isdetached;
            if ("islowbat".equals(kind)) return islowbat;
            if ("pushfencing".equals(kind)) return pushfencing;
            return null;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<String, User>();
    public final Map<String, Terminal> terminals = new LinkedHashMap<String, Terminal>();
    public final Map<String, Fence> fences = new LinkedHashMap<String, Fence>();
    public final Map<String, Pending> pending = new LinkedHashMap<String, Pending>();
    /** phone or mail -> last validation code issued. */
    public final Map<String, String> validCodes = new LinkedHashMap<String, String>();
    /** phone or mail -> last new password forgetpass sent. */
    public final Map<String, String> sentPasswords = new LinkedHashMap<String, String>();
    /** userid -> terminalid -> queue. */
    public final Map<String, Map<String, Queue>> queues = new LinkedHashMap<String, Map<String, Queue>>();
    /** msgid -> voice or picture bytes. */
    public final Map<String, byte[]> chatFiles = new LinkedHashMap<String, byte[]>();
    /** Push registration per userid (the last updatepushnotificationforgetui body). */
    public final Map<String, JsonObject> pushRegistrations = new LinkedHashMap<String, JsonObject>();
    /** Picture a watch "takes" when it has no avatar; null = a generated one. */
    public byte[] stockPicture;
    /** Answer of getdownloadurl; null = the link to appPackage on the address the app reached. */
    public String downloadUrl;
    /** The app package served over HTTP at /kidsys.apk; null = none (404). */
    public byte[] appPackage;
    /** A newer app offered by getnewapp ({ver, url, time, size, content}); null = none. */
    public JsonObject newApp;

    private int nextId = 1000;

    public synchronized String newId() {
        return String.valueOf(++nextId);
    }

    public static String newKey(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(UUID.randomUUID().toString().replace("-", ""));
        }
        return sb.substring(0, length);
    }

    // ---- look-ups ----

    public User userByName(String username) {
        if (username == null) return null;
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username)) return u;
        }
        return null;
    }

    public User userByKey(String userkey) {
        if (userkey == null) return null;
        for (User u : users.values()) {
            if (u.userkey.equals(userkey)) return u;
        }
        return null;
    }

    public Terminal terminalByCode(String code) {
        for (Terminal t : terminals.values()) {
            if (code.equals(t.imei) || code.equals(t.cid)) return t;
        }
        return null;
    }

    /** The link (terminal, member) of a userterminalid. */
    public Object[] link(String userterminalid) {
        for (Terminal t : terminals.values()) {
            for (Member m : t.members) {
                if (m.userterminalid.equals(userterminalid)) return new Object[] {t, m};
            }
        }
        return null;
    }

    public List<Terminal> terminalsOf(User u) {
        List<Terminal> list = new ArrayList<Terminal>();
        for (Terminal t : terminals.values()) {
            if (t.member(u) != null) list.add(t);
        }
        return list;
    }

    public Queue queue(User u, String terminalid) {
        Map<String, Queue> map = queues.get(u.userid);
        if (map == null) {
            map = new LinkedHashMap<String, Queue>();
            queues.put(u.userid, map);
        }
        Queue q = map.get(terminalid);
        if (q == null) {
            q = new Queue();
            map.put(terminalid, q);
        }
        return q;
    }

    public boolean hasQueue(User u, String terminalid) {
        Map<String, Queue> map = queues.get(u.userid);
        return map != null && map.containsKey(terminalid);
    }

    // ---- changes shared by several commands ----

    public User addUser(String username, String password) {
        User u = new User();
        u.userid = newId();
        u.userkey = newKey(32);
        u.username = username;
        u.password = password;
        users.put(u.userid, u);
        return u;
    }

    public Terminal newTerminal(String imei, String cid) {
        Terminal t = new Terminal();
        t.terminalid = newId();
        t.imei = imei == null ? "" : imei;
        t.cid = cid == null ? "" : cid;
        t.config = defaultConfig(t);
        terminals.put(t.terminalid, t);
        return t;
    }

    public Member addMember(Terminal t, User u, int isowner) {
        Member m = new Member();
        m.user = u;
        m.isowner = isowner;
        m.userterminalid = newKey(16);
        m.phone = u.phone;
        m.bindDate = today();
        t.members.add(m);
        JsonObject p = new JsonObject();
        p.addProperty("birthday", "");
        p.addProperty("height", 0);
        p.addProperty("relation", "");
        p.addProperty("mobile", t.config.get("mobile").getAsString());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, 1);
        p.addProperty("expire", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()));
        p.addProperty("name", t.config.get("terminalname").getAsString());
        p.addProperty("gender", 1);
        p.addProperty("grade", "");
        p.addProperty("weight", 0);
        p.addProperty("areacode", "");
        t.profiles.put(m.userterminalid, p);
        return m;
    }

    /** Unbinds a user; the first remaining member inherits ownership; the last one drops the watch. */
    public void removeMember(Terminal t, Member m) {
        t.members.remove(m);
        t.profiles.remove(m.userterminalid);
        t.avatars.remove(m.userterminalid);
        if (t.members.isEmpty()) {
            terminals.remove(t.terminalid);
            for (Fence f : new ArrayList<Fence>(fences.values())) {
                f.relations.values().remove(t.terminalid);
                if (f.relations.isEmpty()) fences.remove(f.data.get("fencingid").getAsString());
            }
            for (Pending p : new ArrayList<Pending>(pending.values())) {
                if (p.terminal == t) pending.remove(p.logid);
            }
        } else if (m.isowner == 1) {
            t.members.get(0).isowner = 1;
        }
    }

    public boolean familyFull(Terminal t) {
        return t.members.size() + t.whitelist.size() >= FAMILY_LIMIT;
    }

    /** Queues a watch event (sosmsg, ischager, isdetached, islowbat, pushfencing) for every member. */
    public void pushWatchEvent(Terminal t, String kind, JsonObject item) {
        for (Member m : t.members) {
            queue(m.user, t.terminalid).watchList(kind).add(item.deepCopy());
        }
    }

    public int fenceCount(Terminal t) {
        int n = 0;
        for (Fence f : fences.values()) {
            if (f.relations.containsValue(t.terminalid)) n++;
        }
        return n;
    }

    // ---- defaults and formats ----

    static JsonObject defaultConfig(Terminal t) {
        JsonObject c = new JsonObject();
        c.addProperty("imsi", "");
        c.addProperty("imei", t.imei);
        c.addProperty("mobile", "");
        c.addProperty("iconpath", "");
        c.addProperty("terminalname", "");
        c.addProperty("qrcode", t.imei.length() > 0 ? t.imei : t.cid);
        c.addProperty("machinetype", 1);
        c.addProperty("camera", "1@1");
        c.addProperty("interval", 10);
        c.addProperty("shake", 1);
        c.addProperty("volume", 1);
        c.addProperty("smsopen", 0);
        c.addProperty("monitornum", 1);
        c.addProperty("whitenum", FAMILY_LIMIT);
        c.addProperty("simcardtype", 1);
        c.addProperty("emergencynum", 3);
        c.addProperty("antioff", 1);
        c.addProperty("wifi", 1);
        c.addProperty("wechat", 1);
        c.addProperty("phonebook", 1);
        c.addProperty("call_vol", 1);
        c.addProperty("ring_vol", 1);
        c.addProperty("time_set", 1);
        c.addProperty("monitor", 1);
        c.addProperty("pedometer", 1);
        c.addProperty("longconnection", 1);
        c.addProperty("schpower", 2);
        c.addProperty("keynum", 3);
        c.addProperty("workmode", "1@1");
        c.addProperty("end_call", 1);
        c.addProperty("check_bill", 1);
        c.addProperty("confirmstate", 1);
        return c;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String packedNow() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /** "yyyy-MM-dd HH:mm:ss" or packed digits -> 14 packed digits (missing parts as zeros). */
    public static String packed(String time) {
        String digits = time == null ? "" : time.replaceAll("[^0-9]", "");
        while (digits.length() < 14) digits += "0";
        return digits.substring(0, 14);
    }

    /** Position record with LocationResult keys; coordinates in degrees x 1e6. */
    public static JsonObject position(String terminalid, double lat, double lng, String packedTime,
            int battery) {
        JsonObject p = new JsonObject();
        p.addProperty("terminalid", terminalid);
        double[] gcj = Geo.wgsToGcj(lat, lng);
        double[] bd = Geo.gcjToBd(gcj[0], gcj[1]);
        p.addProperty("origilat", (int) Math.round(lat * 1e6));
        p.addProperty("origilng", (int) Math.round(lng * 1e6));
        p.addProperty("googlelat", (int) Math.round(gcj[0] * 1e6));
        p.addProperty("googlelng", (int) Math.round(gcj[1] * 1e6));
        p.addProperty("baidulat", (int) Math.round(bd[0] * 1e6));
        p.addProperty("baidulng", (int) Math.round(bd[1] * 1e6));
        p.addProperty("datetime", packedTime);
        p.addProperty("curdatetime", packedTime);
        p.addProperty("battery", battery);
        p.addProperty("batteryBar", 0);
        p.addProperty("positiontype", 1);
        p.addProperty("positionmethod", 1);
        p.addProperty("satellitecount", 6);
        p.addProperty("speed", 0f);
        p.addProperty("direction", 0);
        p.addProperty("movetype", 0);
        p.addProperty("accuracy", 10);
        p.addProperty("status", 0);
        p.addProperty("posupdate", 1);
        p.addProperty("address", "");
        return p;
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonElement e : list) a.add(e.deepCopy());
        return a;
    }
}
