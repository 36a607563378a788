/*
 * Checks the external contents index: a start popup with one item, and a two-row list opened from
 * the My Page content banner. Tapping a row must start an ACTION_VIEW for that item's URL. rowsOf
 * polls each dialog until its rows are bound, and openedUrl reads the resulting start from the
 * application.
 */
package jp.co.draralor.walknavi.contents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.TutorialTest;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.vmap.R;

/** J33: the contents index from the server: the start popup with show_on_start items, the My Page list, a tap opens the page. */
@RunWith(RobolectricTestRunner.class)
public class ExtContentsTest {

    /**
     * Polls up to 100 times with 100 ms of idle time each, about 10 s, for the fragment with this
     * tag to show exactly count rows. The last row must have a click listener, which is taken as
     * the sign that binding is done.
     */
    private static RecyclerView rowsOf(WalkNaviActivity main, String tag, int count) {
        RecyclerView list = null;
        for (int i = 0; i < 100; i++) {
            DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
            // The list stays null while the fragment or its dialog does not exist yet, and the
            // loop simply idles again.
            list = f == null || f.getDialog() == null ? null : f.getDialog().findViewById(R.id.ext_contents_recycler_view);
            if (list != null && list.getChildCount() == count && list.getChildAt(count - 1).hasOnClickListeners()) break;
            AppStart.idle(100);
        }
        assertNotNull(tag, list);
        assertEquals(count, list.getChildCount());
        return list;
    }

    /**
     * Reads the activity started at application level, asserts it is a view intent and returns its
     * URL.
     */
    private static String openedUrl() {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void startPopupAndMyPageListOpenTheContent() throws Exception {
        WalkNaviActivity main = TutorialTest.launchReturning();
        // Clears the starts from launch, so openedUrl sees only the one caused by the tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The start popup must hold exactly one item, the only index entry marked show_on_start.
        RecyclerView popup = rowsOf(main, "ExtContentsPopup", 1);
        popup.getChildAt(0).performClick();
        assertEquals("https://navi.example/wnavi/faq_v3/faq.html", openedUrl());

        main.findViewById(R.id.base_menu_my_page).performClick();
        AppStart.idle(500);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MyPageDialog"))
                .getDialog().findViewById(R.id.content_banner).performClick();
        RecyclerView list = rowsOf(main, "ExtContentsDialog", 2);
        // The second row carries the description of the second index entry, and tapping it must
        // open that entry's URL.
        assertEquals("新しい機能のお知らせ", ((TextView) list.getChildAt(1).findViewById(R.id.contents_banner_description)).getText().toString());
        list.getChildAt(1).performClick();
        assertEquals("https://navi.example/wnavi/info_v3/term.html", openedUrl());
    }
}
