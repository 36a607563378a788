/*
 * Follows the first start into the tutorial and steps through its six pages with the next button.
 * It checks which buttons show on the last page, and that finish ends the activity and clears the
 * tutorial preference. launchReturning gives other tests a start past the tutorial.
 */
package jp.co.draralor.walknavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

/** J36: the first start shows the tutorial; its pages lead to the finish button, which ends the first-run state. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /** The tutorial the first start opened, created and resumed. */
    static TutorialActivity tutorialOfFirstStart() {
        // Takes the next recorded activity start, which must be the tutorial; it is built and
        // resumed here because Robolectric only records the start.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
    }

    /** A returning user's start: the first start, its tutorial skipped, then the launcher again. */
    public static WalkNaviActivity launchReturning() throws Exception {
        AppStart.launch();
        // The tutorial is skipped on the first start before the second launch is returned.
        tutorialOfFirstStart().findViewById(R.id.tutorial_btn_skip).performClick();
        return AppStart.launch();
    }

    @Test
    public void firstStartShowsTutorialPagesUntilFinish() throws Exception {
        AppStart.launch();
        TutorialActivity tutorial = tutorialOfFirstStart();
        ViewPager pager = tutorial.findViewById(R.id.tutorial_view_pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(View.GONE, tutorial.findViewById(R.id.tutorial_btn_finish).getVisibility());
        // Pages 1 to 5 are reached one press at a time, so the pager ends on index 5, the last of
        // six.
        for (int i = 1; i < 6; i++) {
            tutorial.findViewById(R.id.tutorial_btn_next).performClick();
            AppStart.idle(100);
            assertEquals(i, pager.getCurrentItem());
        }
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_btn_finish).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_btn_login).getVisibility());
        assertEquals(View.GONE, tutorial.findViewById(R.id.tutorial_btn_next).getVisibility());
        tutorial.findViewById(R.id.tutorial_btn_finish).performClick();
        assertTrue(tutorial.isFinishing());
        assertFalse(AppPrefFile.isShowTutorial());
        // The stored int is 0, and the default of -1 makes a missing key fail rather than pass.
        assertEquals(0, tutorial.getSharedPreferences("walknavi", 0).getInt("PREF_KEY_SHOW_TUTORIAL", -1));
    }
}
