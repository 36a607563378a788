/*
 * Shows a fullscreen timetable for one leg of a route, titled with its departure and arrival
 * points and the departing line. setRouteBlock and setTimetable must both be called before the
 * dialog is shown; setRouteBlock derives the endpoints and the target time from the route block
 * chain. onCreateDialog builds a custom title with a back button, weekday, Saturday and holiday
 * radio buttons that switch the adapter's list, and optional theme styling, then a list scrolled
 * to just above the first row matching the departure time. Without a timetable, as after the
 * system re-creates the fragment, the dialog dismisses itself at once.
 */
package jp.co.draralor.walknavi.timetable;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.libs.norikae.RouteBlock;
import jp.co.draralor.libs.norikae.Timetable;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.theme.Theme;
import jp.co.draralor.walknavi.theme.ThemeManager;
import jp.co.draralor.walknavi.vmap.R;

public class TimetableDialog extends DialogFragment{

	private AlertDialog mDialog;
	private String mDepartLine;
	private String mArriveLine;
	private String mTargetTime;
	private PointInfo mFromPoint;
	private PointInfo mToPoint;
	private Timetable mTimetable;
	private TimetableAdapter mAdapter;

	public void setRouteBlock(RouteBlock rb) {
		mFromPoint = rb.getPointInfo();
		mDepartLine = rb.getLineName();
		// Steps two blocks at a time from rb, continuing while the reached block is non-stop
		// direct, so each step needs both following blocks to exist. The first block that isn't
		// gives the arrival: its previous point info or else its own point info, and its previous
		// line name or else the line of the block before it.
		RouteBlock nextBlock = rb.getNextBlock().getNextBlock();
		while(nextBlock.isNonStopDirect()) {
			nextBlock = nextBlock.getNextBlock().getNextBlock();
		}
		mToPoint = nextBlock.getPreviousPointInfo() != null ? nextBlock.getPreviousPointInfo() : nextBlock.getPointInfo();
		mArriveLine = nextBlock.getPreviousLineName() != null ? nextBlock.getPreviousLineName() : nextBlock.getPreviousBlock().getLineName();
		// The leg's departure time is the prefix later used to find and highlight matching rows.
		mTargetTime = rb.getDepartTime();
	}

	public void setTimetable(Timetable timetable) {
		mTimetable = timetable;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDialog = new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatFullscreen).create();
		// A dialog re-created by the system has no timetable, so it closes.
		if (mTimetable == null) {
			dismissAllowingStateLoss();
			return mDialog;
		}

		// The title layout is inflated into the dialog's top panel and is also passed to
		// setCustomTitle below.
		ViewGroup viewGroup = mDialog.findViewById(jp.co.draralor.jid.R.id.topPanel);
		final View title = LayoutInflater.from(requireActivity()).inflate(R.layout.timetable_dialog_title, viewGroup);

