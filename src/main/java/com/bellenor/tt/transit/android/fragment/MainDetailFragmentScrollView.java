/*
 * Backs a detail bottom sheet with a NestedScrollView and passes its inner content container to
 * the subclass to fill. When the inflated layout has a dummy header, tapping it scrolls to the top
 * and collapses the sheet. Scroll position also sets action bar opacity against a threshold of
 * header plus shadow minus the toolbar's bottom. A one-shot global-layout callback sets the first
 * opacity without animation and only then lets scroll changes animate it.
 */
package com.bellenor.tt.transit.android.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.ViewUtils;

public abstract class MainDetailFragmentScrollView extends MainDetailFragment {

    private NestedScrollView nestedScrollView;
    private ViewGroup bottomSheetContent;
    private View dummyHeader;

    @Override
    protected View onCreateBottomSheet(LayoutInflater inflater, ViewGroup container) {
        nestedScrollView = (NestedScrollView) inflater.inflate(getMainActivity().isSinglePane() ? R.layout.main_detail_fragment_scroll_view_single_pane : R.layout.main_detail_fragment_scroll_view_dual_pane, container, false);
        bottomSheetContent = nestedScrollView.findViewById(R.id.bottom_sheet_content);
        dummyHeader = nestedScrollView.findViewById(R.id.dummy_header);

        nestedScrollView.setOnApplyWindowInsetsListener((_v, insets) -> insets);


        // Header handling is set up only for layouts that contain a dummy header;
        // setDummyHeaderVisible does nothing without one either.
        if (dummyHeader != null) {
            dummyHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nestedScrollView.scrollTo(0, 0);
                    setBottomSheetExpanded(false);
                }
            });
            // With a 100 px header, an 8 px shadow and the toolbar bottom at 80, scrollTopOffset
            // is 28, so the bar is opaque from scrollY 28 on. The toolbar bottom is read again at
            // each event.
            int scrollTopOffsetBase = getDummyHeaderHeight() + getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_shadow_height);
            // A mutable flag shared by both lambdas: the layout callback sets it after applying
            // the first opacity, and until then scroll changes leave the bar alone.
            final CommonClasses.BoolMutableWrp scrollViewOnGlobalLayoutCalled = new CommonClasses.BoolMutableWrp(false);
            ViewUtils.addOnGlobalLayoutCalledOnce(nestedScrollView, () -> {
                Toolbar tb = getActionToolbar();
                if (tb != null) {
                    int scrollTopOffset = scrollTopOffsetBase - tb.getBottom();
                    setActionBarOpaque(nestedScrollView.getScrollY() >= scrollTopOffset);
                }
                scrollViewOnGlobalLayoutCalled.value = true;
            });
            nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    Toolbar tb = getActionToolbar();
                    if (tb != null) {
                        int scrollTopOffset = scrollTopOffsetBase - tb.getBottom();
                        // The XOR is true only when the old and new positions lie on opposite
                        // sides of the threshold, so each crossing animates once and not on every
                        // scroll step.
                        if ((oldScrollY < scrollTopOffset) ^ (scrollY < scrollTopOffset)) {
                            // animating opaqueness, but only if OnGlobalLayout was called at least once
                            if (scrollViewOnGlobalLayoutCalled.value) {
                                setActionBarOpaqueWtAnimation(scrollY >= scrollTopOffset);
                            }
                        }
                    }
                }
            });
        }


        // Called after the listeners are in place; the subclass fills the content container, not
        // the scroll view itself.
        onCreateBottomSheetContent(inflater, bottomSheetContent);

        return nestedScrollView;
    }

    @Override
    protected void onDestroyBottomSheet() {
        onDestroyBottomSheetContent();

        nestedScrollView = null;
        bottomSheetContent = null;
        dummyHeader = null;
    }

    @Override
    protected void setDummyHeaderVisible(boolean visible) {
        if (dummyHeader != null) {
            dummyHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected abstract void onCreateBottomSheetContent(LayoutInflater inflater, ViewGroup bottomSheetContent);
    protected abstract void onDestroyBottomSheetContent();

    public NestedScrollView getNestedScrollView() {
        return nestedScrollView;
    }
}
