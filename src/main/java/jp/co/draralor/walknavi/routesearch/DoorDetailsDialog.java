/*
 * Shows a dialog with the alighting-door details for one interchange. newInstance reduces a
 * RouteBlock to a point name and three indices stored as fragment arguments, and onCreate reads
 * them back. onCreateDialog starts a background lookup with those indices and shows a progress bar
 * until it ends. When the lookup finishes, consumeAlightingDoorResult receives either the
 * AlightingDoor or null, fills the text and swaps the progress bar for the text frame. The text
 * joins up to three lines built from the direction, position and door-type flags, and dismissing
 * the dialog cancels the lookup.
 */
package jp.co.draralor.walknavi.routesearch;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.co.draralor.libs.norikae.AlightingDoor;
import jp.co.draralor.libs.norikae.RouteBlock;
import jp.co.draralor.walknavi.vmap.R;

public class DoorDetailsDialog extends DialogFragment {

    /**
     * Argument keys. Only a String and ints are stored, so the dialog can be rebuilt from its
     * Bundle without holding on to the RouteBlock.
     */
    private static final String POINT_NAME = "POINT_NAME";
    private static final String ROUTE_INDEX = "ROUTE_INDEX";
    private static final String PATH_INDEX = "PATH_INDEX";
    private static final String SPLIT_INDEX = "SPLIT_INDEX";
    private String mPointName;
    private int mRouteIndex;
    private int mPathIndex;
    private int mSplitIndex;
    private TextView detailsText;
    private ProgressBar progressBar;
    private LinearLayout textFrame;
    /**
     * Assigned in onCreateDialog and read in onDismiss to cancel the lookup.
     */
    private GetAlightingDoorDetailsTask mGetAlightingDoorDetailsTask;

    public static DoorDetailsDialog newInstance(RouteBlock block) {
        // The arrival-side name is preferred; when the block has no previous point, its own point
        // name is used.
        String pointName = (block.getPreviousPointInfo() != null) ? block.getPreviousPointInfo().getName() : block.getPointInfo().getName();

        int routeIndex = block.getRouteIndex();	// 経路ごとのindex

        int pathIndex;
        // When a next block exists, the path index comes from the previous block. This uses the
        // same condition as interchangeBlock below, so the path and split indices always describe
        // the same block.
        if (block.getNextBlock() != null) {
            pathIndex = block.getPreviousBlock().getPathIndex();
        } else {
            pathIndex = block.getPathIndex();	// 経路を構成する路線又は徒歩セクションの順番
        }

        RouteBlock interchangeBlock = block.getNextBlock() != null ? block.getPreviousBlock() : block;
        int splitIndex = interchangeBlock.getSplitIndex();

        Bundle args = new Bundle();
        args.putString(POINT_NAME, pointName);
        args.putInt(ROUTE_INDEX, routeIndex);
        args.putInt(PATH_INDEX, pathIndex);
        args.putInt(SPLIT_INDEX, splitIndex);

        DoorDetailsDialog dialog = new DoorDetailsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults: a null name and 0 for each index.
        Bundle args = getArguments();
        if (args != null) {
            mPointName = args.getString(POINT_NAME);
            mRouteIndex = args.getInt(ROUTE_INDEX);
            mPathIndex = args.getInt(PATH_INDEX);
            mSplitIndex = args.getInt(SPLIT_INDEX);
        }
    }

