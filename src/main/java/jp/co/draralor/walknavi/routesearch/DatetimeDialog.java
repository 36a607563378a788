/*
 * Lets the user pick a route search date, time and type (departure, arrival, first departure, last
 * arrival) in an alert dialog. The chosen moment lives in mDatetime and is mirrored into separate
 * year, month, date, hour and minute fields. A picker change edits one field and carries into the
 * next larger field on wrap-around. It then writes back through updateDatetime and refreshes the
 * title and pickers. Buttons move the time by five minutes or reset it to now, and the set button
 * hands the Calendar and type to the Listener. setListener must be called before the dialog is
 * shown.
 */
package jp.co.draralor.walknavi.routesearch;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.DialogTitle;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;

import jp.co.draralor.walknavi.vmap.R;

public class DatetimeDialog extends DialogFragment {

    /**
     * The type values equal the tab positions in the order the tabs are added, since onTabSelected
     * stores tab.getPosition() directly.
     */
    private static final int DEPART_TIME = 0;
    private static final int ARRIVE_TIME = 1;
    private static final int FIRST_DEPARTURE = 2;
    private static final int LAST_ARRIVAL = 3;

    private static final int MIN_MONTH = 1;
    private static final int MAX_MONTH = 12;
    private static final int MIN_DATE = 1;
    /**
     * Threshold for spotting a wrap on the date picker: a jump from 1 to above 27, or from above
     * 27 to 1, is treated as crossing a month edge.
     */
    private static final int MAX_DATE = 27;
    private static final int MIN_HOUR = 0;
    private static final int MAX_HOUR = 23;
    private static final int MIN_MINUTE = 0;
    private static final int MAX_MINUTE = 59;

    public interface Listener {

        void onDatetimeSet(Calendar datetime, int type);
    }

    /**
     * Holds the very Calendar passed to setDatetime, so picker and five-minute button changes edit
     * the caller's object until the now button replaces it.
     */
    private Calendar mDatetime;
    private int mDatetimeType;
    private int mYear;
    /**
     * Zero-based like Calendar.MONTH; the month picker shows mMonth + 1.
     */
    private int mMonth;
    private int mDate;
    private int mHour;
    private int mMinute;
    private Listener mListener;
    private Dialog mDialog;

