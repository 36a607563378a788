/*
 * Feeds one of three timetable item lists into a RecyclerView, chosen by an operation code: 1
 * weekday, 2 Saturday, 3 holiday, any other value weekday. Item count, binding and search all go
 * through getItemsForOperation, so changing the code with setOperation switches every row at once
 * after the caller notifies the adapter. getPositionOfItem both finds the first row whose time
 * starts with a target string and stores that target, which binding then uses to highlight every
 * matching row. Row clicks hand the bound Item to an optional listener.
 */
package jp.co.draralor.walknavi.timetable;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.draralor.libs.norikae.Timetable;
import jp.co.draralor.libs.norikae.Timetable.Item;
import jp.co.draralor.walknavi.vmap.R;

public class TimetableAdapter extends RecyclerView.Adapter<TimetableAdapter.TimetableViewHolder> {

	private Timetable mData;
	/**
	 * Operation code read by getItemsForOperation; starts on weekday.
	 */
	private int operationSetting = 1;
	private OnItemClickedListener mListener;
	/**
	 * Prefix set only by getPositionOfItem; binding calls startsWith on it, which throws on null,
	 * so it must be set before any row is bound.
	 */
	private String mTargetTime;
	private Context mContext;

	TimetableAdapter(Timetable data) { mData = data; }

	public void setOnItemClickedListener(OnItemClickedListener listener) {
		mListener = listener;
	}

	/**
	 * Returns the first index whose time starts with target, or -1 when none does; e.g. target
	 * "8:1" matches "8:15" but not "18:10", since only the start is compared.
	 */
	int getPositionOfItem(String target) {
		mTargetTime = target;
		ArrayList<Item> items = getItemsForOperation(operationSetting);
		for(int i = 0; i < getItemCount(); i++) {
			if(items.get(i).time.startsWith(mTargetTime)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public TimetableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Context is kept for the resource and theme lookups in onBindViewHolder.
		mContext = parent.getContext();
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timetable_item, parent, false);
		return new TimetableViewHolder(view);
	}

	@Override
	public void onBindViewHolder(TimetableViewHolder holder, int position) {
		Item timetableItem = getItemsForOperation(operationSetting).get(position);
		holder.timetableTimeTextView.setText(timetableItem.time);
		// A train number of -1 shows the line alone; otherwise the number follows with 号, e.g.
		// line "Rapid" and 5 give "Rapid 5号".
		if(timetableItem.trainNumber == -1) {
			holder.timetableTypeTextView.setText(timetableItem.line);
		} else {
			String train = String.format(Locale.ROOT, "%s %d号", timetableItem.line, timetableItem.trainNumber);
			holder.timetableTypeTextView.setText(train);
		}
		holder.timetableDestinationTextView.setText(timetableItem.destination);
		int GRAY = Color.parseColor("#808080");
		int color = Color.BLACK;
		// The item's color is hex without a leading '#'; an empty or unparseable value leaves the
		// type text black.
		if(!timetableItem.color.equals(""))
		{
			try {
				color = Color.parseColor("#"+timetableItem.color);
			}catch(Exception e){
				color = Color.BLACK;
			}
		}

		if(timetableItem.destinationValid) {
			holder.timetableTimeTextView.setTextColor(Color.BLACK);
			holder.timetableTypeTextView.setTextColor(color);
			holder.timetableDestinationTextView.setTextColor(Color.BLACK);
		} else {
			holder.timetableTimeTextView.setTextColor(GRAY);
			holder.timetableTypeTextView.setTextColor(GRAY);
			holder.timetableDestinationTextView.setTextColor(GRAY);
		}
		// Non-matching rows are reset to the theme's selectable background, since a recycled
		// holder may still carry the highlight.
		if(timetableItem.time.startsWith(mTargetTime)) {
			holder.timetableTargetBackground.setBackgroundColor(mContext.getResources()
					.getColor(jp.co.draralor.suggest.R.color.light_gray));
		} else {
			TypedValue selectableItemBackground = new TypedValue();
			mContext.getTheme().resolveAttribute(jp.co.draralor.jid.R.attr.selectableItemBackground,
					selectableItemBackground, true);
			holder.timetableTargetBackground.setBackgroundResource(selectableItemBackground.resourceId);
		}
		// The tag carries the bound item so the click handler reads it from the view that was
		// clicked.
		holder.itemView.setTag(timetableItem);
		// A listener set after a row was bound reaches that row only when it is bound again.
		if(mListener != null) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Item item = (Item) view.getTag();
					mListener.onItemClicked(item);
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		// Recomputed on every call, so it follows setOperation immediately.
		return getItemsForOperation(operationSetting).size();
	}

	/**
	 * Does not notify the adapter; the caller must call notifyDataSetChanged, as the dialog's
	 * radio group does.
	 */
	void setOperation(int operation) {
		operationSetting = operation;
	}

	private ArrayList<Item> getItemsForOperation(int operationSetting) {
		switch(operationSetting) {
			case 1:
				return mData.getWeekdayItems();
			case 2:
				return mData.getSaturdayItems();
			case 3:
				return mData.getHolidayItems();
			default:
				return mData.getWeekdayItems();
		}
	}

	class TimetableViewHolder extends RecyclerView.ViewHolder {
		private TextView timetableTimeTextView;
		private TextView timetableLineTextView;
		private TextView timetableTypeTextView;
		private TextView timetableDestinationTextView;
		private View timetableTargetBackground;
		TimetableViewHolder(View v) {
			super(v);
			timetableTargetBackground = v.findViewById(R.id.timetable_target_background);
			timetableTimeTextView = v.findViewById(R.id.timetable_time);
			timetableLineTextView = v.findViewById(R.id.timetable_line_text);
			timetableTypeTextView = v.findViewById(R.id.timetable_type_text);
			timetableDestinationTextView = v.findViewById(R.id.timetable_destination_text);
		}
	}

	public interface OnItemClickedListener {
		void onItemClicked(Item item);
	}
}
