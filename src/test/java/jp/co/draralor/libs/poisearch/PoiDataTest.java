package jp.co.draralor.libs.poisearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStart;

/** J28: the bundled POI data is unpacked at launch and a newer release from the server is loaded before the next search. */
@RunWith(RobolectricTestRunner.class)
public class PoiDataTest {

    @Test
    public void serverReleaseIsLoadedBeforeTheNextSearch() throws Exception {
        AppStart.launch();
        PoiSearchLib lib = AppCmm.getPoiSearchLib();
        Date bundled = lib.getDataDate();
        for (int i = 0; i < 40 && lib.getUpdateStatus() != 2; i++) {
            AppStart.idle(250);
        }
        assertEquals(2, lib.getUpdateStatus());
        assertEquals("新宿", lib.searchByName(1, 0, null, "新宿", 1)[0].getNameOrg());
        assertEquals(100, lib.getUpdateStatus());
        assertTrue(lib.getDataDate() + " after " + bundled, lib.getDataDate().after(bundled));
    }
}
