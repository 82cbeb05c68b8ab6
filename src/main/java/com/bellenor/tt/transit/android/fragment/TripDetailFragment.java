/*
 * Shows one trip section as a bottom-sheet list: a header row, one row per stop, a train-ordering
 * row, an optional delay row and the section's text notes. The fragment loads the section detail
 * with TASK_GET_TRIP_SECTION_DETAIL, or reuses a saved copy, and showTrip turns it into listItems.
 * downloadOnlineInfoIfCan then requests delay, position, optional coordinates and train order, and
 * the results are stored in the global online info cache. Rows read that cache lazily,
 * refreshOnlineInfo clears their cached texts, and the adapter rebinds only the rows that changed.
 * While the GUI is shown, a minute-tick receiver recomputes the current stop and delay, and an
 * animator pulses the position circle that DividerDecoration draws over the stop rows.
 */
package com.bellenor.tt.transit.android.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.ShareDialogActivity;
import com.bellenor.tt.transit.android.activity.TrainOrderingActivity;
import com.bellenor.tt.transit.android.common.FjClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.OnlineInfoClasses;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog;
import com.bellenor.tt.transit.android.dialog.SymbolsDialog;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.transitions.SheetTransform;
import com.bellenor.tt.transit.android.utils.IntentUtils;
import com.bellenor.tt.transit.android.utils.ShareUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ToastUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.PathSegment;
import com.bellenor.tt.transit.android.view.TimeToDepartureView;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon;
import com.bellenor.tt.transit.android.ws.cr.CrwsTasks;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Displays trip section detail - a list of stops with information about delay, notes, etc.
 */
