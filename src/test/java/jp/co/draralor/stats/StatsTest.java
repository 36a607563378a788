/*
 * Launches the app twice and checks that each launch adds exactly one to the login count read from
 * WalkRoute.
 */
package jp.co.draralor.stats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.draralor.walknavi.AppStart;

/** J41: every start logs in to the statistics server (StatManager, Cfg.URL_WRT cmd=login). */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    @Test
    public void eachStartSendsOneStatisticsLogin() throws Exception {
        standin.Server.start();
        int before = standin.WalkRoute.logins();
        AppStart.launch();
        // Polls up to 50 times, with 100 ms of idling each, and stops as soon as the count moves;
        // the assert below then requires exactly one new login.
        for (int i = 0; i < 50 && standin.WalkRoute.logins() == before; i++) AppStart.idle(100);
        assertEquals(before + 1, standin.WalkRoute.logins());
        AppStart.launch();
        for (int i = 0; i < 50 && standin.WalkRoute.logins() == before + 1; i++) AppStart.idle(100);
        assertEquals(before + 2, standin.WalkRoute.logins());
    }
}
