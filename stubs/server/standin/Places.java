/*
 * Builds a fixed network once, at class load, that the other handlers share: sixteen stations,
 * five bus stops, eight spots, twenty-two addresses and four lines, with each place's WGS84
 * degrees turned into Tokyo-datum milliseconds of arc in the constructor. Each lookup scans its
 * list in order and returns the first place whose name or code equals the key, or null when none
 * does. The town lookup considers only entries with an 8-digit code and picks the nearest one. Its
 * distance treats the ground as flat and scales longitude by the cosine of the first position's
 * latitude.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the place data behind the outside transit, suggest and spot servers: a small
 * made-up network of stations, bus stops, lines and spots that every stand-in API shares.
 * Positions are milliseconds of arc on the Tokyo datum, as the app uses them.
 */
public final class Places {
    public static final char STATION = 'R', BUS_STOP = 'B', SPOT = 'S', ADDRESS = 'A';

    public static final class Place {
        public final char kind;
        public final String code, name, kana, company;
        public final int lat, lon;
        /** A spot's category (the app's PoiLib codes, e.g. 304 park, 108 cafe); 0 for other places. */
        public int genre;

        Place(char kind, String code, String name, String kana, String company, double wgsLat, double wgsLon) {
            this.kind = kind;
            this.code = code;
            this.name = name;
            this.kana = kana;
            this.company = company;
            // WGS84 degrees to Tokyo datum (the usual three-parameter approximation for Japan)
            this.lat = (int) Math.round((wgsLat + 0.00010695 * wgsLat - 0.000017464 * wgsLon - 0.0046017) * 3600000);
            this.lon = (int) Math.round((wgsLon + 0.000046038 * wgsLat + 0.000083043 * wgsLon - 0.010040) * 3600000);
        }

        /** The node string the app sends for this place: R-name, B-name〔company〕 or S-code. */
        public String node() {
            return kind == STATION ? "R-" + name : kind == BUS_STOP ? "B-" + name + "〔" + company + "〕" : "S-" + code;
        }
    }

    public static final class Line {
        public final String code, name, type, color, company;
        public final boolean loop;
        public final int headway, first, last, fare; // minutes, minutes of the day, yen
        public final double kmh;
        public final List<Place> stops;

        Line(String code, String name, String type, String color, String company, boolean loop,
             int headway, int first, int last, int fare, double kmh, Place... stops) {
            this.code = code;
            this.name = name;
            this.type = type;
            this.color = color;
            this.company = company;
            this.loop = loop;
            this.headway = headway;
            this.first = first;
            this.last = last;
            this.fare = fare;
            this.kmh = kmh;
            this.stops = Arrays.asList(stops);
        }
    }

    public static final List<Place> STATIONS = new ArrayList<>(), BUS_STOPS = new ArrayList<>(), SPOTS = new ArrayList<>();
    /** Addresses: code (2-digit prefecture, 5-digit city, 8-digit town) and name parts joined by ｜. */
    public static final List<Place> ADDRESSES = new ArrayList<>();
    public static final List<Line> LINES = new ArrayList<>();

    private static Place add(List<Place> list, Place p) {
        list.add(p);
        return p;
    }

    private static Place st(String code, String name, String kana, double lat, double lon) {
        return add(STATIONS, new Place(STATION, code, name, kana, "", lat, lon));
    }

    private static Place bus(String code, String name, String kana, double lat, double lon) {
        return add(BUS_STOPS, new Place(BUS_STOP, code, name, kana, "みなと交通", lat, lon));
    }

    private static void spot(String code, String name, String kana, int genre, double lat, double lon) {
        add(SPOTS, new Place(SPOT, code, name, kana, "", lat, lon)).genre = genre;
    }

    private static void addr(String code, String name, double lat, double lon) {
        add(ADDRESSES, new Place(ADDRESS, code, name, "", "", lat, lon));
    }

