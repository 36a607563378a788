package standin;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Places.Place;

/**
 * Stand-in for the language-parsing server behind walknavi/ai/AiMgr (bot/langParse/test.php?text=):
 * reads the names of Places in the text, the longest name at each point, in the order said; two
 * places are a route from the first to the second, one place a route to it from the station
 * nearest lat/lon. "9時", "9時30分" or "9時半" sets the time, "明日" the day, and 着 or までに in the
 * text makes it an arrival time. JSON {"resKeys":{"stext","kind","param"}}: kind route with
 * param f, t (station names, B-name〔company〕, S-code), d, tm, ft, else kind ask.
 */
final class Voice {
    private Voice() {}

    private static final Pattern TIME = Pattern.compile("(\\d{1,2})時(?:(\\d{1,2})分|(半))?");

    static Server.Reply handle(Server.Request q) {
        String text = q.get("text", "");
        List<Place> all = new ArrayList<>(Places.STATIONS);
        all.addAll(Places.BUS_STOPS);
        all.addAll(Places.SPOTS);
        List<Place> said = new ArrayList<>();
        for (int i = 0; i < text.length(); ) {
            Place best = null;
            for (Place p : all) if (text.startsWith(p.name, i) && (best == null || p.name.length() > best.name.length())) best = p;
            i += best == null ? 1 : best.name.length();
            if (best != null) said.add(best);
        }
        boolean onlyFrom = said.size() == 1 && text.contains(said.get(0).name + "から");
        if (said.size() == 1 && !onlyFrom)
            said.add(0, Suggest.nearest(Places.STATIONS, q.getInt("lat", 0), q.getInt("lon", 0)));
        if (said.size() < 2 || said.get(0) == said.get(1)) {
            String s = said.isEmpty() ? "場所がわかりませんでした。もう一度お話しください。" : "どこへ行きますか？";
            return Server.Reply.json("{\"resKeys\":{\"stext\":" + Suggest.str(s) + ",\"kind\":\"ask\",\"param\":{}}}");
        }
        Place f = said.get(0), t = said.get(1);
        StringBuilder param = new StringBuilder("{\"f\":" + Suggest.str(node(f)) + ",\"t\":" + Suggest.str(node(t)));
        Matcher m = TIME.matcher(text);
        if (m.find()) {
            LocalDate day = LocalDate.now(ZoneId.of("Asia/Tokyo")).plusDays(text.contains("明日") ? 1 : 0);
            int min = m.group(2) != null ? Integer.parseInt(m.group(2)) : m.group(3) != null ? 30 : 0;
            param.append(",\"d\":\"").append(day.format(DateTimeFormatter.BASIC_ISO_DATE))
                    .append("\",\"tm\":\"").append(String.format("%02d%02d", Integer.parseInt(m.group(1)) % 24, min))
                    .append("\",\"ft\":\"").append(text.contains("着") || text.contains("までに") ? 1 : 0).append('"');
        }
        String s = f.name + "から" + t.name + "までの経路を探します";
        return Server.Reply.json("{\"resKeys\":{\"stext\":" + Suggest.str(s) + ",\"kind\":\"route\",\"param\":" + param + "}}}");
    }

    private static String node(Place p) {
        return p.kind == Places.STATION ? p.name : p.kind == Places.BUS_STOP ? p.node() : "S-" + p.code;
    }
}
