/*
 * Requests are routed by the last path segment: /smail/ paths record passcodes, /comif and /nrs/
 * paths serve the HTML dialog pages, and the rest are CGI calls answered as XML or as plain text
 * carrying an X-CGI-Status code. An account is looked up by edata (its eid) when that is given,
 * else by jid. BY_JID and BY_EID hold the same Acct objects, so a change made through one map
 * shows in the other.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the account servers (jid/network CommonAPI, PlusAPI, SMailAPI, CommonIF and the
 * older CGIs of libs/account/AccountManager): accounts kept in memory while it runs, keyed by
 * address (jid) with a 96-character storage id (eid). No account ever has a paid period: auth.cgi
 * answers no end time (Totime), getenddate.cgi no period, addEndDate/addenddate.cgi refuse (no
 * purchase is ever confirmed) and autoUser.cgi renews nothing. The passcode mail is not sent; the
 * code is kept (lastPasscode). The web pages the app opens in its WebView dialogs are plain forms
 * that go back to nexturl (walknavi://...) when done. PlusAPI-style replies carry X-CGI-Status.
 */
public final class Accounts {
    private Accounts() {}

    private static final class Acct {
        String jid, pass;
        final String eid;

        Acct(String jid, String pass, String eid) {
            this.jid = jid;
            this.pass = pass;
            this.eid = eid;
        }
    }

    private static final Map<String, Acct> BY_JID = new ConcurrentHashMap<>(), BY_EID = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>(), CODES = new ConcurrentHashMap<>();

    /** The last passcode the passcode mail was asked to send to an address, or null. */
    public static String lastPasscode(String address) {
        return CODES.get(address);
    }

