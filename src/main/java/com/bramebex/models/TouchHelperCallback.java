package com.bramebex.models;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.bramebex.views.StartTracking;

/**
 * Lets the user reorder LocationMapAdapter rows by long-press drag and remove them by swiping
 * either way.
 */
public class TouchHelperCallback extends ItemTouchHelper.Callback {

    private final StartTracking.LocationMapAdapter mAdapter;



    public TouchHelperCallback(StartTracking.LocationMapAdapter adapter) {
        mAdapter = adapter;
    }

    // Defines the enabled move directions in each state (idle, swiping, dragging).
    @Override
    public int getMovementFlags(RecyclerView recyclerView,RecyclerView.ViewHolder viewHolder) {
        // Drag is vertical only. START and END swipes both end in onItemDismiss.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,ItemTouchHelper.START | ItemTouchHelper.END);
    }

    // Forwards a drag from one position to another to the adapter.
    @Override
    public boolean onMove(RecyclerView recyclerView,RecyclerView.ViewHolder source,RecyclerView.ViewHolder target) {
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move was applied, so the drag keeps following
        // the moved row.
        return true;
    }

    // Removes the swiped item through the adapter.
    @Override
    public void onSwiped(RecyclerView.ViewHolder source, int direction) {
        mAdapter.onItemDismiss(source.getAdapterPosition());
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return  true;
    }
}