    static {
        Place tokyo = st("1001", "東京", "とうきょう", 35.681236, 139.767125);
        Place yurakucho = st("1002", "有楽町", "ゆうらくちょう", 35.675069, 139.763328);
        Place shimbashi = st("1003", "新橋", "しんばし", 35.666195, 139.758587);
        Place shinagawa = st("1004", "品川", "しながわ", 35.628471, 139.738760);
        Place shibuya = st("1005", "渋谷", "しぶや", 35.658034, 139.701636);
        Place harajuku = st("1006", "原宿", "はらじゅく", 35.670168, 139.702687);
        Place shinjuku = st("1007", "新宿", "しんじゅく", 35.690921, 139.700258);
        Place ikebukuro = st("1008", "池袋", "いけぶくろ", 35.728926, 139.710380);
        Place ueno = st("1009", "上野", "うえの", 35.713768, 139.777254);
        Place akihabara = st("1010", "秋葉原", "あきはばら", 35.698383, 139.773072);
        Place kanda = st("1011", "神田", "かんだ", 35.691690, 139.770883);
        Place ochanomizu = st("1012", "御茶ノ水", "おちゃのみず", 35.699631, 139.765012);
        Place yotsuya = st("1013", "四ツ谷", "よつや", 35.686041, 139.730644);
        Place omotesando = st("1014", "表参道", "おもてさんどう", 35.665247, 139.712314);
        Place akasakamitsuke = st("1015", "赤坂見附", "あかさかみつけ", 35.677021, 139.737003);
        Place ginza = st("1016", "銀座", "ぎんざ", 35.671989, 139.763965);

        Place b1 = bus("2001", "渋谷駅前", "しぶやえきまえ", 35.658900, 139.702400);
        Place b2 = bus("2002", "青山学院前", "あおやまがくいんまえ", 35.660500, 139.710000);
        Place b3 = bus("2003", "六本木駅前", "ろっぽんぎえきまえ", 35.662800, 139.731400);
        Place b4 = bus("2004", "神谷町", "かみやちょう", 35.662900, 139.745100);
        Place b5 = bus("2005", "新橋駅前", "しんばしえきまえ", 35.666600, 139.757600);

        spot("0001", "東京タワー", "とうきょうたわー", 305, 35.658581, 139.745433);
        spot("0002", "上野動物園", "うえのどうぶつえん", 304, 35.716498, 139.771316);
        spot("0003", "新宿御苑", "しんじゅくぎょえん", 304, 35.685176, 139.710052);
        spot("0004", "明治神宮", "めいじじんぐう", 406, 35.676398, 139.699325);
        spot("0005", "浅草寺", "せんそうじ", 406, 35.714765, 139.796655);
        spot("0006", "みどりカフェ渋谷店", "みどりかふぇしぶやてん", 108, 35.659400, 139.700900);
        spot("0007", "まちかどストア丸の内店", "まちかどすとあまるのうちてん", 201, 35.680400, 139.765200);
        spot("0008", "ほしぞら書店新宿店", "ほしぞらしょてんしんじゅくてん", 230, 35.691500, 139.702100);

        addr("13", "東京都", 35.689487, 139.691706);
        addr("13101", "東京都｜千代田区", 35.694003, 139.753595);
        addr("13101001", "東京都｜千代田区｜丸の内", 35.681382, 139.766084);
        addr("13101002", "東京都｜千代田区｜有楽町", 35.675500, 139.762500);
        addr("13101003", "東京都｜千代田区｜外神田", 35.700000, 139.771000);
        addr("13102", "東京都｜中央区", 35.670651, 139.771861);
        addr("13102001", "東京都｜中央区｜銀座", 35.671500, 139.765000);
        addr("13103", "東京都｜港区", 35.658068, 139.751599);
        addr("13103001", "東京都｜港区｜新橋", 35.666000, 139.757000);
        addr("13103002", "東京都｜港区｜芝公園", 35.657000, 139.748000);
        addr("13103003", "東京都｜港区｜高輪", 35.630000, 139.736000);
        addr("13104", "東京都｜新宿区", 35.693763, 139.703632);
        addr("13104001", "東京都｜新宿区｜西新宿", 35.689600, 139.692100);
        addr("13104002", "東京都｜新宿区｜新宿", 35.690900, 139.704300);
        addr("13106", "東京都｜台東区", 35.712607, 139.779996);
        addr("13106001", "東京都｜台東区｜上野公園", 35.715000, 139.773500);
        addr("13106002", "東京都｜台東区｜浅草", 35.714800, 139.796700);
        addr("13113", "東京都｜渋谷区", 35.663950, 139.698200);
        addr("13113001", "東京都｜渋谷区｜道玄坂", 35.658100, 139.698000);
        addr("13113002", "東京都｜渋谷区｜神宮前", 35.670200, 139.706000);
        addr("13116", "東京都｜豊島区", 35.726300, 139.716600);
        addr("13116001", "東京都｜豊島区｜南池袋", 35.727500, 139.711500);

        LINES.add(new Line("GL", "みどり環状線", "A", "80C241", "みどり鉄道", true, 4, 270, 1490, 150, 30,
                tokyo, yurakucho, shimbashi, shinagawa, shibuya, harajuku, shinjuku, ikebukuro, ueno, akihabara, kanda));
        LINES.add(new Line("OR", "オレンジ快速線", "A", "F15A22", "みどり鉄道", false, 6, 280, 1470, 150, 45,
                tokyo, kanda, ochanomizu, yotsuya, shinjuku));
        LINES.add(new Line("YM", "メトロ黄線", "A", "F39700", "東京メトロポリス", false, 3, 300, 1460, 170, 28,
                shibuya, omotesando, akasakamitsuke, shimbashi, ginza, kanda, ueno));
        // the bus runs round the clock, so a bus is on its way at any hour
        LINES.add(new Line("B88", "都市バス渋８８", "F", "0066CC", "みなと交通", false, 12, 0, 1428, 210, 14,
                b1, b2, b3, b4, b5));
    }

    private static Place find(List<Place> list, String key) {
        for (Place p : list) if (p.name.equals(key) || p.code.equals(key)) return p;
        return null;
    }

    public static Place station(String name) {
        return find(STATIONS, name);
    }

    public static Place busStop(String name) {
        return find(BUS_STOPS, name);
    }

    public static Place spot(String code) {
        return find(SPOTS, code);
    }

    public static Line line(String nameOrCode) {
        for (Line l : LINES) if (l.name.equals(nameOrCode) || l.code.equals(nameOrCode)) return l;
        return null;
    }

    /** The town (8-digit address) nearest to a position. */
    public static Place town(int lat, int lon) {
        Place best = null;
        for (Place a : ADDRESSES)
            if (a.code.length() == 8 && (best == null || meters(lat, lon, a.lat, a.lon) < meters(lat, lon, best.lat, best.lon))) best = a;
        return best;
    }

    /** Straight-line distance in metres between two positions in milliseconds of arc. */
    public static double meters(int lat1, int lon1, int lat2, int lon2) {
        double k = 111320.0 / 3600000;
        double dy = (lat1 - lat2) * k;
        double dx = (lon1 - lon2) * k * Math.cos(Math.toRadians(lat1 / 3600000.0));
        return Math.sqrt(dx * dx + dy * dy);
    }
}
