// Stand-in for the watch service: account commands (validation codes, register, login, change
// password, forgotten password).
package standin;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Random;

/**
 * No SMS or mail exists here: getvalidcode / getmailvalidcode remember a code (readable through
 * store().validCodes), which register / mailregister must be sent; forgetpass gives the account
 * a new password and keeps it as sent (store().sentPasswords).
 */
public class Accounts {

    private static final Random RANDOM = new Random();

    static void install(Map<String, Req.Command> c, final Store store) {
        c.put("getvalidcode", new Req.Command() {
            public JsonObject handle(Req r) {
                if (r.str("phone").isEmpty()) return Req.fail(1, "no phone");
                store.validCodes.put(r.str("phone"), newCode());
                return Req.ok();
            }
        });
        c.put("getmailvalidcode", new Req.Command() {
            public JsonObject handle(Req r) {
                if (r.str("mail").isEmpty()) return Req.fail(1, "no mail");
                store.validCodes.put(r.str("mail"), newCode());
                return Req.ok();
            }
        });
        c.put("register", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject bad = checkNew(store, r);
                if (bad != null) return bad;
                Store.User u = store.addUser(r.str("username"), r.str("userpwd"));
                u.country = r.str("country");
                u.phone = r.str("username");
                return Req.ok();
            }
        });
        c.put("mailregister", new Req.Command() {
            public JsonObject handle(Req r) {
                JsonObject bad = checkNew(store, r);
                if (bad != null) return bad;
                Store.User u = store.addUser(r.str("username"), r.str("userpwd"));
                u.mail = r.str("username");
                u.phone = r.str("phone");
                return Req.ok();
            }
        });
        c.put("login", new Req.Command() {
            public JsonObject handle(Req r) {
                Store.User u = store.userByName(r.str("username"));
                if (u == null || !u.password.equals(r.str("userpwd"))) {
                    return Req.fail(2, "wrong user name or password");
                }
                JsonObject o = new JsonObject();
                o.addProperty("userid", u.userid);
                o.addProperty("userkey", u.userkey);
                o.addProperty("products", u.products);
                return Req.ok(o);
            }
        });
        c.put("updateuser", new Req.Command() {
            public JsonObject handle(Req r) {
                if (!r.user.password.equals(r.str("userpwd"))) return Req.fail(2, "wrong password");
                String name = r.str("username");
                if (!name.isEmpty() && !name.equalsIgnoreCase(r.user.username)) {
                    if (store.userByName(name) != null) return Req.fail(6, "user exists");
                    r.user.username = name;
                }
                if (!r.str("newpwd").isEmpty()) r.user.password = r.str("newpwd");
                return Req.ok();
            }
        });
        c.put("forgetpass", new Req.Command() {
            public JsonObject handle(Req r) {
                for (String name : new String[] {r.str("phone"), r.str("forgetmail")}) {
                    Store.User u = store.userByName(name);
                    if (u == null) continue;
                    u.password = newCode();
                    store.sentPasswords.put(name, u.password);
                    return Req.ok();
                }
                return Req.fail(2, "no such account");
            }
        });
    }

    private static JsonObject checkNew(Store store, Req r) {
        if (r.str("username").isEmpty() || r.str("userpwd").isEmpty()) {
            return Req.fail(1, "user name and password required");
        }
        if (!r.str("validcode").equals(store.validCodes.get(r.str("username")))) {
            return Req.fail(1, "wrong validation code");
        }
        if (store.userByName(r.str("username")) != null) return Req.fail(6, "user exists");
        return null;
    }

    private static String newCode() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }
}
