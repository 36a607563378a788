package standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Places.Line;
import standin.Places.Place;

/**
 * Stand-in for the transit server behind Cfg.URL_NORI_NEXT_API (noriapl.cgi): routes over the
 * small network in Places, with trains every headway minutes between each line's first and last
 * departure, and keeps commuter passes, cloud favourites per storage id and the routes of its
 * one-route (earlier/later) replies while it runs.
 * Replies are Shift_JIS text in the line formats libs/norikae and walknavi/cloudFavorites parse.
 */
final class Transit {

    static Server.Reply handle(Server.Request q) {
        String out;
        try {
            out = answer(q);
        } catch (Fail f) {
            out = f.code + "\n\n" + f.getMessage() + "\n";
        }
        return Server.Reply.text(out, "Shift_JIS");
    }

    /** The error reply: a negative code on line 0 and the message on line 2. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static String answer(Server.Request q) {
        String p = q.get("p", "0");
        switch (q.getInt("c", -1)) {
            case 10:
                switch (p) {
                    case "0": return routeSearch(q);
                    case "80": return overview(q, false);
                    case "90": return nextPrevious(q, true);
                    case "100": return nextPrevious(q, false);
                    case "120": return overview(q, true);
                    case "198": return door(q);
                }
                break;
            case 25: return commuterSearch(q);
            case 31: return timetable(q);
            case 70: return operation(q);
            case 75: return lineDetails(q);
            case 80: return cloudRoutes(q);
            case 90: return cloudPoints(q);
            case 110:
                switch (p) {
                    case "40": return cloudAddRoute(q);
                    case "60": return cloudRemove(q, false);
                    case "100": return cloudAddPoints(q);
                    case "120": return cloudRemove(q, true);
                    case "140": return registerPass(q);
                    case "150": return userPass(q, false);
                    case "160": return userPass(q, true);
                }
                break;
        }
        throw new Fail(-1, "この検索には対応していません");
    }

    // ---------------------------------------------------------------- points and the network

    /** A route end or stop: the name, position, the place in the network if any, and its node string in replies. */
    static final class Pt {
        final String name, node;
        final int lat, lon;
        final Place place;

        Pt(String name, String node, int lat, int lon, Place place) {
            this.name = name;
            this.node = node;
            this.lat = lat;
            this.lon = lon;
            this.place = place;
        }

        static Pt of(Place p) {
            String node = p.kind == Places.STATION ? p.name : p.kind == Places.BUS_STOP ? "B-" + p.name + "〔" + p.company + "〕" : "S-" + p.code + "-" + p.name;
            return new Pt(p.name, node, p.lat, p.lon, p);
        }
    }

    private static final Pattern BUS = Pattern.compile("[BPH]-(.+)〔(.+)〕");
    private static final Pattern POS = Pattern.compile("[xX]-(.*)@POS(\\d{9})(\\d{9})");

