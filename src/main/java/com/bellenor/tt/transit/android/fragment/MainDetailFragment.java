/*
 * Base class for a detail screen in the main activity. It puts a subclass-built view into a
 * content frame. In single-pane mode that view is a bottom sheet, and its expand and collapse
 * state drives the toolbar and status-bar colors, the map's visibility, padding and camera, and a
 * local broadcast. onCreate reads the pane mode and the restored sheet state. onCreateViewExt
 * inflates the layout, wires insets and touch forwarding, and installs a BottomSheetBehavior
 * callback that feeds state changes into setIsBottomSheetExpanded, which refreshes the map through
 * refreshMapStateInSinglePane. onDestroyViewExt drops every view reference, so the view-dependent
 * methods check for null after it.
 */
package com.bellenor.tt.transit.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.base.CallbackScheduler;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

/**
 * Subclasses supply the sheet content, its teardown and the dummy header toggle, and may react to
 * full collapse through onBottomSheetCollapsedChanged.
 */
public abstract class MainDetailFragment extends MainFragment {
    private static final String TAG = "MainDetailFragment";

    /**
     * Bundle key for the expanded flag; onCreate reads it back only in single-pane mode.
     */
    private static final String SP_IS_BOTTOM_SHEET_EXPANDED = "isBottomSheetExpanded";


    private GlobalContext gct;

    private Toolbar actionToolbar;
    private View statusBarScrim;
    private ViewGroup contentFrame;
    private MapTouchDelegateView mapTouchDelegateView;
    private View bottomSheetView;
    /**
     * Captured once in onCreate and used for all later pane checks made through
     * isSinglePaneMode().
     */
    private boolean isSinglePaneMode;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * These three colors hold only the RGB part with alpha zero; the opaque and animation code ORs
     * an alpha byte back in.
     */
    private int actionToolbarTitleColorTransparent;
    private int actionToolbarSubtitleColorTransparent;
    private int colorPrimaryTransparent;
    private int statusBarTranslucent;
    private int statusBarOpaque;
    /**
     * Pixel height used to shift a collapsed sheet down and to size the map's bottom padding in
     * preview mode.
     */
    private int dummyHeaderHeight;
    /**
     * Stays true in dual-pane mode, because only the single-pane bottom sheet callback ever clears
     * it.
     */
    private boolean isBottomSheetExpanded = true;
    /**
     * Becomes true only after the sheet has settled collapsed; it drives back handling and the
     * collapse broadcast.
     */
    private boolean isBottomSheetCollapsedCompletely = false;

    /**
     * Set by showContent so that a later expand can create the map fragment lazily.
     */
    private boolean hasMap = false;
    private boolean actionBarOpaque = false;
    /**
     * Drawables whose colors are changed in place by setActionBarOpaque and the animators, so the
     * views never need new backgrounds.
     */
    private ColorDrawable toolbarBgPrimaryColor;
    private ColorDrawable statusBarBgScrimColor;

    public boolean getIsBottomSheetCollapsedCompletely() {
        return isBottomSheetCollapsedCompletely;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gct = GlobalContext.get();
        isSinglePaneMode = getMainActivity().isSinglePane();
        dummyHeaderHeight = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_dummy_header_height);