    private LinearLayout timeFrame;
    private NumberPicker monthPicker;
    private NumberPicker datePicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    /**
     * Touches no views, so it may be called before the dialog is created; a null argument means
     * the current time.
     */
    public void setDatetime(Calendar datetime) {
        if (datetime != null) {
            mDatetime = datetime;
        } else {
            mDatetime = Calendar.getInstance();
        }
        updateValues();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog re-created by the system has no listener, so it closes.
        if (mListener == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        View dialogLayout = View.inflate(requireActivity(), R.layout.dialog_datetime, null);

        TabLayout           tabs           = dialogLayout.findViewById(R.id.datetime_options_tabs);
        timeFrame = dialogLayout.findViewById(R.id.time_frame);
        monthPicker        = dialogLayout.findViewById(R.id.month_picker);
        datePicker         = dialogLayout.findViewById(R.id.date_picker);
        hourPicker         = dialogLayout.findViewById(R.id.hour_picker);
        minutePicker       = dialogLayout.findViewById(R.id.minute_picker);
        AppCompatButton oneTimeBefore = dialogLayout.findViewById(R.id.btn_five_minutes_before);
        AppCompatButton oneTimeAfter  = dialogLayout.findViewById(R.id.btn_five_minutes_after);
        AppCompatButton current       = dialogLayout.findViewById(R.id.btn_current_time);
        AppCompatButton cancel        = dialogLayout.findViewById(R.id.btn_cancel);

        // Reached when setDatetime was never called.
        if (mDatetime == null) {
            mDatetime = Calendar.getInstance();
            mDatetimeType = DEPART_TIME;
        }

        monthPicker.setMinValue(MIN_MONTH);
        monthPicker.setMaxValue(MAX_MONTH);
        datePicker.setMinValue(MIN_DATE);
        // The starting day range is the length of the current month, for example 30 in a 30-day
        // month; updatePickers recalculates it right after.
        datePicker.setMaxValue(mDatetime.getActualMaximum(Calendar.DATE));
        hourPicker.setMaxValue(MAX_HOUR);
        minutePicker.setMaxValue(MAX_MINUTE);

        // The fields must be filled from the Calendar before updatePickers copies them into the
        // pickers.
        updateValues();
        updatePickers();

        tabs.addTab(tabs.newTab().setText(jp.co.draralor.map.R.string.route_datetime_label_depart));
        tabs.addTab(tabs.newTab().setText(jp.co.draralor.map.R.string.route_datetime_label_arrive));
        tabs.addTab(tabs.newTab().setText(jp.co.draralor.map.R.string.route_datetime_label_first_departure));
        tabs.addTab(tabs.newTab().setText(jp.co.draralor.map.R.string.route_datetime_label_last_arrival));
        tabs.addOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // 選択されたタブの情報を更新
                        mDatetimeType = tab.getPosition();
                        updateDialogLayout();
                        updateTitle();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        // Do nothing
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        // Do nothing
                    }
                }
        );
        monthPicker.setOnValueChangedListener(
                new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // The picker shows months as 1 to 12. A wrap from 1 to 12 means scrolling
                        // back past January, so the year drops by one; a wrap from 12 to 1 moves
                        // it forward.
                        mMonth = newVal - 1;
                        if (oldVal == MIN_MONTH && newVal == MAX_MONTH) {
                            mYear -= 1;
                        } else if (oldVal == MAX_MONTH && newVal == MIN_MONTH) {
                            mYear += 1;
                        }

                        updateDatetime();
                        updateTitle();
                        updatePickers();
                    }
                }
        );
        datePicker.setOnValueChangedListener(
                new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // A wrap past the month edge moves the month one step, then a month of -1
                        // or 12 is folded into December of the previous year or January of the
                        // next. Example: going from 1 to 31 while the month is January gives month
                        // -1, so the result is December 31 of the previous year.
                        mDate = newVal;
                        // 同じ年月の日だけを選択するための繰り上げ・繰り下げ処理
                        if (oldVal == MIN_DATE && newVal > MAX_DATE) {
                            mMonth -= 1;
                        } else if (oldVal > MAX_DATE && newVal == MIN_DATE) {
                            mMonth += 1;
                        }
                        if (mMonth < 0) {
                            mMonth = 11;
                            mYear -= 1;
                        } else if (mMonth > 11) {
                            mMonth = 0;
                            mYear += 1;
                        }

                        updateDatetime();
                        updateTitle();
                        updatePickers();
                    }
                }
        );
        hourPicker.setOnValueChangedListener(
                new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        mHour = newVal;
                        if (oldVal == MIN_HOUR && newVal == MAX_HOUR) {
                            // The date may fall to 0 or past the month end here, and the lenient
                            // Calendar in updateDatetime normalises it. So a wrap from hour 0 to
                            // 23 on the 1st lands on the last day of the previous month.
                            mDate -= 1;
                        } else if (oldVal == MAX_HOUR && newVal == MIN_HOUR) {
                            mDate += 1;
                        }

                        updateDatetime();
                        updateTitle();
                        updatePickers();
                    }
                }
        );
        minutePicker.setOnValueChangedListener(
                new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        mMinute = newVal;
                        if (oldVal == MIN_MINUTE && newVal == MAX_MINUTE) {
                            // The hour may become -1 or 24 here; updateDatetime lets the Calendar
                            // roll it into the previous or next day.
                            mHour -= 1;
                        } else if (oldVal == MAX_MINUTE && newVal == MIN_MINUTE) {
                            mHour += 1;
                        }

                        updateDatetime();
                        updateTitle();
                        updatePickers();
                    }
                }
        );
        minutePicker.setFormatter(
                new NumberPicker.Formatter() {
                    @Override
                    public String format(int value) {
                        // Formats only the displayed minute labels; the stored value stays the
                        // plain number.
                        return getString(R.string.dialog_datetime_minute_format, value);
                    }
                }
        );
        oneTimeBefore.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calendar.add carries across hour, day, month and year, and updateValues
                        // then copies the result into the fields.
                        mDatetime.add(Calendar.MINUTE, -5);
                        updateValues();
                        updateTitle();
                        updatePickers();
                    }
                }
        );
        oneTimeAfter.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDatetime.add(Calendar.MINUTE, 5);
                        updateValues();
                        updateTitle();
                        updatePickers();
                    }
                }
        );
        current.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Replaces the Calendar instead of editing it, so from here on the
                        // caller's original object is no longer changed.
                        mDatetime = Calendar.getInstance();
                        updateValues();
                        updateTitle();
                        updatePickers();
                    }
                }
        );
        cancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                }
        );
        ImageView setTime = dialogLayout.findViewById(R.id.btn_set_datetime);
        setTime.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hands over the live Calendar used by the dialog, together with the type
                        // from the selected tab.
                        mListener.onDatetimeSet(mDatetime, mDatetimeType);
                        mDialog.dismiss();
                    }
                }
        );

        // The title is set before show, and the title view is looked up afterwards, once the
        // dialog's views are built. updateTitle relies on mDialog being assigned here.
        mDialog = new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setTitle(createDatetimeString())
                .setView(dialogLayout)
                .show();
        // タイトルを中央寄せ
        DialogTitle titleView = mDialog.findViewById(jp.co.draralor.jid.R.id.alertTitle);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);

        return mDialog;
    }

    private void updateValues() {
        mYear = mDatetime.get(Calendar.YEAR);
        mMonth = mDatetime.get(Calendar.MONTH);
        mDate = mDatetime.get(Calendar.DATE);
        mHour = mDatetime.get(Calendar.HOUR_OF_DAY);
        mMinute = mDatetime.get(Calendar.MINUTE);
    }

    private void updateDatetime() {
        // Calendar.set with these five values leaves the seconds untouched. Lenient rollover turns
        // any out-of-range field left by the wrap logic into a real date.
        mDatetime.set(mYear, mMonth, mDate, mHour, mMinute);
        // Re-reads the fields so carried or rolled values match the Calendar.
        updateValues();
    }

    /**
     * First departure and last arrival search by day only, so the time pickers are hidden; a type
     * outside these four leaves the frame as it is.
     */
    private void updateDialogLayout() {
        switch (mDatetimeType) {
            case DEPART_TIME:
            case ARRIVE_TIME:
                // 出発・到着は日時選択
                timeFrame.setVisibility(View.VISIBLE);
                break;
            case FIRST_DEPARTURE:
            case LAST_ARRIVAL:
                // 始発・終電は日選択
                timeFrame.setVisibility(View.GONE);
                break;
        }
    }

    private void updateTitle() {
        mDialog.setTitle(createDatetimeString());
    }

    private void updatePickers() {
        // Setting picker values from code does not fire their change listeners, so this refresh
        // does not loop back into them.
        monthPicker.setValue(mMonth + 1);
        datePicker.setValue(mDate);

        // 選択された年月の最大日数を最大値として設定
        Calendar maxDate = ((Calendar) mDatetime.clone());

        // 月初めは前月の日数を使う
        int monthBefore = mDate < 3 ? mMonth - 1 : mMonth;

        // On the 1st or 2nd, the range comes from the previous month, so scrolling down from 1
        // wraps to that month's last day. For March 1 in a non-leap year the max is 28, and the
        // date listener turns the jump from 1 to 28 into February 28. A month of -1 rolls back to
        // December on the lenient clone.
        maxDate.set(Calendar.MONTH, monthBefore);
        datePicker.setMaxValue(maxDate.getActualMaximum(Calendar.DATE));

        hourPicker.setValue(mHour);
        minutePicker.setValue(mMinute);
    }

    /**
     * Picks a date-and-time or a date-only resource by type and passes the Calendar and the type
     * label as its format arguments; unknown types use the date-only resource.
     */
    private String createDatetimeString() {
        int resId;
        switch (mDatetimeType) {
            case DEPART_TIME:
            case ARRIVE_TIME:
                resId = jp.co.draralor.map.R.string.route_datetime;
                break;
            case FIRST_DEPARTURE:
            case LAST_ARRIVAL:
                resId = jp.co.draralor.map.R.string.route_date;
                break;
            default:
                resId = jp.co.draralor.map.R.string.route_date;
                break;
        }
        return getString(resId, mDatetime, typeToString(mDatetimeType));
    }

    /**
     * Unknown types fall back to the departure label.
     */
    private String typeToString(int type) {
        switch (type) {
            case DEPART_TIME:
                return getString(jp.co.draralor.map.R.string.route_datetime_label_depart);
            case ARRIVE_TIME:
                return getString(jp.co.draralor.map.R.string.route_datetime_label_arrive);
            case FIRST_DEPARTURE:
                return getString(jp.co.draralor.map.R.string.route_datetime_label_first_departure);
            case LAST_ARRIVAL:
                return getString(jp.co.draralor.map.R.string.route_datetime_label_last_arrival);
            default:
                return getString(jp.co.draralor.map.R.string.route_datetime_label_depart);
        }
    }
}
