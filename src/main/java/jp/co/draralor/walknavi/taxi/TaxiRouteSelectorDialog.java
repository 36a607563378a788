/*
 * Lets the user pick a departure and an arrival from a list of point names and reports the choice
 * back through RouteChangedListener. The caller supplies the names with setPoints, the current
 * pair with setPositions and the listener before the dialog is shown, and onCreateDialog fills
 * both text views from those indices. Each text view opens a single-choice list that leaves out
 * whatever the other side currently shows, and a pick stores that name's index in the point list.
 * Pressing OK passes both indices back doubled, undoing the halving done in setPositions. The
 * names and indices survive re-creation through the saved state bundle.
 */
package jp.co.draralor.walknavi.taxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import jp.co.draralor.walknavi.vmap.R;

public class TaxiRouteSelectorDialog extends DialogFragment {

	private static final int NO_ITEM_SELECTED = -1;
	private static final String STATE_POINTS = "taxi_route_selector_points";
	private static final String STATE_START = "taxi_route_selector_start";
	private static final String STATE_END = "taxi_route_selector_end";
	private AlertDialog mDialog;
	private RouteChangedListener mListener;
	/**
	 * Point names shown in both pickers; mStartingPosition and mEndingPosition are indices into
	 * this list.
	 */
	private ArrayList<String> mPoints;
	private TextView mDepartText;
	private TextView mArriveText;
	private int mStartingPosition;
	private int mEndingPosition;

	public void setPoints(ArrayList<String> points) {
		mPoints = points;
	}

	public void setPositions(int startPosition, int endPosition) {
		// Incoming positions are halved to index mPoints and the OK button doubles them again, so
		// 6 and 10 become 3 and 5 here and come back as 6 and 10, while an odd input such as 7
		// comes back as 6.
		mStartingPosition = startPosition / 2;
		mEndingPosition = endPosition / 2;
	}

	public void setOnRouteChangeListener(RouteChangedListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Restores from the bundle only when nothing was set through setPoints, as when the system
		// re-creates the fragment; values set before showing take precedence over saved ones.
		if (savedInstanceState != null && mPoints == null) {
			mPoints = savedInstanceState.getStringArrayList(STATE_POINTS);
			mStartingPosition = savedInstanceState.getInt(STATE_START);
			mEndingPosition = savedInstanceState.getInt(STATE_END);
		}

		mDialog = new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
				.create();
		mDialog.setTitle(R.string.taxi_selector_title);
		// When the panel is found, View.inflate attaches the layout to it and returns the panel,
		// so the lookups below search inside it either way.
		ViewGroup viewGroup = mDialog.findViewById(jp.co.draralor.jid.R.id.contentPanel);
		View taxiRouteSelector = View.inflate(requireActivity(),
				R.layout.taxi_route_selector_dialog, viewGroup);
		View departButton = taxiRouteSelector.findViewById(R.id.taxi_selector_depart_button);
		View arriveButton = taxiRouteSelector.findViewById(R.id.taxi_selector_arrive_button);
		mDepartText = taxiRouteSelector.findViewById(R.id.taxi_selector_depart_text);
		mArriveText = taxiRouteSelector.findViewById(R.id.taxi_selector_arrive_text);

		departButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Candidates leave out every entry equal to the current arrival text, so departure
				// and arrival can't be set to the same name.
				final ArrayList<String> validEntries = new ArrayList<>();
				for (String s : mPoints) {
					if (!s.equals(mArriveText.getText().toString())) {
						validEntries.add(s);
					}
				}
				String[] ents = validEntries.toArray(new String[validEntries.size()]);
				// Index within the filtered list, or -1 when the current departure isn't in it, in
				// which case no entry starts checked.
				int checked = validEntries.indexOf(mDepartText.getText().toString());

				new AlertDialog.Builder(requireActivity(),
						jp.co.draralor.suggest.R.style.ThemeAppCompatAlertDialogCyan)
						.setTitle(R.string.taxi_selector_depart_text)
						.setSingleChoiceItems(ents, checked, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The pick is mapped back to mPoints with indexOf, which returns
								// the first match, so with duplicate names the earliest copy is
								// stored.
								mStartingPosition = mPoints.indexOf(validEntries.get(which));
								dialog.dismiss();
								mDepartText.setText(validEntries.get(which));
							}
						}).show();
			}
		});

		arriveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the departure picker: the current departure text is excluded and the
				// pick sets mEndingPosition.
				final ArrayList<String> validEntries = new ArrayList<>();
				for (String s : mPoints) {
					if (!s.equals(mDepartText.getText().toString())) {
						validEntries.add(s);
					}
				}
				String[] ents = validEntries.toArray(new String[validEntries.size()]);
				int checked = validEntries.indexOf(mArriveText.getText().toString());

				new AlertDialog.Builder(requireActivity(),
						jp.co.draralor.suggest.R.style.ThemeAppCompatAlertDialogCyan)
						.setTitle(R.string.taxi_selector_arrive_text)
						.setSingleChoiceItems(ents, checked, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mEndingPosition = mPoints.indexOf(validEntries.get(which));
								dialog.dismiss();
								mArriveText.setText(validEntries.get(which));
							}
						}).show();
			}
		});

		// Both indices must be valid for mPoints here, so setPoints and setPositions, or a
		// restored state, are needed before the dialog is created.
		mDepartText.setText(mPoints.get(mStartingPosition));
		mArriveText.setText(mPoints.get(mEndingPosition));
		mDialog.setView(taxiRouteSelector);
		mDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(jp.co.draralor.map.R.string.cmn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							// Doubles back to the caller's numbering; with no listener set, the
							// choice is dropped.
							mListener.onRouteChanged(mStartingPosition * 2, mEndingPosition * 2);
						}
					}
				});
		// The empty handler only adds the button; pressing it closes the dialog without reporting
		// anything.
		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(jp.co.draralor.map.R.string.cmn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		return mDialog;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the names and the two indices are saved; these are exactly what the restore branch
		// in onCreateDialog reads back.
		outState.putStringArrayList(STATE_POINTS, mPoints);
		outState.putInt(STATE_START, mStartingPosition);
		outState.putInt(STATE_END, mEndingPosition);
	}

	public interface RouteChangedListener {

		void onRouteChanged(int startPosition, int endPosition);

	}

}