    /** Reads a node string (R-name, B-name〔company〕, S-code[-name], x-name@POS<lat9><lon9>, a plain station name). */
    static Pt point(String node) {
        if (node == null || node.isEmpty()) throw new Fail(-2, "出発地または目的地が指定されていません");
        Place place = null;
        Matcher m;
        if (node.startsWith("R-")) place = Places.station(node.substring(2).split(":")[0]);
        else if ((m = BUS.matcher(node)).matches()) place = Places.busStop(m.group(1));
        else if (node.startsWith("S-")) place = Places.spot(node.substring(2).split("-")[0]);
        else if ((m = POS.matcher(node)).matches())
            return new Pt(m.group(1), node, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), null);
        else place = Places.station(node.replaceFirst("^[xX]-", "").split(":")[0]);
        if (place == null) throw new Fail(-2, "地点が見つかりません：" + node);
        return Pt.of(place);
    }

    static List<Place> places() {
        List<Place> all = new ArrayList<>(Places.STATIONS);
        all.addAll(Places.BUS_STOPS);
        return all;
    }

    static double meters(Pt a, Pt b) {
        return Places.meters(a.lat, a.lon, b.lat, b.lon);
    }

    static int walkMinutes(double meters) {
        return Math.max(1, (int) Math.ceil(meters * 1.25 / 80)); // 80 m a minute on streets 25% longer than the straight line
    }

    static int n(Line l) {
        return l.stops.size();
    }

    /** Minutes between stop i and the next one (plus a minute at the stop). */
    static int seg(Line l, int i, int j) {
        Place a = l.stops.get(i), b = l.stops.get(j);
        return Math.max(2, (int) Math.round(Places.meters(a.lat, a.lon, b.lat, b.lon) / 1000 / l.kmh * 60) + 1);
    }

    static int next(Line l, int i, int dir) {
        int j = i + dir;
        if (l.loop) return (j + n(l)) % n(l);
        return j >= 0 && j < n(l) ? j : -1;
    }

    /** Minutes from the direction's first stop (stop 0 on a loop) to stop i. */
    static int offset(Line l, int dir, int i) {
        int o = 0, s = l.loop || dir > 0 ? 0 : n(l) - 1;
        while (s != i) {
            int t = next(l, s, dir);
            o += seg(l, s, t);
            s = t;
        }
        return o;
    }

    static int rideMinutes(Line l, int dir, int a, int b) {
        int m = 0;
        for (int s = a; s != b; s = next(l, s, dir)) m += seg(l, s, next(l, s, dir));
        return m;
    }

    /** The departure from stop i at or after t (first) or at or before t (!first); minutes from the search day's 0:00. */
    static int departure(Line l, int dir, int i, int t, boolean after) {
        int off = offset(l, dir, i), best = after ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        int day0 = Math.floorDiv(t - off, 1440);
        for (int day = day0 - 1; day <= day0 + 1; day++) {
            int base = day * 1440 + l.first + off;
            int k = after ? (int) Math.ceil((t - base) / (double) l.headway) : Math.floorDiv(t - base, l.headway);
            k = Math.max(0, Math.min(k, (l.last - l.first) / l.headway));
            int dep = base + k * l.headway;
            if (after && dep >= t) best = Math.min(best, dep);
            if (!after && dep <= t) best = Math.max(best, dep);
        }
        return best;
    }

    /** The number of the train of the day that leaves stop i at dep. */
    static int trainNo(Line l, int dir, int i, int dep) {
        return Math.floorMod(dep - offset(l, dir, i) - l.first, 1440) / l.headway + 1;
    }

    // ---------------------------------------------------------------- route patterns

    /** One path of a route: a ride on a line from stop a to stop b, or a walk between two points. */
    static final class Leg {
        Line line;
        int dir, a, b, walk;
        Pt from, to;
        int dep, arr;

        static Leg ride(Line l, int dir, int a, int b) {
            Leg g = new Leg();
            g.line = l;
            g.dir = dir;
            g.a = a;
            g.b = b;
            g.from = Pt.of(l.stops.get(a));
            g.to = Pt.of(l.stops.get(b));
            return g;
        }

        static Leg walk(Pt from, Pt to) {
            Leg g = new Leg();
            g.from = from;
            g.to = to;
            g.walk = walkMinutes(meters(from, to));
            return g;
        }

        Leg copy() {
            Leg g = new Leg();
            g.line = line;
            g.dir = dir;
            g.a = a;
            g.b = b;
            g.walk = walk;
            g.from = from;
            g.to = to;
            return g;
        }

        int minutes() {
            return line == null ? walk : rideMinutes(line, dir, a, b);
        }

        String key() {
            return line == null ? "walk>" + to.name : line.code + dir + ":" + a + "-" + b;
        }
    }

    /** The ride patterns between two points (each with an estimated length), best first, and a walk if short. */
    static List<List<Leg>> patterns(Pt f, Pt t) {
        double direct = meters(f, t);
        if (direct < 50) throw new Fail(-3, "出発地と目的地が近すぎます");
        List<Place> all = places();
        List<Place> access = near(f, all), egress = near(t, all);
        Map<String, Object[]> found = new LinkedHashMap<>();
        for (Place s : access)
            for (Place e : egress) if (s != e) search(f, t, s, e, Collections.<Line>emptySet(), found);
        if (!found.isEmpty()) {
            List<Leg> best = best(found);
            for (Leg g : best)
                if (g.line != null)
                    for (Place s : access)
                        for (Place e : egress) if (s != e) search(f, t, s, e, Collections.singleton(g.line), found);
        }
        List<Object[]> list = new ArrayList<>(found.values());
        list.sort((x, y) -> (Integer) x[0] - (Integer) y[0]);
        List<List<Leg>> out = new ArrayList<>();
        for (Object[] o : list) {
            @SuppressWarnings("unchecked") List<Leg> legs = (List<Leg>) o[1];
            if (out.size() < 4 && (Integer) o[0] <= (Integer) list.get(0)[0] * 2 + 15) out.add(legs);
        }
        if (direct <= 2000) out.add(Collections.singletonList(Leg.walk(f, t)));
        if (out.isEmpty()) throw new Fail(-3, "経路が見つかりませんでした");
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Leg> best(Map<String, Object[]> found) {
        Object[] b = null;
        for (Object[] o : found.values()) if (b == null || (Integer) o[0] < (Integer) b[0]) b = o;
        return (List<Leg>) b[1];
    }

    /** Stations and stops a point can walk to: the point's own place, else the three nearest within 2 km. */
    private static List<Place> near(Pt p, List<Place> all) {
        if (p.place != null && p.place.kind != Places.SPOT) return Collections.singletonList(p.place);
        List<Place> l = new ArrayList<>();
        for (Place x : all) if (Places.meters(p.lat, p.lon, x.lat, x.lon) <= 2000) l.add(x);
        l.sort((x, y) -> Double.compare(Places.meters(p.lat, p.lon, x.lat, x.lon), Places.meters(p.lat, p.lon, y.lat, y.lon)));
        return l.size() > 3 ? l.subList(0, 3) : l;
    }

    /**
     * Least-time path from place s to place e (Dijkstra). States per place: 0 arrived on foot or
     * starting (may board), 1 just alighted (may board or walk to a nearby stop), 2+2*line+d on
     * board a line in direction d, past at least one stop. Boarding costs half a headway plus three minutes.
     */
    private static void search(Pt f, Pt t, Place s, Place e, Set<Line> banned, Map<String, Object[]> found) {
        List<Place> all = places();
        int slots = 2 + 2 * Places.LINES.size(), size = all.size() * slots;
        int[] cost = new int[size], prev = new int[size];
        Arrays.fill(cost, Integer.MAX_VALUE);
        Arrays.fill(prev, -1);
        PriorityQueue<int[]> queue = new PriorityQueue<>((x, y) -> x[0] - y[0]);
        int start = all.indexOf(s) * slots;
        cost[start] = 0;
        queue.add(new int[] {0, start});
        while (!queue.isEmpty()) {
            int[] top = queue.poll();
            int st = top[1], c = top[0];
            if (c > cost[st]) continue;
            int pi = st / slots, slot = st % slots;
            Place here = all.get(pi);
            List<int[]> edges = new ArrayList<>();
            if (slot >= 2) {
                Line l = Places.LINES.get((slot - 2) / 2);
                int dir = slot % 2 == 0 ? 1 : -1, i = l.stops.indexOf(here), j = next(l, i, dir);
                if (j >= 0) edges.add(new int[] {all.indexOf(l.stops.get(j)) * slots + slot, seg(l, i, j)});
                edges.add(new int[] {pi * slots + 1, 0});
            } else {
                for (int li = 0; li < Places.LINES.size(); li++) {
                    Line l = Places.LINES.get(li);
                    if (banned.contains(l) || !l.stops.contains(here)) continue;
                    int i = l.stops.indexOf(here);
                    for (int d = 0; d < 2; d++) {
                        int j = next(l, i, d == 0 ? 1 : -1);
                        if (j >= 0) edges.add(new int[] {all.indexOf(l.stops.get(j)) * slots + 2 + 2 * li + d, l.headway / 2 + 3 + seg(l, i, j)});
                    }
                }
                if (slot == 1)
                    for (int xi = 0; xi < all.size(); xi++) {
                        Place x = all.get(xi);
                        double m = Places.meters(here.lat, here.lon, x.lat, x.lon);
                        if (xi != pi && m <= 600) edges.add(new int[] {xi * slots, walkMinutes(m)});
                    }
            }
            for (int[] ed : edges) {
                if (c + ed[1] < cost[ed[0]]) {
                    cost[ed[0]] = c + ed[1];
                    prev[ed[0]] = st;
                    queue.add(new int[] {cost[ed[0]], ed[0]});
                }
            }
        }
        int end = all.indexOf(e) * slots + 1;
        if (cost[end] == Integer.MAX_VALUE) return;
        List<Integer> chain = new ArrayList<>();
        for (int st = end; st >= 0; st = prev[st]) chain.add(0, st);
        List<Leg> legs = new ArrayList<>();
        Pt ps = f.place == s ? f : Pt.of(s);
        if (f.place != s) legs.add(Leg.walk(f, ps));
        for (int k = 1; k < chain.size(); k++) {
            int a = chain.get(k - 1), b = chain.get(k), sa = a % slots, sb = b % slots;
            Place pa = all.get(a / slots), pb = all.get(b / slots);
            if (sb >= 2) {
                Line l = Places.LINES.get((sb - 2) / 2);
                int dir = sb % 2 == 0 ? 1 : -1;
                if (sa == sb) legs.set(legs.size() - 1, Leg.ride(l, dir, legs.get(legs.size() - 1).a, l.stops.indexOf(pb)));
                else legs.add(Leg.ride(l, dir, l.stops.indexOf(pa), l.stops.indexOf(pb)));
            } else if (sa == 1 && sb == 0) legs.add(Leg.walk(Pt.of(pa), Pt.of(pb)));
        }
        if (t.place != e) legs.add(Leg.walk(Pt.of(e), t));
        StringBuilder key = new StringBuilder();
        int est = cost[end];
        for (Leg g : legs) {
            key.append(g.key()).append('|');
            if (g.line == null) est += g.walk;
        }
        if (legs.size() > 0 && !found.containsKey(key.toString())) found.put(key.toString(), new Object[] {est, legs});
    }

    /**
     * Times a pattern: from leg `anchor` forward at or after t (forward) or backward arriving by
     * t, then the other legs around it; walks at either end are moved next to the first or last ride.
     */
    static List<Leg> schedule(List<Leg> pattern, int anchor, int t, boolean forward) {
        List<Leg> legs = new ArrayList<>();
        for (Leg g : pattern) legs.add(g.copy());
        if (forward) {
            forward(legs, anchor, t);
            backward(legs, anchor - 1, legs.get(anchor).dep - gap(legs, anchor - 1, anchor));
        } else {
            backward(legs, anchor, t);
            forward(legs, anchor + 1, legs.get(anchor).arr + gap(legs, anchor, anchor + 1));
        }
        int firstRide = -1, lastRide = -1;
        for (int i = 0; i < legs.size(); i++)
            if (legs.get(i).line != null) {
                if (firstRide < 0) firstRide = i;
                lastRide = i;
            }
        if (firstRide >= 0) {
            for (int i = firstRide - 1; i >= 0; i--) {
                legs.get(i).arr = legs.get(i + 1).dep;
                legs.get(i).dep = legs.get(i).arr - legs.get(i).walk;
            }
            for (int i = lastRide + 1; i < legs.size(); i++) {
                legs.get(i).dep = legs.get(i - 1).arr;
                legs.get(i).arr = legs.get(i).dep + legs.get(i).walk;
            }
        }
        return legs;
    }

    /** Two minutes to change between two rides, none around a walk. */
    private static int gap(List<Leg> legs, int i, int j) {
        return i >= 0 && j < legs.size() && legs.get(i).line != null && legs.get(j).line != null ? 2 : 0;
    }

    private static void forward(List<Leg> legs, int from, int t) {
        for (int i = from; i < legs.size(); i++) {
            Leg g = legs.get(i);
            g.dep = g.line == null ? t : departure(g.line, g.dir, g.a, t, true);
            g.arr = g.dep + g.minutes();
            t = g.arr + gap(legs, i, i + 1);
        }
    }

    private static void backward(List<Leg> legs, int from, int t) {
        for (int i = from; i >= 0; i--) {
            Leg g = legs.get(i);
            g.dep = g.line == null ? t - g.walk : departure(g.line, g.dir, g.a, t - g.minutes(), false);
            g.arr = g.dep + g.minutes();
            t = g.dep - gap(legs, i - 1, i);
        }
    }

    // ---------------------------------------------------------------- searches

    /** A search as the request gives it: the two ends, the day, the time (minutes from 0:00) and departure or arrival. */
    static final class Query {
        Pt f, t;
        String d, tm;
        LocalDate day;
        int time;
        boolean arrival;
        List<List<Leg>> patterns;
        Pass pass;
        boolean busbook;
        /** The one route that a one-route reply with this request's ends, day, time and type showed. */
        List<Leg> shown;

        Query(Server.Request q) {
            f = point(q.get("f"));
            t = point(q.get("t"));
            d = q.get("d");
            tm = q.get("tm");
            if (d == null || tm == null || "1".equals(q.get("bg"))) {
                LocalDateTime now = LocalDateTime.now();
                day = now.toLocalDate();
                time = now.getHour() * 60 + now.getMinute();
            } else {
                day = LocalDate.parse(d, DateTimeFormatter.BASIC_ISO_DATE);
                int hm = Integer.parseInt(tm);
                time = hm / 100 * 60 + hm % 100;
                arrival = "1".equals(q.get("ft"));
            }
            patterns = patterns(f, t);
            shown = q.get("kn") != null ? SHOWN.get(key(time, arrival)) : null;
            if (shown != null) patterns = Collections.singletonList(shown);
            if ("1".equals(q.get("utk")) && q.get("strg") != null) pass = PASSES.get(q.get("strg"));
            busbook = q.get("busbook") != null;
        }

        /** Every pattern timed from the query's time. */
        List<List<Leg>> routes(int time, boolean arrival) {
            List<List<Leg>> out = new ArrayList<>();
            for (List<Leg> p : patterns) out.add(timed(p, time, arrival));
            return out;
        }

        /** The pattern timed from the time: departing at or after it, or arriving by it. */
        static List<Leg> timed(List<Leg> p, int time, boolean arrival) {
            return schedule(p, arrival ? p.size() - 1 : 0, time, !arrival);
        }

        List<Leg> route(Server.Request q) {
            int kn = q.getInt("kn", 0);
            if (kn < 1 || kn > patterns.size()) throw new Fail(-4, "経路の指定が正しくありません");
            return shown != null ? shown : timed(patterns.get(kn - 1), time, arrival);
        }

        String key(int min, boolean arrival) {
            return String.join("|", f.node, t.node, ymd(min), hm(min), arrival ? "1" : "0");
        }

        /**
         * The reply of route alone, echoing time and type: the app reads it as the one route it
         * asked about, and its next request (kn=1 with that echo) is about that route.
         */
        String oneRoute(List<Leg> route, int time, boolean arrival) {
            SHOWN.put(key(time, arrival), route);
            return routeReply(this, Collections.singletonList(route), time, arrival);
        }

        int path(Server.Request q, List<Leg> route) {
            int pn = q.getInt("pn", 0);
            if (pn < 1 || pn > route.size()) throw new Fail(-4, "区間の指定が正しくありません");
            return pn - 1;
        }

        String ymd(int min) {
            return day.plusDays(Math.floorDiv(min, 1440)).format(DateTimeFormatter.BASIC_ISO_DATE);
        }

        static String hm(int min) {
            int m = Math.floorMod(min, 1440);
            return String.format("%02d%02d", m / 60, m % 60);
        }
    }

    /** The routes of one-route replies, by Query.key of what they echoed. */
    static final Map<String, List<Leg>> SHOWN = new ConcurrentHashMap<>();

    static String routeSearch(Server.Request q) {
        Query s = new Query(q);
        int kn = q.getInt("kn", 0);
        if (kn >= 1 && kn <= s.patterns.size() && (q.get("pd") != null || q.get("kd") != null)) {
            // the adjusted search: route kn moved by the minutes the app counted from the listed service
            List<Leg> cur = s.route(q), p = s.patterns.get(kn - 1);
            boolean pd = q.get("pd") != null;
            int shift = q.getInt(pd ? "pd" : "kd", 0), pn = pd ? s.path(q, cur) : 0;
            List<Leg> moved = shift >= 0 ? schedule(p, pn, cur.get(pn).dep + shift, true)
                    : schedule(p, pd ? pn : p.size() - 1, (pd ? cur.get(pn) : cur.get(cur.size() - 1)).arr + shift, false);
            return s.oneRoute(moved, shift >= 0 ? moved.get(0).dep : moved.get(moved.size() - 1).arr, shift < 0);
        }
        if (kn == 0) SHOWN.remove(s.key(s.time, s.arrival)); // a new search lists every route again
        return routeReply(s, s.routes(s.time, s.arrival), s.time, s.arrival);
    }

    /** p=90 next / p=100 previous service of route kn: a new search just after its departure or before its arrival. */
    static String nextPrevious(Server.Request q, boolean next) {
        Query s = new Query(q);
        List<Leg> cur = s.route(q);
        if (cur.size() == 1 && cur.get(0).line == null) throw new Fail(-4, "徒歩のみの経路には前後の便がありません");
        int time = next ? cur.get(0).dep + 1 : cur.get(cur.size() - 1).arr - 1;
        return s.oneRoute(Query.timed(s.patterns.get(q.getInt("kn", 0) - 1), time, !next), time, !next);
    }

    static String routeReply(Query s, List<List<Leg>> routes, int time, boolean arrival) {
        StringBuilder out = new StringBuilder();
        out.append(routes.size()).append("\n\n");
        boolean asked = time == s.time && arrival == s.arrival && s.d != null && s.tm != null; // echo the request's own d and tm
        out.append(String.join(",", s.f.node, s.f.name, "" + s.f.lat, "" + s.f.lon, "", s.t.node,
                asked ? s.d : s.ymd(time), asked ? s.tm : Query.hm(time), arrival ? "1" : "0")).append("\n");
        out.append("\n\n\n\n"); // lines 3 to 6; line 5 (the plus-route parameters) stays empty
        Set<String> points = new LinkedHashSet<>();
        points.add(s.f.node + "," + s.f.lat + "," + s.f.lon + ",0");
        for (List<Leg> r : routes)
            for (Leg g : r)
                for (Pt p : new Pt[] {g.from, g.to})
                    if (p.place != null && p.place.kind == Places.STATION && g.line != null)
                        points.add(p.name + ":" + g.line.name + "," + p.lat + "," + p.lon + ",4");
                    else if (p.place != null && p.place.kind == Places.BUS_STOP)
                        points.add(p.node + "," + p.lat + "," + p.lon + ",0");
        points.add(s.t.node + "," + s.t.lat + "," + s.t.lon + ",0");
        out.append(points.size()).append("\n");
        for (String p : points) out.append(p).append("\n");
        out.append("\n");
        int fastest = Integer.MAX_VALUE, cheapest = Integer.MAX_VALUE, fewest = Integer.MAX_VALUE;
        for (List<Leg> r : routes) {
            fastest = Math.min(fastest, r.get(r.size() - 1).arr - r.get(0).dep);
            cheapest = Math.min(cheapest, fare(s, r, false));
            fewest = Math.min(fewest, rides(r));
        }
        for (int i = 0; i < routes.size(); i++) {
            List<Leg> r = routes.get(i);
            int dep = r.get(0).dep, arr = r.get(r.size() - 1).arr;
            String flags = (arr - dep == fastest ? "1" : "0") + (fare(s, r, false) == cheapest ? "1" : "0") + (rides(r) == fewest ? "1" : "0");
            out.append(String.join(",", "" + (i + 1), "" + r.size(), flags, "" + (arr - dep), "" + fare(s, r, false),
                    "" + fare(s, r, true), s.ymd(dep), s.ymd(arr))).append("\n");
            List<String> lines = new ArrayList<>(), infos = new ArrayList<>();
            for (Leg g : r)
                if (g.line != null && !lines.contains(g.line.name + "::0")) {
                    lines.add(g.line.name + "::0");
                    infos.add(g.line.name + "::0::" + g.line.code + "::" + g.line.name + "の路線情報");
                }
            out.append(lines.size()).append(lines.isEmpty() ? "" : ",").append(String.join(",", lines)).append("\n");
            out.append(infos.size()).append(infos.isEmpty() ? "" : ",").append(String.join(",", infos)).append("\n");
            out.append("0\n0\n0\n0\n"); // construction, unused, no exits at either end
            for (int k = 0; k < r.size(); k++) path(out, s, r, k);
            out.append("\n");
        }
        return out.toString();
    }

    static int rides(List<Leg> r) {
        int n = 0;
        for (Leg g : r) if (g.line != null) n++;
        return n;
    }

    static int fare(Line l, int dir, int a, int b) {
        if (l.type.equals("F")) return l.fare;
        double km = 0;
        for (int s = a; s != b; s = next(l, s, dir)) {
            Place x = l.stops.get(s), y = l.stops.get(next(l, s, dir));
            km += Places.meters(x.lat, x.lon, y.lat, y.lon) / 1000;
        }
        return l.fare + 10 * (int) Math.floor(km / 2) * 2;
    }

    static int fare(Leg g, boolean ic) {
        if (g.line == null) return 0;
        int f = fare(g.line, g.dir, g.a, g.b);
        return ic && !g.line.type.equals("F") ? f - f / 36 : f;
    }

    static int fare(Query s, List<Leg> r, boolean ic) {
        int f = 0;
        for (Leg g : r) if (s.pass == null || !s.pass.covers(g)) f += fare(g, ic);
        return f;
    }

    /** The lines of one path: the ~60-field line (Path.PathIndex), the stops line and any plan line. */
    static void path(StringBuilder out, Query s, List<Leg> r, int k) {
        Leg g = r.get(k);
        String[] v = new String[60];
        Arrays.fill(v, "0");
        boolean ride = g.line != null, bus = ride && g.line.type.equals("F");
        boolean covered = ride && s.pass != null && s.pass.covers(g);
        int wait = k > 0 ? g.dep - r.get(k - 1).arr : 0;
        v[0] = "" + (k + 1);
        v[2] = g.from.name;
        v[3] = s.ymd(g.dep);
        v[4] = Query.hm(g.dep);
        v[7] = ride ? g.line.type : "E";
        v[8] = ride ? g.line.name : "徒歩";
        v[9] = v[11] = v[15] = v[16] = v[17] = v[19] = v[46] = v[50] = v[51] = "";
        v[10] = ride && !bus ? (g.dir > 0 ? 1 : 2) + "番線" : "";
        v[12] = "" + (g.arr - g.dep);
        v[13] = covered ? "0" : "" + fare(g, false);
        v[14] = covered ? "1" : "0";
        v[20] = v[21] = k > 0 && ride ? "2" : "0";
        v[22] = "" + Math.max(0, wait - (k > 0 && ride ? 2 : 0));
        v[23] = g.to.name;
        v[24] = s.ymd(g.arr);
        v[25] = Query.hm(g.arr);
        v[31] = ride && g.line.loop ? (g.dir > 0 ? "1" : "2") : "0";
        v[32] = ride && !bus ? (g.dir > 0 ? 1 : 2) + "番線" : "";
        v[33] = "" + Math.round(meters(g.from, g.to) * (ride ? 1.1 : 1.25) / 100);
        if (ride) {
            int no = trainNo(g.line, g.dir, g.a, g.dep);
            v[34] = "" + no;
            v[35] = g.line.code + (g.dir > 0 ? "U" : "D") + no;
            v[36] = bus ? "" : "普通";
            v[38] = bus ? "1" : "0";
            v[39] = "1";
            v[40] = covered ? "0" : "" + fare(g, true);
            v[51] = bus ? g.line.company : "";
            v[52] = "" + (stops(g).size() - 1);
            v[53] = bus ? "0" : "" + (10 + doorSide(g));
            v[54] = bus ? "" : g.line.code + String.format("%02d", g.a + 1);
            v[55] = bus ? "" : g.line.code + String.format("%02d", g.b + 1);
        } else {
            v[34] = v[35] = v[36] = v[54] = v[55] = "";
        }
        v[47] = ride ? "0:1:" + g.line.color : "1:1:808080";
        v[56] = "" + g.from.lat;
        v[57] = "" + g.from.lon;
        v[58] = "" + g.to.lat;
        v[59] = "" + g.to.lon;
        out.append(String.join(",", v)).append("\n");
        if (!ride) {
            out.append("0\n");
            plan(out, s, r, g);
            return;
        }
        List<Integer> st = stops(g); // the line holds the stops passed between boarding and alighting
        out.append(st.size() - 2);
        int t = g.dep;
        for (int i = 1; i < st.size() - 1; i++) {
            t += seg(g.line, st.get(i - 1), st.get(i));
            out.append(",").append(g.line.stops.get(st.get(i)).name).append(":0:").append(Query.hm(t)).append(":0:").append(Query.hm(t));
        }
        out.append("\n");
        plan(out, s, r, g);
    }

    /**
     * When the app asks for bus bookings (busbook), every path of a route with a bus ride gets one
     * plan line (the app needs the same line count per path): the booking of a bus ride
     * (busbook,1,link parameters,fare,seats left), else a line it skips.
     */
    static void plan(StringBuilder out, Query s, List<Leg> r, Leg g) {
        boolean bus = false;
        for (Leg x : r) bus |= x.line != null && x.line.type.equals("F");
        if (!s.busbook || !bus) return;
        if (g.line == null || !g.line.type.equals("F")) {
            out.append("-\n");
            return;
        }
        int no = trainNo(g.line, g.dir, g.a, g.dep);
        out.append("busbook,1,line=").append(g.line.code).append("&no=").append(no).append("&d=").append(s.ymd(g.dep))
                .append("&tm=").append(Query.hm(g.dep)).append(",").append(fare(g, false)).append(",").append(no * 7 % 30).append("\n");
    }

    static List<Integer> stops(Leg g) {
        List<Integer> l = new ArrayList<>();
        for (int s = g.a; ; s = next(g.line, s, g.dir)) {
            l.add(s);
            if (s == g.b) return l;
        }
    }

    /** The side the doors open at the leg's arrival: 1 right, 2 left, 3 both. */
    static int doorSide(Leg g) {
        return 1 + (g.b + (g.dir > 0 ? 0 : 1) + g.line.code.length()) % 3;
    }

    /**
     * p=80: five earlier and five later services of route kn around the current one; p=120: the
     * same for path pn, with train numbers and names.
     */
    static String overview(Server.Request q, boolean path) {
        Query s = new Query(q);
        List<Leg> cur = s.route(q);
        int pn = path ? s.path(q, cur) : 0;
        int kn = q.getInt("kn", 0);
        if (path ? cur.get(pn).line == null : rides(cur) == 0) throw new Fail(-4, "徒歩区間には前後の便がありません");
        List<Leg> pattern = s.patterns.get(kn - 1);
        List<String> before = new ArrayList<>(), after = new ArrayList<>();
        List<Leg> r = cur;
        for (int i = 0; i < 5; i++) {
            r = path ? schedule(pattern, pn, r.get(pn).arr - 1, false) : schedule(pattern, pattern.size() - 1, r.get(r.size() - 1).arr - 1, false);
            before.add(0, item(s, r, pn, path, false));
        }
        r = cur;
        for (int i = 0; i < 5; i++) {
            r = path ? schedule(pattern, pn, r.get(pn).dep + 1, true) : schedule(pattern, 0, r.get(0).dep + 1, true);
            after.add(item(s, r, pn, path, false));
        }
        StringBuilder out = new StringBuilder("5,5\n\n");
        if (path) out.append("\n");
        out.append(kn).append(",").append(path ? pn + 1 : 0).append(",").append(item(s, cur, pn, path, true)).append("\n\n");
        for (String b : before) out.append(b).append("\n");
        out.append("\n");
        for (String a : after) out.append(a).append("\n");
        return out.toString();
    }

    private static String item(Query s, List<Leg> r, int pn, boolean path, boolean current) {
        Leg a = path ? r.get(pn) : r.get(0), b = path ? r.get(pn) : r.get(r.size() - 1);
        String times = s.ymd(a.dep) + "," + Query.hm(a.dep) + "," + s.ymd(b.arr) + "," + Query.hm(b.arr);
        if (!path) return current ? times + ",0" : times;
        int no = trainNo(a.line, a.dir, a.a, a.dep);
        String id = a.line.code + (a.dir > 0 ? "U" : "D") + no;
        String name = a.line.name + " " + terminal(a.line, a.dir) + "行";
        return current ? times + "," + id + "," + name : times + "," + id + ",0," + name;
    }

    static String terminal(Line l, int dir) {
        return l.loop ? (dir > 0 ? "外回り" : "内回り") : l.stops.get(dir > 0 ? n(l) - 1 : 0).name;
    }

    /** p=198: where to get off at the arrival of path pn of route kn. */
    static String door(Server.Request q) {
        Query s = new Query(q);
        List<Leg> cur = s.route(q);
        Leg g = cur.get(s.path(q, cur));
        if (g.line == null || g.line.type.equals("F")) throw new Fail(-4, "降車位置の情報はありません");
        int side = doorSide(g), car = 1 + (g.b * 3 + side) % 10;
        return "1\n\n\nx," + side + ",-,-," + g.to.name + "では" + car + "号車付近が階段に近く、"
                + (side == 1 ? "右側" : side == 2 ? "左側" : "両側") + "のドアが開きます\n";
    }

    // ---------------------------------------------------------------- line information

    /** c=70: today's running state of the line named r (a list to choose from when several match), or of id rsc. */
    static String operation(Server.Request q) {
        List<Line> match = new ArrayList<>();
        String id = q.get("rsc"), name = q.get("r", "");
        for (Line l : Places.LINES)
            if (id != null ? l.code.equals(id) : l.name.equals(name)) match.add(l);
        if (match.isEmpty() && id == null && !name.isEmpty())
            for (Line l : Places.LINES) if (l.name.contains(name)) match.add(l);
        if (match.isEmpty()) throw new Fail(-5, "該当する路線がありません");
        LocalDateTime now = LocalDateTime.now();
        if (match.size() > 1) {
            StringBuilder out = new StringBuilder("1\n\n" + match.size() + ",0,0\n\n");
            for (Line l : match) out.append(l.code).append(",").append(l.name).append(" 平常運転\n");
            return out.toString();
        }
        Line l = match.get(0);
        return "1\n\n" + now.format(DateTimeFormatter.BASIC_ISO_DATE) + "," + now.format(DateTimeFormatter.ofPattern("HHmm"))
                + ",0," + l.name + " 平常運転,現在" + l.name + "は平常どおり運転しています。,平常運転," + l.name
                + "\n\n情報提供 スタンドイン 運行情報\n";
    }

    /** c=75: the line's section, stops, headway and first and last departures (by id ji, or by name r). */
    static String lineDetails(Server.Request q) {
        Line l = Places.line(q.get("ji") != null ? q.get("ji") : q.get("r", ""));
        if (l == null) throw new Fail(-5, "該当する路線がありません");
        boolean works = "koji".equals(q.get("p"));
        StringBuilder stops = new StringBuilder();
        for (Place p : l.stops) stops.append(stops.length() > 0 ? "・" : "").append(p.name);
        String msg = works ? l.name + "の工事による運休・時刻変更の予定はありません。"
                : l.name + "（" + l.company + "）\n停車駅：" + stops + (l.loop ? "（環状運転）" : "") + "\n運転間隔：約" + l.headway
                + "分\n始発：" + hm(l.first) + "　終発：" + hm(l.last);
        return "1\n\n" + l.code + "," + l.name + "," + (works ? "工事" : "路線") + ",0," + l.name + (works ? "の工事情報" : "の路線情報")
                + "\n" + msg + "\nEND\n\n";
    }

    static String hm(int min) {
        return String.format("%02d:%02d", min / 60, min % 60);
    }

    /** c=31: departures from f on line r toward t (or direction dir 1/2); without a direction, the choice (2221). */
    static String timetable(Server.Request q) {
        Pt f = point(q.get("f"));
        Line l = Places.line(q.get("r", ""));
        if (l == null || f.place == null || !l.stops.contains(f.place)) throw new Fail(-6, "時刻表がありません");
        int i = l.stops.indexOf(f.place), dirParam = q.getInt("dir", 0), dir = 0, j = -1;
        Pt t = null;
        try {
            t = point(q.get("t"));
        } catch (Fail ignored) {
        }
        if (t != null && t.place != null) j = l.stops.indexOf(t.place);
        if (dirParam == 1 || dirParam == 2) dir = dirParam == 1 ? 1 : -1;
        else if (!l.loop && j >= 0 && j != i) dir = j > i ? 1 : -1;
        if (dir == 0) return "2221\n\n\n" + terminal(l, 1) + (l.loop ? "" : "方面") + "," + terminal(l, -1) + (l.loop ? "" : "方面") + "\n";
        if (!l.loop && next(l, i, dir) < 0) throw new Fail(-6, "この駅は終点です");
        if (j == i || j >= 0 && !l.loop && (j - i) * dir < 0) j = -1;
        StringBuilder data = new StringBuilder();
        int off = offset(l, dir, i);
        for (int hour = 4; hour < 28; hour++) {
            StringBuilder items = new StringBuilder();
            int count = 0;
            for (int k = 0; l.first + k * l.headway <= l.last; k++) {
                int dep = l.first + k * l.headway + off;
                if (dep / 60 != hour) continue;
                int arr = j >= 0 ? dep + rideMinutes(l, dir, i, j) : -1;
                boolean rush = hour >= 7 && hour <= 9 && k % 2 == 1;
                items.append((char) (0x20 + dep % 60)).append('!').append('!').append('!').append(rush ? '8' : 'E')
                        .append(arr < 0 ? '_' : (char) (0x20 + arr / 60)).append(arr < 0 ? '_' : (char) (0x20 + arr % 60)).append(' ')
                        .append(String.format("%05d", k + 1)).append(String.format("%-10s", l.code + (dir > 0 ? "U" : "D") + (k + 1)));
                count++;
            }
            if (count > 0) data.append(String.format("%02d%02d", hour, count)).append(items);
        }
        return "2222\n" + f.name + "," + l.name + "\n\n" + terminal(l, dir) + (l.loop ? "" : "方面") + "\n1,普通,普,0:1:" + l.color
                + "\n1," + terminal(l, dir) + "," + terminal(l, dir).substring(0, 1) + "\n1," + l.name + "\n\n\n\n\n\n\n" + data + "\n";
    }

    // ---------------------------------------------------------------- commuter passes

    /** A registered pass: its rides (line, direction, stops) and the reply lines that show it. */
    static final class Pass {
        final List<Leg> rides;
        final String text;

        Pass(List<Leg> rides, String text) {
            this.rides = rides;
            this.text = text;
        }

        /** Whether the pass covers a ride: same line and both stops inside one of its rides. */
        boolean covers(Leg g) {
            if (g.line == null) return false;
            for (Leg p : rides) {
                if (p.line != g.line) continue;
                List<Integer> span = stops(p);
                if (span.contains(g.a) && span.contains(g.b)) return true;
            }
            return false;
        }
    }

    static final Map<String, Pass> PASSES = new HashMap<>();

    /** The rides of each pattern (walks dropped), distinct, through k1 when one is given and some pass it. */
    static List<List<Leg>> passRoutes(Server.Request q) {
        Query s = new Query(q);
        List<List<Leg>> out = new ArrayList<>();
        Set<String> keys = new LinkedHashSet<>();
        for (List<Leg> p : s.patterns) {
            List<Leg> rides = new ArrayList<>();
            StringBuilder key = new StringBuilder();
            for (Leg g : p)
                if (g.line != null) {
                    rides.add(g);
                    key.append(g.key());
                }
            if (!rides.isEmpty() && keys.add(key.toString())) out.add(rides);
        }
        if (q.get("k1") != null && !q.get("k1").isEmpty()) {
            Place via = point(q.get("k1")).place;
            List<List<Leg>> through = new ArrayList<>();
            for (List<Leg> r : out)
                for (Leg g : r)
                    for (int st : stops(g)) if (g.line.stops.get(st) == via && !through.contains(r)) through.add(r);
            if (!through.isEmpty()) out = through;
        }
        if (out.isEmpty()) throw new Fail(-3, "定期券の経路が見つかりませんでした");
        return out;
    }

    /** 1, 3, 6 and 12 month prices of a ride for pass type ttp (49 commuter, 50-52 students). */
    static int[] passPrices(Leg g, int ttp) {
        double rate = ttp == 50 ? 0.55 : ttp == 51 ? 0.45 : ttp == 52 ? 0.4 : 1;
        int m1 = (int) Math.ceil(fare(g, false) * 40 * 0.75 * rate / 10) * 10;
        return new int[] {m1, (int) Math.round(m1 * 3 * 0.95 / 10) * 10, (int) Math.round(m1 * 6 * 0.9 / 10) * 10,
                g.line.type.equals("F") ? 0 : (int) Math.round(m1 * 12 * 0.85 / 10) * 10};
    }

    /** The location line (home, two via points, two more, school) and the colour hints of the routes' lines. */
    private static String head(Server.Request q, List<List<Leg>> routes) {
        Pt f = point(q.get("f")), t = point(q.get("t"));
        String via = q.get("k1") != null && !q.get("k1").isEmpty() ? point(q.get("k1")).node : "";
        Set<String> hints = new LinkedHashSet<>();
        for (List<Leg> r : routes) for (Leg g : r) hints.add(g.line.name + ",0,1," + g.line.color);
        return f.node + "," + via + ",,,," + t.node + "\n\n\n" + hints.size() + "\n" + String.join("\n", hints) + "\n\n";
    }

    private static String passRoute(int index, List<Leg> r, int ttp, boolean search) {
        int[] total = new int[4];
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < r.size(); i++) {
            Leg g = r.get(i);
            int[] c = passPrices(g, ttp);
            for (int k = 0; k < 4; k++) total[k] += c[k];
            String prices = c[0] + "," + c[1] + "," + c[2] + "," + c[3];
            rows.append(search ? String.join(",", "" + i, g.from.name, "", g.line.type, "", g.line.name, g.to.name, prices)
                    : String.join(",", "" + i, g.from.name, "", g.line.name, g.to.name, prices)).append("\n");
        }
        return index + "," + r.size() + (search ? ",0," : ",") + total[0] + "," + total[1] + "," + total[2] + "," + total[3] + "\n" + rows + "\n";
    }

    /** c=25: the pass routes between f and t with their prices for type ttp. */
    static String commuterSearch(Server.Request q) {
        List<List<Leg>> routes = passRoutes(q);
        int ttp = q.getInt("ttp", 49);
        StringBuilder out = new StringBuilder(routes.size() + "\n\n" + head(q, routes) + "\n\n");
        for (int i = 0; i < routes.size(); i++) out.append(passRoute(i, routes.get(i), ttp, true));
        return out.toString();
    }

    static String storage(Server.Request q) {
        String id = q.get("strg");
        if (id == null || id.isEmpty()) throw new Fail(-10, "ストレージIDがありません");
        return id;
    }

    /** c=110 p=140: registers route kn of the pass search as the user's pass. */
    static String registerPass(Server.Request q) {
        String id = storage(q);
        List<List<Leg>> routes = passRoutes(q);
        int kn = q.getInt("kn", -1);
        if (kn < 0 || kn >= routes.size()) throw new Fail(-4, "経路の指定が正しくありません");
        List<Leg> r = routes.get(kn);
        String text = "1\n\n" + head(q, Collections.singletonList(r)).replaceFirst("\n\n\n", "\n\n") + passRoute(0, r, 49, false);
        synchronized (PASSES) {
            PASSES.put(id, new Pass(r, text));
        }
        return text;
    }

    /** c=110 p=150 shows, p=160 removes the user's pass; -33 when none is registered. */
    static String userPass(Server.Request q, boolean remove) {
        String id = storage(q);
        synchronized (PASSES) {
            Pass p = remove ? PASSES.remove(id) : PASSES.get(id);
            if (p == null) throw new Fail(-33, "定期券が登録されていません");
            return remove ? "1,0\n\n" : p.text;
        }
    }

    // ---------------------------------------------------------------- cloud favourites

    private static final AtomicInteger IDS = new AtomicInteger(1000);
    /** Per storage id: points {id, order, used, last, key, lat, lon} and routes {id, order, title, used, last, 0, 2, from, to}. */
    static final Map<String, List<String[]>> POINTS = new HashMap<>(), ROUTES = new HashMap<>();

    private static List<String[]> list(Map<String, List<String[]>> m, Server.Request q) {
        return m.computeIfAbsent(storage(q), k -> new ArrayList<>());
    }

    /**
     * A key as the cloud lists it, in the form CloudFavoriteUtils.getPointInfoByNodeKey reads for its
     * kind: a station by its plain name, a spot as S-code-name, a point as X-name@POS…; bus stops
     * (B-name〔company〕) as sent. Adds match stored entries in this form.
     */
    static String listed(String key) {
        if (key.startsWith("R-")) return key.substring(2);
        if (key.startsWith("x-")) return "X" + key.substring(1);
        Place spot = key.startsWith("S-") && key.indexOf('-', 2) < 0 ? Places.spot(key.substring(2)) : null;
        return spot != null ? key + "-" + spot.name : key;
    }

    private static String today() {
        return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    static String cloudPoints(Server.Request q) {
        synchronized (POINTS) {
            List<String[]> l = list(POINTS, q);
            StringBuilder out = new StringBuilder(l.size() + "\nwithcoord=" + q.get("withcoord", "0") + "\n");
            for (String[] p : l) out.append(String.join(",", p)).append("\n");
            return out.toString();
        }
    }

    static String cloudAddPoints(Server.Request q) {
        synchronized (POINTS) {
            List<String[]> l = list(POINTS, q);
            StringBuilder rows = new StringBuilder();
            for (String key : q.all("e")) {
                String[] p = null;
                String k = listed(key);
                for (String[] x : l) if (x[4].equals(k)) p = x;
                if (p == null) {
                    int lat = 0, lon = 0;
                    Matcher m = POS.matcher(key);
                    if (m.matches()) {
                        lat = Integer.parseInt(m.group(2));
                        lon = Integer.parseInt(m.group(3));
                    } else {
                        try {
                            Pt pt = point(key);
                            lat = pt.lat;
                            lon = pt.lon;
                        } catch (Fail ignored) {
                            // a name the network doesn't know is kept without a position
                        }
                    }
                    p = new String[] {"" + IDS.incrementAndGet(), "" + (l.size() + 1), "0", today(), k, "" + lat, "" + lon};
                    l.add(p);
                }
                rows.append(p[0]).append(",").append(p[1]).append(",").append(key).append("\n");
            }
            if (rows.length() == 0) throw new Fail(-11, "登録する地点がありません");
            return q.all("e").size() + "\n\n" + rows;
        }
    }

    static String cloudRoutes(Server.Request q) {
        synchronized (ROUTES) {
            List<String[]> l = list(ROUTES, q);
            StringBuilder out = new StringBuilder(l.size() + "\nsort=" + q.get("sort", "0") + "\n");
            for (String[] r : l) out.append(String.join(",", r)).append("\n");
            return out.toString();
        }
    }

    static String cloudAddRoute(Server.Request q) {
        String f = q.get("f"), t = q.get("t");
        if (f == null || t == null) throw new Fail(-11, "登録する経路がありません");
        synchronized (ROUTES) {
            List<String[]> l = list(ROUTES, q);
            String[] r = null;
            String lf = listed(f), lt = listed(t);
            for (String[] x : l) if (x[7].equals(lf) && x[8].equals(lt)) r = x;
            if (r == null) {
                String title;
                try {
                    title = point(f).name + "→" + point(t).name;
                } catch (Fail e) {
                    title = f + "→" + t;
                }
                r = new String[] {"" + IDS.incrementAndGet(), "" + (l.size() + 1), title, "0", today(), "0", "2", lf, lt};
                l.add(r);
            }
            return r[0] + "\n\n" + r[0] + "," + f + "," + t + "\n";
        }
    }

    static String cloudRemove(Server.Request q, boolean point) {
        Map<String, List<String[]>> m = point ? POINTS : ROUTES;
        String id = q.get(point ? "upid" : "urid", "");
        synchronized (m) {
            List<String[]> l = list(m, q);
            for (String[] x : l)
                if (x[0].equals(id)) {
                    l.remove(x);
                    return "1," + id + "\n\n";
                }
        }
        throw new Fail(-12, "指定された登録が見つかりません");
    }
}
