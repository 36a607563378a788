package standin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the taxi fare server (libs/taxi/TaxiManager, search_taxi.cgi?c=10&f&t): the road
 * taken as 1.3 times the straight line between the f and t positions (x-name@POS<lat9><lon9>),
 * the fare from the fare_def it answers (500 yen for the first 1000 m, then 100 yen for each
 * further 250 m or part), time at 20 km/h. JSON as TaxiSearchResult reads it; distance in units
 * of 100 m, time in minutes.
 */
final class Taxi {
    private Taxi() {}

    static final int FIRST_DISTANCE = 1000, FIRST_FARE = 500, ADDITIONAL_DISTANCE = 250, ADDITIONAL_FARE = 100;
    private static final Pattern POS = Pattern.compile("x-(.*)@POS(\\d{9})(\\d{9})");

    static Server.Reply handle(Server.Request q) {
        Matcher f = POS.matcher(q.get("f", "")), t = POS.matcher(q.get("t", ""));
        if (!q.get("c", "").equals("10") || !f.matches() || !t.matches())
            return Server.Reply.json("{\"response_info\":{\"status\":1,\"messages\":[\"出発地と目的地を指定してください。\"]}}");
        int flat = Integer.parseInt(f.group(2)), flon = Integer.parseInt(f.group(3));
        int tlat = Integer.parseInt(t.group(2)), tlon = Integer.parseInt(t.group(3));
        int road = (int) Math.round(Places.meters(flat, flon, tlat, tlon) * 1.3);
        StringBuilder line = new StringBuilder();
        for (int i = 0; i <= 4; i++)
            line.append(i > 0 ? "," : "").append("{\"lat\":").append(flat + (tlat - flat) * i / 4).append(",\"lon\":").append(flon + (tlon - flon) * i / 4).append('}');
        return Server.Reply.json("{\"response_info\":{\"status\":0},\"results\":{"
                + "\"f\":" + Suggest.str(f.group(1)) + ",\"t\":" + Suggest.str(t.group(1))
                + ",\"cost\":" + fare(road) + ",\"time\":" + Math.max(1, (int) Math.ceil(road / 1000.0 / 20 * 60))
                + ",\"distance\":" + (road + 50) / 100
                + ",\"coordinate\":[" + line + "]"
                + ",\"taxi_app_info\":[{\"name\":\"みどりタクシー配車\",\"app_id\":\"S.RIDE\"}]"
                + ",\"taxi_info\":[{\"name\":\"みどり交通タクシー\",\"brch_name\":\"本社営業所\",\"tel\":\"03-5555-0100\"},"
                + "{\"name\":\"みなとキャブ\",\"brch_name\":\"港営業所\",\"tel\":\"03-5555-0200\"}]"
                + ",\"fare_def\":{\"first_distance\":" + FIRST_DISTANCE + ",\"first_fare\":" + FIRST_FARE
                + ",\"additional_distance\":" + ADDITIONAL_DISTANCE + ",\"additional_fare\":" + ADDITIONAL_FARE + "}}}");
    }

    /** The fare in yen for a road distance in metres. */
    static int fare(int meters) {
        int extra = Math.max(0, meters - FIRST_DISTANCE);
        return FIRST_FARE + (extra + ADDITIONAL_DISTANCE - 1) / ADDITIONAL_DISTANCE * ADDITIONAL_FARE;
    }
}
