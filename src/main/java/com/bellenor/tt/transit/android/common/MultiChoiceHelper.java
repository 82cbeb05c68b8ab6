/*
 * Keeps a sparse map of checked adapter positions and a running count, and drives an AppCompat
 * action mode from them. ViewHolder routes clicks into setItemChecked, which changes one row and
 * starts the mode when the count rises above zero (only if a listener is set). It finishes the
 * mode when the count drops back to zero. However the mode ends, the wrapped callback clears every
 * check before telling the listener. Checked positions survive recreation as an int array in a
 * Bundle.
 */
package com.bellenor.tt.transit.android.common;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Checked rows of a RecyclerView with a contextual action mode, like the multiple choice modal mode
 * of a ListView. A long click checks a row and starts the mode; while it runs, clicks toggle rows,
 * and the mode ends when no row is left checked.
 */
public class MultiChoiceHelper {

    /**
     * While the mode runs, the listener gets a call for every change, including the check that
     * started the mode, because the mode starts before the notification.
     */
    public interface MultiChoiceModeListener extends ActionMode.Callback {
        void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
    }

    /**
     * Holder whose row clicks go to the helper while the action mode runs, and to its own click
     * listener otherwise.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View.OnClickListener clickListener;
        /**
         * Null until bind is called; before that, clicks go to clickListener and long clicks are
         * not consumed.
         */
        private MultiChoiceHelper multiChoiceHelper;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A holder that is not bound or is waiting for layout reports NO_POSITION, and
                    // its click then falls through to the plain listener.
                    int position = getBindingAdapterPosition();
                    if (multiChoiceHelper != null && multiChoiceHelper.isActive() && position != RecyclerView.NO_POSITION) {
                        // notifyChanged is false here, so the row's activated look changes only
                        // when the adapter rebinds it with updateCheckedState.
                        multiChoiceHelper.setItemChecked(position, !multiChoiceHelper.isItemChecked(position), false);
                    } else if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    int position = getBindingAdapterPosition();
                    // Returning false leaves the long click unconsumed, and while the mode runs a
                    // long click does nothing here.
                    if (multiChoiceHelper == null || multiChoiceHelper.isActive() || position == RecyclerView.NO_POSITION) {
                        return false;
                    }
                    // Checking the first row raises the count from zero to one, which starts the
                    // action mode inside setItemChecked.
                    multiChoiceHelper.setItemChecked(position, true, false);
                    return true;
                }
            });
        }

        public void setOnClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * Meant to be called on each bind so the holder knows its helper; with updateCheckedState
         * false the activated state is left untouched.
         */
        public void bind(MultiChoiceHelper multiChoiceHelper, int position, boolean updateCheckedState) {
            this.multiChoiceHelper = multiChoiceHelper;
            if (updateCheckedState) {
                itemView.setActivated(multiChoiceHelper.isItemChecked(position));
            }
        }
    }

    private final AppCompatActivity activity;
    private final RecyclerView.Adapter<?> adapter;
    /**
     * Only true entries are stored, because unchecking deletes the key, so checkedItemCount equals
     * the number of keys.
     */
    private SparseBooleanArray checkStates = new SparseBooleanArray();
    private int checkedItemCount = 0;
    private MultiChoiceModeListener multiChoiceModeListener;
    private ActionMode choiceActionMode;

    public MultiChoiceHelper(AppCompatActivity activity, RecyclerView.Adapter<?> adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    public void setMultiChoiceModeListener(MultiChoiceModeListener listener) {
        this.multiChoiceModeListener = listener;
    }

    private boolean isActive() {
        return choiceActionMode != null;
    }

    public int getCheckedItemCount() {
        return checkedItemCount;
    }

    public boolean isItemChecked(int position) {
        return checkStates.get(position);
    }

    /**
     * Returns the helper's own array, so changes made through it do not update
     * getCheckedItemCount.
     */
    public SparseBooleanArray getCheckedItemPositions() {
        return checkStates;
    }

    public void clearChoices() {
        if (checkedItemCount > 0) {
            checkStates.clear();
            checkedItemCount = 0;
            // Rebinds every row so activated states drop; finishing the mode then runs the
            // callback, which clears again.
            adapter.notifyDataSetChanged();
        }
        if (choiceActionMode != null) {
            choiceActionMode.finish();
        }
    }

    public void setItemChecked(int position, boolean value, boolean notifyChanged) {
        // Ignoring a repeat keeps the count exact; checking row 3 twice would otherwise count two
        // rows.
        if (value == checkStates.get(position)) {
            return;
        }
        if (value) {
            checkStates.put(position, true);
            checkedItemCount++;
        } else {
            checkStates.delete(position);
            checkedItemCount--;
        }
        if (notifyChanged) {
            adapter.notifyItemChanged(position);
        }

        if (choiceActionMode == null && checkedItemCount > 0) {
            startActionMode();
        }
        if (choiceActionMode != null) {
            multiChoiceModeListener.onItemCheckedStateChanged(choiceActionMode, position, adapter.getItemId(position), value);
            // Unchecking the last row finishes the mode, and the callback then resets the state.
            if (checkedItemCount == 0) {
                choiceActionMode.finish();
            }
        }
    }

    private void startActionMode() {
        if (multiChoiceModeListener != null) {
            choiceActionMode = activity.startSupportActionMode(callback);
        }
    }

    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        // Sized by the count and filled with the keys of true entries; with rows 2 and 5 checked,
        // the array is {2, 5}.
        int[] positions = new int[checkedItemCount];
        for (int i = 0, j = 0; i < checkStates.size(); i++) {
            if (checkStates.valueAt(i)) {
                positions[j++] = checkStates.keyAt(i);
            }
        }
        state.putIntArray("checkedPositions", positions);
        return state;
    }

    /**
     * Checks the saved rows again; the action mode is started once the current message is handled,
     * after the caller has set its listener.
     */
    public void onRestoreInstanceState(Parcelable state) {
        // A restore is skipped when rows are already checked, so the current selection wins.
        if (state == null || checkedItemCount > 0) {
            return;
        }
        int[] positions = ((Bundle)state).getIntArray("checkedPositions");
        if (positions == null || positions.length == 0) {
            return;
        }
        for (int position : positions) {
            checkStates.put(position, true);
        }
        checkedItemCount = positions.length;
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override public void run() {
                // Checked again, because choices may have been cleared or the mode started before
                // the posted task runs.
                if (checkedItemCount > 0 && choiceActionMode == null) {
                    startActionMode();
                }
            }
        });
    }

    /**
     * Wraps the listener so that the end of the mode, however triggered, resets the helper's
     * state.
     */
    private final ActionMode.Callback callback = new ActionMode.Callback() {
        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return multiChoiceModeListener.onCreateActionMode(mode, menu);
        }

        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return multiChoiceModeListener.onPrepareActionMode(mode, menu);
        }

        @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return multiChoiceModeListener.onActionItemClicked(mode, item);
        }

        @Override public void onDestroyActionMode(ActionMode mode) {
            // State is reset before the listener runs, so during its onDestroyActionMode
            // getCheckedItemCount is zero.
            choiceActionMode = null;
            checkStates.clear();
            checkedItemCount = 0;
            multiChoiceModeListener.onDestroyActionMode(mode);
        }
    };
}