    static Server.Reply handle(Server.Request q) throws Exception {
        String cgi = q.path.substring(q.path.lastIndexOf('/') + 1);
        if (q.path.startsWith("/smail/")) {
            boolean ok = "passcode".equals(q.get("cmd")) && q.get("to") != null && q.get("$CODE$") != null;
            if (ok) CODES.put(q.get("to"), q.get("$CODE$"));
            return Server.Reply.json("{\"status\":\"" + (ok ? "ok" : "ng") + "\"}");
        }
        if (q.path.startsWith("/comif") || q.path.startsWith("/nrs/")) return page(q, cgi);
        Acct a = q.get("edata") != null ? BY_EID.get(q.get("edata")) : BY_JID.get(q.get("jid", ""));
        switch (cgi) {
            case "auth.cgi":
                return a == null ? xml("<ResultCode>NG</ResultCode>")
                        : xml("<ResultCode>OK</ResultCode><Jid>" + a.jid + "</Jid><Eid>" + a.eid + "</Eid><MailFlg>1</MailFlg>"
                        + "<OtherPayFlg>1</OtherPayFlg><CycleFlg>0</CycleFlg><AutoFlg>0</AutoFlg><Totime></Totime><Days>0</Days>");
            case "adduser.cgi":
                if ("4".equals(q.get("mode"))) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    TOKENS.put(token, q.get("mail", q.get("jid", "")));
                    return xml("<NrsToken>" + token + "</NrsToken>");
                }
                // A token works only once: remove makes a second adduser.cgi call with the same
                // NrsToken answer ng.
                String jid = TOKENS.remove(q.get("NrsToken", ""));
                if (jid == null) return xml("<Status>ng</Status>");
                return xml(BY_JID.containsKey(jid) ? "<Status>ng</Status><JidStatus>exists</JidStatus>" : "<Status>ok</Status>");
            case "login.cgi": // the older sign-in (comapi)
                if (a == null || !a.pass.equals(q.get("passwd"))) return cgi("002", "ユーザーIDまたはパスワードが正しくありません");
                return xml("<ResultCode>OK</ResultCode><Eid>" + a.eid + "</Eid>");
            case "createUser.cgi":
                if (a != null) return cgi("004", "このユーザーIDは登録済みです");
                return cgi("000", "0," + create(q.get("jid"), q.get("pass")).eid);
            case "createuser.cgi": { // a temporary user for the older purchase flow
                String pass = UUID.randomUUID().toString().substring(0, 8);
                Acct t = create("tmp" + UUID.randomUUID().toString().substring(0, 8) + "@navi.example", pass);
                return cgi("000", "," + t.eid + "," + t.jid + "," + pass + "\n");
            }
            case "loginApp.cgi":
                if (a == null || !a.pass.equals(q.get("pass"))) return cgi("002", "ユーザーIDまたはパスワードが正しくありません");
                return cgi("000", "1,0," + a.eid);
            case "getTickets.cgi":
            case "gettickets.cgi": {
                boolean trial = "1".equals(q.get("trialmon")); // the older account screen asks for the trial ticket too
                return cgi("000", (trial ? 3 : 2) + ",x\nid,count,unit,subscription,trial,price\nnavi_1month,1,mon,1,0,360\nnavi_12months,12,mon,1,0,3600\n"
                        + (trial ? "navi_trial_1month,1,mon,0,1,120\n" : ""));
            }
            case "getenddate.cgi":
                return a == null ? cgi("003", "アカウントが見つかりません") : cgi("000", "," + a.eid + ",1,0,0\n");
            case "addEndDate.cgi":
            case "addenddate.cgi":
                return cgi("009", "購入を確認できませんでした");
            case "autoUser.cgi":
                return cgi("000", "NG\n");
            case "checkdid.cgi":
                return cgi("000", "0\n");
            case "addnewdid.cgi":
                return a == null ? cgi("003", "アカウントが見つかりません") : cgi("000", "OK\n");
        }
        return new Server.Reply(404, "text/plain", new byte[0]);
    }

    private static Acct create(String jid, String pass) throws Exception {
        // The eid is the hex of a 48-byte SHA-384 digest, which gives 96 characters. Mixing in
        // nanoTime gives a jid that is deleted and then created again a new eid.
        byte[] h = MessageDigest.getInstance("SHA-384").digest(("eid:" + jid + ":" + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
        StringBuilder eid = new StringBuilder();
        for (byte b : h) eid.append(String.format("%02x", b));
        Acct a = new Acct(jid, pass, eid.toString());
        BY_JID.put(jid, a);
        BY_EID.put(a.eid, a);
        return a;
    }

    /** The pages of the account web dialogs: a form, and on sending it the change and a return to nexturl. */
    private static Server.Reply page(Server.Request q, String cgi) throws Exception {
        String next = q.get("nexturl", "walknavi://");
        Acct a = q.get("edata") != null ? BY_EID.get(q.get("edata")) : null;
        boolean post = q.method.equals("POST");
        Acct other = post ? BY_JID.get(q.get("jid", "")) : null;
        boolean signedIn = other != null && other.pass.equals(q.get("passwd"));
        switch (cgi) {
            case "login.cgi":
                if (signedIn) return back(next + "?Eid=" + other.eid + "&Uidnum=1");
                return form("ログイン", post ? "ユーザーIDまたはパスワードが正しくありません" : "", "jid", "passwd");
            case "unify.cgi":
                if (a != null && signedIn) return back(next + "?Eid=" + other.eid);
                return form("アカウントの統合", post ? "ユーザーIDまたはパスワードが正しくありません" : "統合するアカウント", "jid", "passwd");
            case "update.cgi":
                if (a == null) return form("アカウントの変更", "アカウントが見つかりません");
                String value = q.get("new", "");
                if (!post || value.isEmpty()) return form("1".equals(q.get("passup")) ? "パスワードの変更" : "ユーザーIDの変更", a.jid, "new");
                if ("1".equals(q.get("passup"))) a.pass = value;
                else if (!BY_JID.containsKey(value)) {
                    BY_JID.remove(a.jid);
                    a.jid = value;
                    BY_JID.put(value, a);
                }
                return back(next);
            case "delete.cgi":
                if (signedIn) {
                    BY_JID.remove(other.jid);
                    BY_EID.remove(other.eid);
                    return back(next);
                }
                return form("アカウントの削除", post ? "ユーザーIDまたはパスワードが正しくありません" : "", "jid", "passwd");
            case "svclink.cgi":
                Acct s = BY_EID.get(q.get("Eid", ""));
                return form("ご利用状況", s == null ? "アカウントが見つかりません" : s.jid + "：有料期間はありません");
        }
        return new Server.Reply(404, "text/plain", new byte[0]);
    }

    private static Server.Reply form(String title, String message, String... fields) {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>").append(title)
                .append("</title></head><body><h3>").append(title).append("</h3><p>").append(message).append("</p>");
        if (fields.length > 0) {
            h.append("<form method=\"post\">");
            for (String f : fields)
                h.append("<p><input name=\"").append(f).append("\" type=\"").append(f.startsWith("pass") ? "password" : "text").append("\"></p>");
            h.append("<p><button type=\"submit\">送信</button></p></form>");
        }
        return new Server.Reply(200, "text/html; charset=UTF-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Server.Reply back(String url) {
        return new Server.Reply(302, "text/html", new byte[0]).header("Location", url);
    }

    private static Server.Reply xml(String body) {
        return new Server.Reply(200, "text/xml; charset=UTF-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Result>" + body + "</Result>\n").getBytes(StandardCharsets.UTF_8))
                .header("X-CGI-Status", "000");
    }

    private static Server.Reply cgi(String status, String body) {
        return new Server.Reply(200, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8)).header("X-CGI-Status", status);
    }
}
