/*
 * Wraps a FragmentActivity's content in a left-side navigation drawer and keeps that drawer in
 * step with the app's data. The factory sets the activity content to the drawer layout, and the
 * caller then supplies its own screen through setContentView, which is kept as the first child of
 * the DrawerLayout or of a notification popup wrapper. onStart and onStop must bracket visibility:
 * they register and unregister the receivers that rebuild the snapshot list, refresh the group
 * selector text and premium button, and show or remove the notification popup. Drawer buttons
 * either swap fragments inside MainActivity or start other activities, setting hideDrawerOnStop so
 * the drawer closes once this activity stops.
 */
package com.bellenor.tt.transit.android.common;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.AboutActivity;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.activity.SettingsActivity;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.LicenseDb;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.fragment.FdPreviewFragment;
import com.bellenor.tt.transit.android.fragment.FjParamFragment;
import com.bellenor.tt.transit.android.fragment.MainFragment;
import com.bellenor.tt.transit.android.fragment.OnlineInfoFragment;
import com.bellenor.tt.transit.android.fragment.VaFragment;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.view.NotificationPopup;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own DrawerLayout, set in the constructor, so drawer open and drag events drive
 * the snapshot fade-in and keyboard hiding.
 */
public class NavDrawer implements DrawerLayout.DrawerListener
{
    private static final String TAG = "NavDrawer";

    public static final String GA_CATEGORY_NAV_DRAWER = "NavDrawer";
    public static final String GA_CATEGORY_SNAPSHOT = "Snapshot";


    /**
     * Set by every click that starts another activity, checked in onStop to close the drawer, and
     * cleared again in onStart.
     */
    boolean hideDrawerOnStop = false;

    private FragmentActivity activity;
    private GlobalContext gct;
    private DrawerLayout drawerLayout;
    private NestedScrollView drawerContent;
    private LinearLayout rootDrawer;
    private InputMethodManager inputMethodManager;
    private View topImgBar;
    private RadioGroup rgDrawerFuncs;

    private RadioButton btnJourneys;
    private RadioButton btnMap;
    private RadioButton btnStations;
    private RadioButton btnRoutes;
    private RadioButton btnOnlineInfo;
    private View rootCombTtManSelector;
    private TextView txtCombTtManSelector;
    private NotificationPopup notificationPopup;
    private Button btnGetPremium;
    /**
     * Set when a first snapshot is saved; while true the snapshot items stay invisible until
     * onDrawerOpened fades them in and clears it.
     */
    private boolean fadeInRootSnapshotViewsOnDrawerOpen = false;
    private LinearLayout rootSnapshotViews;
    /**
     * elapsedRealtime of the last accepted saveSnapshot call, used to drop saves less than 2000 ms
     * apart.
     */
    private long timeStampSnapshot = 0;
    private View dividerSnapshots;
    /**
     * Top inset from the window insets listener; applied to the snapshot container because it
     * replaces topImgBar at the top of the drawer, under the status bar.
     */
    private int rootSnapshotViewsTopPadding = 0;
    /**
     * The caller's screen; it lives at index 0 of either drawerLayout or the notification popup
     * wrapper and is moved between them by the insert and remove helpers.
     */
    private View contentView;

    private boolean canShowNotification;
    private boolean canShowAdd;


    /**
     * Keeps the combined selector label matching the currently selected group.
     */
    private final CommonDb.OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new CommonDb.OnSelectedGroupChangedReceiver()
    {
        @Override
        public void onSelectedGroupChanged(CmnClasses.IGroupId selectedGroupId)
        {
            updateBtnCombTtManagerSelector();
        }
    };

