/*
 * Answers a station facilities query: the e parameter, with any trailing 駅 dropped, picks the
 * station and the optional r parameter a line, and the reply lists one toilet block per line
 * stopping there plus one locker bank, cafe and shop, with counts derived from the station code
 * modulo 100 and dates from today in Tokyo.
 */
package standin;

import java.time.LocalDate;
import java.time.ZoneId;

import standin.Places.Line;
import standin.Places.Place;

/**
 * Stand-in for the station facilities server behind Cfg.URL_PINCH_MAP_API (searchast?r=line&e=station,
 * libs/stationservices/StationServicesAPILib): toilets, coin lockers, a cafe and a shop for a
 * station of Places, their number and places worked out from the station and the lines that stop
 * there. The reply carries the literal "status": "ok" the app looks for; an unknown station, or a
 * known line that does not stop there, gets "status": "ng".
 */
final class Facilities {
    private Facilities() {}

    static Server.Reply handle(Server.Request q) {
        Place st = Places.station(q.get("e", "").replaceFirst("駅$", ""));
        Line asked = Places.line(q.get("r", ""));
        if (st == null || asked != null && !asked.stops.contains(st))
            return Server.Reply.json("{\"status\": \"ng\", \"msg\": \"駅の設備情報はありません\"}");
        int lines = 0;
        for (Line l : Places.LINES) if (l.stops.contains(st)) lines++;
        int c = Integer.parseInt(st.code) % 100;
        String name = st.name, day = LocalDate.now(ZoneId.of("Asia/Tokyo")).toString();
        String platform = (asked != null ? asked.name : "各線") + "ホーム";

        StringBuilder toilets = new StringBuilder();
        for (int i = 0; i < lines; i++) {
            toilets.append(i > 0 ? "," : "").append("{\"location\": \"").append(i == 0 ? "改札内" : "改札外")
                    .append("\", \"spot\": \"").append(i == 0 ? platform + "階段横" : (i == 1 ? "東口" : "西口") + "改札前")
                    .append("\", \"floor\": \"").append(i == 0 ? "2F" : "1F")
                    .append("\", \"wctypes\": [{\"tag\": \"menstoilet\", \"counts\": [{\"label\": \"小\", \"sum\": ").append(2 + (c + i) % 4)
                    .append("}, {\"label\": \"洋\", \"sum\": ").append(1 + (c + i) % 3)
                    .append("}]}, {\"tag\": \"wemenstoilet\", \"counts\": [{\"label\": \"洋\", \"sum\": ").append(3 + (c + i) % 4)
                    .append("}, {\"label\": \"和\", \"sum\": ").append((c + i) % 2)
                    .append("}]}, {\"tag\": \"multitoilet\", \"counts\": [{\"label\": \"多機能\", \"sum\": 1}]}], \"service\": \"")
                    .append(i == 0 ? "おむつ交換台・オストメイト対応" : "おむつ交換台").append("\", \"editdt\": \"").append(day).append("\"}");
        }
        String lockers = "{\"location\": \"改札外\", \"spot\": \"東口コンコース\", \"floor\": \"1F\", \"lockertypes\": ["
                + "{\"label\": \"大\", \"sum\": " + (2 + c % 5) + ", \"charge\": 700}, "
                + "{\"label\": \"中\", \"sum\": " + (4 + c % 7) + ", \"charge\": 500}, "
                + "{\"label\": \"小\", \"sum\": " + (8 + c % 9) + ", \"charge\": 400}], \"editdt\": \"" + day + "\"}";
        String cafe = "{\"location\": \"改札外\", \"name\": \"みどりカフェ" + name + "店\", \"spot\": \"北口\", \"floor\": \"B1\", "
                + "\"starttm\": \"0700\", \"endtm\": \"2200\", \"tmnote\": \"\", \"access\": \"北口改札を出て右へ" + (20 + c % 5 * 10) + "m\"}";
        String shop = "{\"location\": \"改札内\", \"name\": \"まちかどストア" + name + "駅ナカ店\", \"spot\": \"" + platform + "中央\", "
                + "\"floor\": \"2F\", \"starttm\": \"0630\", \"endtm\": \"2330\", \"tmnote\": \"年中無休\"}";
        return Server.Reply.json("{\"status\": \"ok\", \"version\": \"2.0\", \"result\": ["
                + "{\"assortid\": \"toilet\", \"assort\": \"トイレ\", \"equips\": [" + toilets + "]}, "
                + "{\"assortid\": \"locker\", \"assort\": \"コインロッカー\", \"equips\": [" + lockers + "]}, "
                + "{\"assortid\": \"cafe\", \"assort\": \"カフェ\", \"equips\": [" + cafe + "]}, "
                + "{\"assortid\": \"conveni\", \"assort\": \"コンビニ\", \"equips\": [" + shop + "]}]}");
    }
}
