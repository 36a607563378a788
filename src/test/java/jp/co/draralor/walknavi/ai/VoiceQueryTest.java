/*
 * Checks spoken route input behind the DBG_SPEECH_INP debug flag. Tapping the speech button must
 * start a speech-recognition activity for result. Feeding it two recognised phrases must open a
 * transit result page listing both stations. The flag is set before launch and cleared after each
 * test.
 */
package jp.co.draralor.walknavi.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.routesearch.TransitRouteFragment;
import jp.co.draralor.walknavi.routesearch.TransitRoutes;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

/** J38: a spoken route query (debug flag DBG_SPEECH_INP) runs a transit route search. */
@RunWith(RobolectricTestRunner.class)
public class VoiceQueryTest {

    /**
     * The debug flag is stored in preferences that outlive the test, so it is reset here even when
     * the test fails.
     */
    @After
    public void clearFlag() {
        AppPrefFile.setDbg(AppPrefFile.DBG_SPEECH_INP, false);
    }

    @Test
    public void spokenFromToGivesRouteSearch() throws Exception {
        // The preference file must be initialised before setDbg, so the flag is written where the
        // app reads it at launch.
        AppPrefFile.init(RuntimeEnvironment.getApplication(), "walknavi");
        AppPrefFile.setDbg(AppPrefFile.DBG_SPEECH_INP, true);
        WalkNaviActivity main = AppStart.launch();
        // Tapping the speech button must start the recogniser, which is read back as a started
        // activity for result.
        main.findViewById(R.id.speechInput).performClick();
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());

        // Two candidates are given, as a recogniser returns them, best first: a full "from
        // Shinjuku to Shibuya" phrase and a shorter variant.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("新宿から渋谷まで", "新宿から渋谷")));
        // Delivers the result to main as if the recogniser had finished with RESULT_OK.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, heard);
        TransitRouteFragment page = null;
        // Polls up to 20 times with 500 ms of idle time each, 10 s in all, for a
        // TransitRouteFragment whose view has been created.
        for (int i = 0; i < 20 && page == null; i++) {
            AppStart.idle(500);
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof TransitRouteFragment && f.getView() != null) page = (TransitRouteFragment) f;
        }
        // On failure, the message dumps the visible view tree.
        assertNotNull(AppStart.describe(main.getWindow().getDecorView()), page);
        // The result list is searched for a row naming each end of the spoken route.
        TransitRoutes.row(TransitRoutes.list(page), "新宿");
        TransitRoutes.row(TransitRoutes.list(page), "渋谷");
    }
}
