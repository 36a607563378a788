/*
 * Shows details of one train in a full-screen dialog. Before showing, callers set the two stations
 * with setDepartArrive and the train's identifier with setTrainIdentifier. onCreateDialog starts
 * one background request using the current time. When it succeeds, the comma-separated text lines
 * are turned into a readable list of stops, followed by the raw response text.
 */
package jp.co.draralor.walknavi.timetable;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.walknavi.routesearch.Search;
import jp.co.draralor.walknavi.vmap.R;

public class TrainTimetableDialog extends DialogFragment {
    private AlertDialog mDialog;
    private PointInfo mFromPoint;
    private PointInfo mToPoint;
    private String mTrainIdentifier;
    private GetTrainInformationTask mGetTrainInformationTask;
    private TextView trainResultTextView;

    public void setDepartArrive(PointInfo fromPoint, PointInfo toPoint) {
        mFromPoint = fromPoint;
        mToPoint = toPoint;
    }

    public void setTrainIdentifier(String trainIdentifier) {
        mTrainIdentifier = trainIdentifier;
    }

    private class GetTrainInformationTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            // The current time is taken when the task runs, not when the dialog was created.
            return Search.getTrainInformation(Calendar.getInstance(), mFromPoint, mToPoint, mTrainIdentifier);
        }

        @Override
        protected void onPostExecute(Integer result) {
            mGetTrainInformationTask = null;
            // On a non-zero status the text view is left as inflated, with no message.
            if (result == 0) {
                final String trainInformation = Search.getTrainInformationTextResult();
                // Expects at least three lines. Line index 2 supplies the heading, and every line
                // from index 3 on is one stop row with at least six comma-separated fields.
                final String[] lineInformation = trainInformation.split("\n");

                StringBuilder text = new StringBuilder();
                text.append(lineInformation[2].split(",")[1]).append("\n\n");
                for (int i = 3; i < lineInformation.length; i++) {
                    String[] lineDetailInformation = lineInformation[i].split(",");
                    // Rows whose third field is "-2" are left out of the list.
                    if (!lineDetailInformation[2].equals("-2")) {
                        // Each kept row becomes "field5<tab>field0", then field1 in full-width
                        // brackets unless it is exactly "番線". For example, the row
                        // "A,2番線,0,x,y,9:00" gives "9:00\tA（2番線）".
                        text.append(lineDetailInformation[5])
                                .append("\t").append(lineDetailInformation[0]);
                        if (!lineDetailInformation[1].equals("番線")) {
                            text.append("（").append(lineDetailInformation[1]).append("）");
                        }
                        text.append("\n");
                    }
                }
                text.append("\n\n").append(trainInformation);
                trainResultTextView.setText(text.toString());
            }
        }
    }


    @NonNull
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A dialog re-created by the system has no stations, so it closes.
        if (mFromPoint == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        View dialogContentView = View.inflate(requireActivity(), R.layout.train_timetable_dialog_content, null);
        trainResultTextView = dialogContentView.findViewById(R.id.train_result);
        mDialog = (new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatFullscreen)).setView(dialogContentView).create();
        // The null check keeps a second onCreateDialog call on this instance from starting another
        // request while one is still stored.
        if (mGetTrainInformationTask == null) {
            mGetTrainInformationTask = new GetTrainInformationTask();
            mGetTrainInformationTask.execute();
        }
        return mDialog;
    }
}