        // Dual pane and a fresh start both give an expanded sheet; only a single-pane restore can
        // start collapsed, e.g. a saved false gives expanded=false and collapsedCompletely=true.
        isBottomSheetExpanded = !isSinglePaneMode || savedInstanceState == null || savedInstanceState.getBoolean(SP_IS_BOTTOM_SHEET_EXPANDED);
        isBottomSheetCollapsedCompletely = !isBottomSheetExpanded;
        // The toolbar starts transparent over the sheet in single pane and opaque in dual pane.
        actionBarOpaque = !isSinglePaneMode;
    }

    @Deprecated
    @Override
    public final View onCreateViewExt(LayoutInflater inflater, ViewGroup container) {
        final View view;
        if (getMainActivity().isSinglePane()) {
            view = inflater.inflate(R.layout.main_detail_fragment_single_pane, container, false);
        }
        else {
            // The dual-pane layout is inflated below the status bar, so no scrim inset handling is
            // needed there.
            view = inflateBelowStatusBar(inflater, R.layout.main_detail_fragment_dual_pane, container, false);
        }

        statusBarScrim = view.findViewById(R.id.status_bar_scrim);
        actionToolbar = (Toolbar) view.findViewById(R.id.action_bar);
        contentFrame = (ViewGroup) view.findViewById(R.id.content_frame);
        mapTouchDelegateView = (MapTouchDelegateView) view.findViewById(R.id.map_touch_delegate_view);

        // Only some layouts contain the touch delegate view, hence the null check.
        if (mapTouchDelegateView != null) {
            // A listener that returns the insets untouched replaces the view's default inset
            // handling, so the view applies no inset padding of its own.
            mapTouchDelegateView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    return insets;
                }
            });
            // Touches on this transparent area are forwarded to the map wrapper so the map behind
            // the sheet stays interactive.
            mapTouchDelegateView.setViewToDelegateTouch(getMainActivity().getMapWrapperLayout());
        }

        if (statusBarScrim != null) {
            statusBarScrim.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // The scrim height follows the top system inset, and it requests layout only
                    // when the height changes, which keeps inset passes from repeating layouts.
                    if (v.getLayoutParams().height != insets.getSystemWindowInsetTop()) {
                        v.getLayoutParams().height = Math.max(0, insets.getSystemWindowInsetTop());
                        v.requestLayout();
                    }
                    return insets;
                }
            });
        }

        // The subclass view goes into the content frame before BottomSheetBehavior.from, which
        // throws unless the view's layout params carry a BottomSheetBehavior.
        bottomSheetView = onCreateBottomSheet(inflater, contentFrame);
        contentFrame.addView(bottomSheetView);

        getMainActivity().setSupportActionBar(actionToolbar);
        getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getMainActivity().isSinglePane()) {
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);

            // Masking with 0x00FFFFFF keeps the RGB and zeroes the alpha, e.g. 0xFF3F51B5 becomes
            // 0x003F51B5.
            actionToolbarTitleColorTransparent = getResources().getColor(R.color.action_bar_primary) & 0x00FFFFFF;
            actionToolbarSubtitleColorTransparent = getResources().getColor(R.color.action_bar_secondary) & 0x00FFFFFF;
            colorPrimaryTransparent = getResources().getColor(R.color.actionbar_bg) & 0x00FFFFFF;
            toolbarBgPrimaryColor = new ColorDrawable(colorPrimaryTransparent);
            // The color layer sits over the toolbar's own background, so changing its alpha fades
            // the primary color in and out over it.
            actionToolbar.setBackground(new LayerDrawable(new Drawable[]{
                    actionToolbar.getBackground(),
                    toolbarBgPrimaryColor,
            }));
            statusBarTranslucent = getResources().getColor(R.color.status_bar_translucent);
            statusBarOpaque = getResources().getColor(R.color.status_bar);

            statusBarBgScrimColor = new ColorDrawable(statusBarOpaque);
            statusBarScrim.setBackground(statusBarBgScrimColor);

            // Applies the initial transparent look; this must follow the drawable setup above,
            // because setActionBarOpaque dereferences both drawables and the scrim.
            setActionBarOpaque(actionBarOpaque);

            final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
                // Sentinels: Float.MIN_VALUE means no settling offset has been recorded yet, and
                // Float.MAX_VALUE means this settle's direction has already been decided.
                private float settlingOffsetOld = Float.MIN_VALUE;
                private int oldState = Integer.MIN_VALUE;
                // The time the sheet last entered or left the collapsed state; the initial value
                // makes the first collapse look long past, so it is handled at once.
                private long lastTimeWasCollapsed = Long.MIN_VALUE;

                // The state is checked again when the callback runs, because a delayed run may
                // find the sheet already moving. A still-collapsed sheet hides the header, shifts
                // down by its height and is marked fully collapsed.
                private final CallbackScheduler collapseCallbackScheduler = new CallbackScheduler() {
                    @Override
                    public void run() {
                        if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                            setDummyHeaderVisible(false);
                            bottomSheetView.setTranslationY(dummyHeaderHeight);
                            setIsBottomSheetExpanded(false, true);
                        }
                    }
                };

                @Override
                public void onStateChanged(@NonNull final View bottomSheet, final int newState) {
                    // The state name is used only for the debug log.
                    String newStateString;
                    switch (newState) {
                        case BottomSheetBehavior.STATE_DRAGGING:
                            newStateString = "DRAGGING";
                            break;
                        case BottomSheetBehavior.STATE_SETTLING:
                            newStateString = "SETTLING";
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            newStateString = "EXPANDED";
                            break;
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            newStateString = "COLLAPSED";
                            break;
                        case BottomSheetBehavior.STATE_HIDDEN:
                            newStateString = "HIDDEN";
                            break;
                        default:
                            newStateString = "UNKNOWN";
                    }
                    LogUtils.d(TAG, "bottomSheet onStateChanged: " + newStateString);

                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        // if the sheet entered or left the collapsed state only a moment ago, delay the collapse handling a bit
                        if (Math.abs(SystemClock.elapsedRealtime() - lastTimeWasCollapsed) > 500) {
                            // The collapse is handled at once only if the last collapsed
                            // transition was over 500 ms ago. For example, collapsed, then
                            // settling, then collapsed again within 200 ms goes to the 50 ms
                            // scheduled path.
                            collapseCallbackScheduler.runNow();
                        }
                        else {
                            collapseCallbackScheduler.schedule(50, false);
                        }
                    }
                    else {
                        // Any non-collapsed state cancels a pending collapse and restores the
                        // header and translation. EXPANDED sets the expanded flag, other states
                        // keep its current value, and fully collapsed becomes false.
                        collapseCallbackScheduler.clear();
                        setDummyHeaderVisible(true);
                        bottomSheet.setTranslationY(0);
                        setIsBottomSheetExpanded(newState == BottomSheetBehavior.STATE_EXPANDED || isBottomSheetExpanded, false);
                    }
                    // Records the time for transitions both into and out of the collapsed state,
                    // so that quick bounces either way are delayed.
                    if (oldState == BottomSheetBehavior.STATE_COLLAPSED || newState  == BottomSheetBehavior.STATE_COLLAPSED) {
                        lastTimeWasCollapsed = SystemClock.elapsedRealtime();
                    }
                    oldState = newState;
                }

                @Override
                public void onSlide(@NonNull final View bottomSheet, final float offsetChange) {
                    // The behavior is null once the view is destroyed, and slides are ignored
                    // then.
                    if (bottomSheetBehavior == null) {
                        return;
                    }
                    LogUtils.d(TAG, "bottomSheet onSlide: slideOffset: " + offsetChange + ", state: " + bottomSheetBehavior.getState());

                    // During one settle, the first slide records its offset and the second is
                    // compared with it to decide the direction; later slides return early. For
                    // example, 0.4 then 0.5 means the sheet is expanding. Any non-settling slide
                    // resets the record.
                    if ((bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_SETTLING)) {
                        // Float.MIN_VALUE marks that no settling offset has been recorded yet
                        settlingOffsetOld = Float.MIN_VALUE;
                    }
                    else if (settlingOffsetOld == Float.MIN_VALUE) {
                        settlingOffsetOld = offsetChange;
                    }
                    else if (settlingOffsetOld == Float.MAX_VALUE) {
                        // direction of this settling was already resolved
                        return;
                    }
                    else {
                        // the settling direction tells whether the sheet is being expanded
                        setIsBottomSheetExpanded(offsetChange > settlingOffsetOld, false);
                        settlingOffsetOld = Float.MAX_VALUE;
                    }
                }
            };
            bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);
            // Setting the state and then calling the callback directly applies the header,
            // translation and flags for the initial state without waiting for the behavior to
            // report it. A collapsed start runs the collapse handling at once.
            int state = isBottomSheetExpanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED;
            bottomSheetBehavior.setState(state);
            bottomSheetCallback.onStateChanged(bottomSheetView, state);
        }
        return view;
    }

    protected abstract View onCreateBottomSheet(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the logical flag, not the behavior's transient state.
        outState.putBoolean(SP_IS_BOTTOM_SHEET_EXPANDED, isBottomSheetExpanded);
    }

    @Deprecated
    @CallSuper
    @Override
    public final Toolbar onDestroyViewExt() {
        // Subclass teardown runs first, while the views are still referenced.
        onDestroyBottomSheet();

        // The toolbar is kept and returned to the caller before the fields are cleared.
        final Toolbar rv = actionToolbar;
        statusBarScrim = null;
        actionToolbar = null;
        contentFrame = null;
        mapTouchDelegateView = null;
        bottomSheetView = null;
        // A null behavior turns later callbacks, slides, animations and expand requests into
        // no-ops.
        bottomSheetBehavior = null;
        statusBarBgScrimColor = null;
        toolbarBgPrimaryColor = null;
        return rv;
    }

    protected abstract void onDestroyBottomSheet();

    @Override
    public boolean onBackPressed() {
        // Back first re-expands a fully collapsed sheet and consumes the press; otherwise the
        // parent class decides.
        if (isBottomSheetCollapsedCompletely) {
            setBottomSheetExpanded(true);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Needs the view to exist, since contentFrame is dereferenced. It records hasMap, creates the
     * map fragment if one is wanted and missing, and then fits the map to the sheet.
     */
    protected void showContent(boolean hasMap) {
        this.hasMap = hasMap;
        contentFrame.setVisibility(View.VISIBLE);
        if (getMapFragment() == null && hasMap) {
            createAndAddMapFragmentIfCan();
        }

        if (getMapFragment() != null) {
            refreshMapStateInSinglePane();
        }
    }

    @Override
    protected boolean neverShowsMapInSinglePane() {
        return false;
    }

    protected boolean isSinglePaneMode() {
        return isSinglePaneMode;
    }

    /**
     * Preview means a single-pane sheet that is expanded; the map's padding and setup flags change
     * with it.
     */
    protected boolean isPreviewMode() {
        return isSinglePaneMode() && isBottomSheetExpanded;
    }

    protected Toolbar getActionToolbar() {
        return actionToolbar;
    }

    /**
     * Without a scrim (dual pane), the status bar height is taken as the gap above the toolbar,
     * e.g. content top 104 minus toolbar height 80 gives 24.
     */
    protected int getStatusBarHeight() {
        if (statusBarScrim != null) {
            return statusBarScrim.getHeight();
        }
        else {
            return contentFrame.getTop() - actionToolbar.getHeight();
        }
    }

    protected int getDummyHeaderHeight() {
        return dummyHeaderHeight;
    }

    /**
     * Applies the look at once with no animation. The drawables it changes exist only in
     * single-pane mode, so it must not be called in dual pane or after the view is destroyed.
     */
    protected void setActionBarOpaque(boolean opaque) {
        actionBarOpaque = opaque;
        toolbarBgPrimaryColor.setColor(colorPrimaryTransparent | (actionBarOpaque ? 0xFF000000 : 0x00000000));
        actionToolbar.setTitleTextColor(actionToolbarTitleColorTransparent | (actionBarOpaque ? 0xFF000000 : 0x00000000));
        actionToolbar.setSubtitleTextColor(actionToolbarSubtitleColorTransparent | (actionBarOpaque ? 0xFF000000 : 0x00000000));
        actionToolbar.setElevation(actionBarOpaque ? getResources().getDimension(R.dimen.action_bar_elevation) : 0);
        statusBarBgScrimColor.setColor(actionBarOpaque ? statusBarOpaque : statusBarTranslucent);
        statusBarScrim.setElevation(actionBarOpaque ? getResources().getDimension(R.dimen.action_bar_elevation) : 0);
    }

    /**
     * The bottomSheetBehavior check makes this a no-op in dual pane and after destroy. Animators
     * run only when the requested state differs from the current one.
     */
    protected void setActionBarOpaqueWtAnimation(boolean opaque) {
        if (bottomSheetBehavior == null || getMainActivity() == null || actionToolbar == null) {
            return;
        }

        if (actionBarOpaque != opaque) {
            actionBarOpaque = opaque;

            // Local copies keep the animators drawing on these objects even if the fields are
            // cleared mid-animation.
            final Toolbar actionToolbar = this.actionToolbar;
            final ColorDrawable toolbarBgPrimaryColor = this.toolbarBgPrimaryColor;
            final ColorDrawable statusBarBgScrimColor = this.statusBarBgScrimColor;

            final ArrayList<Animator> animatorList = new ArrayList<Animator>();

            // Animates the alpha byte from its current value to 0xFF or 0. Each step is shifted
            // into the top byte and ORed with the stored RGB, e.g. 0x80 gives a half-transparent
            // 0x80rrggbb.
            final ValueAnimator anim1 = ValueAnimator.ofInt(Color.alpha(toolbarBgPrimaryColor.getColor()), opaque ? 0xFF : 0x00);
            anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    toolbarBgPrimaryColor.setColor(colorPrimaryTransparent | (((Integer) valueAnimator.getAnimatedValue()) << 24));
                    actionToolbar.setTitleTextColor(actionToolbarTitleColorTransparent | (((Integer) valueAnimator.getAnimatedValue()) << 24));
                    actionToolbar.setSubtitleTextColor(actionToolbarSubtitleColorTransparent | (((Integer) valueAnimator.getAnimatedValue()) << 24));
                }
            });
            animatorList.add(anim1);

            // The status bar uses ofArgb, which interpolates all four channels between the two
            // full colors.
            final ValueAnimator anim2 = ValueAnimator.ofArgb(statusBarBgScrimColor.getColor(), opaque ? statusBarOpaque : statusBarTranslucent);
            anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    statusBarBgScrimColor.setColor((Integer) valueAnimator.getAnimatedValue());
                }
            });
            animatorList.add(anim2);

            animatorList.add(ObjectAnimator.ofFloat(actionToolbar, "elevation", opaque ? getResources().getDimension(R.dimen.action_bar_elevation) : 0));
            animatorList.add(ObjectAnimator.ofFloat(statusBarScrim, "elevation", opaque ? getResources().getDimension(R.dimen.action_bar_elevation) : 0));

            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animatorList);
            // All four animations run together over 200 ms.
            animatorSet.setDuration(200);
            animatorSet.start();
        }
    }

    protected void setBottomSheetExpanded(boolean expanded) {
        if (bottomSheetBehavior == null) {
            return;
        }
        // Acts only when the sheet is settled in the opposite state, so requests during dragging
        // or settling are ignored. A collapse sets collapsedCompletely later, through the
        // callback's scheduler.
        if ((expanded && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) ||
            (!expanded && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)) {
            bottomSheetBehavior.setState(expanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
            setIsBottomSheetExpanded(expanded, false);
        }
    }

    /**
     * Subclass shows or hides the placeholder header at the top of the sheet.
     */
    protected abstract void setDummyHeaderVisible(boolean dummyVisible);

    /**
     * Handles two independent changes. When the expanded flag changes, it lazily creates the map
     * if content wants one and refits the map; a ready map also gets its default camera, and its
     * info window is hidden in preview. When the full-collapse flag changes, it calls the subclass
     * hook and then broadcasts to local receivers.
     */
    private void setIsBottomSheetExpanded(boolean expanded, boolean collapsedCompletely) {
        LogUtils.d(TAG, "setIsBottomSheetExpanded: isExpanded: " + expanded + ", isCollapsedCompletely: " + collapsedCompletely);

        if (isBottomSheetExpanded != expanded) {
            isBottomSheetExpanded = expanded;
            if (getMapFragment() == null && expanded && hasMap) {
                createAndAddMapFragmentIfCan();
            }
            if (getMapFragment() != null) {
                refreshMapStateInSinglePane();
                if (getMapFragment().isMapAndFragmentReadyWithPaddingsSet()) {
                    getMapFragment().changeCameraToDefaultIfCan(getMapFragment().getMap(), true, null);
                    if (isPreviewMode()) {
                        getMapFragment().hideInfoWindowIfAny();
                    }
                }
            }
        }

        if (isBottomSheetCollapsedCompletely != collapsedCompletely) {
            isBottomSheetCollapsedCompletely = collapsedCompletely;
            onBottomSheetCollapsedChanged(collapsedCompletely);
            BottomSheetCollapseReceiver.sendBroadcast(gct.getAndroidContext());
        }
    }

    /**
     * Hook for subclasses; empty by default.
     */
    protected void onBottomSheetCollapsedChanged(boolean isCollapsed) {

    }

    /**
     * Single pane only. It hides the map when there is no fragment; otherwise it shows the map and
     * pads it to the toolbar bottom and the visible part of the sheet.
     */
    private void refreshMapStateInSinglePane() {
        if (isSinglePaneMode() && getMainActivity() != null && actionToolbar != null) {
            // && binds tighter than ||, so this waits for layout when there is no view, or when
            // the toolbar has both zero height and zero width.
            if (getView() == null || actionToolbar.getHeight() <= 0 && actionToolbar.getWidth() <= 0) {
                // not laid out yet - try again after the next layout pass
                ViewUtils.addOnGlobalLayoutCalledOnce(actionToolbar, new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener fires after a later layout pass, when the fragment may have
                        // been torn down, so every condition is checked again.
                        if (getView() != null && actionToolbar != null && (actionToolbar.getHeight() > 0 || actionToolbar.getWidth() > 0)) {
                            refreshMapStateInSinglePane();
                        }
                    }
                });
                return;
            }



            if (getMapFragment() == null) {
                getMainActivity().setMapVisible(false);
            }
            else {
                getMainActivity().setMapVisible(true);
                // Preview pads by view height minus header and shadow, e.g. 1800 − 200 − 16 = 1584
                // px; otherwise by the visible peek height plus 24 dp.
                final int bottomPadding = this.isPreviewMode() ?
                                            getView().getHeight() - dummyHeaderHeight - getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_shadow_height) :
                                            getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_peek_height_visible) + ViewUtils.getPixelsFromDp(getContext(), 24);

                getMapFragment().setup(!isPreviewMode(), !isPreviewMode(), new Rect(0, actionToolbar.getBottom(), 0, bottomPadding));
            }
        }
    }

    /**
     * Local receiver that is signalled every time the sheet's full-collapse flag changes.
     * Subclasses implement the callback, which carries no state.
     */
    public abstract static class BottomSheetCollapseReceiver extends BaseBroadcastReceivers.BaseLocalReceiverProt {
        /**
         * Deriving the action from the class name keeps it distinct from other local actions.
         */
        private static final String ACTION = BottomSheetCollapseReceiver.class.getName() + ".ACTION";

        public BottomSheetCollapseReceiver() {
            super(ACTION);
        }

        /**
         * With notifyIfRegistered, the callback fires right after a successful registration, so
         * the listener can act on the current state without waiting for the next change.
         */
        public boolean register(Context c, boolean notifyIfRegistered) {
            boolean rv = super.register(c);
            if (rv && notifyIfRegistered) {
                onBottomSheetCollapseChanged();
            }
            return rv;
        }

        @Override
        public void onReceiveRegistered(Context c, Intent intent) {
            onBottomSheetCollapseChanged();
        }

        public static void sendBroadcast(Context c) {
            sendBroadcast(c, new Intent(ACTION));
        }

        public abstract void onBottomSheetCollapseChanged();
    }

    /**
     * Transparent view that forwards all of its touches to another view, or handles them normally
     * when no target is set.
     */
    public static class MapTouchDelegateView extends View {
        private static final String TAG = "MapTouchDelegateView";
        private View viewToDelegateTouch;

        public MapTouchDelegateView(Context context) {
            super(context);
        }

        public MapTouchDelegateView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MapTouchDelegateView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public MapTouchDelegateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public void setViewToDelegateTouch(View view) {
            viewToDelegateTouch = view;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // The event is passed on as it is, in this view's coordinates, to the target's full
            // dispatch, so the target's children can receive it.
            if (viewToDelegateTouch != null) {
                return viewToDelegateTouch.dispatchTouchEvent(event);
            }
            else {
                return super.dispatchTouchEvent(event);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Direct onTouchEvent calls are forwarded the same way, so both entry points behave
            // alike.
            if (viewToDelegateTouch != null) {
                return viewToDelegateTouch.onTouchEvent(event);
            }
            else {
                return super.onTouchEvent(event);
            }
        }
    }
}
