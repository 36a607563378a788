/*
 * Drives the settings dialog from the settings tab and checks that its controls act on the map at
 * once and are written to the "walknavi" preferences when the dialog closes. The compass spinner
 * is moved to a mode other than the stored one, which changes the compass button's icon. The zoom
 * item toggles whether the zoom controls are visible. Both values are read back from the
 * preferences only after the back button is pressed.
 */
package jp.co.draralor.walknavi.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.ImageButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.vmap.R;

/** J35: the settings tab opens the settings; a changed spinner and switch take effect and are saved on close. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void compassAndZoomChangesTakeEffectAndAreSaved() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        main.findViewById(R.id.base_menu_settings).performClick();
        AppStart.idle(300);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());

        // Picks a value that surely differs from the stored one: a stored 0 selects 2, and any
        // other stored value selects 0.
        int mode = AppPrefFile.getAutoCompassMode() == 0 ? 2 : 0;
        ((Spinner) settings.findViewById(R.id.compass_spinner)).setSelection(mode);
        AppStart.idle(300);
        assertEquals(mode, AppPrefFile.getAutoCompassMode());
        ImageButton compass = main.findViewById(R.id.map_autocompass);
        // Robolectric records which drawable resource the icon was created from, so its entry name
        // shows which compass state is drawn.
        String icon = main.getResources().getResourceEntryName(shadowOf(compass.getDrawable()).getCreatedFromResId());
        assertTrue(icon, icon.startsWith(mode == 0 ? "mapitem_style01_btn_autocompass_off" : "mapitem_style01_btn_autocompass_map"));

        // Whatever the current zoom visibility is, the click must flip it, so the test holds from
        // either starting state.
        int zoomShown = main.findViewById(R.id.zoomLinearLayout).getVisibility();
        settings.findViewById(R.id.zoom_item).performClick();
        AppStart.idle(300);
        assertNotEquals(zoomShown, main.findViewById(R.id.zoomLinearLayout).getVisibility());

        settings.findViewById(R.id.settings_back).performClick();
        AppStart.idle(300);
        SharedPreferences prefs = main.getSharedPreferences("walknavi", 0);
        assertEquals(mode, prefs.getInt("PREF_KEY_COMPASS_CHECK", -1));
        // The saved flag follows the toggled state: if the controls were visible before the click,
        // they are now hidden and 0 is expected; otherwise 1 is expected.
        assertEquals(zoomShown == android.view.View.VISIBLE ? 0 : 1, prefs.getInt("PREF_KEY_ZOOM_DISP", -1));
    }
}
