/*
 * Backs a detail bottom sheet with a vertical RecyclerView whose card background and top spacing
 * come from an item decoration, not from the items. onCreateBottomSheet inflates the single- or
 * dual-pane layout and sets up the layout manager, the decoration and a scroll listener, plus a
 * tap detector in single pane. It then hands the list to the subclass through
 * onCreateBottomSheetContent. The dummyHeaderVisible flag is shared by the decoration and
 * setDummyHeaderVisible. onDestroyBottomSheet lets the subclass tear down first and then drops the
 * view references.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.tt.transit.android.R;

public abstract class MainDetailFragmentRecyclerView extends MainDetailFragment {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Read by BgItemDecoration both for item 0's top offset and for the fallback card edge; it
     * starts true, so the first layout reserves the header space.
     */
    private boolean dummyHeaderVisible = true;


    @Override
    protected View onCreateBottomSheet(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(isSinglePaneMode() ? R.layout.main_detail_fragment_recycler_view_single_pane : R.layout.main_detail_fragment_recycler_view_dual_pane, container, false);

        recyclerView = v.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The pass-through listener takes the place of the view's own inset handling, so the list
        // applies nothing to itself and returns the insets unchanged.
        recyclerView.setOnApplyWindowInsetsListener((_v, insets) -> insets);
        recyclerView.addItemDecoration(new BgItemDecoration(getContext()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The bar stays transparent while the sheet is fully collapsed. Otherwise it
                // defaults to opaque, also when there is no child or toolbar yet. It is
                // transparent only when adapter item 0 is the first child and its top is still
                // below the toolbar's bottom. For example, with the toolbar bottom at 200, a top
                // of 300 gives transparent and a top of 180 gives opaque.
                boolean opaque = false;
                if (!getIsBottomSheetCollapsedCompletely()) {
                    View firstChild = recyclerView.getChildAt(0);
                    Toolbar toolbar = getActionToolbar();
                    opaque = true;
                    if (firstChild != null && toolbar != null) {
                        int firstVisPos = recyclerView.getChildAdapterPosition(firstChild);
                        opaque = firstVisPos != 0 || firstChild.getTop() <= toolbar.getBottom();
                    }
                }

                setActionBarOpaqueWtAnimation(opaque);
            }
        });

        // In single pane the gap above item 0 is only a decoration offset with no view of its own,
        // so taps there are caught with a gesture detector.
        if (isSinglePaneMode()) {
            GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if (!getIsBottomSheetCollapsedCompletely()) {
                        View firstChild = recyclerView.getChildAt(0);
                        if (firstChild != null) {
                            int firstVisPos = recyclerView.getChildAdapterPosition(firstChild);
                            // A tap above the first item's top while item 0 is showing lands in
                            // the empty header gap. The list scrolls back to the start, the sheet
                            // collapses and the tap is consumed. Every other tap returns false, so
                            // the RecyclerView still handles it.
                            if (firstVisPos == 0 && e.getY() < firstChild.getTop()) {
                                layoutManager.scrollToPositionWithOffset(0, 0);
                                setBottomSheetExpanded(false);
                                return true;
                            }
                        }
                    }

                    return false;
                }
            });

            recyclerView.setOnTouchListener((rv, e) -> gestureDetector.onTouchEvent(e));
        }


        // Runs last, so the subclass gets a list that already has its layout manager, decoration
        // and listeners.
        onCreateBottomSheetContent(inflater, recyclerView);

        return v;
    }

    @Override
    protected void onDestroyBottomSheet() {
        // Subclass teardown runs before the fields are cleared, while getRecyclerView and
        // getLayoutManager still return the views.
        onDestroyBottomSheetContent();

        recyclerView = null;
        layoutManager = null;
    }

    @Override
    protected void setDummyHeaderVisible(boolean visible) {
        dummyHeaderVisible = visible;
        // Item offsets are kept from the last layout; invalidating them makes getItemOffsets and
        // onDraw run again with the new flag.
        recyclerView.invalidateItemDecorations();
    }


    protected abstract void onCreateBottomSheetContent(LayoutInflater inflater, RecyclerView recyclerView);
    protected abstract void onDestroyBottomSheetContent();

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }
    protected LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }



    /**
     * Paints the sheet's card under the items. In dual pane it fills the whole list. In single
     * pane it pushes item 0 down to leave room for the dummy header and shadow, draws the shadow
     * strip just above the card edge and fills from that edge to the bottom.
     */
    private class BgItemDecoration extends RecyclerView.ItemDecoration {
        private final Drawable barShadow;
        private final Paint paintBg = new Paint();
        private final int dummyHeaderHeight;
        private final int bottomSheetShadowHeight;

        BgItemDecoration(Context context) {
            paintBg.setStyle(Paint.Style.FILL);
            paintBg.setColor(context.getResources().getColor(R.color.bg_card_normal));
            dummyHeaderHeight = context.getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_dummy_header_height);
            bottomSheetShadowHeight = context.getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_shadow_height);
            barShadow = context.getDrawable(R.drawable.bar_shadow_bottom_up_bottom_sheet);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Only adapter position 0 gets a top offset. With a 100 px header and an 8 px shadow,
            // the first item starts 108 px down, or 8 px when the header is hidden.
            if (isSinglePaneMode() && parent.getChildAdapterPosition(view) == 0) {
                if (dummyHeaderVisible) {
                    outRect.top = dummyHeaderHeight + bottomSheetShadowHeight;
                } else {
                    outRect.top = bottomSheetShadowHeight;
                }
            }
        }

        @Override
        public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.onDraw(canvas, parent, state);
            if (!isSinglePaneMode()) {
                canvas.drawRect(0, 0, parent.getWidth(), parent.getHeight(), paintBg);
            } else {
                // The shadow fills the bottomSheetShadowHeight pixels directly above offset and
                // the card starts at offset, so the two meet with no gap. An offset of 108 with an
                // 8 px shadow puts the shadow at 100 to 108 and the card from 108 down.
                int offset = getOffset(parent);
                barShadow.setBounds(0, offset - bottomSheetShadowHeight, parent.getWidth(), offset);
                barShadow.draw(canvas);
                canvas.drawRect(0, offset, parent.getWidth(), parent.getHeight(), paintBg);
            }
        }

        // top edge of the card background in the recycler view
        private int getOffset(RecyclerView parent) {
            // When item 0 is laid out, its top is the card edge, because the decoration's offset
            // lies above it. When the first child is a later item, the card reaches the top of the
            // list. With no child, or a child not yet bound to an adapter position (-1), the edge
            // is worked out from the same sizes getItemOffsets uses.
            View firstChild = parent.getChildAt(0);
            if (firstChild != null) {
                int firstVisPos = parent.getChildAdapterPosition(firstChild);
                if (firstVisPos >= 0) {
                    if (firstVisPos == 0) {
                        return firstChild.getTop();
                    } else {
                        // regular list item
                        return 0;
                    }
                }
            }

            return (dummyHeaderVisible ? dummyHeaderHeight : 0) + bottomSheetShadowHeight;
        }
    }
}