    /**
     * Rebuilds the whole snapshot section from the database on each change instead of diffing the
     * existing views.
     */
    private final SnapshotsDb.OnSnapshotsDbChangedReceiver onSnapshotsDbChangedReceiver = new SnapshotsDb.OnSnapshotsDbChangedReceiver()
    {
        @Override
        public void onSnapshotsDbChanged()
        {
            ImmutableList<SnapshotsDb.SnapshotBase> snapshots = gct.getSnapshotsDb().getSnapshots();
            if (snapshots.size() == 0)
            {
                // With no snapshots the container and its divider are detached and dropped, so the
                // next non-empty list creates them afresh.
                if (rootSnapshotViews != null)
                {
                    rootDrawer.removeView(rootSnapshotViews);
                    rootDrawer.removeView(dividerSnapshots);
                    rootSnapshotViews = null;
                    dividerSnapshots = null;
                }

                topImgBar.setVisibility(View.VISIBLE);
            }
            else
            {
                // Both views are inserted at topImgBar's current index: the container goes in
                // first, then the divider lands between it and topImgBar, giving snapshots,
                // divider, topImgBar.
                if (rootSnapshotViews == null)
                {
                    rootSnapshotViews = new LinearLayout(activity);
                    rootSnapshotViews.setOrientation(LinearLayout.VERTICAL);
                    rootSnapshotViews.setBackgroundColor(activity.getResources().getColor(R.color.nav_drawer_promo_bg));
                    rootDrawer.addView(rootSnapshotViews, rootDrawer.indexOfChild(topImgBar), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    dividerSnapshots = new View(activity);
                    dividerSnapshots.setBackgroundResource(R.color.divider);
                    rootDrawer.addView(dividerSnapshots, rootDrawer.indexOfChild(topImgBar), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.divider_width)));
                }

                // The snapshot list takes the place of the top image, so it gets the stored top
                // inset as padding.
                topImgBar.setVisibility(View.GONE);
                rootSnapshotViews.setVisibility(View.VISIBLE);
                rootSnapshotViews.removeAllViews();
                rootSnapshotViews.setPadding(rootSnapshotViews.getPaddingLeft(), rootSnapshotViewsTopPadding, rootSnapshotViews.getPaddingRight(), rootSnapshotViews.getPaddingBottom());

                for (final SnapshotsDb.SnapshotBase snapshot : snapshots)
                {
                    // Dividers go only between items: three snapshots give five children, item,
                    // divider, item, divider, item.
                    if (rootSnapshotViews.getChildCount() > 0)
                    {
                        View view = new View(activity);
                        view.setBackgroundColor(activity.getResources().getColor(R.color.divider_dark));
                        rootSnapshotViews.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.divider_width));
                    }

                    // rootDrawer is passed only so the inflated root gets proper layout params; it
                    // is attached to rootSnapshotViews below instead.
                    LinearLayout rootView = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.snapshot_item, rootDrawer, false);
                    // Width 0 with weight 1 lets the snapshot view fill the row width left over by
                    // the item's other children; index 0 puts it first in the row.
                    View snapshotView = snapshot.createSnapshotView(activity, rootView);
                    ((LinearLayout.LayoutParams)snapshotView.getLayoutParams()).width = 0;
                    ((LinearLayout.LayoutParams)snapshotView.getLayoutParams()).weight = 1;
                    rootView.addView(snapshotView, 0);
                    rootSnapshotViews.addView(rootView);

