package jp.co.draralor.walknavi;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.draralor.map.MapView;
import jp.co.draralor.walknavi.vmap.R;

/** J1: the launcher start ends on the main screen with the map, the destination field and the menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartShowsMainScreen() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        ViewGroup mapArea = main.findViewById(R.id.mapviewarea);
        assertTrue(mapArea.getChildAt(0) instanceof MapView);
        // the destination field of the top menu (from/to appear once a destination is set)
        assertTrue(main.findViewById(R.id.toTextView2).isShown());
        assertTrue(main.findViewById(R.id.base_menu).isShown());
    }
}