		ImageButton buttonBack = title.findViewById(R.id.timetable_back);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mDialog.dismiss();
			}
		});

		TextView subtitle = title.findViewById(R.id.timetable_subtitle_text);
		subtitle.setText(mDepartLine);

		TextView titleText = title.findViewById(R.id.timetable_title_text);
		titleText.setText(getString(R.string.route_summary, mFromPoint.getName(), mToPoint.getName()));

		RadioGroup radioGroup = title.findViewById(R.id.operation_radio_group);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				// Maps each radio button to the adapter's operation code; an unknown id keeps the
				// current code, though the list is still refreshed.
				if (i == R.id.operation_weekday_button) {
					mAdapter.setOperation(1);
				} else if (i == R.id.operation_saturday_button) {
					mAdapter.setOperation(2);
				} else if (i == R.id.operation_holiday_button) {
					mAdapter.setOperation(3);
				}
				mAdapter.notifyDataSetChanged();
			}
		});

		Theme theme = ThemeManager.getTheme(AppPrefFile.getAppTheme());
		// Theme ids above 0 replace the layout's header, name bar, back icon and radio button
		// styling with the theme's resources; other ids keep the layout defaults.
		if(theme.getId() > 0) {
			View timetableHeader = title.findViewById(R.id.timetable_header);
			View timetableHeaderSeparator = title.findViewById(R.id.timetable_header_separator);
			TextView timetableHeaderTitle = title.findViewById(R.id.timetable_header_title);
			timetableHeader.setBackgroundResource(theme.get("COLOR_PRIMARY"));
			timetableHeaderSeparator.setBackgroundResource(theme.get("COLOR_SECONDARY_ACCENT"));
			timetableHeaderTitle.setTextColor(ContextCompat.getColor(requireActivity(),
					theme.get("COLOR_ACCENT")));

			buttonBack.setImageResource(theme.get("ICON_BACK"));

			View timetableName = title.findViewById(R.id.timetable_name);
			timetableName.setBackgroundResource(theme.get("COLOR_PRIMARY"));
			subtitle.setTextColor(ContextCompat.getColor(requireActivity(),
					theme.get("COLOR_ACCENT")));
			titleText.setTextColor(ContextCompat.getColor(requireActivity(),
					theme.get("COLOR_ACCENT")));

			RadioButton leftRadio = title.findViewById(R.id.operation_weekday_button);
			RadioButton middleRadio = title.findViewById(R.id.operation_saturday_button);
			RadioButton rightRadio = title.findViewById(R.id.operation_holiday_button);

			// Themed radio buttons get the same small padding on all four sides.
			int radioButtonSideSize = requireActivity().getResources().getDimensionPixelSize(R.dimen.small_padding);

			leftRadio.setBackgroundResource(theme.get("BACKGROUND_LEFT_RADIO"));
			leftRadio.setTextColor(ContextCompat.getColorStateList(requireActivity(),
					theme.get("COLOR_RADIO_BUTTON_TEXT")));
			leftRadio.setPadding(radioButtonSideSize,radioButtonSideSize, radioButtonSideSize, radioButtonSideSize);

			middleRadio.setBackgroundResource(theme.get("BACKGROUND_MIDDLE_RADIO"));
			middleRadio.setTextColor(ContextCompat.getColorStateList(requireActivity(),
					theme.get("COLOR_RADIO_BUTTON_TEXT")));
			middleRadio.setPadding(radioButtonSideSize,radioButtonSideSize, radioButtonSideSize, radioButtonSideSize);

			rightRadio.setBackgroundResource(theme.get("BACKGROUND_RIGHT_RADIO"));
			rightRadio.setTextColor(ContextCompat.getColorStateList(requireActivity(),
					theme.get("COLOR_RADIO_BUTTON_TEXT")));
			rightRadio.setPadding(radioButtonSideSize,radioButtonSideSize, radioButtonSideSize, radioButtonSideSize);
		}


		ViewGroup contentPanel = mDialog.findViewById(jp.co.draralor.jid.R.id.contentPanel);
		View timetable = requireActivity().getLayoutInflater().inflate(R.layout.timetable_dialog_content, contentPanel);
		RecyclerView timetableRecyclerView = timetable.findViewById(R.id.timetable_recycler_view);
		mAdapter = new TimetableAdapter(mTimetable);
		// Must run before setAdapter, because it stores the target time the adapter needs when
		// binding rows; it also returns the row to scroll to.
		int position = mAdapter.getPositionOfItem(mTargetTime);
		timetableRecyclerView.setAdapter(mAdapter);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(requireActivity());
		// Scrolls three rows above the match when possible, e.g. 10 gives 7; a match in rows 0 to
		// 2 scrolls to the match itself, so 2 stays 2, and no match (-1) leaves the list at the
		// top.
		if (position >= 0) {
			//上に少し余裕を見て、現在時刻表示位置を決める
			mLayoutManager.scrollToPosition(position - 3 >= 0 ? position - 3 : position);
		}
		// The scroll requested before the manager is attached is applied when the list is first
		// laid out.
		timetableRecyclerView.setLayoutManager(mLayoutManager);
		DividerItemDecoration decoration = new DividerItemDecoration(requireActivity(), mLayoutManager.getOrientation());
		timetableRecyclerView.addItemDecoration(decoration);

		mDialog.setCustomTitle(title);
		mDialog.setView(timetable);

		return mDialog;
	}
}
