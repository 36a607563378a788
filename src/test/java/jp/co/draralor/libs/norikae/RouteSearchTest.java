/*
 * Builds one transit reply by hand and checks that RouteSearch turns it into a route with fares,
 * times, lines and stops, and that a negative code is passed back unchanged.
 */
package jp.co.draralor.libs.norikae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** J10: a transit route search reply parsed into Route, Path, Stop and RouteBlock. */
@RunWith(RobolectricTestRunner.class)
public class RouteSearchTest {

    /** One path line: 60 comma-separated fields, the ones the parser reads filled in. */
    static String path(int index, String from, int dep, String type, String line, int min, int fare,
                       String to, int arr, int icFare) {
        // Every field starts as "0", so any numeric field the parser reads but the test leaves
        // unset still parses.
        String[] f = new String[60];
        Arrays.fill(f, "0");
        // Times are written as HHMM numbers: 905 is read back as "09:05".
        f[0] = "" + index; f[2] = from; f[3] = "20261217"; f[4] = "" + dep; f[7] = type; f[8] = line;
        f[9] = ""; f[12] = "" + min; f[13] = "" + fare; f[23] = to; f[24] = "20261217"; f[25] = "" + arr;
        f[40] = "" + icFare; f[47] = "dash:0:00AA00";
        return String.join(",", f);
    }

    /**
     * The route has two paths: a train from 905 to 919 (14 min) and a walk from 919 to 932 (13
     * min), which give the 27-minute total that the summary line also carries along with the fares
     * 210 and 208.
     */
    static String reply() {
        return String.join("\n",
                "1", "",
                "R-東京,0,0,0,0,R-新宿,20261217,900,0", "", "", "", "",
                "2", "R-東京,128448000,503136000,0", "R-新宿,128478000,502900000,0", "",
                "1,2,100,27,210,208,20261217,20261217", "0", "0", "0", "0", "0", "0",
                path(1, "R-東京", 905, "A", "JR中央線快速", 14, 210, "R-新宿", 919, 208),
                "1,御茶ノ水:1:909:1:909",
                path(1, "R-新宿", 919, "E", "徒歩", 13, 0, "x-都庁@POS128480000502870000", 932, 0),
                "0", "", "");
    }

    @Test
    public void replyBecomesRoutesWithFaresTimesAndLines() {
        RouteSearch search = new RouteSearch(null, null);
        // A return value of 0 means that the reply was accepted.
        assertEquals(0, search.addResults(reply()));
        assertTrue(search.isCompleted());
        assertEquals(1, search.getRouteCount());
        Route route = search.getRoutes().get(0);
        assertEquals(210, route.getTotalFare());
        assertEquals(208, route.getTotalIcFare());
        assertEquals(27, route.getTotalTime());
        assertEquals(2, route.getPathCount());
        Path train = route.getPaths().get(0);
        assertEquals("JR中央線快速", train.getLineName());
        assertEquals("09:05", train.getDepartTime());
        assertEquals("09:19", train.getArriveTime());
        // The "R-" prefix on the station name is not part of the arrival name.
        assertEquals("新宿", train.getArriveName());
        assertEquals(1, train.getStops().size()); // the stops passed between boarding and alighting
        assertEquals("09:09", train.getStops().get(0).getArriveTime());
        assertTrue(route.getRouteBlocks().size() > 0);
    }

    @Test
    public void negativeCodeIsReturnedUnchanged() {
        // When the reply's first line is negative, addResults returns that number as it stands.
        assertEquals(-5, new RouteSearch(null, null).addResults("-5\n\nerror"));
    }
}
