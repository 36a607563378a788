package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import standin.Places.Place;

/**
 * Stand-in for the address servers over the address list of Places: Cfg.URL_SEARCH_ADDR_NAME
 * (adr = part of a name), URL_SEARCH_ADDR_CODE (adcd = code: the addresses under it) and
 * URL_SEARCH_ADDR_GEO (the town nearest lat/lon), as TSV: a header line, then
 * code, name parts joined by ｜, lat, lon and 1 if addresses lie under it else 0
 * (PoiSearchLib.searchAddr, PoiLib.findPoiName); and Cfg.URL_FIND_ADDR_API (browser/WebActivity):
 * the addresses written in the posted page source (src, base64), JSON, with the page given back
 * (msrc) with each address marked and a script function (func) that scrolls to address n.
 */
final class Addresses {
    private Addresses() {}

    static Server.Reply handle(Server.Request q) {
        if (q.host.equals("address-api.example")) return findInPage(q);
        List<Place> hits = new ArrayList<>();
        if (q.path.endsWith("/geo")) {
            hits.add(Places.town(q.getInt("lat", 0), q.getInt("lon", 0)));
        } else if (q.path.endsWith("/code")) {
            String code = q.get("adcd", "");
            for (Place a : Places.ADDRESSES) if (code.equals(parent(a))) hits.add(a);
        } else {
            String key = q.get("adr", "").trim();
            for (Place a : Places.ADDRESSES) {
                String leaf = a.name.substring(a.name.lastIndexOf('｜') + 1);
                if (!key.isEmpty() && (leaf.contains(key) || key.length() > leaf.length() && a.name.replace("｜", "").contains(key)))
                    hits.add(a);
            }
        }
        StringBuilder out = new StringBuilder("OK\t" + hits.size() + "\n");
        for (Place a : hits)
            out.append(a.code).append('\t').append(a.name).append('\t').append(a.lat).append('\t').append(a.lon)
                    .append('\t').append(hasChildren(a) ? 1 : 0).append('\n');
        return Server.Reply.text(out.toString(), "UTF-8");
    }

    /** The code of the address just above a (the longest other code it starts with), or "" at the top. */
    static String parent(Place a) {
        String best = "";
        for (Place b : Places.ADDRESSES)
            if (b.code.length() < a.code.length() && a.code.startsWith(b.code) && b.code.length() > best.length()) best = b.code;
        return best;
    }

    static boolean hasChildren(Place a) {
        for (Place b : Places.ADDRESSES) if (parent(b).equals(a.code)) return true;
        return false;
    }

    private static Server.Reply findInPage(Server.Request q) {
        String src = new String(Base64.getDecoder().decode(q.get("src", "").replaceAll("\\s", "")), StandardCharsets.UTF_8);
        // Each city or town once, written whole or without the prefecture; longer names first,
        // so a town is not taken for its city
        List<int[]> found = new ArrayList<>(); // start, end, index in ADDRESSES
        List<Place> all = new ArrayList<>(Places.ADDRESSES);
        all.sort((a, b) -> b.name.length() - a.name.length());
        for (Place a : all) {
            if (a.code.length() < 5) continue;
            String full = a.name.replace("｜", "");
            for (String form : new String[] {full, full.substring(a.name.indexOf('｜'))}) {
                int at = -1;
                for (int from = 0; at < 0 && (from = src.indexOf(form, from)) >= 0; from++) {
                    boolean free = true;
                    for (int[] f : found) free &= from >= f[1] || from + form.length() <= f[0];
                    if (free) at = from;
                }
                if (at >= 0) {
                    found.add(new int[] {at, at + form.length(), Places.ADDRESSES.indexOf(a)});
                    break;
                }
            }
        }
        found.sort((x, y) -> x[0] - y[0]);
        StringBuilder page = new StringBuilder(), list = new StringBuilder();
        int pos = 0;
        for (int n = 1; n <= found.size(); n++) {
            int[] f = found.get(n - 1);
            Place a = Places.ADDRESSES.get(f[2]);
            page.append(src, pos, f[0]).append("<span id=\"wnaddr").append(n).append("\" style=\"background:#FFEB3B\">")
                    .append(src, f[0], f[1]).append("</span>");
            pos = f[1];
            list.append(n > 1 ? "," : "").append("{\"id\":").append(n).append(",\"addr\":").append(Suggest.str(a.name))
                    .append(",\"addrcd\":").append(Suggest.str(a.code)).append(",\"addrflg\":").append(hasChildren(a) ? 1 : 0)
                    .append(",\"lat\":").append(a.lat).append(",\"lon\":").append(a.lon).append('}');
        }
        page.append(src.substring(pos))
                .append("<script>function wnaviShowAddr(n){var e=document.getElementById('wnaddr'+n);if(e)e.scrollIntoView();}</script>");
        String msrc = Base64.getEncoder().encodeToString(page.toString().getBytes(StandardCharsets.UTF_8));
        return Server.Reply.json("{\"result\":{\"msrc\":\"" + msrc + "\",\"func\":\"wnaviShowAddr\",\"addrlist\":[" + list + "]}}");
    }
}
