/*
 * Keeps a local copy of either the favourite or the history list, replaced from FjParamsDb each
 * time its change receiver fires while the fragment is started, and binds it to a RecyclerView of
 * FjParamRow views. Row taps, the fill button and height reports go to the parent fragment through
 * IFjParamFavHistTarget, which the parent must implement. For favourites, a drag handle reorders
 * the local list on every step and writes the net move to the database once, when the drag ends.
 * After each layout the list is measured at full height and the result is passed to the parent
 * only when it changed.
 */
package com.bellenor.tt.transit.android.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.tt.transit.android.common.FjCommonClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.FjParamsDb;
import com.bellenor.tt.transit.android.view.FjParamRow;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

/**
 * A tab of the journey search form listing the saved searches of FjParamsDb: the history or the
 * favourites. A tap on a row fills the form and searches; the fill button only fills the form;
 * the star adds or removes a favourite. Favourites are reordered by dragging their handle. The
 * height of the list goes to the form, which sizes its pager by it.
 */
public class FjParamFavHistFragment extends BaseFragment implements FjParamRow.IFjParamRowCallbacks {
    private static final String ARG_FAVORITES = "favorites";
    private static final String ARG_PAGE_IND = "pageInd";

    /**
     * Implemented by the parent fragment; getTarget casts to it without a check.
     */
    public interface IFjParamFavHistTarget {
        void fillForm(FjCommonClasses.FjParam fjParam, boolean runOnMapClickForMyLocOnBtnGo);
        void onPreFindJourneys();
        void onPagerChildHeightChanged(int pageInd, int height);
        void scrollToStart();
    }

