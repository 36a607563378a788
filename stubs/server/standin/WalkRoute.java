package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the walking-route server behind Cfg.URL_WRT (jwRoute.cgi). cmd=login answers OK (counted: logins()).
 * cmd=route walks a street grid of north-south and east-west streets from pt=<lat>,<lon>,0+<lat>,
 * <lon>,0 (ms of arc, Tokyo datum): north or south to the goal's latitude, then east or west to
 * the goal (one straight link when the points line up). Each link gets its length, bearing and
 * the turn at its end; the time is the app's walking pace (4 km/h). ept0/ept1 ("name[,exit]")
 * mark the start/goal as a station exit. The reply is the section format libwrtjni reads, the
 * same as R.raw.demo_route: header:, node:, link:, symbol:, then guide:, vguide:, info: per
 * [lang:xx] block, each closed by end:, with the exit lines exitN_name=name【exit】 in front.
 */
public final class WalkRoute {

    private static final String[] DIR_JA = {"北", "北東", "東", "南東", "南", "南西", "西", "北西"};
    private static final String[] DIR_EN = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};

    private static final java.util.concurrent.atomic.AtomicInteger LOGINS = new java.util.concurrent.atomic.AtomicInteger();

    /** How many cmd=login requests (the app's statistics login, StatManager) this server answered. */
    public static int logins() {
        return LOGINS.get();
    }

    static Server.Reply handle(Server.Request q) {
        String cmd = q.get("cmd", "");
        if (cmd.equals("login")) {
            LOGINS.incrementAndGet();
            return Server.Reply.text("OK\n", "UTF-8");
        }
        if (!cmd.equals("route")) return new Server.Reply(400, "text/plain", ("unknown cmd " + cmd).getBytes());
        return Server.Reply.text(route(q.get("pt", ""), q.get("ept0"), q.get("ept1")), "UTF-8");
    }

    static String route(String pt, String ept0, String ept1) {
        int[] s, g;
        try {
            String[] p = pt.split("\\+");
            s = point(p[0]);
            g = point(p[1]);
        } catch (Exception e) {
            return reply(-4, new int[4], new ArrayList<>(), ept0, ept1);
        }
        List<int[]> nodes = new ArrayList<>();
        nodes.add(s);
        int[] corner = {g[0], s[1]};
        if (Places.meters(s[0], s[1], corner[0], corner[1]) >= 1 && Places.meters(corner[0], corner[1], g[0], g[1]) >= 1) {
            nodes.add(corner);
        }
        nodes.add(g);
        if (Places.meters(s[0], s[1], g[0], g[1]) < 1) nodes.clear();
        return reply(nodes.isEmpty() ? -5 : 0, new int[] {s[0], s[1], g[0], g[1]}, nodes, ept0, ept1);
    }

    private static int[] point(String s) {
        String[] f = s.split(",");
        return new int[] {Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim())};
    }

    /** Compass bearing in degrees from a to b. */
    private static double bearing(int[] a, int[] b) {
        double dx = (b[1] - a[1]) * Math.cos(Math.toRadians(a[0] / 3600000.0));
        double deg = Math.toDegrees(Math.atan2(dx, b[0] - a[0]));
        return deg < 0 ? deg + 360 : deg;
    }

    /** The turn from one bearing to the next, as WrtLinkInfo's course letters. */
    private static char turn(double from, double to) {
        double d = ((to - from) % 360 + 540) % 360 - 180;  // -180..180, right is positive
        double a = Math.abs(d);
        if (a < 20) return 'F';
        if (a > 160) return 'B';
        if (a < 60) return d > 0 ? 'r' : 'l';
        if (a <= 120) return d > 0 ? 'R' : 'L';
        return d > 0 ? 'v' : 'u';
    }

    private static String turnJa(char c) {
        return new String[] {"直進", "右前方", "右折", "右後方", "折り返し", "左後方", "左前方", "左折"}["FrRvBulL".indexOf(c)];
    }

    private static String turnEn(char c) {
        return new String[] {"go straight on", "bear right", "turn right", "turn sharp right", "turn back", "turn sharp left", "bear left", "turn left"}["FrRvBulL".indexOf(c)];
    }

    private static String reply(int err, int[] sg, List<int[]> nodes, String ept0, String ept1) {
        int links = Math.max(0, nodes.size() - 1);
        int[] len = new int[links];
        int[] dir = new int[links];
        char[] course = new char[links];
        double[] brg = new double[links];
        int total = 0;
        for (int i = 0; i < links; i++) {
            int[] a = nodes.get(i), b = nodes.get(i + 1);
            len[i] = (int) Places.meters(a[0], a[1], b[0], b[1]);
            brg[i] = bearing(a, b);
            dir[i] = (int) Math.round(brg[i] / 45) % 8;
            total += len[i];
        }
        for (int i = 0; i < links; i++) course[i] = i == links - 1 ? 'G' : turn(brg[i], brg[i + 1]);
        int time = links == 0 ? 0 : Math.max(1, (int) (total * 60.0 / 4000.0 + 0.5));

        StringBuilder r = new StringBuilder();
        if (ept0 != null) r.append("exit0_name=").append(exitLine(ept0)).append('\n');
        if (ept1 != null) r.append("exit1_name=").append(exitLine(ept1)).append('\n');
        r.append("header:\n").append(err).append(',').append(ept0 != null ? 0 : -1).append(',').append(ept1 != null ? 0 : -1)
                .append(',').append(sg[0]).append(',').append(sg[1]).append(',').append(sg[2]).append(',').append(sg[3])
                .append(',').append(time).append(',').append(total).append(',').append(links).append(',').append(nodes.size())
                .append(",0,-,-\n");
        r.append("node:\n");
        for (int i = 0; i < nodes.size(); i++) {
            boolean exit = (i == 0 && ept0 != null) || (i == nodes.size() - 1 && ept1 != null);
            String type = exit ? "X" : (i == 0 || i == nodes.size() - 1) ? "-" : "C";
            r.append(i).append(',').append(nodes.get(i)[0]).append(',').append(nodes.get(i)[1]).append(',').append(type).append('\n');
        }
        r.append("link:\n");
        for (int i = 0; i < links; i++) {
            r.append(i).append(",1,-,0,-,F,").append(course[i]).append(',').append(len[i]).append(",-,,2,0,1,2,0\n");
        }
        r.append("symbol:\n");

        String from = ept0 != null ? "[EXIT_S]" : null, to = ept1 != null ? "[EXIT_E]" : null;
        r.append("[lang:jp]\nguide:\n");
        for (int i = 0; i < links; i++) {
            if (i == 0) r.append(from != null ? from : "出発地").append("から出発します;全行程[TOTAL_DISTANCE]m、徒歩約[TOTAL_TIME_BY_WALK]分です。;");
            r.append(DIR_JA[dir[i]]).append("へ").append(len[i]).append("m進み");
            if (course[i] == 'G') r.append("ます。;").append(to != null ? to : "目的地").append("に到着しました。\n");
            else r.append("、").append(turnJa(course[i])).append("します。\n");
        }
        r.append("vguide:\n");
        for (int i = 0; i < links; i++) {
            String t = course[i] == 'G' ? "目的地" : turnJa(course[i]);
            r.append("[DISTANCE]で").append(t).append("です。;まもなく").append(t).append("です。\n");
        }
        r.append("info:\n").append(name(ept0, "出発地")).append(';').append(name(ept1, "目的地")).append("\nend:\n");

        r.append("[lang:en]\nguide:\n");
        for (int i = 0; i < links; i++) {
            if (i == 0) r.append("Start from ").append(from != null ? from : "the start point")
                    .append(";Total [TOTAL_DISTANCE]m, about [TOTAL_TIME_BY_WALK] min on foot.;");
            r.append("Head ").append(DIR_EN[dir[i]]).append(" for ").append(len[i]).append('m');
            if (course[i] == 'G') r.append(".;You have arrived at ").append(to != null ? to : "the destination").append(".\n");
            else r.append(", then ").append(turnEn(course[i])).append(".\n");
        }
        r.append("vguide:\n");
        for (int i = 0; i < links; i++) {
            if (course[i] == 'G') {
                r.append("The destination is in [DISTANCE].;You will arrive soon.\n");
            } else {
                String t = turnEn(course[i]);
                t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
                r.append(t).append(" in [DISTANCE].;").append(t).append(" soon.\n");
            }
        }
        r.append("info:\n").append(name(ept0, "Start")).append(';').append(name(ept1, "Destination")).append("\nend:\n");
        return r.toString();
    }

    /** ept value "name[,exit]" as the exit line's value: name【exit】, or the name alone. */
    private static String exitLine(String ept) {
        int c = ept.indexOf(',');
        return c < 0 ? ept : ept.substring(0, c) + "【" + ept.substring(c + 1) + "】";
    }

    private static String name(String ept, String def) {
        return ept == null ? def : ept.indexOf(',') < 0 ? ept : ept.substring(0, ept.indexOf(','));
    }
}
