// Stand-in for the watch service: one decoded request, the user it was checked against, and the
// reply envelope {"code":n,"desc":"...","result":...} (result always last, as the app's
// NetworkHelper.parseResult cuts it out by position).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** A request as the server sees it; members are read by key. */
public class Req {

    /** One server command. Runs under the store's lock. */
    public interface Command {
        JsonObject handle(Req r);
    }

    public final JsonObject body;
    public final String cmd;
    /** The user the userkey named (null for commands sent before login). */
    public Store.User user;
    /** Address the client reached us on (for getserviceip). */
    public String localHost;
    public int localPort;
    /** Port of the HTTP side (the app package) on localHost. */
    public int httpPort;

    public Req(JsonObject body) {
        this.body = body;
        this.cmd = str("cmd");
    }

    public boolean has(String key) {
        return body.has(key) && !body.get(key).isJsonNull();
    }

    /** Member as text ("" when absent). */
    public String str(String key) {
        if (!has(key)) return "";
        JsonElement e = body.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Member as a number (def when absent or not a number). */
    public int num(String key, int def) {
        try {
            return has(key) ? body.get(key).getAsInt() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    public JsonObject obj(String key) {
        return has(key) && body.get(key).isJsonObject() ? body.getAsJsonObject(key) : new JsonObject();
    }

    /** Comma list member as ids (empty entries dropped). */
    public String[] ids(String key) {
        String s = str(key).trim();
        if (s.isEmpty()) return new String[0];
        return s.split("\\s*,\\s*");
    }

    // ---- replies ----

    public static JsonObject reply(int code, String desc, JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("desc", desc);
        o.add("result", result == null ? new JsonObject() : result);
        return o;
    }

    public static JsonObject ok() {
        return reply(0, "ok", new JsonObject());
    }

    public static JsonObject ok(JsonElement result) {
        return reply(0, "ok", result);
    }

    public static JsonObject fail(int code, String desc) {
        return reply(code, desc, new JsonObject());
    }
}