                    // Discard removes the snapshot from the database; the list itself is not
                    // edited here.
                    rootView.findViewById(R.id.btn_discard).setOnClickListener(view ->
                    {
                        gct.getAnalytics().sendEvent(GA_CATEGORY_SNAPSHOT, "OnTap:Delete", "", 0l);
                        GlobalContext.get().getSnapshotsDb().removeSnapshot(snapshot);
                    });
                    // Tapping a row opens MainActivity for that snapshot and marks the drawer to
                    // close when this activity stops.
                    rootView.setOnClickListener(view ->
                    {
                        gct.getAnalytics().sendEvent(GA_CATEGORY_SNAPSHOT, "OnTap:ListItem", "", 0l);

                        final Intent intent = MainActivity.createIntent(view.getContext(), snapshot, null);
                        activity.startActivity(intent);
                        hideDrawerOnStop = true;
                    });
                }

                // A fade is pending, so the freshly built items start hidden for onDrawerOpened to
                // animate.
                if (fadeInRootSnapshotViewsOnDrawerOpen)
                    changeSnapshotViewsVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Only change type 2 refreshes the premium button and ad state; other types are ignored.
     */
    private final LicenseDb.OnLicenseDbChangedReceiver onLicenseDbChangedReceiver = new LicenseDb.OnLicenseDbChangedReceiver()
    {
        @Override
        public void onLicenseDbChanged(int chagneType)
        {
            if (chagneType == 2)
                onLicensesToChanged();
        }
    };


    // private constructor - instance is immediately wrapping activity content view
    private NavDrawer(FragmentActivity activity, boolean canShowNotification, boolean canShowAdd)
    {
        // Replaces whatever content the activity had, so the activity's own layout must be set
        // later through setContentView of this class.
        this.activity = activity;
        this.gct = GlobalContext.get();
        this.inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.canShowNotification = canShowNotification;
        this.canShowAdd = canShowAdd;

        activity.setContentView(R.layout.nav_drawer);
        drawerLayout = (DrawerLayout)activity.findViewById(R.id.drawer_layout);
        drawerContent = (NestedScrollView)drawerLayout.findViewById(R.id.drawer_content);
        rootDrawer = (LinearLayout)drawerContent.findViewById(R.id.root_drawer);
        topImgBar = drawerContent.findViewById(R.id.top_img_bar);
        rgDrawerFuncs = (RadioGroup)drawerContent.findViewById(R.id.rg_drawer_funcs);
        btnJourneys = (RadioButton) drawerContent.findViewById(R.id.journeys);
        btnMap = (RadioButton) drawerContent.findViewById(R.id.map);
        btnStations = (RadioButton) drawerContent.findViewById(R.id.stations);
        btnRoutes = (RadioButton) drawerContent.findViewById(R.id.routes);
        btnOnlineInfo = (RadioButton) drawerContent.findViewById(R.id.online_info);
        Button btnTtManager = (Button) drawerContent.findViewById(R.id.tt_manager);
        Button btnSettings = (Button) drawerContent.findViewById(R.id.settings);
        Button btnAbout = (Button) drawerContent.findViewById(R.id.about);
        drawerLayout.addDrawerListener(this);
        drawerLayout.setStatusBarBackground(null);
        // Takes the top of the visible display frame as the status bar height, falls back to the
        // stable top inset if that throws, and returns the insets unconsumed.
        rootDrawer.setOnApplyWindowInsetsListener((v, insets) ->
        {
            int topInset;
            try
            {
                Rect rectangle = new Rect();
                Window window = activity.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                topInset = rectangle.top;
            }
            catch (Exception ex)
            {
                LogUtils.e(TAG, "Exception trying to get status bar height", ex);
                topInset = insets.getStableInsetTop();
            }

            LogUtils.d(TAG, "onApplyWindowInsets: insetTop: " + topInset + ", rootSnapshotViewsTopPadding: " + rootSnapshotViewsTopPadding);
            setRootSnapshotViewsTopPadding(topInset);

            return insets;
        });

        // Each function button gets an icon recoloured for normal and checked states by
        // createNavDrawerButtonIcon.
        btnJourneys.setCompoundDrawablesWithIntrinsicBounds(createNavDrawerButtonIcon(R.drawable.ic_search_black_24dp), null, null, null);
        btnMap.setCompoundDrawablesWithIntrinsicBounds(createNavDrawerButtonIcon(R.drawable.ic_map_black_24dp), null, null, null);
        btnStations.setCompoundDrawablesWithIntrinsicBounds(createNavDrawerButtonIcon(R.drawable.ic_stops_white), null, null, null);
        btnRoutes.setCompoundDrawablesWithIntrinsicBounds(createNavDrawerButtonIcon(R.drawable.ic_lines_white), null, null, null);
        btnOnlineInfo.setCompoundDrawablesWithIntrinsicBounds(createNavDrawerButtonIcon(R.drawable.ic_warning_white_24dp), null, null, null);

        // A resource flag picks between the combined manager/selector row and the plain manager
        // button; both start the same manager activity, and the unused one is hidden.
        final boolean showCombinedTtManAndSelector = activity.getResources().getBoolean(R.bool.show_combined_tt_manager_and_selector);
        if (showCombinedTtManAndSelector)
        {
            rootCombTtManSelector = drawerContent.findViewById(R.id.root_comb_tt_man_selector);
            txtCombTtManSelector = (TextView) drawerContent.findViewById(R.id.txt_comb_tt_man_selector);
            rootCombTtManSelector.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    sendGaEventOnNavDrawerItemClick(gct.getTtManagerGaScreenName());
                    hideDrawerOnStop = true;
                    activity.startActivity(gct.createIntentTtManagerActivity(GlobalContextBaseCommon.TT_MANAGER_START_NORMAL));
                }
            });

            btnTtManager.setVisibility(View.GONE);
        }
        else
        {
            btnTtManager.setVisibility(View.VISIBLE);
            btnTtManager.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    sendGaEventOnNavDrawerItemClick(gct.getTtManagerGaScreenName());
                    hideDrawerOnStop = true;
                    activity.startActivity(gct.createIntentTtManagerActivity(GlobalContextBaseCommon.TT_MANAGER_START_NORMAL));
                }
            });
        }

        // With dual panes the map button is both disabled and hidden.
        if (GlobalContext.get().getSharedPrefDb().getShowDualPanes(activity))
        {
            btnMap.setEnabled(false);
            btnMap.setVisibility(View.GONE);
        }

        // The online info button is shown, labelled with the stored title, only when that title is
        // non-empty.
        if (!TextUtils.isEmpty(gct.getCommonDb().getOnlineInfoTitle()))
        {
            btnOnlineInfo.setEnabled(true);
            btnOnlineInfo.setVisibility(View.VISIBLE);
            btnOnlineInfo.setText(gct.getCommonDb().getOnlineInfoTitle());
        }

        btnSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendGaEventOnNavDrawerItemClick("Settings");
                hideDrawerOnStop = true;
                activity.startActivity(SettingsActivity.createIntent(v.getContext()));
            }
        });
        btnAbout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendGaEventOnNavDrawerItemClick("About");
                hideDrawerOnStop = true;
                activity.startActivity(AboutActivity.createIntent(v.getContext()));
            }
        });

        // In the else branch the field stays null, which makes onLicensesToChanged skip the
        // premium button setup.
        if (activity.getResources().getBoolean(R.bool.show_nav_btn_get_premium))
        {
            btnGetPremium = (Button) drawerContent.findViewById(R.id.btn_get_premium);
            btnGetPremium.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
            Button btnGetPremium = (Button) drawerContent.findViewById(R.id.btn_get_premium);
            if (btnGetPremium != null)
                btnGetPremium.setVisibility(View.GONE);
            this.btnGetPremium = null;
        }

        // Shared by the five function buttons; outside MainActivity it only starts MainActivity
        // and returns before the drawer close is scheduled.
        final View.OnClickListener onNavDrawerItemClickListener = view ->
        {
            sendGaEventOnNavDrawerItemClick(view.getId());

            if (!(activity instanceof MainActivity))
            {
                activity.startActivity(MainActivity.createIntent(activity, null, null));
                return;
            }
            final MainActivity mainActivity = (MainActivity)activity;

            // get actual fragment
            MainFragment mainFragment = null;
            // Scans from the last fragment backwards, so the most recently added MainFragment is
            // the one used.
            final List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
            if (fragments != null)
            {
                for (int i = fragments.size() - 1; i >= 0; i--)
                {
                    if (fragments.get(i) instanceof MainFragment)
                    {
                        mainFragment = (MainFragment)fragments.get(i);
                        break;
                    }
                }
            }
            // A MainFragment that exists but is not resumed, for example mid-transition, makes the
            // click a no-op; with no MainFragment at all the switch still runs.
            if (mainFragment != null && !mainFragment.isResumed())
                return;

            // prepare fragment to replace
            Fragment fragment = null;
            // Journeys and map reuse a shown FjParamFragment by toggling its bottom panel; other
            // entries build a new fragment only when that type is not already shown.
            switch (view.getId())
            {
                case R.id.journeys:
                {
                    if (mainFragment instanceof FjParamFragment)
                        ((FjParamFragment)mainFragment).setBottomPanelVisibleIfCan(false);
                    else
                        fragment = FjParamFragment.newInstance("FjParamFragment", null);
                    break;
                }
                case R.id.map:
                {
                    if (mainFragment instanceof FjParamFragment)
                        ((FjParamFragment)mainFragment).setBottomPanelVisibleIfCan(true);
                    else
                        fragment = FjParamFragment.newInstance("FjParamFragment", new FjParamFragment.FjParamFragmentParam(false, true));
                    break;
                }
                case R.id.stations:
                {
                    if (!(mainFragment instanceof FdPreviewFragment))
                        fragment = FdPreviewFragment.newInstance("FdPreviewFragment", null);
                    break;
                }
                case R.id.routes:
                {
                    if (!(mainFragment instanceof VaFragment))
                        fragment = VaFragment.newInstance("VaFragment");
                    break;
                }
                case R.id.online_info:
                {
                    // Online info is looked up in the fragment frame directly, since the scan
                    // above only finds MainFragment instances.
                    if (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof OnlineInfoFragment))
                        fragment = OnlineInfoFragment.newInstance();
                    break;
                }
            }

            // replace fragment
            if (fragment != null)
            {
                // close InfoWindow
                mainActivity.getMapWrapperLayout().closeInfoWindowIfAny();

                // Popping back to before the last "MainFragment.Home" entry, then adding the new
                // one under the same name, keeps at most one such entry on the back stack however
                // often the user switches.
                mainActivity.getSupportFragmentManager().popBackStack("MainFragment.Home", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // The tag is the fragment's own tag for MainFragment types, otherwise the online
                // info tag.
                mainActivity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_frame, fragment, fragment instanceof MainFragment ? ((MainFragment)fragment).getFragmentTag() : OnlineInfoFragment.FRAGMENT_TAG)
                        .setReorderingAllowed(true)
                        .addToBackStack("MainFragment.Home")
                        .commit();
            }

            // close drawer with small delay
            rgDrawerFuncs.postDelayed(this::closeDrawer, 200);
        };
        btnJourneys.setOnClickListener(onNavDrawerItemClickListener);
        btnMap.setOnClickListener(onNavDrawerItemClickListener);
        btnStations.setOnClickListener(onNavDrawerItemClickListener);
        btnRoutes.setOnClickListener(onNavDrawerItemClickListener);
        btnOnlineInfo.setOnClickListener(onNavDrawerItemClickListener);
    }


    /**
     * Named after its side effect: creating the drawer sets the activity's content view.
     */
    public static NavDrawer setActivityContentView(FragmentActivity activity, boolean canShowNotification, boolean canShowAdd)
    {
        return new NavDrawer(activity, canShowNotification, canShowAdd);
    }

    /**
     * Any previous content view is detached first; the new one is inflated against its future
     * parent for layout params and then attached by insertContentViewIntoLayout.
     */
    public void setContentView(int layoutResID, boolean mainDrawerBelowStatusBar)
    {
        removeContentViewFromLayout();

        ViewGroup parent;
        // The popup's parent counts as the host only while that wrapper is still attached to a
        // parent; after removal the field remains but fails this check.
        if (notificationPopup != null && notificationPopup.getParent().getParent() != null)
            parent = (ViewGroup)notificationPopup.getParent();
        else
            parent = drawerLayout;


        // The below-status-bar container wraps the caller's layout, which is inflated straight
        // into it, so the container's root must be a ViewGroup.
        if (mainDrawerBelowStatusBar)
        {
            contentView = activity.getLayoutInflater().inflate(R.layout.main_fragment_below_status_bar, parent, false);
            activity.getLayoutInflater().inflate(layoutResID, (ViewGroup)contentView);
        }
        else
            contentView = activity.getLayoutInflater().inflate(layoutResID, parent, false);

        insertContentViewIntoLayout();
    }

    /**
     * Receivers are registered here and unregistered in onStop, so drawer content only updates
     * while the activity is started; the license state is refreshed once since changes during the
     * stop were missed.
     */
    public void onStart()
    {
        onSnapshotsDbChangedReceiver.register(activity, true);
        onSelectedGroupChangedReceiver.register(activity, true);
        onLicenseDbChangedReceiver.register(activity);
        onLicensesToChanged();

        hideDrawerOnStop = false;

        if (canShowNotification)
        {
            NotificationPopup.INotification notification = gct.getNotificationCardManager().createNotificationIfAny();
            if (notification != null)
            {
                // A wrapper is created only if there is none or it was detached; the content view
                // is moved out, the wrapper goes in at index 0 of the drawer layout, and the
                // content is reinserted at index 0 of the wrapper.
                if (notificationPopup == null || notificationPopup.getParent().getParent() == null)
                {
                    removeContentViewFromLayout();

                    ViewGroup root = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.nav_drawer_notificaiton_popup, drawerLayout, false);
                    drawerLayout.addView(root, 0);

                    notificationPopup = (NotificationPopup)root.findViewById(R.id.notification_popup);
                    insertContentViewIntoLayout();
                    notificationPopup.setNotificationPopupCallbacks(new NotificationPopup.INotificationPopupCallbacks()
                    {
                        @Override
                        public FragmentActivity getActivity()
                        {
                            return activity;
                        }

                        @Override
                        public void onBtnCloseClick(NotificationPopup view)
                        {
                            removeNotificationPopup();
                        }

                        @Override
                        public void onBtnActionClick(NotificationPopup view) {
                        }
                    });

                    // The show event is sent only when the wrapper is newly created, while the
                    // notification itself is set on every start.
                    GlobalContext.get().getAnalytics().sendEvent(NotificationPopup.GA_CATEGORY, "OnShow", notification.getGoogleAnalyticsLabel(), 0l);
                }

                notificationPopup.setNotification(notification);
            }
            else
                removeNotificationPopup();
        }
    }

    /**
     * Unregisters every receiver registered in onStart.
     */
    public void onStop()
    {
        onSnapshotsDbChangedReceiver.unregister(activity);
        onSelectedGroupChangedReceiver.unregister(activity);
        onLicenseDbChangedReceiver.unregister(activity);
        if (hideDrawerOnStop)
            drawerLayout.closeDrawers();
    }


    /**
     * The save event is sent before the 2000 ms check, so ignored taps are still counted; an
     * ignored tap does not move the timestamp, so taps at 10000, 11500 and 12100 ms save at 10000
     * and 12100.
     */
    public void saveSnapshot(SnapshotsDb.SnapshotBase snapshot, final View rootView, final int rootViewTopPadding)
    {
        gct.getAnalytics().sendEvent(GA_CATEGORY_SNAPSHOT, "OnTap:Save", "", 0l);

        long timeStamp = SystemClock.elapsedRealtime();
        if (Math.abs(timeStamp - timeStampSnapshot) < 2000)
            return;
        timeStampSnapshot = timeStamp;

        GlobalContext.get().getSnapshotsDb().addSnapshot(snapshot);

        if (rootView != null)
        {
            // Runs 150 ms later and does nothing if the view is no longer shown, for example after
            // navigating away.
            rootView.postDelayed(() ->
            {
                try
                {
                    if (!rootView.isShown())
                        return;

                    // bitmap
                    final int[] locationOnScreen = new int[2];
                    rootView.getLocationOnScreen(locationOnScreen);

                    // The bitmap is taller by the top padding and the canvas is shifted down by
                    // it, leaving that band empty above the drawn view; a size of at least 1
                    // avoids the exception Bitmap.createBitmap throws for zero dimensions.
                    final int bitmapHeight = Math.max(1, rootView.getHeight() + rootViewTopPadding);
                    final int bitmapWidth = Math.max(1, rootView.getWidth());
                    Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bitmap);
                    c.translate(0, rootViewTopPadding);
                    rootView.draw(c);

                    // popupWin
                    final PopupWindow popupWin = new PopupWindow(bitmapWidth, bitmapHeight);
                    // On its first draw this view posts the popup's dismissal, so the copy appears
                    // and is then dismissed with the snapshot animation style; the flag keeps
                    // later draws from posting again.
                    View popupDrawable = new View(activity)
                    {
                        private boolean dismissCalled = false;

                        @Override
                        protected void onDraw(Canvas canvas)
                        {
                            super.onDraw(canvas);

                            if (!dismissCalled)
                            {
                                dismissCalled = true;
                                post(() ->
                                {
                                    popupWin.dismiss();

                                    // Only until the usage flag is set: the items are hidden and
                                    // the drawer opens after 400 ms so onDrawerOpened can fade
                                    // them in.
                                    if (!gct.getUsageDb().getDidMakeSnapshot())
                                    {
                                        fadeInRootSnapshotViewsOnDrawerOpen = true;
                                        if (rootSnapshotViews != null)
                                            changeSnapshotViewsVisibility(View.INVISIBLE);
                                        drawerLayout.postDelayed(() -> drawerLayout.openDrawer(Gravity.LEFT), 400);
                                    }
                                });
                            }
                        }
                    };

                    popupDrawable.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
                    popupDrawable.setLayoutParams(new ViewGroup.MarginLayoutParams(bitmapWidth, bitmapHeight));
                    popupWin.setContentView(popupDrawable);
                    popupWin.setAnimationStyle(R.style.SnapshotAnimation);
                    popupWin.showAtLocation(rootView, Gravity.LEFT | Gravity.TOP, locationOnScreen[0], locationOnScreen[1]);
                }
                catch (Exception ex)
                {
                    LogUtils.e(TAG, "Exception while animating snapshot", ex);
                }
            }, 150);
        }
    }


    @Override
    public void onDrawerClosed(View drawerView)
    {
    }

    @Override
    public void onDrawerOpened(View drawerView)
    {
        // Opening the drawer after a first snapshot fades in every child of the snapshot list,
        // dividers included, together from alpha 0 to 1, and records in usage data that a snapshot
        // was made.
        gct.getAnalytics().sendEvent(GA_CATEGORY_NAV_DRAWER, "OnShow", "", 0l);

        if (fadeInRootSnapshotViewsOnDrawerOpen && rootSnapshotViews != null)
        {
            fadeInRootSnapshotViewsOnDrawerOpen = false;
            changeSnapshotViewsVisibility(View.VISIBLE);
            gct.getUsageDb().setDidMakeSnapshot(true);

            List<Animator> animators = new ArrayList<>();
            for (int i = 0, cnt = rootSnapshotViews.getChildCount(); i < cnt; i++)
                animators.add(ObjectAnimator.ofFloat(rootSnapshotViews.getChildAt(i), View.ALPHA, 0, 1));
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(animators);
            animSet.start();
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset)
    {
    }

    @Override
    public void onDrawerStateChanged(int newState)
    {
        // The keyboard is hidden as soon as the drawer starts moving, whether dragged by the user
        // or settling from code.
        if (newState == DrawerLayout.STATE_DRAGGING || newState == DrawerLayout.STATE_SETTLING)
            hideKeyboard();
    }

    private void hideKeyboard()
    {
        // The window token is null until the layout is attached to a window, and then there is
        // nothing to hide.
        if (drawerLayout.getWindowToken() != null)
            inputMethodManager.hideSoftInputFromWindow(drawerLayout.getWindowToken(), 0);
    }

    /**
     * Checks the given button in the radio group so the drawer highlights the current screen.
     */
    public void setCheckedNavDrawerButtonId(int btnId)
    {
        rgDrawerFuncs.check(btnId);
    }

    public boolean isDrawerOpen()
    {
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    /**
     * Guarded against a null drawer layout, unlike the open and close methods.
     */
    public void setDrawerLockMode(int lockMode)
    {
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(lockMode);
    }

    public void openDrawer()
    {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public void closeDrawer()
    {
        drawerLayout.closeDrawers();
    }

    /**
     * Padding is reapplied only when the inset actually changes, and only if the snapshot
     * container exists; new containers pick the value up when built.
     */
    private void setRootSnapshotViewsTopPadding(int insetTop)
    {
        if (this.rootSnapshotViewsTopPadding != insetTop)
        {
            this.rootSnapshotViewsTopPadding = insetTop;
            if (rootSnapshotViews != null)
                rootSnapshotViews.setPadding(rootSnapshotViews.getPaddingLeft(), rootSnapshotViewsTopPadding, rootSnapshotViews.getPaddingRight(), rootSnapshotViews.getPaddingBottom());
        }
    }

    /**
     * The content view is taken out of the wrapper before the wrapper is removed, then reinserted
     * into drawerLayout because the wrapper no longer has a parent.
     */
    private void removeNotificationPopup()
    {
        if (notificationPopup != null)
        {
            removeContentViewFromLayout();
            drawerLayout.removeView((ViewGroup)notificationPopup.getParent());
            insertContentViewIntoLayout();
        }
    }

    /**
     * Index 0 keeps the content as the DrawerLayout's first child, ahead of the drawer panel; a
     * view that already has a parent is left where it is.
     */
    private void insertContentViewIntoLayout()
    {
        // insert
        if (contentView != null && contentView.getParent() == null)
        {
            if (notificationPopup != null && notificationPopup.getParent().getParent() != null)
                ((ViewGroup)notificationPopup.getParent()).addView(contentView, 0);
            else
                drawerLayout.addView(contentView, 0);
        }
    }

    /**
     * Detaches the content view from whichever parent currently holds it.
     */
    private void removeContentViewFromLayout()
    {
        // remove
        if (contentView != null && contentView.getParent() != null)
            ((ViewGroup)contentView.getParent()).removeView(contentView);
    }


    private void sendGaEventOnNavDrawerItemClick(int ga_action_id)
    {
    }

    private void sendGaEventOnNavDrawerItemClick(String ga_action)
    {
        gct.getAnalytics().sendEvent(GA_CATEGORY_NAV_DRAWER, "OnTap:ListItem", ga_action, 0l);
    }

    /**
     * The icon is first tinted white, then turned into a drawable that uses the icon colour
     * normally and the highlight colour in the checked state.
     */
    private Drawable createNavDrawerButtonIcon(int resourceId)
    {
        final Resources res = activity.getResources();
        Drawable drawable = BitmapUtils.getColoredDrawable(activity, resourceId, Color.WHITE);
        drawable = BitmapUtils.getColoredDrawable(drawable, res.getColor(R.color.ic_color), res.getColor(R.color.nav_drawer_checked_item_highlight), android.R.attr.state_checked);
        return drawable;
    }

    /**
     * Only acts when the combined selector row exists and is visible; a combined timetable group
     * shows its own title, any other group the default label.
     */
    private void updateBtnCombTtManagerSelector()
    {
        if (rootCombTtManSelector != null && rootCombTtManSelector.getVisibility() == View.VISIBLE)
        {
            final CmnClasses.IGroupId groupId = gct.getCommonDb().getSelectedGroupId();
            if (groupId instanceof TtClasses.EzmGroupTtCombId)
                txtCombTtManSelector.setText(((TtClasses.EzmGroupTtCombId)groupId).getTitle(gct));
            else
                txtCombTtManSelector.setText(R.string.tt_man_and_selector_activity_title);
        }
    }

    /**
     * Reapplies premium button setup whenever it is called; canShowAdd only gates a call to
     * getCanShowAd.
     */
    private void onLicensesToChanged()
    {
        if (btnGetPremium != null)
            gct.setupNavDrawerBtnGetPremium(activity, btnGetPremium);

        if (canShowAdd)
            GlobalContext.get().getCanShowAd();
    }

    /**
     * Changes each child's visibility rather than the container's, so the container keeps its
     * space, padding and background while the items are hidden.
     */
    private void changeSnapshotViewsVisibility(int visibility)
    {
        if (rootSnapshotViews != null)
        {
            for (int i = 0, cnt = rootSnapshotViews.getChildCount(); i < cnt; i++)
                rootSnapshotViews.getChildAt(i).setVisibility(visibility);
        }
    }
}