    /**
     * The lookup starts before the views are built. onPostExecute is posted to the main thread and
     * cannot run until this method returns, so progressBar, textFrame and detailsText are already
     * assigned when the listener fires.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // 乗換え路線の降車位置情報を取得
        mGetAlightingDoorDetailsTask = new GetAlightingDoorDetailsTask(
                mRouteIndex, mPathIndex, mSplitIndex, new GetAlightingDoorDetailsTask.Listener() {
            @Override
            public void onCompleted(AlightingDoor data) {
                consumeAlightingDoorResult(data);
            }
        });
        // AsyncTask.execute runs one lookup for each onCreateDialog call.
        mGetAlightingDoorDetailsTask.execute();

        // タイトルを生成
        View titleView = requireActivity().getLayoutInflater().inflate(R.layout.door_details_dialog_title, null);

        TextView pointText = titleView.findViewById(R.id.door_details_point_text);
        pointText.setText(mPointName);

        // 本文を生成
        View contentView = requireActivity().getLayoutInflater().inflate(R.layout.door_details_dialog_content, null);

        progressBar = contentView.findViewById(R.id.door_details_progress_bar);
        textFrame = contentView.findViewById(R.id.door_details_text_frame);
        detailsText = contentView.findViewById(R.id.door_details_text);

        // The dialog style comes from another package's R class.
        AlertDialog dialog = new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setCustomTitle(titleView)
                .setView(contentView)
                .create();
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // cancel(true) may interrupt doInBackground, and a cancelled AsyncTask does not call
        // onPostExecute, so the listener is not reached after dismissal.
        super.onDismiss(dialog);

        // ダイアログ消去と同時にタスクをキャンセルする
        mGetAlightingDoorDetailsTask.cancel(true);
    }

    /*
    *   通信完了時、ダイアログのレイアウトを変更
     */
    private void consumeAlightingDoorResult(AlightingDoor data) {
        // A null value means the lookup returned a non-zero status, and a fixed error string is
        // shown instead of details.
        if (data == null) {
            detailsText.setText(R.string.alighting_error_door_details_failed);
        } else {
            String details = createDoorDetails(data);
            detailsText.setText(details);
        }

        // Runs in both cases, so the progress bar never stays visible after a result arrives.
        progressBar.setVisibility(View.GONE);
        textFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Each helper returns "" for a flag it does not know, and a newline goes only between
     * non-empty parts. For example, direction "", position "A" and door type "B" give "A\nB", and
     * three empty parts give "".
     */
    private String createDoorDetails(AlightingDoor alightingDoor) {
        String directionDetail = createDirectionDetail(alightingDoor.getDirectionFlag());
        String positionDetail = createPositionDetail(alightingDoor.getPositionFlag(), alightingDoor.getAlightingPosition());
        String doorTypeDetail = createDoorTypeDetail(alightingDoor.getDoorTypeFlag());

        String details = "";
        if (!directionDetail.isEmpty()) {
            details = details.concat(directionDetail);
        }
        if (!positionDetail.isEmpty()) {
            if (!details.isEmpty()) {
                details = details.concat("\n");
            }
            details = details.concat(positionDetail);
        }
        if (!doorTypeDetail.isEmpty()) {
            if (!details.isEmpty()) {
                details = details.concat("\n");
            }
            details = details.concat(doorTypeDetail);
        }
        return details;
    }

    /**
     * αFlagが付いている降車方向フラグを復元
     */
    private String createDirectionDetail(int directionFlag) {
        // Flags of 10 and above carry an extra 10 that marks door details as present (see
        // InterchangeViewHolder). Subtracting it maps 12 to 2, the left-side string. A value such
        // as 25 becomes 15 and falls to the default "".
        if (directionFlag >= 10) {
            directionFlag -= 10;
        }

        switch (directionFlag) {
            case 1:
                return getString(R.string.alighting_right);
            case 2:
                return getString(R.string.alighting_left);
            case 3:
                return getString(R.string.alighting_both);
            default:
                return "";
        }
    }

    /**
     * Flag 1 formats position into alighting_position, so position must be non-null then. "-"
     * becomes the partial-car string, "3" becomes "3の車両", and a value already containing 号車 is
     * used as is. Flag 2 ignores position.
     */
    private String createPositionDetail(int positionFlag, String position) {
        switch (positionFlag) {
            case 1:
                // positionが"-"の場合は「部分車両」とする
                if (position.equals("-")) {
                    position = getString(R.string.alighting_position_partial_car);
                } else if (!position.contains("号車")) {
                    position = position + "の車両";
                }
                return getString(R.string.alighting_position, position);
            case 2:
                return getString(R.string.alighting_position_partial_door);
            default:
                return "";
        }
    }

    /**
     * Flag 2 prefixes the partial string to the same manual-door string that flag 1 uses alone.
     */
    private String createDoorTypeDetail(int doorTypeFlag) {
        switch (doorTypeFlag) {
            case 1:
                return getString(R.string.alighting_manual_door);
            case 2:
                return getString(R.string.alighting_partial_manual_door) + getString(R.string.alighting_manual_door);
            default:
                return "";
        }
    }

    /*
    *   降車情報取得APIを呼び出し、下車情報を取得するタスク
     */
    private static class GetAlightingDoorDetailsTask extends AsyncTask<Void, Void, Integer> {
        /**
         * The indices are fixed at construction and passed to Search unchanged.
         */
        private int mRouteIndex;
        private int mPathIndex;
        private int mSplitIndex;
        private Listener mListener;

        GetAlightingDoorDetailsTask(int routeIndex, int pathIndex, int splitIndex, Listener listener) {
            mRouteIndex = routeIndex;
            mPathIndex = pathIndex;
            mSplitIndex = splitIndex;
            mListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Returns only a status code. The door data is not returned here; onPostExecute reads
            // it afterwards on the main thread through Search.getAlightingDoorResult.
            return Search.getAlightingDoorDetails(mRouteIndex, mPathIndex, mSplitIndex);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // 0 means success. Any other status sends null, which the dialog shows as the error
            // string.
            if (result.intValue() == 0) {
                AlightingDoor data = Search.getAlightingDoorResult();
                mListener.onCompleted(data);
            } else {
                // エラー時
                mListener.onCompleted(null);
            }
        }

        /**
         * Called once, from onPostExecute, with the data or null.
         */
        public interface Listener {
            void onCompleted(AlightingDoor data);
        }
    }
}
