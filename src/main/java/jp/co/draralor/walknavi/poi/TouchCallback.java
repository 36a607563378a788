package jp.co.draralor.walknavi.poi;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag up/down to reorder rows. Each step of a drag is passed as a move to the adapter, which
 * moves its row, and then to the contract, which records the same move. Drags start from a row's
 * handle (the adapter calls startDrag), not by long press; swiping is off.
 */
public class TouchCallback extends ItemTouchHelper.Callback {

    public interface ActionCompletionContract {
        void onViewMoved(int oldPosition, int newPosition);
    }

    private final ActionCompletionContract adapter;
    private final ActionCompletionContract contract;

    public TouchCallback(ActionCompletionContract adapter, ActionCompletionContract contract) {
        this.adapter = adapter;
        this.contract = contract;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        adapter.onViewMoved(from, to);
        contract.onViewMoved(from, to);
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }
}