public class TripDetailFragment extends MainDetailFragmentRecyclerView implements
        TaskInterfaces.ITaskResultListener, PromptDialog.OnPromptDialogDone
{
    /**
     * Used both as the analytics event category and, through GA_SCREEN_NAME, as the tracked screen
     * name.
     */
    private static final String GA_CATEGORY = "TripSectionDetail";
    private static final String GA_SCREEN_NAME = GA_CATEGORY;

    /**
     * Task names are the keys in the task handler: containsTask uses them to avoid starting a
     * second copy, and onTaskCompleted dispatches on them.
     */
    private static final String TASK_GET_TRIP_SECTION_DETAIL = "TASK_GET_TRIP_SECTION_DETAIL";
    private static final String TASK_GET_ONLINE_INFOS_CRWS = "TASK_GET_ONLINE_INFOS_CRWS";

    /**
     * onPromptDialogDone reacts only to this tag; on confirmation it opens the store page of the
     * SMS ticket app.
     */
    private static final String DIALOG_MISSING_SMS_TICKET_APP = "DIALOG_MISSING_SMS_TICKET_APP";

    /**
     * Main-thread handler used to defer the header rebind after the bottom sheet's collapsed state
     * changes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GlobalContext gct;
    private TripDetailFragmentParam fragmentParam;

    /**
     * Rows in adapter order; the adapter position equals the index here. showTrip puts the header
     * at index 0 and the stops directly after it.
     */
    final private ArrayList<ItemBase> listItems = new ArrayList<>();
    /**
     * Maps each view type (a layout id) to one item of that type, which the adapter asks to create
     * the holder. When several items share a type, the last one put wins.
     */
    final private SparseArray<ItemBase> listItemViewTypes = new SparseArray<>();
    private Adapter adapter;

    /**
     * Null until the first valid detail result or until restored from SavedState; most actions and
     * the receiver do nothing while it is null.
     */
    private CmnGroupFunc.TripSectionDetail detail;
    /**
     * SystemClock.elapsedRealtime of the last successful online info result, set only on success.
     * downloadOnlineInfoIfCan uses it to allow at most one request per 20 seconds.
     */
    private long onlineInfoTimestamp;
    /**
     * Train order from the last online result that asked for it. While null, every online request
     * also asks for the train order.
     */
    private CrwsCommon.CrwsTripTrainOrder trainOrder;
    /**
     * Only ever ORed with true, so once set it stays set and coordinates are not requested again.
     */
    private boolean resultWithCoordinatesDownloaded; // was at least once downloaded with coordinates?

    /**
     * List index of stop 0. onDrawOver subtracts it from adapter positions to turn them into stop
     * indices.
     */
    private int firstTripStopListItemIndex = 0;

    private int currTripStopInd = -1; // current position
    private int currDelay = 0; // minutes
    private float currPosIndicatorDistanceToNext = 0f; // unit: <0-1), 0 = exclusive currTripStopInd, 1 = exclusive currTripStopInd + 1
    /**
     * Range 0..1, taken from the animator's current value; onDrawOver multiplies it by 255 to get
     * the paint alpha.
     */
    private float currPosIndicatorAlpha = 0;
    /**
     * Created in onShowGui and set to null in onHideGui. refreshCurrTripStopIndAndDelay starts,
     * resumes or pauses it, and it does nothing while this is null.
     */
    private ValueAnimator currPosIndicatorAnim;

    /**
     * The parameter is stored in the arguments under "fragmentParam", which onCreate reads back,
     * so it survives fragment recreation.
     */
    public static TripDetailFragment newInstance(String fragmentTag, TripDetailFragmentParam param)
    {
        Bundle arguments = createArguments(fragmentTag);
        arguments.putParcelable("fragmentParam", param);
        return FragmentUtils.setArguments(new TripDetailFragment(), arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments is assumed non-null here because newInstance always sets it.
        fragmentParam = getArguments().getParcelable("fragmentParam");
        gct = GlobalContext.get();
        // On recreation the detail, timestamp, train order and coordinates flag come back, so
        // onCreateBottomSheetContent shows the cached trip instead of downloading it again.
        if(savedInstanceState != null)
        {
            SavedState ss = savedInstanceState.getParcelable("ss");
            detail = ss.detail;
            onlineInfoTimestamp = ss.onlineInfoTimestamp;
            trainOrder = ss.trainOrder;
            resultWithCoordinatesDownloaded = ss.resultWithCoordinatesDownloaded;
        }

        // Needed for onCreateOptionsMenu to be called; the menu holds the share, calendar,
        // snapshot and symbols items.
        setHasOptionsMenu(true);
    }

    @Override
    protected void onCreateBottomSheetContent(final LayoutInflater inflater, final RecyclerView recyclerView)
    {
        // The title stays empty until showTrip sets the trip's full name.
        getActionToolbar().setTitle("");

        adapter = new Adapter();
        recyclerView.setTransitionName(getString(R.string.trans_name_trip_detail_recycler_view));
        // Adds bottom padding only; with clipToPadding off, the last row can scroll up above that
        // padding instead of being cut off.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(),
                getResources().getDimensionPixelOffset(R.dimen.form_vert_padding));
        recyclerView.setClipToPadding(false);
        // The decoration draws the dividers and the current-position circle, and reads listItems
        // and the position fields directly.
        recyclerView.addItemDecoration(new DividerDecoration(getContext()));
        // Returning true makes a notifyItemChanged rebind the existing holder instead of
        // requesting a second holder for a change animation. ItemTrainOrdering can only hand out
        // its one prebuilt holder, and change animations are also switched off.
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator()
        {
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder)
            {
                return true;
            }
        };
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(adapter);

        // The enter transition stays postponed until showTrip calls
        // startPostponedEnterTransitionOnPreDraw after the first list is built.
        postponeEnterTransition();
        // When a sheet transform is set up, its transition name replaces the default one. The
        // margin tag is the dummy header height plus the shadow height in preview mode, and 0
        // otherwise.
        SheetTransform sheetTransform = SheetTransform.setupInFragmentTo(this, null);
        if (sheetTransform != null)
        {
            recyclerView.setTransitionName(sheetTransform.getParams().transitionName);
            recyclerView.setTag(R.id.sheet_transition_margin_top, isPreviewMode() ?
                    (getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_dummy_header_height) +
                            getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_shadow_height)) : 0);
        }

        // caching: only load detail when not cached and not downloading
        if(detail == null && !getTaskHandler().containsTask(TASK_GET_TRIP_SECTION_DETAIL))
        {
            // Requests exactly one section id; onTaskCompleted takes details.get(0) from the
            // result.
            getTaskHandler().executeTask(TASK_GET_TRIP_SECTION_DETAIL,
                gct.getFactory().createGetJourneySectionDetailsParam(
                    fragmentParam.groupId,
                    ImmutableList.of(fragmentParam.tripSectionId),
                    fragmentParam.currentLocPoint,
                    fragmentParam.mustBeFirstAndLastStop,
                    fragmentParam.optOrigPlaceIdTo),
                null, true);
        }
        else if(detail != null)
        {
            showTrip(detail); // show from cache
        }
    }

    /**
     * The header's clickability and whether it shows the trip times depend on the collapsed state,
     * so row 0 is rebound. Posting runs the notify after the current callback returns.
     */
    @Override
    protected void onBottomSheetCollapsedChanged(boolean isCollapsedCompletely)
    {
        super.onBottomSheetCollapsedChanged(isCollapsedCompletely);
        if (detail != null)
        {
            handler.post(() -> adapter.notifyItemChanged(0));
        }
    }

    /**
     * The animator runs 250 ms per pass with infinite REVERSE repeats, so the alpha pulses 0→1→0
     * every 500 ms. It is only built here; refreshCurrTripStopIndAndDelay starts it once a current
     * stop exists.
     */
    @Override
    public void onShowGui()
    {
        super.onShowGui();
        currPosIndicatorAnim = new ValueAnimator();
        currPosIndicatorAnim.setDuration(1000 / 4);
        currPosIndicatorAnim.setRepeatCount(ValueAnimator.INFINITE);
        currPosIndicatorAnim.setFloatValues(0f, 1f);
        currPosIndicatorAnim.setRepeatMode(ValueAnimator.REVERSE);
        currPosIndicatorAnim.setInterpolator(new DecelerateInterpolator(1.5f));
        currPosIndicatorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            // Per-listener state that limits the costly distance recomputation to once a second,
            // or to when the current stop changes.
            private int lastCurrTripStopInd = -1;
            private long distanceToNextTimestamp = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // With no current stop the update does nothing, so neither the alpha nor the
                // drawing changes.
                if (currTripStopInd >= 0)
                {
                    long timestamp = SystemClock.elapsedRealtime();
                    // update distance only if too old or stop ind changed
                    if(Math.abs(timestamp - distanceToNextTimestamp) > 1000L ||
                            lastCurrTripStopInd != currTripStopInd)
                    {
                        lastCurrTripStopInd = currTripStopInd;
                        distanceToNextTimestamp = timestamp;

                        DateTime outDateTime = detail.stops.get(currTripStopInd).outDateTime;
                        // Movement toward the next stop starts 30 s after the scheduled departure.
                        // realTime moves now back by the delay, so it can be compared with
                        // timetable times.
                        long durationUntilNow = 30000L + outDateTime.getMillis();
                        long realTime = System.currentTimeMillis() - currDelay * 60000;
                        // Example: departure 10:00:00, next arrival 10:10:00, delay 2 min, now
                        // 10:06:30. realTime is 10:04:30 and the start is 10:00:30, so the
                        // fraction is 240 s / 570 s ≈ 0.42. The last condition keeps the divisor
                        // positive.
                        if (currTripStopInd < detail.stops.size() - 1 && durationUntilNow < realTime &&
                                outDateTime.getMillis() < detail.stops.get(currTripStopInd + 1).inDateTime.getMillis())
                        {
                            currPosIndicatorDistanceToNext = (float)(realTime - durationUntilNow) /
                                (float)(detail.stops.get(currTripStopInd + 1).inDateTime.getMillis() - durationUntilNow);
                        }
                        else
                        {
                            currPosIndicatorDistanceToNext = 0;
                        }
                    }
                    // Only the alpha changes every frame; the distance stays as computed within
                    // the last second.
                    currPosIndicatorAlpha = (Float)animation.getAnimatedValue();
                    // Schedules a redraw on the next animation frame, which makes the decoration's
                    // onDrawOver repaint the circle at the new alpha and position.
                    getRecyclerView().postInvalidateOnAnimation(0, 0, 20, 20);
                }
            }
        });
        // The receiver is active only between onShowGui and onHideGui, which unregisters it.
        onMinuteChangeOrConnectedReceiver.register(getContext(), true);
        // Rows reread the online info cache, which may have changed while the GUI was hidden.
        refreshItemsOnlineInfoGui();
    }

    @Override
    public void onHideGui()
    {
        // After this the animator is discarded; the next onShowGui builds a new one, and until
        // then refreshCurrTripStopIndAndDelay skips animation control.
        super.onHideGui();
        onMinuteChangeOrConnectedReceiver.unregister(getContext());
        currPosIndicatorAnim.cancel();
        currPosIndicatorAnim = null;
    }

    /**
     * Drops the adapter and all rows but keeps detail, so rebuilt sheet content is shown from it
     * through showTrip without a new download.
     */
    @Override
    protected void onDestroyBottomSheetContent()
    {
        adapter = null;
        listItems.clear();
        listItemViewTypes.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the downloaded data is saved; the rows are rebuilt from detail.
        outState.putParcelable("ss", new SavedState(detail, onlineInfoTimestamp, trainOrder, resultWithCoordinatesDownloaded));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.trip_detail_activity_menu, menu);

        // Symbols are collected from the list items, so there are none before showTrip. The menu
        // is invalidated there and when online info arrives.
        boolean hasAnySymbols = detail != null && createSymbolNotesList().size() > 0;

        // The item is both hidden and disabled when there are no symbols.
        MenuItem symbolsMenuItem = menu.findItem(R.id.symbols);
        symbolsMenuItem.setVisible(hasAnySymbols);
        symbolsMenuItem.setEnabled(hasAnySymbols);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.share)
        {
            // Sharing needs the detail, an attached activity and a passed app-feature check. The
            // text includes the delay row's current text when there is one.
            if(detail != null && getMainActivity() != null && gct.checkCanUseAppFeature(getMainActivity(), 2048L))
            {
                Intent share = ShareDialogActivity.createIntent(getContext(), new ShareDialogActivity.ShareDialogActivityParam(
                    ShareUtils.generateTripSectionTitle(detail.tripName),
                    ShareUtils.generateTripSectionText(detail, getOptDelayTextToShare()),
                    ShareUtils.generateTripSectionCalendarData(detail)));
                startActivity(share);
            }
            return true;
        }
        else if(id == R.id.add_to_calendar)
        {
            if(detail != null && getMainActivity() != null)
            {
                // The analytics event is sent before the feature check, so it counts taps even
                // when the feature is refused.
                gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:AddToCalendar", "", 0L);
                if(gct.checkCanUseAppFeature(getMainActivity(), 4096L))
                {
                    // Any exception here, including one from startActivity when no app handles the
                    // calendar intent, ends in a generic error toast.
                    try
                    {
                        // The event runs from the departure at the boarding stop to the arrival at
                        // the alighting stop, with the boarding stop as the location.
                        CmnGroupFunc.TripStop inTripStop = detail.stops.get(detail.inTripStopInd);
                        CmnGroupFunc.TripStop outTripStop = detail.stops.get(detail.outTripStopInd);
                        startActivity(IntentUtils.createIntentAddToCalendar(getResources(), ShareUtils.generateJourneyTitle(inTripStop.name, outTripStop.name, true), ShareUtils.generateJourneyText(ImmutableList.of(detail), null), inTripStop.outDateTime, outTripStop.inDateTime, inTripStop.name));
                    }
                    catch(Exception e)
                    {
                        Toast.makeText(getContext(), R.string.err_unknown_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;
        }
        else if(id == R.id.snapshot)
        {
            // The snapshot stores fragmentParam, so Snapshot.createMainFragment can later reopen
            // this screen, plus the texts needed to draw its preview without data.
            if(isResumed() && detail != null)
            {
                getMainActivity().getNavDrawer().saveSnapshot(
                    new Snapshot(
                            fragmentParam,
                            detail.tripName.getFullLongName(),
                            detail.stops.get(detail.inTripStopInd).name,
                            detail.stops.get(detail.outTripStopInd).name,
                            detail.stops.get(detail.inTripStopInd).outDateTime,
                            detail.stops.get(detail.outTripStopInd).inDateTime),
                    getView(), -getStatusBarHeight());
            }
            return true;
        }
        else if(id == R.id.symbols)
        {
            // The dialog opens only when at least one symbol note exists, matching the menu
            // visibility rule.
            if(detail != null)
            {
                ArrayList<CmnGroupFunc.Note> symbolNotes = createSymbolNotesList();
                if(symbolNotes.size() > 0)
                {
                    SymbolsDialog dialog = SymbolsDialog.newInstance(SymbolsDialog.SymbolsDialogParam.create(symbolNotes));
                    dialog.show(getChildFragmentManager(), SymbolsDialog.FRAGMENT_TAG);
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getOptTrackScreenName()
    {
        return GA_SCREEN_NAME;
    }

    @Override
    protected JourneyMapFragment2 createMapFragment()
    {
        return JourneyMapFragment2.newInstance();
    }

    /**
     * Detail results replace the list only when they differ and then trigger the online info
     * request. Online results feed the global cache and refresh the rows, position and menu. Any
     * other task name throws.
     */
    @Override
    public void onTaskCompleted(String taskName, TaskInterfaces.ITaskResult result, Bundle optExtraData)
    {
        if(taskName.equals(TASK_GET_TRIP_SECTION_DETAIL))
        {
            CmnGroupFunc.GetJourneySectionDetailsResult res = (CmnGroupFunc.GetJourneySectionDetailsResult)result;
            // On an invalid detail result the previous detail, if any, stays shown and an error
            // message is displayed.
            if(res.isValidResult())
            {
                CmnGroupFunc.TripSectionDetail newDetail = (CmnGroupFunc.TripSectionDetail)res.details.get(0);
                // Rebuilding is skipped when the new detail equals the shown one, so a repeated
                // download does not reset every row's cached texts.
                if(!EqualsUtils.equalsCheckNull(detail, newDetail))
                    showTrip(newDetail);
                // Runs after every valid result, even an unchanged one; its own throttle and task
                // check decide whether a request really starts.
                downloadOnlineInfoIfCan();
            }
            else
                getMainActivity().getSimpleDialogs().showErrorMsg(gct, res, true);
        }
        else if(taskName.equals(TASK_GET_ONLINE_INFOS_CRWS))
        {
            if(result.isValidResult())
            {
                CrwsTasks.CrwsTripResult r = (CrwsTasks.CrwsTripResult)result;
                // The timestamp is set only on success, so a failed request does not block a retry
                // on the next minute tick.
                onlineInfoTimestamp = SystemClock.elapsedRealtime();

                // The train order is replaced only when this request asked for it; if the result
                // carries none, the next request asks again.
                if(r.getParam().trainOrder)
                    trainOrder = r.tripTrainOrder;
                resultWithCoordinatesDownloaded |= r.getParam().coordinates;

                // Results are keyed in the shared cache by their specs. Rows and
                // refreshCurrTripStopIndAndDelay read them from there, not from this result.
                OnlineInfoClasses.OnlineInfoCache cache = gct.getOnlineInfoCache();
                for(CrwsCommon.CrwsTripStopDelayAndPlatform d : r.tripStopDelayAndPlatforms)
                    cache.put(d.desc, d);
                if(r.tripPosition != null)
                    cache.put(r.tripPosition.desc, r.tripPosition);
                if(r.optTripStopCoordinates != null)
                {
                    for(CrwsCommon.CrwsTripStopCoordinates d : r.optTripStopCoordinates)
                        cache.put(d.spec, d);
                }

                if (getMapFragment() != null)
                    ((JourneyMapFragment2)getMapFragment()).refreshOnlineInfo();
            }
            else
            {
                // On failure the cache keeps its previous values; rows are still refreshed below.
                ToastUtils.showSnackBarOrToast(getView(), result.getError().getDecoratedMsg(gct), -1);
            }

            // Runs after both success and failure, so every row rereads the cache and the task
            // state.
            refreshItemsOnlineInfoGui();
            // The position entry just cached can change the current stop and the delay used for
            // the indicator.
            refreshCurrTripStopIndAndDelay();
            // The symbols item also counts the platforms that came with the online info.
            getMainActivity().supportInvalidateOptionsMenu();
        }
        else
            throw new Exceptions.NotImplementedException();
    }

    /**
     * Only DIALOG_MISSING_SMS_TICKET_APP is expected; any other tag throws.
     */
    @Override
    public void onPromptDialogDone(String tag, boolean cancelled, Bundle optExtraData)
    {
        if (tag.equals(DIALOG_MISSING_SMS_TICKET_APP))
        {
            if (!cancelled)
            {
                try
                {
                    // A failure to open the store is only logged; the user gets no message.
                    startActivity(IntentUtils.createIntentInmiteSmsTicketAppOnGooglePlay(getContext()));
                }
                catch (Exception ex)
                {
                    LogUtils.e("TripDetailFragment", "Exception while starting Google Play...", ex);
                }
            }
        }
        else
            throw new RuntimeException("Not implemented");
    }

    /* #### #### MODEL/CONTROLLER #### #### */

    private void showTrip(CmnGroupFunc.TripSectionDetail newDetail)
    {
        // Builds the rows as header, stops, train ordering, the delay row only when delay info is
        // available, then notes marked for text. Afterwards it updates the current stop, map, menu
        // and the postponed transition. Callers must have created the adapter and recycler view
        // first.
        this.detail = newDetail;

        getActionToolbar().setTitle(detail.tripName.getFullLongName());

        listItems.clear();
        listItems.add(new ItemHeader(detail));

        // Horizontal center of the path line in a stop row: 12 dp plus half the train icon's
        // width, rounded. For example, at density 2 with a 36 px icon this is 24 + 18 = 42 px.
        float pathSegmentCenterX = ViewUtils.getPixelsFromDp(getContext(), 12)
            + Math.round(getContext().getResources().getDrawable(R.drawable.ic_train_white_18dp).getIntrinsicWidth() / 2f);
        for(int i = 0; i < detail.stops.size(); i++)
            listItems.add(new ItemTripStop(detail, i, pathSegmentCenterX));
        // Fixed at 1 because the header occupies index 0; onDrawOver depends on this value.
        firstTripStopListItemIndex = 1;

        // Always added; it stays hidden until refreshOnlineInfo has seen a valid train order.
        listItems.add(new ItemTrainOrdering());

        // The same spec and setting checks are repeated inside ItemDelay; this one decides whether
        // the row exists at all.
        if(detail.onlineInfoSpec != null && detail.onlineInfoSpec.canGetDelayInfo() && gct.isGetDelayInfoEnabled())
            listItems.add(new ItemDelay(detail));

        // Only notes with FLAG_SHOW_IN_TEXT_NOTES get their own row; symbol notes are collected
        // separately by createSymbolNotesList.
        for(CmnGroupFunc.Note note : detail.notes)
        {
            if((note.flags & CmnGroupFunc.Note.FLAG_SHOW_IN_TEXT_NOTES) != 0)
                listItems.add(new ItemTripNote(note));
        }

        // Rebuilt after every list rebuild so that every view type in listItems has an item to
        // create its holder.
        listItemViewTypes.clear();
        for(ItemBase i : listItems)
            listItemViewTypes.put(i.getItemViewType(), i);

        // Called before notifying so the decoration draws with the new current stop index.
        refreshCurrTripStopIndAndDelay();

        adapter.notifyDataSetChanged();
        // Divider offsets depend on the rows' hidden state, which a new list can change.
        getRecyclerView().invalidateItemDecorations();

        // The map is shown only when both end places have a valid location and Google Play
        // services are available.
        boolean canShowMap = canShowDetailOnMap(detail);

        showContent(canShowMap);

        if (canShowMap && getMapFragment() != null)
        {
            ((JourneyMapFragment2) getMapFragment()).setFragmentParam(new JourneyMapFragment2.JourneyMapFragment2Param(
                fragmentParam.groupId,
                ImmutableList.of(detail),
                true,
                fragmentParam.currentLocPoint));
        }

        // The symbols menu item depends on the rows just built.
        getMainActivity().supportInvalidateOptionsMenu();
        ViewUtils.startPostponedEnterTransitionOnPreDraw(getRecyclerView(), this);
    }

    /**
     * A null detail, an invalid location at either end, or unavailable Play services all make this
     * false.
     */
    private boolean canShowDetailOnMap(CmnGroupFunc.TripSectionDetail detail)
    {
        return detail != null &&
                !LocPoint.INVALID.equals(detail.getInPlace().getLocPoint(fragmentParam.currentLocPoint)) &&
                !LocPoint.INVALID.equals(detail.getOutPlace().getLocPoint(fragmentParam.currentLocPoint)) &&
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;
    }

    /**
     * Starts a Crws online info request unless detail is missing or not Crws-based, the activity
     * is gone, the last success was under 20 s ago, or a request is running. For example, after a
     * success at elapsed time 100000, a tick at 115000 is skipped and one at 125000 proceeds.
     */
    private void downloadOnlineInfoIfCan()
    {
        if(detail == null || !(detail.onlineInfoSpec instanceof CrwsCommon.CrwsTripSpec) ||
                getMainActivity() == null || (Math.abs(SystemClock.elapsedRealtime() - onlineInfoTimestamp) < 20000L) ||
                getTaskHandler().containsTask(TASK_GET_ONLINE_INFOS_CRWS))
            return;

        // if the coordinates were never downloaded and should be at some point, take this opportunity
        // and download coordinates as well
        boolean includeCoords = !resultWithCoordinatesDownloaded && canShowDetailOnMap(detail);
        // same for train order
        boolean includeTrainOrder = trainOrder == null;

        // Nothing is requested when delays are turned off in the shared preferences, whatever the
        // other checks said.
        if(gct.getSharedPrefDb().getDelaysEnabled())
        {
            // The coordinates and train order flags computed above ride on the same request.
            CrwsTasks.CrwsTripParam param = new CrwsTasks.CrwsTripParam(
                ((CrwsCommon.CrwsTripSpec)detail.onlineInfoSpec).tripDesc, includeCoords, includeTrainOrder);
            getTaskHandler().executeTask(TASK_GET_ONLINE_INFOS_CRWS, param, null, false);

            // Now that the task is registered, rows get the loading flag; the delay row switches
            // to its loading text.
            refreshItemsOnlineInfoGui();
        }
    }

    /**
     * Lets each row refresh its online info with the flag "a Crws request is running". Only the
     * rows that report a change are rebound, and decorations are invalidated only if at least one
     * row changed.
     */
    private void refreshItemsOnlineInfoGui()
    {
        // update online info of all items
        boolean loadingTasksChanged = getTaskHandler().containsTask(TASK_GET_ONLINE_INFOS_CRWS);
        boolean anyItemChanged = false;
        for(int i = 0; i < listItems.size(); i++)
        {
            // A true result means the row's displayed content may differ, so its position is
            // rebound.
            if(listItems.get(i).refreshOnlineInfo(loadingTasksChanged))
            {
                adapter.notifyItemChanged(i);
                anyItemChanged = true;
            }
        }

        if(anyItemChanged)
            getRecyclerView().invalidateItemDecorations();
    }

    /**
     * True only for a train order whose cache info has a value and whose HTML is not empty;
     * ItemTrainOrdering uses it to decide visibility.
     */
    private boolean hasValidTrainOrder()
    {
        return trainOrder != null &&
                trainOrder.cacheObjectInfo.hasValue() &&
                !TextUtils.isEmpty(trainOrder.trainOrderHtml);
    }

    /**
     * Collects symbol notes in this order: the section's notes, then for each stop its POI notes
     * and its stop notes merged with online info. Nothing is deduplicated, and the list is empty
     * when detail is null.
     */
    private ArrayList<CmnGroupFunc.Note> createSymbolNotesList()
    {
        ArrayList<CmnGroupFunc.Note> res = new ArrayList<>();
        if(detail != null)
        {
            for(CmnGroupFunc.Note note : detail.notes)
            {
                if((note.flags & CmnGroupFunc.Note.FLAG_SHOW_AS_SYMBOL) != 0)
                    res.add(note);
            }

            for(ItemBase item : listItems)
            {
                if(item instanceof ItemTripStop)
                {
                    ItemTripStop itemTripStop = (ItemTripStop)item;
                    for(CmnGroupFunc.Note note : itemTripStop.tripStop.poiNotes)
                    {
                        if ((note.flags & CmnGroupFunc.Note.FLAG_SHOW_AS_SYMBOL) != 0)
                            res.add(note);
                    }
                    // These notes include those built from cached delay and platform info, so the
                    // list can grow after online info arrives.
                    for(CmnGroupFunc.Note note : itemTripStop.getTripStopNotesWtOnline())
                    {
                        if ((note.flags & CmnGroupFunc.Note.FLAG_SHOW_AS_SYMBOL) != 0)
                            res.add(note);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns the first delay row's text. This is null when there is no delay row or when its text
     * is empty because no usable info exists.
     */
    private CharSequence getOptDelayTextToShare()
    {
        for(ItemBase item : listItems)
        {
            if(item instanceof ItemDelay)
                return ((ItemDelay)item).optDelayText;
        }
        return null;
    }

    /**
     * Resets the current stop to -1 and the delay to 0, then recomputes both from detail and the
     * cached trip position, and finally starts or pauses the indicator animation to match.
     */
    private void refreshCurrTripStopIndAndDelay()
    {
        currTripStopInd = -1;
        currDelay = 0;

        if(detail != null)
        {
            // Wall-clock time is used because stop times are absolute date-times.
            long currTimestamp = System.currentTimeMillis();

            // get delay if we have some delay info
            if(detail.onlineInfoSpec instanceof CrwsCommon.CrwsTripSpec)
            {
                CrwsCommon.CrwsTripPositionSpec spec = new CrwsCommon.CrwsTripPositionSpec(((CrwsCommon.CrwsTripSpec)detail.onlineInfoSpec).tripDesc);
                CrwsCommon.CrwsTripPosition result = (CrwsCommon.CrwsTripPosition)gct.getOnlineInfoCache().get(spec);
                // Integer.MIN_VALUE marks an unknown delay. Otherwise the delay, in minutes, is
                // stored in currDelay and taken off the time, so a late train is placed by its
                // timetable.
                if (result != null && result.cacheObjectInfo.hasValue() && result.position.delay != Integer.MIN_VALUE)
                    currTimestamp -= (long)((currDelay = result.position.delay) * 60000);
            }

            // find trip-vector where 'currentTimestamp' is in
            for (int i = 0; i < detail.stops.size(); i++)
            {
                // Each stop is current while the shifted time lies between its arrival and the
                // next stop's arrival. The last stop stays current until 60 s after its departure.
                // Example: arrivals 10:00, 10:10, 10:20, delay 3 min, now 10:12, so the shifted
                // time is 10:09 and stop 0 is current. Before the first arrival the index stays
                // -1.
                CmnGroupFunc.TripStop s = detail.stops.get(i);
                if(s.inDateTime.getMillis() <= currTimestamp && (i + 1 >= detail.stops.size() ?
                    s.outDateTime.getMillis() + 60000L >= currTimestamp :
                    detail.stops.get(i + 1).inDateTime.getMillis() > currTimestamp))
                    currTripStopInd = i;
            }
        }

        // enable animation only when tripStopInd >= 0
        if (currPosIndicatorAnim != null)
        {
            // A paused animator is resumed rather than restarted, so the pulse continues from
            // where it stopped.
            if (currTripStopInd >= 0)
            {
                if (!currPosIndicatorAnim.isStarted())
                    currPosIndicatorAnim.start();
                else if (currPosIndicatorAnim.isPaused())
                    currPosIndicatorAnim.resume();
            }
            else
            {
                // Pausing keeps the animator ready for a later resume; the circle is not drawn
                // anyway while the index is -1.
                if (currPosIndicatorAnim.isStarted())
                    currPosIndicatorAnim.pause();
            }
        }
    }

    /* #### #### LISTENERS #### #### */

    final private BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver onMinuteChangeOrConnectedReceiver = new BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver()
    {
        @Override
        public void onMinuteChangeOrConnected(boolean allInitialized)
        {
            // Before the first detail arrives there is nothing to update, so ticks are ignored.
            if (detail != null)
            {
                refreshCurrTripStopIndAndDelay(); // should be placed before notify
                adapter.notifyItemChanged(0); // just update header (time to departure)
                downloadOnlineInfoIfCan(); // update info if we have data, because of position (delay)
            }
        }
    };

    /* #### #### STATIC NESTED STATES, PARAMS #### #### */

    public static class TripDetailFragmentParam extends ApiBase.ApiParcelable
    {
        /**
         * Rebuilds the parameter through the input constructor, which must read fields in the same
         * order save writes them.
         */
        public static final ApiBase.ApiCreator<TripDetailFragmentParam> CREATOR = new ApiBase.ApiCreator<TripDetailFragmentParam>()
        {
            @Override
            public TripDetailFragmentParam create(ApiDataIO.ApiDataInput input)
            {
                return new TripDetailFragmentParam(input);
            }
            @Override
            public TripDetailFragmentParam[] newArray(int size)
            {
                return new TripDetailFragmentParam[size];
            }
        };

        public final CmnClasses.IGroupId groupId;
        public final CmnTrips.ITripSectionId tripSectionId;
        public final LocPoint currentLocPoint;
        /**
         * Optional and may be null; it is written and read with the optional variants.
         */
        public final CmnPlaces.IPlaceId optOrigPlaceIdTo;
        public final boolean mustBeFirstAndLastStop;

        public TripDetailFragmentParam(CmnClasses.IGroupId groupId, CmnTrips.ITripSectionId tripSectionId, LocPoint currentLocPoint, boolean mustBeFirstAndLastStop, CmnPlaces.IPlaceId optOrigPlaceIdTo)
        {
            this.groupId = groupId;
            this.tripSectionId = tripSectionId;
            this.currentLocPoint = currentLocPoint;
            this.mustBeFirstAndLastStop = mustBeFirstAndLastStop;
            this.optOrigPlaceIdTo = optOrigPlaceIdTo;
        }

        /**
         * Read order: group id, section id, location, flag, optional place id. This must match
         * save exactly, or later fields are misread.
         */
        public TripDetailFragmentParam(ApiDataIO.ApiDataInput input)
        {
            groupId = (CmnClasses.IGroupId)input.readParcelableWithName();
            tripSectionId = (CmnTrips.ITripSectionId)input.readParcelableWithName();
            currentLocPoint = input.readObject(LocPoint.CREATOR);
            mustBeFirstAndLastStop = input.readBoolean();
            optOrigPlaceIdTo = (CmnPlaces.IPlaceId)input.readOptParcelableWithName();
        }

        /**
         * Group and section ids are written with their names so the input constructor can restore
         * them through their interface types.
         */
        @Override
        public void save(ApiDataIO.ApiDataOutput output, int flags)
        {
            output.writeWithName(groupId, flags);
            output.writeWithName(tripSectionId, flags);
            output.write(currentLocPoint, flags);
            output.write(mustBeFirstAndLastStop);
            output.writeOptWithName(optOrigPlaceIdTo, flags);
        }
    }

    /**
     * Carries the downloaded data across recreation. detail and trainOrder may be null and use the
     * optional read/write calls.
     */
    private static class SavedState extends ApiBase.ApiParcelable
    {
        final public static ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>()
        {
            @Override
            public SavedState create(ApiDataIO.ApiDataInput input)
            {
                return new SavedState(input);
            }
            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

        /**
         * Field order here matches both save and the input constructor: detail, timestamp, train
         * order, coordinates flag.
         */
        final CmnGroupFunc.TripSectionDetail detail;
        final long onlineInfoTimestamp;
        final CrwsCommon.CrwsTripTrainOrder trainOrder;
        final boolean resultWithCoordinatesDownloaded;

        public SavedState(CmnGroupFunc.TripSectionDetail detail, long onlineInfoTimestamp,
            CrwsCommon.CrwsTripTrainOrder trainOrder, boolean resultWithCoordinatesDownloaded)
        {
            this.detail = detail;
            this.onlineInfoTimestamp = onlineInfoTimestamp;
            this.trainOrder = trainOrder;
            this.resultWithCoordinatesDownloaded = resultWithCoordinatesDownloaded;
        }

        /**
         * Reads in the order save writes; the two objects may come back null.
         */
        public SavedState(ApiDataIO.ApiDataInput input)
        {
            detail = input.readOptObject(CmnGroupFunc.TripSectionDetail.CREATOR);
            onlineInfoTimestamp = input.readLong();
            trainOrder = input.readOptObject(CrwsCommon.CrwsTripTrainOrder.CREATOR);
            resultWithCoordinatesDownloaded = input.readBoolean();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput output, int flags)
        {
            output.writeOpt(detail, flags);
            output.write(onlineInfoTimestamp);
            output.writeOpt(trainOrder, flags);
            output.write(resultWithCoordinatesDownloaded);
        }
    }

    /**
     * Persisted snapshot of this screen, holding the parameter needed to reopen it and plain texts
     * and times for its preview card.
     */
    private static class Snapshot extends SnapshotsDb.SnapshotBase
    {
        public static final ApiBase.ApiCreator<Snapshot> CREATOR = new ApiBase.ApiCreator<Snapshot>()
        {
            @Override
            public Snapshot create(ApiDataIO.ApiDataInput input)
            {
                return new Snapshot(input);
            }
            @Override
            public Snapshot[] newArray(int size)
            {
                return new Snapshot[size];
            }
        };

        /**
         * Saved in full, so a reopened snapshot downloads the same section again with the same
         * options.
         */
        public final TripDetailFragmentParam param;
        public final String tripName;
        public final String depStop;
        public final String arrStop;
        public final DateTime depTime;
        public final DateTime arrTime;

        public Snapshot(TripDetailFragmentParam param, String tripName,
            String depStop, String arrStop, DateTime depTime, DateTime arrTime)
        {
            this.param = param;
            this.tripName = tripName;
            this.depStop = depStop;
            this.arrStop = arrStop;
            this.depTime = depTime;
            this.arrTime = arrTime;
        }

        /**
         * Read order matches save: parameter, trip name, departure stop, arrival stop, departure
         * time, arrival time.
         */
        public Snapshot(ApiDataIO.ApiDataInput input)
        {
            this.param = input.readObject(TripDetailFragmentParam.CREATOR);
            this.tripName = input.readString();
            this.depStop = input.readString();
            this.arrStop = input.readString();
            this.depTime = input.readDateTime();
            this.arrTime = input.readDateTime();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput output, int flags)
        {
            output.write(param, flags);
            output.write(tripName);
            output.write(depStop);
            output.write(arrStop);
            output.write(depTime);
            output.write(arrTime);
        }

        /**
         * Snapshots are dated by the departure from the boarding stop.
         */
        @Override
        public DateTime getDateTime()
        {
            return depTime;
        }

        /**
         * The reopened fragment always gets the tag "TripDetailFragment".
         */
        @Override
        public MainFragment createMainFragment()
        {
            return TripDetailFragment.newInstance("TripDetailFragment", param);
        }

        /**
         * Builds the preview purely from the stored strings and times; no network or detail is
         * needed.
         */
        @Override
        public View createSnapshotView(Context context, ViewGroup parent)
        {
            // content
            View view = LayoutInflater.from(context).inflate(R.layout.trip_detail_snapshot, parent, false);
            TextView txtTripName = (TextView) view.findViewById(R.id.txt_trip_name);
            TextView txtDepStop = (TextView) view.findViewById(R.id.txt_dep_stop);
            TextView txtArrStop = (TextView) view.findViewById(R.id.txt_arr_stop);
            TextView txtDepTime = (TextView) view.findViewById(R.id.txt_dep_time);
            TextView txtArrTime = (TextView) view.findViewById(R.id.txt_arr_time);

            txtTripName.setText(tripName);
            txtDepStop.setText(depStop);
            txtArrStop.setText(arrStop);
            txtDepTime.setText(TimeAndDistanceUtils.getTimeToString(context, depTime));
            txtArrTime.setText(TimeAndDistanceUtils.getTimeToString(context, arrTime));

            return view;
        }
    }

    /* #### #### ITEMS #### #### */

    private abstract static class ItemBase
    {
        /**
         * Row contract: refreshOnlineInfo returns true when the row must be rebound; hidden rows
         * are skipped by the divider logic. shouldDrawDividerBelowThis is asked with the next
         * visible row, and getItemViewType returns the layout id used as the view type key.
         */
        abstract ViewHolderBase onCreateViewHolder(ViewGroup parent);
        abstract void onBindViewHolder(ViewHolderBase holder);
        abstract boolean refreshOnlineInfo(boolean taskLoadingStateChanged);
        abstract boolean isHidden();
        abstract boolean shouldDrawDividerBelowThis(ItemBase nextItem);
        abstract int getItemViewType();
    }

    private class ItemTripStop extends ItemBase implements View.OnClickListener
    {
        /**
         * One row per stop of the section, including stops outside the boarded part, which are
         * drawn in the unused color.
         */
        final CmnGroupFunc.TripSectionDetail detail;
        final int tripStopInd;
        final CmnGroupFunc.TripStop tripStop;
        final PathSegment.PathSegmentState pathSegmentState;
        final int pathSegmentColorTop;
        final int pathSegmentColorCenter;
        final int pathSegmentColorBottom;
        final float pathSegmentCenterX;
        final String transitionName;

        /**
         * Texts are built on first bind and cached; only the notes text and its note list are
         * reset when online info changes.
         */
        private CharSequence stopNameText;
        private CharSequence stopNameContentDesc;
        private CharSequence stopTimesText;
        private CharSequence stopTimesContentDesc;
        private List<CmnGroupFunc.Note> tripStopNotesWtOnline; // loaded on demand
        private CharSequence stopNotesText;

        /**
         * The index picks the stop, and together with inTripStopInd and outTripStopInd it decides
         * the path segment shape and colors.
         */
        ItemTripStop(CmnGroupFunc.TripSectionDetail detail, int tripStopInd, float pathSegmentCenterX)
        {
            this.detail = detail;
            this.tripStopInd = tripStopInd;
            tripStop = detail.stops.get(tripStopInd);
            // Prefix plus stop index, so each stop row has a distinct transition name.
            transitionName = getString(R.string.trans_name_fd_detail_stop_prefix) + tripStopInd;

            // Stop 0, the last stop and every other stop each get a distinct segment state. A
            // one-stop section takes the first branch.
            if(tripStopInd == 0)
                pathSegmentState = new PathSegment.PathSegmentState(1, ImmutableList.of(), ImmutableList.of(0), ImmutableList.of());
            else if(tripStopInd + 1 == detail.stops.size())
                pathSegmentState = new PathSegment.PathSegmentState(1, ImmutableList.of(0), ImmutableList.of(), ImmutableList.of());
            else
                pathSegmentState = new PathSegment.PathSegmentState(1, ImmutableList.of(0), ImmutableList.of(0), ImmutableList.of());

            // Stops outside the boarded range use the unused color and inner stops the trip color.
            // The boarding stop has an unused top, the alighting stop an unused bottom. Example
            // with in 2 and out 5: stop 1 is all unused, stop 2 has an unused top, stops 3–4 are
            // all used, stop 5 has an unused bottom.
            int colorUnused = getResources().getColor(R.color.ic_color2);
            int colorUsed = detail.styledIcon.getDefaultColor(getContext());
            // When in and out are the same stop, the boarding branch wins: unused top, used center
            // and bottom.
            if(tripStopInd < detail.inTripStopInd || tripStopInd > detail.outTripStopInd)
                pathSegmentColorTop = pathSegmentColorCenter = pathSegmentColorBottom = colorUnused;
            else if(tripStopInd > detail.inTripStopInd && tripStopInd < detail.outTripStopInd)
                pathSegmentColorTop = pathSegmentColorCenter = pathSegmentColorBottom = colorUsed;
            else if(tripStopInd == detail.inTripStopInd)
            {
                pathSegmentColorTop = colorUnused;
                pathSegmentColorCenter = colorUsed;
                pathSegmentColorBottom = colorUsed;
            }
            else
            {
                pathSegmentColorTop = colorUsed;
                pathSegmentColorCenter = colorUsed;
                pathSegmentColorBottom = colorUnused;
            }

            this.pathSegmentCenterX = pathSegmentCenterX;
        }

        @Override
        ViewHolderBase onCreateViewHolder(ViewGroup parent)
        {
            return new ViewHolderTripStop(getLayoutInflater().inflate(R.layout.trip_detail_item_trip_stop, parent, false));
        }

        /**
         * The click listener and transition name are set on every bind because holders are
         * recycled between stop rows.
         */
        @Override
        void onBindViewHolder(ViewHolderBase genericHolder)
        {
            ViewHolderTripStop holder = (ViewHolderTripStop)genericHolder;
            holder.rootTripStop.setOnClickListener(this);
            holder.rootTripStop.setTransitionName(transitionName);
            holder.pathSegment.setState(pathSegmentState);
            holder.pathSegment.setColor(pathSegmentColorTop, pathSegmentColorCenter, pathSegmentColorBottom);
            holder.pathSegment.setCenterX(pathSegmentCenterX);
            holder.stopName.setText(getStopNameText());
            holder.stopName.setContentDescription(getStopNameContentDesc());
            holder.stopNotes.setText(getStopNotesText());
            holder.stopTime.setText(getStopTimesText());
            holder.stopTime.setContentDescription(getStopTimesContentDesc());
        }

        /**
         * While a request is running this does nothing. Otherwise, if notes were already shown, it
         * drops the cached notes, rebuilds them from the cache and reports whether the text
         * changed. Rows never bound report false, since their first bind reads the cache anyway.
         */
        @Override
        boolean refreshOnlineInfo(boolean taskLoadingStateChanged)
        {
            if(!taskLoadingStateChanged && stopNotesText != null)
            {
                // reset, will be reload on demand
                CharSequence prevNotesText = stopNotesText;
                stopNotesText = null;
                tripStopNotesWtOnline = null;
                return !TextUtils.equals(prevNotesText, getStopNotesText());
            }
            return false;
        }

        @Override
        boolean isHidden()
        {
            return false;
        }

        /**
         * No divider between consecutive stops; the last stop gets one when the next visible row
         * is something else.
         */
        @Override
        boolean shouldDrawDividerBelowThis(ItemBase bNextItem)
        {
            return !(bNextItem instanceof ItemTripStop);
        }

        @Override
        int getItemViewType()
        {
            return R.layout.trip_detail_item_trip_stop;
        }

        /**
         * The boarding and alighting stop names are bold; POI symbols follow after two hard spaces
         * when any exist.
         */
        private CharSequence getStopNameText()
        {
            if(stopNameText == null)
            {
                boolean isInOrOutStop = tripStopInd == detail.inTripStopInd || tripStopInd == detail.outTripStopInd;
                String stopName = tripStop.name;
                String poiSymbols = CustomHtml.getNotesSymbols(tripStop.poiNotes);
                String text =
                    (isInOrOutStop ? CustomHtml.getBoldTag(stopName) : stopName) +
                    (poiSymbols.length() > 0 ? CustomHtml.getHardSpaces2(2) + poiSymbols : "");
                stopNameText = CustomHtml.fromHtml(getContext(), text);
            }
            return stopNameText;
        }

        /**
         * Built once from the stop name with every '.' replaced by a space.
         */
        private CharSequence getStopNameContentDesc()
        {
            if(stopNameContentDesc == null)
                stopNameContentDesc = tripStop.name.replace('.', ' ');
            return stopNameContentDesc;
        }

        /**
         * Built from the stop notes merged with any cached delay and platform info, as HTML.
         */
        private CharSequence getStopNotesText()
        {
            if(stopNotesText == null)
            {
                String notesSymbols = CustomHtml.getNotesSymbols(getTripStopNotesWtOnline());
                stopNotesText = CustomHtml.fromHtml(getContext(), notesSymbols);
            }
            return stopNotesText;
        }

        /**
         * Arrival time on the first line, departure on a second line only when it differs. The
         * alighting arrival and the boarding departure are bold. Example for a boarding stop
         * arriving 10:00 and leaving 10:02: "10:00", then a bold "10:02".
         */
        private CharSequence getStopTimesText()
        {
            if(stopTimesText == null)
            {
                StringBuilder times = new StringBuilder();

                Context context = getContext();
                // When arrival and departure are equal, only one time is shown; a boarding stop
                // then bolds that single time.
                boolean sameInOut = EqualsUtils.equalsCheckNull(tripStop.inDateTime, tripStop.outDateTime);
                boolean hasBold = false;

                String inTimeStr = TimeAndDistanceUtils.getTimeToString(context, tripStop.inDateTime);
                if(tripStopInd == detail.outTripStopInd || (tripStopInd == detail.inTripStopInd && sameInOut))
                {
                    times.append(CustomHtml.getBoldTag(inTimeStr));
                    hasBold = true;
                }
                else
                    times.append(inTimeStr);

                if(!sameInOut)
                {
                    times.append('\n');
                    String outTimeStr = TimeAndDistanceUtils.getTimeToString(context, tripStop.outDateTime);
                    if(tripStopInd == detail.inTripStopInd)
                    {
                        times.append(CustomHtml.getBoldTag(outTimeStr));
                        hasBold = true;
                    }
                    else
                        times.append(outTimeStr);
                }

                String text = times.toString();
                // Text is parsed as HTML only when it contains a bold tag; otherwise the plain
                // string is used.
                stopTimesText = hasBold ? CustomHtml.fromHtml(context, text) : text;
            }
            return stopTimesText;
        }

        /**
         * Spoken form: "Arrival: time", plus ", Departure: time" only when the two times differ.
         */
        private CharSequence getStopTimesContentDesc()
        {
            if(stopTimesContentDesc == null)
            {
                StringBuilder times = new StringBuilder();

                Context context = getContext();
                times.append(context.getString(R.string.arrival) + ": " +
                    TimeAndDistanceUtils.getTimeToString(context, tripStop.inDateTime));
                if(!EqualsUtils.equalsCheckNull(tripStop.inDateTime, tripStop.outDateTime))
                {
                    times.append(", ");
                    times.append(context.getString(R.string.departure) + ": " +
                        TimeAndDistanceUtils.getTimeToString(context, tripStop.outDateTime));
                }
                stopTimesContentDesc = times.toString();
            }
            return stopTimesContentDesc;
        }

        /**
         * The merged note list is cached until refreshOnlineInfo clears it. delayInfo stays null
         * when the stop has no Crws descriptor or nothing is cached for it yet.
         */
        private List<CmnGroupFunc.Note> getTripStopNotesWtOnline()
        {
            if(tripStopNotesWtOnline == null)
            {
                CrwsCommon.CrwsTripStopDelayAndPlatform delayInfo = null;
                if(tripStop.tripStopOnlineInfoSpec instanceof CrwsCommon.CrwsTripStopDesc)
                {
                    delayInfo = (CrwsCommon.CrwsTripStopDelayAndPlatform)
                        GlobalContext.get().getOnlineInfoCache().get(new CrwsCommon.CrwsTripStopDelayAndPlatformSpec(
                            (CrwsCommon.CrwsTripStopDesc)tripStop.tripStopOnlineInfoSpec));
                }
                tripStopNotesWtOnline = CustomHtml.getTripStopSymbolNotes(getContext(), tripStop.tripStopNotes, delayInfo);
            }
            return tripStopNotesWtOnline;
        }

        @Override
        public void onClick(View view)
        {
            // The stop dialog opens only while resumed and after the app-feature check; it gets
            // this fragment as its target.
            if(isResumed() && gct.checkCanUseAppFeature(getMainActivity(), 4L))
            {
                StopDetailDialog dialog = StopDetailDialog.newInstance(new StopDetailDialog.StopDetailDialogParam(fragmentParam.groupId, tripStop.stationGroupPoiId, tripStop.name, fragmentParam.currentLocPoint, tripStop.inDateTime));
                dialog.setTargetFragment(TripDetailFragment.this, 0);
                dialog.show(getParentFragmentManager(), StopDetailDialog.FRAGMENT_TAG);
            }
        }
    }

    /**
     * Holds the stop row's views, looked up once per inflated layout.
     */
    private static class ViewHolderTripStop extends ViewHolderBase
    {
        final View rootTripStop;
        final PathSegment pathSegment;
        final TextView stopName;
        final TextView stopNotes;
        final TextView stopTime;

        public ViewHolderTripStop(View itemView)
        {
            super(itemView);
            rootTripStop = itemView.findViewById(R.id.root_trip_stop);
            pathSegment = (PathSegment) itemView.findViewById(R.id.path_segment);
            stopName = (TextView) itemView.findViewById(R.id.stop_name);
            stopNotes = (TextView) itemView.findViewById(R.id.stop_notes);
            stopTime = (TextView) itemView.findViewById(R.id.stop_time);
        }
    }

    /**
     * Row with the delay text and tinted icon for the boarding stop. An empty text hides its
     * views, but the row stays in the list.
     */
    private class ItemDelay extends ItemBase
    {
        private final CmnGroupFunc.TripSectionDetail detail;
        /**
         * Null or empty means hidden; getOptDelayTextToShare also reads it for sharing.
         */
        private CharSequence optDelayText;
        /**
         * Set only when text is produced; a later empty text leaves the previous tint in place,
         * but the icon is hidden then.
         */
        private ColorStateList iconColorStateList;

        /**
         * The text is built immediately from the cache, without the loading state.
         */
        ItemDelay(CmnGroupFunc.TripSectionDetail detail)
        {
            this.detail = detail;
            setupDelayText(false);
        }

        @Override
        ViewHolderNoteOrDelay onCreateViewHolder(ViewGroup parent)
        {
            return new ViewHolderNoteOrDelay(getLayoutInflater().inflate(R.layout.trip_detail_item_delay, parent, false));
        }

        @Override
        void onBindViewHolder(ViewHolderBase genericHolder)
        {
            ViewHolderNoteOrDelay holder = (ViewHolderNoteOrDelay)genericHolder;
            // Views are made GONE rather than removing the row, so list positions stay fixed.
            if(!isHidden())
            {
                holder.icon.setVisibility(View.VISIBLE);
                holder.text.setVisibility(View.VISIBLE);
                holder.icon.setImageTintList(iconColorStateList);
                holder.text.setText(optDelayText);
            }
            else
            {
                holder.icon.setVisibility(View.GONE);
                holder.text.setVisibility(View.GONE);
            }
        }

        /**
         * Always rebuilds and always asks for a rebind, in loading and normal state alike.
         */
        @Override
        boolean refreshOnlineInfo(boolean taskLoadingStateChanged)
        {
            setupDelayText(taskLoadingStateChanged);
            return true;
        }

        /**
         * Also drives the divider logic, which skips this row when it is hidden.
         */
        @Override
        boolean isHidden()
        {
            return TextUtils.isEmpty(optDelayText);
        }

        @Override
        boolean shouldDrawDividerBelowThis(ItemBase nextItem)
        {
            return false;
        }

        @Override
        int getItemViewType()
        {
            return R.layout.trip_detail_item_delay;
        }

        /**
         * Builds the delay text for the boarding stop from the cache. It needs a Crws trip spec
         * that can give delay info, a Crws stop descriptor and delay info turned on; otherwise the
         * text is null.
         */
        private void setupDelayText(boolean taskLoadingStateChanged)
        {
            CmnGroupFunc.TripStop tripStop = detail.stops.get(detail.inTripStopInd);
            if(detail.onlineInfoSpec instanceof CrwsCommon.CrwsTripSpec &&
                    detail.onlineInfoSpec.canGetDelayInfo() &&
                    tripStop.tripStopOnlineInfoSpec instanceof CrwsCommon.CrwsTripStopDesc &&
                    gct.isGetDelayInfoEnabled())
            {
                CrwsCommon.CrwsTripDesc tripDesc = ((CrwsCommon.CrwsTripSpec)detail.onlineInfoSpec).tripDesc;
                CrwsCommon.CrwsTripStopDelayAndPlatformSpec spec = new CrwsCommon.CrwsTripStopDelayAndPlatformSpec((CrwsCommon.CrwsTripStopDesc)tripStop.tripStopOnlineInfoSpec);
                CrwsCommon.CrwsTripStopDelayAndPlatform delayInfo = (CrwsCommon.CrwsTripStopDelayAndPlatform)gct.getOnlineInfoCache().get(spec);

                // no cached info yet - use an empty default one
                if (delayInfo == null)
                    delayInfo = new CrwsCommon.CrwsTripStopDelayAndPlatform(spec, OnlineInfoClasses.CacheObjectInfo.DEFAULT, null, null);

                // With no valid info yet, the row is shown only if
                // canShowOnlineInfoIfNoValidInfoYet allows it for this trip and train-timetable
                // flag.
                if(!delayInfo.hasAnyValidInfo() && !FjClasses.FjTripSectionDrawDataCrws.canShowOnlineInfoIfNoValidInfoYet(tripDesc, FjClasses.FjTripSectionDrawDataCrws.getIsTrainTt(detail.tripSectionId)))
                {
                    optDelayText = null;
                }
                else
                {
                    StringBuilder builder = new StringBuilder();

                    FjClasses.SimpleDelayTexts delayTexts = FjClasses.FjTripSectionDrawDataCrws.getDelayTextsHtml(getContext(), delayInfo);
                    // The loading variant is used while a request is running.
                    String delayText = taskLoadingStateChanged ? delayTexts.textLoadingHtml : delayTexts.textNormalHtml;
                    // A nonzero color from the delay texts also makes the main line bold.
                    builder.append(delayTexts.color != 0 ? CustomHtml.getBoldTag(delayText) : delayText);

                    // position info
                    CrwsCommon.CrwsTripPositionSpec spec2 = new CrwsCommon.CrwsTripPositionSpec(((CrwsCommon.CrwsTripSpec)detail.onlineInfoSpec).tripDesc);
                    CrwsCommon.CrwsTripPosition result = (CrwsCommon.CrwsTripPosition)gct.getOnlineInfoCache().get(spec2);
                    // Position lines are added only for a cached position with a known delay, in
                    // the same way refreshCurrTripStopIndAndDelay treats delays.
                    if(result != null && result.cacheObjectInfo.hasValue() && result.position.delay != Integer.MIN_VALUE)
                    {
                        CrwsCommon.CrwsPositionInfo position = result.position;
                        // "^d^" is the placeholder in these string resources, replaced by the
                        // station name or a time.
                        builder.append("\n").append(getString(R.string.delay_info_from_station).replace("^d^", position.station));

                        // MIN_VALUE_DATE_TIME_UTC marks an unset time. A real departure takes
                        // precedence over a real arrival, and a regular time is shown only next to
                        // its real one.
                        if(!CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(position.realDep))
                        {
                            if(!CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(position.regularDep))
                                builder.append("\n").append(getString(R.string.delay_regular_dep).replace("^d^", TimeAndDistanceUtils.getTimeToString(getContext(), position.regularDep)));
                            builder.append("\n").append(getString(R.string.delay_real_dep).replace("^d^", TimeAndDistanceUtils.getTimeToString(getContext(), position.realDep)));
                        }
                        else if(!CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(position.realArr))
                        {
                            if(!CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(position.regularArr))
                                builder.append("\n").append(getString(R.string.delay_regular_arr).replace("^d^", TimeAndDistanceUtils.getTimeToString(getContext(), position.regularArr)));
                            builder.append("\n").append(getString(R.string.delay_real_arr).replace("^d^", TimeAndDistanceUtils.getTimeToString(getContext(), position.realArr)));
                        }
                    }

                    optDelayText = CustomHtml.fromHtml(getContext(), builder.toString());
                    // The icon uses the delay color when there is one, and the default icon color
                    // otherwise.
                    iconColorStateList = ColorStateList.valueOf(delayTexts.color != 0 ?
                        delayTexts.color : getResources().getColor(R.color.ic_color));
                }
            }
            else
                optDelayText = null;
        }
    }

    /**
     * Row for one section note whose text and color depend only on the note, so it never changes
     * with online info.
     */
    private class ItemTripNote extends ItemBase
    {
        final CmnGroupFunc.Note note;
        /**
         * Both are built on first bind and then kept.
         */
        ColorStateList colorStateList;
        CharSequence noteText;

        ItemTripNote(CmnGroupFunc.Note note)
        {
            this.note = note;
        }

        @Override
        ViewHolderBase onCreateViewHolder(ViewGroup parent)
        {
            return new ViewHolderNoteOrDelay(getLayoutInflater().inflate(R.layout.trip_detail_item_note, parent, false));
        }

        @Override
        void onBindViewHolder(ViewHolderBase genericHolder)
        {
            ViewHolderNoteOrDelay holder = (ViewHolderNoteOrDelay)genericHolder;
            holder.icon.setImageTintList(getColorStateList());
            holder.text.setText(getStopNameText());
        }

        /**
         * Notes do not depend on online info, so this never asks for a rebind.
         */
        @Override
        boolean refreshOnlineInfo(boolean taskLoadingStateChanged)
        {
            return false;
        }

        @Override
        boolean isHidden()
        {
            return false;
        }

        @Override
        boolean shouldDrawDividerBelowThis(ItemBase nextItem)
        {
            return false;
        }

        @Override
        int getItemViewType()
        {
            return R.layout.trip_detail_item_note;
        }

        /**
         * Flag precedence for the tint: date, then important, owner, line name, and normal
         * otherwise.
         */
        private ColorStateList getColorStateList()
        {
            if(colorStateList == null)
            {
                int colorId =
                        (note.flags & CmnGroupFunc.Note.FLAG_DATE) != 0 ?
                        R.color.trip_note_date : (note.flags & CmnGroupFunc.Note.FLAG_IMPORTANT) != 0 ?
                        R.color.trip_note_important : (note.flags & CmnGroupFunc.Note.FLAG_OWNER) != 0 ?
                        R.color.trip_note_owner : (note.flags & CmnGroupFunc.Note.FLAG_LINE_NAME) != 0 ?
                        R.color.trip_note_line : R.color.trip_note_normal;
                colorStateList = ColorStateList.valueOf(getResources().getColor(colorId));
            }
            return colorStateList;
        }

        /**
         * Turns the note text into HTML: each {…} span becomes a tt font tag for its content and
         * each «…» span becomes bold. The result is cached.
         */
        private CharSequence getStopNameText()
        {
            if(noteText == null)
            {
                String text = note.text;

                int i1 = -1;
                // An opening brace with no closing brace after it is left as is; the search moves
                // on to the next one.
                while((i1 = text.indexOf('{', i1 + 1)) >= 0)
                {
                    int i2 = text.indexOf('}', i1 + 1);
                    if(i2 > i1)
                    {
                        String beforeCode = text.substring(0, i1);
                        String code = CustomHtml.getTtFontHtmlTagFromText(text.substring(i1 + 1, i2));
                        String afterCode = text.substring(i2 + 1);
                        text = beforeCode + code + afterCode;

                        // The search resumes from a position past the replacement in the rebuilt
                        // text.
                        i1 = i2 + 1;
                    }
                }

                i1 = -1;
                while((i1 = text.indexOf(171, i1 + 1)) >= 0) // «
                {
                    int i2 = text.indexOf(187, i1 + 1); // »
                    if(i2 > i1)
                    {
                        String beforeCode = text.substring(0, i1);
                        String code = CustomHtml.getBoldTag(text.substring(i1 + 1, i2));
                        String afterCode = text.substring(i2 + 1);
                        text = beforeCode + code + afterCode;

                        i1 = i2 + 1;
                    }
                }

                // Parsed once; refreshOnlineInfo never clears it.
                noteText = CustomHtml.fromHtml(getContext(), text);
            }
            return noteText;
        }
    }

    /**
     * Shared by the delay and note layouts, so both must contain views with the ids icon and text.
     */
    private static class ViewHolderNoteOrDelay extends ViewHolderBase
    {
        final ImageView icon;
        final TextView text;

        public ViewHolderNoteOrDelay(View itemView)
        {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }

    /**
     * Header row with countdown, duration and distance, trip name and, when the sheet is fully
     * collapsed, the trip times.
     */
    private class ItemHeader extends ItemBase
    {
        final CmnGroupFunc.TripSectionDetail detail;
        final CharSequence durationDistanceText;
        final CharSequence tripNameText;
        final CharSequence tripTimesText;
        /**
         * Integer.MAX_VALUE means not computed yet and is recomputed on the next bind;
         * Integer.MIN_VALUE means no delay known.
         */
        int delaySeconds = Integer.MAX_VALUE;

        /**
         * All texts that do not depend on online info are built once here.
         */
        ItemHeader(CmnGroupFunc.TripSectionDetail detail)
        {
            this.detail = detail;
            // Trip name HTML: the vehicle base name tag, then the rest of the name after two hard
            // spaces, then note symbols after three, each part only when non-empty.
            durationDistanceText = TimeAndDistanceUtils.getDurationDistanceString(getContext(), detail.timeSpan, detail.distance);
            String typeSymb = CustomHtml.getVehBaseNameTag(detail.tripName.getBaseLongName(), 0, "", false, false);
            String restName = detail.tripName.getRestLongName();
            String typeNameSuffix = restName.length() > 0 ? CustomHtml.getHardSpaces2(2) + restName : "";
            String notes = CustomHtml.getNotesSymbols(detail.notes);
            String notesSymbols = notes.length() > 0 ? CustomHtml.getHardSpaces2(3) + notes : "";
            tripNameText = CustomHtml.fromHtml(getContext(), typeSymb + typeNameSuffix + notesSymbols, detail.styledIcon);

            tripTimesText = TimeAndDistanceUtils.getTimeToString(getContext(), detail.getInDateTime())
                    + "\n" +
                    TimeAndDistanceUtils.getTimeToString(getContext(), detail.getOutDateTime());

            // Has no effect here, because delaySeconds is still the not-computed marker.
            refreshOnlineInfo(false);
        }

        @Override
        ViewHolderHeader onCreateViewHolder(ViewGroup parent)
        {
            ViewHolderHeader holder = new ViewHolderHeader(getLayoutInflater().inflate(R.layout.journey_detail_collapsible_header, parent, false));
            // Tapping the header expands the sheet only in single-pane mode while the sheet is
            // fully collapsed.
            holder.rootJourneyDetailHeader.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(detail != null && isSinglePaneMode() && getIsBottomSheetCollapsedCompletely())
                        setBottomSheetExpanded(true);
                }
            });
            return holder;
        }

        @Override
        void onBindViewHolder(ViewHolderBase genericHolder)
        {
            ViewHolderHeader holder = (ViewHolderHeader)genericHolder;
            // The delay is read lazily on bind from the boarding stop's cached delay and platform
            // info. Only positive delays count: a 4-minute delay gives 240 seconds, and zero or
            // negative gives MIN_VALUE.
            if(delaySeconds == Integer.MAX_VALUE)
            {
                CmnGroupFunc.TripStop inTripStop = detail.stops.get(detail.inTripStopInd);
                delaySeconds = Integer.MIN_VALUE;
                if(detail.onlineInfoSpec instanceof CrwsCommon.CrwsTripSpec &&
                    detail.onlineInfoSpec.canGetDelayInfo() &&
                    inTripStop.tripStopOnlineInfoSpec instanceof CrwsCommon.CrwsTripStopDesc &&
                    gct.isGetDelayInfoEnabled())
                {
                    CrwsCommon.CrwsTripStopDelayAndPlatformSpec spec = new CrwsCommon.CrwsTripStopDelayAndPlatformSpec((CrwsCommon.CrwsTripStopDesc)inTripStop.tripStopOnlineInfoSpec);
                    CrwsCommon.CrwsTripStopDelayAndPlatform result = (CrwsCommon.CrwsTripStopDelayAndPlatform)gct.getOnlineInfoCache().get(spec);

                    if(result != null && result.delay.delay > 0)
                        delaySeconds = result.delay.delay * 60;
                }
            }
            // The countdown view gets the section's departure time and the delay in seconds, or
            // MIN_VALUE when unknown.
            holder.headerTextLeft.setTimeToDeparture(detail.getInDateTime(), delaySeconds);
            holder.headerTextRight.setText(durationDistanceText);
            holder.tripNamesExpanded.setVisibility(View.VISIBLE);
            holder.tripNamesExpanded.setText(tripNameText);

            // The header is clickable and focusable only when the sheet is fully collapsed,
            // matching its click handler.
            boolean isBottomSheetCollapsedCompletely = getIsBottomSheetCollapsedCompletely();
            holder.rootJourneyDetailHeader.setClickable(isBottomSheetCollapsedCompletely);
            holder.rootJourneyDetailHeader.setFocusable(isBottomSheetCollapsedCompletely);

            if(isBottomSheetCollapsedCompletely)
            {
                holder.tripTimesExpanded.setVisibility(View.VISIBLE);
                holder.tripTimesExpanded.setText(tripTimesText);
            }
            else
            {
                holder.tripTimesExpanded.setVisibility(View.GONE);
            }
        }

        /**
         * Outside loading, a computed delay is reset to the not-computed marker and a rebind is
         * requested so the next bind rereads the cache. During loading, or when nothing was
         * computed, nothing changes.
         */
        @Override
        boolean refreshOnlineInfo(boolean taskLoadingStateChanged)
        {
            if(!taskLoadingStateChanged && delaySeconds != Integer.MAX_VALUE)
            {
                delaySeconds = Integer.MAX_VALUE; // reset, will be reload on demand
                return true;
            }
            return false;
        }

        @Override
        boolean isHidden()
        {
            return false;
        }

        @Override
        boolean shouldDrawDividerBelowThis(ItemBase nextItem)
        {
            return false;
        }

        @Override
        int getItemViewType()
        {
            return R.layout.journey_detail_collapsible_header;
        }
    }

    private static class ViewHolderHeader extends ViewHolderBase
    {
        final View rootJourneyDetailHeader;
        final TimeToDepartureView headerTextLeft;
        final TextView headerTextRight;
        final TextView tripNamesExpanded;
        final TextView tripTimesExpanded;

        public ViewHolderHeader(View itemView)
        {
            super(itemView);
            rootJourneyDetailHeader = itemView.findViewById(R.id.root_journey_detail_header);
            headerTextLeft = (TimeToDepartureView)itemView.findViewById(R.id.header_text_left);
            headerTextRight = (TextView)itemView.findViewById(R.id.header_text_right);
            tripNamesExpanded = (TextView)itemView.findViewById(R.id.trip_names_expanded);
            tripTimesExpanded = (TextView)itemView.findViewById(R.id.trip_times_expanded);
        }
    }

    /**
     * Row linking to train ordering; it stays hidden until a valid train order has been seen by
     * refreshOnlineInfo.
     */
    private class ItemTrainOrdering extends ItemBase
    {
        /**
         * One holder built up front and returned for every create request of this view type.
         */
        final ViewHolderTrainOrdering holder;
        /**
         * The train order last accepted by refreshOnlineInfo; visibility and the divider depend on
         * it, not on the current trainOrder.
         */
        CrwsCommon.CrwsTripTrainOrder lastValidTrainOrder;

        ItemTrainOrdering()
        {
            // Inflated with the recycler view as parent but not attached, so layout params come
            // from the recycler view.
            holder = new ViewHolderTrainOrdering(getLayoutInflater().inflate(R.layout.trip_detail_item_ordering, getRecyclerView(), false));
            holder.rootOrdering.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // delay the action
                    v.postDelayed(() -> {
                        // These checks run when the delayed action fires, 150 ms after the tap, so
                        // a detail or train order that vanished meanwhile cancels the launch.
                        if (trainOrder != null && detail != null && detail.onlineInfoSpec instanceof CrwsCommon.CrwsTripSpec)
                        {
                            CrwsCommon.CrwsTripSpec tripSpec = (CrwsCommon.CrwsTripSpec) detail.onlineInfoSpec;
                            startActivity(TrainOrderingActivity.createIntent(v.getContext(), tripSpec.tripDesc, detail.tripName));
                        }
                    }, 150);
                }
            });
        }

        /**
         * Hands out the same prebuilt holder each time instead of inflating.
         */
        @Override
        ViewHolderBase onCreateViewHolder(ViewGroup parent)
        {
            return holder;
        }

        @Override
        void onBindViewHolder(ViewHolderBase genericHolder)
        {
            boolean hidden = isHidden();
            LogUtils.d("ItemTrainOrdering", "onBindViewHolder: isHidden: " + hidden);
            if (!hidden)
                holder.rootOrdering.setVisibility(View.VISIBLE);
            else
                holder.rootOrdering.setVisibility(View.GONE);
        }

        /**
         * While loading, nothing changes. Otherwise it reports a change when a valid train order
         * appears or its HTML differs from the last accepted one, and when a previously valid
         * order disappears.
         */
        @Override
        boolean refreshOnlineInfo(boolean taskLoadingStateChanged)
        {
            if(taskLoadingStateChanged)
            {
                LogUtils.d("ItemTrainOrdering", "refreshOnlineInfo (1): loading: " + taskLoadingStateChanged);
                return false;
            }

            // A new train order object with the same HTML is not counted as a change.
            if (hasValidTrainOrder() && (lastValidTrainOrder == null ||
                    !TextUtils.equals(trainOrder.trainOrderHtml, lastValidTrainOrder.trainOrderHtml)))
            {
                LogUtils.d("ItemTrainOrdering", "refreshOnlineInfo (2): loading: " + taskLoadingStateChanged);
                lastValidTrainOrder = trainOrder;
                return true;
            }

            if (!hasValidTrainOrder() && lastValidTrainOrder != null)
            {
                LogUtils.d("ItemTrainOrdering", "refreshOnlineInfo (3): loading: " + taskLoadingStateChanged);
                lastValidTrainOrder = null;
                return true;
            }

            LogUtils.d("ItemTrainOrdering", "refreshOnlineInfo (4): loading: " + taskLoadingStateChanged);
            return false;
        }

        /**
         * Hidden means the views are GONE; the row still occupies its list position.
         */
        @Override
        boolean isHidden()
        {
            return lastValidTrainOrder == null;
        }

        /**
         * A visible row always draws a divider below itself when another visible row follows it.
         */
        @Override
        boolean shouldDrawDividerBelowThis(ItemBase nextItem)
        {
            return lastValidTrainOrder != null;
        }

        @Override
        int getItemViewType()
        {
            return R.layout.trip_detail_item_ordering;
        }
    }

    /**
     * Holds only the clickable root of the ordering row.
     */
    private static class ViewHolderTrainOrdering extends ViewHolderBase
    {
        final View rootOrdering;

        public ViewHolderTrainOrdering(View itemView)
        {
            super(itemView);
            rootOrdering = itemView.findViewById(R.id.root_ordering);
        }
    }

    /**
     * Common holder type so the adapter can hand any row's holder to that row's bind method.
     */
    private static abstract class ViewHolderBase extends RecyclerView.ViewHolder
    {
        public ViewHolderBase(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Thin adapter over listItems: each position forwards to the row at that index.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolderBase>
    {
        Adapter() {}

        @Override
        public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The view type is a layout id. The representative item for it creates the holder, so
            // every type in listItems must be in listItemViewTypes.
            return listItemViewTypes.get(viewType).onCreateViewHolder(parent);
        }

        /**
         * The row at a position binds its own holder, casting it to the holder type it created.
         */
        @Override
        public void onBindViewHolder(ViewHolderBase holder, int position)
        {
            listItems.get(position).onBindViewHolder(holder);
        }

        @Override
        public int getItemCount()
        {
            return listItems.size();
        }

        /**
         * The layout id doubles as the view type and as the key in listItemViewTypes.
         */
        @Override
        public int getItemViewType(int position)
        {
            return listItems.get(position).getItemViewType();
        }
    }

    /**
     * Reserves space and draws divider lines between visible rows, and draws the pulsing
     * current-position circle over the stop rows.
     */
    private class DividerDecoration extends RecyclerView.ItemDecoration
    {
        final float dividerHeight;
        final int dividerHeightWtMargins;
        final Paint paintDivider;

        /**
         * Must match the path line center in stop rows, so it adds the same 12 dp plus half the
         * icon width to the horizontal form padding.
         */
        final float currPosCenterX;
        final float currPosRadius;
        final Paint currPosPaint;
        /**
         * The detail the paint color was last taken from; the color is read again only when a
         * different detail object is shown.
         */
        CmnGroupFunc.TripSectionDetail lastDetailWithColor;

        DividerDecoration(Context context)
        {
            dividerHeight = context.getResources().getDimension(R.dimen.divider_width);
            // Space left below a row with a divider: twice the card's vertical padding. The line
            // is drawn in the middle of this gap.
            dividerHeightWtMargins = Math.round(2 * context.getResources().getDimension(R.dimen.card_in_vert_padding));

            paintDivider = new Paint();
            paintDivider.setAntiAlias(true);
            paintDivider.setStyle(Paint.Style.STROKE);
            paintDivider.setColor(context.getResources().getColor(R.color.divider));
            paintDivider.setStrokeWidth(dividerHeight);

            currPosCenterX = context.getResources().getDimension(R.dimen.form_hor_padding)
                    + ViewUtils.getPixelsFromDp(context, 12) + context.getResources().getDrawable(R.drawable.ic_train_white_18dp).getIntrinsicWidth() / 2f;
            // The circle's radius, converted from dp to pixels.
            currPosRadius = ViewUtils.getPixelsFromDp(context, 6.5f);
            currPosPaint = new Paint();
            currPosPaint.setAntiAlias(true);
            currPosPaint.setStyle(Paint.Style.FILL);
        }

        /**
         * Gives a row bottom space only when it is visible and the next visible row after it
         * accepts a divider. Hidden rows, the last visible row and unknown positions get none.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            boolean hasDividerBelow = false;
            // getChildAdapterPosition returns a negative value for views without a position, which
            // the bounds check skips.
            int pos = parent.getChildAdapterPosition(view);
            if(pos >= 0 && pos < listItems.size())
            {
                ItemBase currItem = listItems.get(pos);
                if(!currItem.isHidden())
                {
                    for(int i = pos + 1; i < listItems.size(); i++)
                    {
                        ItemBase nextItem = listItems.get(i);
                        if(!nextItem.isHidden())
                        {
                            hasDividerBelow = currItem.shouldDrawDividerBelowThis(nextItem);
                            break;
                        }
                    }
                }
            }
            // Only the bottom is offset; the divider is drawn inside this space.
            outRect.set(0, 0, 0, hasDividerBelow ? dividerHeightWtMargins : 0);
        }

        /**
         * Walks the children from bottom to top, keeping the nearest visible row below each one,
         * and draws a line under rows whose divider rule accepts that row.
         */
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
        {
            int childCount = parent.getChildCount();
            // With fewer than two children no pair of rows exists, so nothing is drawn.
            if(childCount >= 2)
            {
                int firstVisibleItemPos = parent.getChildAdapterPosition(parent.getChildAt(0));
                ItemBase nextItem = null; // nearest visible item below the current one
                for(int i = childCount - 1; i >= 0; i--)
                {
                    // Treats children as consecutive adapter positions starting at the first
                    // child's position.
                    int pos = firstVisibleItemPos + i;
                    if(pos >= 0 && pos < listItems.size())
                    {
                        ItemBase currItem = listItems.get(pos);

                        if(!currItem.isHidden())
                        {
                            // The bottom-most visible row never gets a line, because no visible
                            // row follows it on screen.
                            if(nextItem != null && currItem.shouldDrawDividerBelowThis(nextItem))
                            {
                                // Centered in the reserved gap: the child's bottom plus half of
                                // dividerHeightWtMargins.
                                float dividerY = parent.getChildAt(i).getBottom() + dividerHeightWtMargins / 2f;
                                c.drawLine(0, dividerY, parent.getWidth(), dividerY, paintDivider);
                            }
                            nextItem = currItem;
                        }
                    }
                }
            }
        }

        /**
         * Draws the current-position circle on the current stop's row, moved toward the next stop
         * by the computed fraction, in the trip color with the animated alpha.
         */
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
        {
            int childCount = parent.getChildCount();
            if(detail != null && currTripStopInd >= 0 && childCount > 0)
            {
                // Stop index of the first child. Example: first child at adapter position 3 with
                // stops starting at index 1 gives stop 2; a current stop of 4 is then child 2.
                int firstVisibleTripStop = parent.getChildAdapterPosition(parent.getChildAt(0)) - firstTripStopListItemIndex;
                // The circle is drawn only when the current stop's row is among the attached
                // children.
                if(currTripStopInd >= firstVisibleTripStop && currTripStopInd < firstVisibleTripStop + childCount)
                {
                    View stopPosition = parent.getChildAt(currTripStopInd - firstVisibleTripStop);
                    if(stopPosition != null)
                    {
                        // Starts at the vertical center of the current stop's row.
                        float positionY = stopPosition.getTop() + stopPosition.getHeight() / 2;
                        // A zero fraction leaves the circle on the stop itself.
                        if(currPosIndicatorDistanceToNext != 0)
                        {
                            View nextStopPos = parent.getChildAt(currTripStopInd - firstVisibleTripStop + 1);
                            // When the next stop's row is not attached, the current row's height
                            // stands in for the distance to it.
                            float distanceToNext = nextStopPos == null ?
                                stopPosition.getHeight() :
                                (nextStopPos.getTop() + nextStopPos.getHeight() / 2 - positionY);
                            positionY += currPosIndicatorDistanceToNext * distanceToNext;
                        }

                        // Reference comparison, so the color is refreshed when showTrip installs a
                        // new detail object.
                        if(detail != lastDetailWithColor)
                        {
                            lastDetailWithColor = detail;
                            currPosPaint.setColor(detail.styledIcon.getDefaultColor(getContext()));
                        }
                        // Maps the animated 0..1 value to a 0..255 paint alpha, giving the pulsing
                        // effect.
                        currPosPaint.setAlpha((int)(currPosIndicatorAlpha * 255));
                        c.drawCircle(currPosCenterX, positionY, currPosRadius, currPosPaint);
                    }
                }
            }
        }
    }
}
