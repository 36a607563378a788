/*
 * Runs a six-page image tutorial in a ViewPager whose background color blends between per-page
 * colors as the user swipes. Each page is a fragment that only shows one drawable, created on
 * demand by the adapter from the PAGES array. Page changes update the dot indicators and swap
 * skip/next for login/finish on the last page. Leaving through skip, finish, next on the last page
 * or back on the first page goes through closeTutorial, which clears the stored show-tutorial
 * setting. The login button instead closes the activity and opens the login screen.
 */
package jp.co.draralor.walknavi;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.co.draralor.jid.ui.LoginActivity;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

public class TutorialActivity extends AppCompatActivity {

    /**
     * Index of the last page, 5 for six drawables; static PAGES is set when the class loads,
     * before this instance field is computed.
     */
    private final int PAGE_LIMIT = PAGES.length - 1;
    /**
     * Drawable ids in display order; the indicator and color arrays in onCreate must keep the same
     * length and order.
     */
    private static int[] PAGES = { R.drawable.page_1, R.drawable.page_2, R.drawable.page_3, R.drawable.page_4, R.drawable.page_5, R.drawable.page_6 };

    /**
     * Index of the selected page, kept in step by onPageSelected and read by the next button.
     */
    private int mPage = 0;
    private ViewPager mViewPager;
    private AppCompatButton skipButton, loginButton, finishButton;
    private AppCompatImageButton nextButton;
    private ImageView[] indicators;
    private PagerAdapter mPagerAdapter;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // Lets the content lay out behind the status bar, and on M and later tints that bar with a
        // semi-transparent color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(getResources().getColor(jp.co.draralor.suggest.R.color.semi_transparent, null));
            }
        }

        setContentView(R.layout.tutorial_activity);

        mViewPager = findViewById(R.id.tutorial_view_pager);
        skipButton = findViewById(R.id.tutorial_btn_skip);
        loginButton = findViewById(R.id.tutorial_btn_login);
        nextButton = findViewById(R.id.tutorial_btn_next);
        finishButton = findViewById(R.id.tutorial_btn_finish);

        indicators = new ImageView[] {
                findViewById(R.id.tutorial_indicator_1),
                findViewById(R.id.tutorial_indicator_2),
                findViewById(R.id.tutorial_indicator_3),
                findViewById(R.id.tutorial_indicator_4),
                findViewById(R.id.tutorial_indicator_5),
                findViewById(R.id.tutorial_indicator_6)
        };

        mPagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());

        // Keeps up to three pages on each side of the current one alive, so nearby pages are not
        // rebuilt while swiping.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mPagerAdapter);

        final int[] colorList = {
                ContextCompat.getColor(this, jp.co.draralor.suggest.R.color.tutorial_page_1),
                ContextCompat.getColor(this, jp.co.draralor.suggest.R.color.tutorial_page_2),
                ContextCompat.getColor(this, jp.co.draralor.suggest.R.color.tutorial_page_3),
                ContextCompat.getColor(this, jp.co.draralor.suggest.R.color.tutorial_page_4),
                ContextCompat.getColor(this, jp.co.draralor.suggest.R.color.tutorial_page_5),
                ContextCompat.getColor(this, jp.co.draralor.suggest.R.color.tutorial_page_6)
        };

        final ArgbEvaluator evaluator = new ArgbEvaluator();

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Blends the current page's color toward the next one by the swipe fraction. For
                // example, position 2 with offset 0.5 gives the color halfway between the third
                // and fourth page colors. On the last page both ends are the same color, which
                // also keeps the index from reaching colorList[6].
                int colorUpdate = (Integer) evaluator.evaluate(positionOffset, colorList[position], colorList[position == PAGE_LIMIT ? position : position + 1]);
                mViewPager.setBackgroundColor(colorUpdate);
            }

            @Override
            public void onPageSelected(int position) {
                mPage = position;
                updateIndicators(position);

                // On the last page, skip and next are hidden and login and finish are shown; every
                // other page shows the reverse.
                final boolean lastPage = (position == PAGE_LIMIT);
                skipButton.setVisibility(lastPage ? View.GONE : View.VISIBLE);
                loginButton.setVisibility(lastPage ? View.VISIBLE : View.GONE);
                nextButton.setVisibility(lastPage ? View.GONE : View.VISIBLE);
                finishButton.setVisibility(lastPage ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeTutorial();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike closeTutorial, this path does not change the show-tutorial setting.
                finish();
                LoginActivity.startActivity(mContext);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances one page with animation; if the current page is already the last, it
                // ends the tutorial instead.
                if (mPage != PAGE_LIMIT) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                } else {
                    closeTutorial();
                }
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeTutorial();
            }
        });

    }

    /**
     * インジケータの選択状態を更新する
     *
     * @param selected 選択するページ
     */
    void updateIndicators(int selected) {
        // Marks exactly one dot as selected; a value outside 0 to 5 leaves every dot unselected.
        for (int i = 0; i < indicators.length; i++) {
            indicators[i].setBackgroundResource(i == selected ? R.drawable.indicator_selected : R.drawable.indicator_unselected);
        }
    }

    @Override
    public void onBackPressed() {
        // On the first page, back ends the tutorial through closeTutorial, so the show-tutorial
        // setting is cleared as it is with skip.
        if (mViewPager.getCurrentItem() == 0) {
            closeTutorial();
        } else {
            // Otherwise, select the previous step.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        }
    }

    /**
     *  チュートリアル画面を閉じる
     */
    private void closeTutorial() {
        // Writes and saves the setting only when it is still on, so repeat closes cause no extra
        // save.
        if (AppPrefFile.isShowTutorial()) {
            AppPrefFile.setShowTutorial(0);
            AppPrefFile.saveSettings();
        }
        finish();
    }

    /**
     * The state adapter may destroy fragments that are out of range and rebuild them later through
     * getItem.
     */
    private class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment carrying the drawable id for that position.
            return TutorialFragment.create(PAGES[position]);
        }

        @Override
        public int getCount() {
            return PAGES.length;
        }
    }

    /**
     * Public and static so the framework can recreate it with its no-argument constructor, getting
     * its state back from the arguments.
     */
    public static class TutorialFragment extends Fragment {

        int mPage;

        static TutorialFragment create(int page) {
            TutorialFragment fragment = new TutorialFragment();

            // Supply the page image resource as an argument.
            Bundle args = new Bundle();
            // Stores the drawable resource id, not a page index, under the key read back in
            // onCreate.
            args.putInt("page", page);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Get the page image resource, falling back to the first page
            mPage = getArguments() != null ? getArguments().getInt("page") : R.drawable.page_1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the page layout and show the page image.
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.tutorial_page, container, false);

            ImageView imageView = rootView.findViewById(R.id.tutorial_page_image);
            // mPage holds a drawable resource id, so it is passed straight to setImageResource.
            imageView.setImageResource(mPage);

            return rootView;
        }
    }
}
