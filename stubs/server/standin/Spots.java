package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import standin.Places.Place;

/**
 * Stand-in for the spot server behind PoiLib.URL_SEARCH_SPOT and URL_GET_SPOT_DETAIL (JSON as
 * PoiSearchResult reads it): spots of Places within sdb metres of lat/lon, of the categories in
 * tpsc or matching the keyword psn, nearest first, at most lmt; details by code sc. The photo each
 * spot names (/api/spot/img/<code>.png) is a small solid PNG coloured by category.
 */
final class Spots {
    private Spots() {}

    private static final Map<Integer, String> GENRES = Map.of(108, "カフェ", 201, "コンビニ", 230, "小売一般",
            304, "公園・テーマパーク", 305, "観光地", 406, "寺院");

    static String genreName(int genre) {
        return GENRES.getOrDefault(genre, "一般施設");
    }

    static Server.Reply handle(Server.Request q) throws IOException {
        if (q.path.startsWith("/api/spot/img/")) {
            Place p = Places.spot(q.path.substring(14).replace(".png", ""));
            if (p == null) return new Server.Reply(404, "text/plain", new byte[0]);
            return new Server.Reply(200, "image/png", png(64, 48, 0x404040 + p.genre * 0x9A3 % 0xBFBFBF));
        }
        List<Place> hits = new ArrayList<>();
        int lat = q.getInt("lat", -1), lon = q.getInt("lon", -1);
        if (q.path.endsWith("/poi/id")) {
            Place p = Places.spot(q.get("sc", ""));
            if (p != null) hits.add(p);
        } else {
            List<String> cats = Arrays.asList(q.get("tpsc", "").split(","));
            String word = q.get("psn", "");
            for (Place p : Places.SPOTS) {
                boolean match = word.isEmpty() ? cats.contains(String.valueOf(p.genre))
                        : p.name.contains(word) || p.kana.startsWith(word) || genreName(p.genre).contains(word);
                if (match && Places.meters(lat, lon, p.lat, p.lon) <= q.getInt("sdb", 3000)) hits.add(p);
            }
            hits.sort(Comparator.comparingDouble(p -> Places.meters(lat, lon, p.lat, p.lon)));
            hits = hits.subList(0, Math.min(hits.size(), q.getInt("lmt", 20)));
        }
        StringBuilder out = new StringBuilder("{\"all\":" + hits.size() + ",\"hits\":[");
        for (int i = 0; i < hits.size(); i++) out.append(i > 0 ? "," : "").append(Suggest.point(hits.get(i), lat, lon));
        return Server.Reply.json(out.append("]}").toString());
    }

    /** A w x h PNG of one colour (0xRRGGBB). */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        new DataOutputStream(ihdr).writeInt(w);
        new DataOutputStream(ihdr).writeInt(h);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
