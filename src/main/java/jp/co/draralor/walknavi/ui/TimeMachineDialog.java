/*
 * A dialog fragment that lists Timeshot entries by their timestamp text and hands the tapped entry
 * to a listener. The data and listener are set on the fragment before it is shown. onCreateDialog
 * then builds a RecyclerView with the adapter inside an AlertDialog and keeps that dialog in
 * mDialog. The adapter's click handler uses mDialog to close the dialog before calling the
 * listener.
 */
package jp.co.draralor.walknavi.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draralor.libs.time.Timeshot;
import jp.co.draralor.walknavi.vmap.R;

public class TimeMachineDialog extends DialogFragment {
    private TimeshotSelectedListener mListener;
    private ArrayList<Timeshot> mTimeshotData;
    /**
     * Kept so the adapter's click handler can dismiss the dialog it belongs to.
     */
    private AlertDialog mDialog;

    public void setTimeshotData(ArrayList<Timeshot> docs) {
        // Stored by reference; the adapter reads this same list when the dialog is created.
        mTimeshotData = docs;
    }

    public void setVersionClickedListener(TimeshotSelectedListener l) {
        mListener = l;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(requireActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // A null list is replaced with an empty one, so the dialog opens with no rows rather than
        // failing in getItemCount.
        recyclerView.setAdapter(new TimeshotAdapter(mTimeshotData != null ? mTimeshotData : new ArrayList<Timeshot>()));

        mDialog = new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setTitle(R.string.action_time_machine)
                .setView(recyclerView)
                .create();

        return mDialog;
    }

    private class TimeshotAdapter extends RecyclerView.Adapter<TimeshotAdapter.TimeshotViewHolder> {
        private ArrayList<Timeshot> mData;

        TimeshotAdapter(ArrayList<Timeshot> data) {
            mData = data;
        }

        @NonNull
        @Override
        public TimeshotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.d_timeshot_item, parent, false);
            return new TimeshotViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull TimeshotViewHolder holder, int position) {
            Timeshot timestamp = mData.get(position);
            holder.titleTextView.setText(timestamp.getTimestamp());

            // The bound Timeshot is stored as the row's tag, and the click handler reads it back
            // from the tapped view, so a recycled row always reports its current item.
            holder.itemView.setTag(timestamp);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed first, then the listener receives the selected
                    // Timeshot.
                    mDialog.dismiss();
                    Timeshot timeshot = (Timeshot) v.getTag();
                    mListener.onTimeshotSelected(timeshot);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        class TimeshotViewHolder extends RecyclerView.ViewHolder {
            TextView titleTextView;

            TimeshotViewHolder(@NonNull View itemView) {
                super(itemView);
                titleTextView = itemView.findViewById(R.id.timeshot_item_title);
            }
        }
    }

    public interface TimeshotSelectedListener {
        void onTimeshotSelected(Timeshot timeshot);
    }
}
