/*
 * Each departure k of the line leaves at first + k*headway minutes. Its position comes from how
 * long ago it left, taken modulo a day, and only buses that have not yet reached FromStop are
 * kept. The direction follows whether FromStop lies before or after ToStop on the line. Both stop
 * names are matched with any 〔…〕 suffix cut off.
 */
package standin;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import standin.Places.Line;
import standin.Places.Place;

/**
 * Stand-in for the bus location server (libs/buslocation/BusLocationAPILib,
 * get-ListTraffics2.cgi?Company&Route&FromStop&ToStop): the buses of a bus line of Places that,
 * by the line's timetable (the same one the transit stand-in answers from) and the time now in
 * Japan, are on their way to FromStop, and the stops from the boarding to the alighting stop, both
 * flagged. With no bus on its way the reply is an ErrorInformation, as the app reads it. XML
 * InformationReply; StopNum is the StopData count.
 */
final class BusLocation {
    private BusLocation() {}

    static Server.Reply handle(Server.Request q) {
        Line l = Places.line(q.get("Route", ""));
        String from = q.get("FromStop", "").replaceFirst("〔.*$", ""), to = q.get("ToStop", "").replaceFirst("〔.*$", "");
        int a = -1, b = -1;
        if (l != null && l.company.equals(q.get("Company")))
            for (int i = 0; i < l.stops.size(); i++) {
                if (l.stops.get(i).name.equals(from)) a = i;
                if (l.stops.get(i).name.equals(to)) b = i;
            }
        LocalDateTime now = LocalDateTime.now(ZoneId.of("Asia/Tokyo"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<InformationReply><BasicInformation><SystemDate>")
                .append(now.format(DateTimeFormatter.ISO_LOCAL_DATE)).append("</SystemDate><SystemTime>")
                .append(now.format(DateTimeFormatter.ofPattern("HH:mm:ss"))).append("</SystemTime></BasicInformation><ResultInformation>");
        if (a < 0 || b < 0 || a == b)
            return error(x, "E101", "指定の路線・停留所の運行情報はありません");
        int dir = a < b ? 1 : -1, n = l.stops.size();
        double t = now.getHour() * 60 + now.getMinute() + now.getSecond() / 60.0;
        StringBuilder buses = new StringBuilder();
        for (int k = 0; k <= (l.last - l.first) / l.headway; k++) {
            double ran = ((t - (l.first + k * l.headway)) % 1440 + 1440) % 1440; // minutes since leaving the first stop, today or yesterday
            int toFrom = (int) Math.round((Transit.offset(l, dir, a) - ran) * 60), toTo = (int) Math.round((Transit.offset(l, dir, b) - ran) * 60);
            if (ran <= 0 || toFrom <= 0) continue;
            int cur = dir > 0 ? 0 : n - 1;
            while (Transit.offset(l, dir, cur + dir) <= ran) cur += dir;
            // NonArrivalFlg is 1 when the bus is 600 seconds (ten minutes) or less from FromStop.
            buses.append("<BusesInformation><BusCode>").append(l.code).append(dir > 0 ? "U" : "D").append(k + 1)
                    .append("</BusCode><BusOffice>").append(l.company).append("</BusOffice><RouteCode>").append(Places.LINES.indexOf(l) + 1)
                    .append("</RouteCode><RPatternCode>").append(dir > 0 ? 1 : 2).append("</RPatternCode><NonArrivalFlg>")
                    .append(toFrom <= 600 ? 1 : 0).append("</NonArrivalFlg>")
                    .append(stop("CurrentStop", l.stops.get(cur), -1)).append(stop("NextStop", l.stops.get(cur + dir), -1))
                    .append(stop("FromStop", l.stops.get(a), toFrom)).append(stop("ToStop", l.stops.get(b), toTo))
                    .append(stop("LastStop", l.stops.get(dir > 0 ? n - 1 : 0), -1)).append("</BusesInformation>");
        }
        if (buses.length() == 0)
            return error(x, "E102", "乗車停留所に向かうバスはありません");
        x.append("<TrafficsInformation>").append(buses).append("</TrafficsInformation><OrderInformation><StopNum>").append(Math.abs(b - a) + 1).append("</StopNum>");
        for (int no = 1, i = a; no <= Math.abs(b - a) + 1; no++, i += dir) {
            Place p = l.stops.get(i);
            x.append("<StopData><No>").append(no).append("</No><Code>").append(p.code).append("</Code><Name>").append(p.name)
                    .append("</Name><Lat>").append(p.lat).append("</Lat><Lon>").append(p.lon).append("</Lon><FromFlg>")
                    .append(i == a ? 1 : 0).append("</FromFlg><ToFlg>").append(i == b ? 1 : 0).append("</ToFlg></StopData>");
        }
        return xml(x.append("</OrderInformation></ResultInformation></InformationReply>\n"));
    }

    private static Server.Reply error(StringBuilder x, String code, String text) {
        x.append("<ErrorInformation><ErrorCode>").append(code).append("</ErrorCode><ErrorText>").append(text).append("</ErrorText></ErrorInformation>");
        return xml(x.append("</ResultInformation></InformationReply>\n"));
    }

    private static String stop(String tag, Place p, int seconds) {
        return "<" + tag + "><Name>" + p.name + "</Name><Lat>" + p.lat + "</Lat><Lon>" + p.lon + "</Lon>"
                + (seconds >= 0 ? "<Second>" + seconds + "</Second>" : "") + "</" + tag + ">";
    }

    private static Server.Reply xml(StringBuilder x) {
        return new Server.Reply(200, "text/xml; charset=UTF-8", x.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