    /**
     * pageInd is this tab's position in the parent's pager and is passed back with each height
     * report.
     */
    public static FjParamFavHistFragment newInstance(boolean favorites, int pageInd) {
        FjParamFavHistFragment ret = new FjParamFavHistFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FAVORITES, favorites);
        args.putInt(ARG_PAGE_IND, pageInd);
        ret.setArguments(args);
        return ret;
    }

    private GlobalContext gct;
    private boolean favorites;
    private int pageInd;
    /**
     * Mirror of the database list, reordered in place during a drag before the database is told,
     * so during a drag adapter positions follow this list rather than the database.
     */
    private final ArrayList<FjParamsDb.SavedFjParam> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;
    /**
     * -1 means nothing has been reported for the current view, so the first measured height is
     * always sent.
     */
    private int reportedHeight = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gct = GlobalContext.get(getActivity());
        favorites = getArguments().getBoolean(ARG_FAVORITES);
        pageInd = getArguments().getInt(ARG_PAGE_IND);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // Turned off so the list does not take part in the nested scrolling of its parent.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
        if (favorites) {
            // Vertical drags only; the swipe directions are 0, so rows cannot be swiped away.
            itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
                // fromInd holds the position where the drag began and toInd the latest target;
                // both are -1 between drags.
                int fromInd = -1;
                int toInd = -1;

                @Override public boolean isLongPressDragEnabled() {
                    // A drag starts only from the handle's touch listener set in the adapter.
                    return false;
                }
                @Override public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                    int f = from.getBindingAdapterPosition();
                    toInd = to.getBindingAdapterPosition();
                    // Only the first step of a drag sets fromInd, so several steps add up to one
                    // move. Example: dragging row 1 down past two rows goes through steps 1 to 2
                    // and 2 to 3, leaving fromInd 1 and toInd 3.
                    if (fromInd < 0) {
                        fromInd = f;
                    }
                    // Keeps the local list in the order the user sees, so later steps and binding
                    // use the new positions.
                    items.add(toInd, items.remove(f));
                    adapter.notifyItemMoved(f, toInd);
                    return true;
                }
                @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                }
                @Override public void clearView(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
                    super.clearView(rv, viewHolder);
                    // Writes the net move once; a drag that never moved or ends where it began
                    // writes nothing. In the example above, moveFav(1, 3) is called.
                    if (fromInd >= 0 && toInd >= 0 && fromInd != toInd) {
                        gct.getFjParamsDb().moveFav(fromInd, toInd);
                    }
                    // Reset so the next drag starts its own record.
                    fromInd = toInd = -1;
                }
            });
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs after each layout, since a change of rows or width can change the height
                // the list needs.
                reportHeight();
            }
        });
        return recyclerView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens only while started; the matching unregister is in onStop.
        onFjParamsDbChangedReceiver.register(getActivity(), true);
    }

    @Override
    public void onStop() {
        onFjParamsDbChangedReceiver.unregister(getActivity());
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The view fields go with the view, and reportedHeight is reset so the next view reports
        // its height afresh.
        recyclerView = null;
        itemTouchHelper = null;
        reportedHeight = -1;
        super.onDestroyView();
    }

    private IFjParamFavHistTarget getTarget() {
        return (IFjParamFavHistTarget)getParentFragment();
    }

    /**
     * Reports the height that the whole list needs, measured unbounded at the current width.
     */
    private void reportHeight() {
        // Before the first layout the width is 0, and measuring at an exact width of 0 would give
        // a wrong height, so nothing is reported.
        if (recyclerView == null || recyclerView.getWidth() == 0) {
            return;
        }
        // An unspecified height lets the list measure all its rows, not just the visible part,
        // giving the height the pager has to give this page.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = recyclerView.getMeasuredHeight();
        // Reporting only changes avoids a loop if the parent's resizing of the pager causes
        // another layout that measures the same height.
        if (height != reportedHeight) {
            reportedHeight = height;
            getTarget().onPagerChildHeightChanged(pageInd, height);
        }
    }

    private final FjParamsDb.OnFjParamsDbChangedReceiver onFjParamsDbChangedReceiver = new FjParamsDb.OnFjParamsDbChangedReceiver() {
        @SuppressLint("NotifyDataSetChanged")
        @Override public void onFavHistChanged() {
            // The whole list is replaced, dropping any local order not yet written.
            ImmutableList<FjParamsDb.SavedFjParam> newItems = favorites ? gct.getFjParamsDb().getFavItems() : gct.getFjParamsDb().getHistItems();
            items.clear();
            items.addAll(newItems);
            adapter.notifyDataSetChanged();
        }
    };

    // FjParamRow.IFjParamRowCallbacks implementation ----------------------------------------------

    @Override
    public void onFavoriteChange(FjParamRow row, boolean checked) {
        // Checked adds the row's saved search to favourites; unchecked removes it by its id.
        if (checked) {
            gct.getFjParamsDb().addToFavorites(row.getSavedFjParam());
        } else {
            gct.getFjParamsDb().removeFromFavorites(row.getSavedFjParam().getId());
        }
    }

    @Override
    public void onBtnFillClick(FjParamRow row) {
        // Fills the form without searching, then scrolls the form back to its start.
        getTarget().fillForm(row.getSavedFjParam().getParam(), true);
        getTarget().scrollToStart();
    }

    // Adapter -------------------------------------------------------------------------------------

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @SuppressLint("ClickableViewAccessibility")
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final FjParamRow row = new FjParamRow(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setIFjParamRowCallbacks(FjParamFavHistFragment.this);
            // The drag handle is shown only in the favourites tab.
            row.setHandleVisible(favorites);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) { };
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    getTarget().fillForm(row.getSavedFjParam().getParam(), true);
                    // A tap fills the form and then starts the search step, where the fill button
                    // scrolls instead.
                    getTarget().onPreFindJourneys();
                }
            });
            row.getHandle().setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    // itemTouchHelper is null in the history tab, so touching the handle there
                    // does nothing; returning false leaves the event to the row.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && itemTouchHelper != null) {
                        itemTouchHelper.startDrag(holder);
                    }
                    return false;
                }
            });
            return holder;
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // In the favourites tab every row is starred; in history each row asks the database
            // whether it is also a favourite.
            FjParamsDb.SavedFjParam item = items.get(position);
            ((FjParamRow)holder.itemView).setSavedFjParam(item, favorites || gct.getFjParamsDb().isInFavorites(item));
        }

        @Override public int getItemCount() {
            return items.size();
        }
    };
}
