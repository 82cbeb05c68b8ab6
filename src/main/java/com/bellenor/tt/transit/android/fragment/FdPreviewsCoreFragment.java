/*
 * Shows stop previews of found departures or arrivals as rows in a RecyclerView that belongs to
 * the owner, because the fragment has no view of its own. Parameters come in through setParam or
 * saved state. The first page is loaded as a task, and further pages are inserted before a
 * trailing loading row as the user scrolls to it. The listItems list backs the Adapter and is
 * shared by the task callbacks, the scroll listener and the refresh scheduler. While the fragment
 * is resumed, a scheduler requests delay info for visible trips, stores it in the global online
 * info cache and redraws the affected rows.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.base.CallbackScheduler;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.task.TaskErrors.TaskError;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdGetStopPreviewsParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdGetStopPreviewsResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdStopPreview;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdTrip;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.CmnError;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.CustomPlaces.CurrentLoc;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.OnlineInfoClasses.OnlineInfoCache;
import com.bellenor.tt.transit.android.common.TtClasses.AvailTtInfos;
import com.bellenor.tt.transit.android.fragment.FdDetailStopFragment.FdDetailStopFragmentParam;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.ToastUtils;
import com.bellenor.tt.transit.android.view.FdStopPreviewView;
import com.bellenor.tt.transit.android.view.FdStopPreviewView.FdStopPreviewDrawDataCommon;
import com.bellenor.tt.transit.android.view.FdStopPreviewView.FdStopPreviewWrp;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripDesc;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripSpec;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripStopDelayAndPlatform;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripStopDelayAndPlatformSpec;
import com.bellenor.tt.transit.android.ws.cr.CrwsTasks.CrwsDelayAndPlatformParam;
import com.bellenor.tt.transit.android.ws.cr.CrwsTasks.CrwsDelayAndPlatformResult;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

/**
 * Results of the three task IDs arrive in onTaskCompleted from the task handler obtained through
 * BaseViewModel.
 */
public class FdPreviewsCoreFragment extends BaseFragment implements ITaskResultListener
{
	/**
	 * Also used as the key of the SavedState parcelable in the instance state bundle.
	 */
	public static final String FRAGMENT_TAG = "com.bellenor.tt.transit.android.fragment.FdPreviewsCoreFragment";
	
	private static final String GA_CATEGORY = "FdPreview";
	private static final String BUNDLE_SHOW_HEADER = "BUNDLE_SHOW_HEADER";	
	/**
	 * The first page, the next pages and the delay info batches each use their own task ID, so
	 * onTaskCompleted can dispatch on it and containsTask can tell which load is in flight.
	 */
	private static final String TASK_GET_STOP_PREVIEWS = "TASK_GET_STOP_PREVIEWS";
	private static final String TASK_GET_STOP_PREVIEWS_NEXT = "TASK_GET_STOP_PREVIEWS_NEXT";
	private static final String TASK_GET_DELAY_INFOS = "TASK_GET_DELAY_INFOS";	
	
	private GlobalContext gct;
	private FdPreviewsCoreFragmentOwner owner;
	private TaskHandler taskHandler;
	private Handler handler;
	private Adapter adapter;
	private FdStopPreviewDrawDataCommon drawDataCommon;
	//
	private FdPreviewsCoreFragmentParam paramFragment;
	/**
	 * Null means the first page has not arrived yet; onCreateView and the scroll listener branch
	 * on this.
	 */
	private FdGetStopPreviewsResult result;
	/**
	 * Page index of the most recently shown page; the next page is requested with lastPageInd + 1.
	 */
	private int lastPageInd;
	private boolean noMorePages;
	/**
	 * Rows backing the Adapter. While more pages may follow, the last element is an
	 * ItemLoadingView, and new pages are inserted just before it.
	 */
	private final ArrayList<ItemBase> listItems = new ArrayList<>();
	
	public static FdPreviewsCoreFragment newInstance(boolean showHeader)
	{
		Bundle args = new Bundle();
		// Stores the flag in the arguments under BUNDLE_SHOW_HEADER.
		args.putBoolean(BUNDLE_SHOW_HEADER, showHeader);
		//
		FdPreviewsCoreFragment fragment = new FdPreviewsCoreFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The owner is the parent fragment when nested, else the activity; either must implement
		// FdPreviewsCoreFragmentOwner or the cast throws.
		owner = (FdPreviewsCoreFragmentOwner) (getParentFragment() != null ? getParentFragment() : getActivity());
		gct = GlobalContext.get(getActivity());
		taskHandler = BaseViewModel.loadFor(this).getTaskHandler();
		adapter = new Adapter(LayoutInflater.from(getContext()));
		handler = new Handler();
		drawDataCommon = new FdStopPreviewDrawDataCommon(getContext());
		
		if (savedInstanceState != null)
		{
			// paramFragment is assigned before setupStateAndGui because that method chooses its
			// rows by whether paramFragment is null.
			SavedState savedState = savedInstanceState.getParcelable(FRAGMENT_TAG);
			paramFragment = savedState.paramFragment;
			setupStateAndGui(savedState.result, savedState.items, savedState.lastPageInd, savedState.noMorePages);
		}
		else
		{
			// Fresh start: no result and no previews, so the list shows one loading row until
			// setParam supplies parameters.
			setupStateAndGui(null, ImmutableList.<FdStopPreview>of(), 0, false);
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{	
		// Deferred with a post so the owner's RecyclerView can be reached after this creation
		// pass. The first page is requested only when parameters exist, no result is held and no
		// first-page load is already running; a held result just tells the owner that loading is
		// over.
		handler.post(() -> {
			owner.getRecyclerView().setAdapter(adapter);
			
			if (paramFragment != null && paramFragment.param != null && result == null && !taskHandler.containsTask(TASK_GET_STOP_PREVIEWS))
			{
				taskHandler.executeTask(TASK_GET_STOP_PREVIEWS, paramFragment.param, null, true);			
			}
			else if (result != null && !taskHandler.containsTask(TASK_GET_STOP_PREVIEWS))
			{
				owner.onRefreshGuiNotLoading();
			}
		});
		
		// Returns null because the rows are drawn into the owner's RecyclerView, not into a layout
		// of this fragment.
		return null;
	}
		
	@Override
	public void onResume()
	{
		super.onResume();
		
		owner.getRecyclerView().addOnScrollListener(onScrollListener);
		onMinuteChangeOrConnectedReceiver.register(getActivity(), false);
		
		// Posted so an immediate delay-info check runs once the list has laid out its visible
		// rows.
		owner.getRecyclerView().post(() -> onMinuteChangeOrConnectedReceiver.onMinuteChangeOrConnected(true));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		onMinuteChangeOrConnectedReceiver.unregister(getActivity());
		owner.getRecyclerView().removeOnScrollListener(onScrollListener);
		// Drops any pending refresh run so no delay requests are started while paused.
		refreshOnlineInfoScheduler.clear(); 
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Only preview rows are saved; loading and message rows are rebuilt from result and
		// noMorePages by setupStateAndGui on restore. Appended pages are included, so the restored
		// list keeps every page up to lastPageInd.
		ImmutableList.Builder<FdStopPreview> builder = ImmutableList.builder();
		for (ItemBase i : listItems)
		{
			if (i instanceof ItemStopPreview)
			{
				builder.add(((ItemStopPreview)i).stopPreview);
			}
		}
		
		outState.putParcelable(FRAGMENT_TAG, new SavedState(paramFragment, result, builder.build(), lastPageInd, noMorePages));
	}
	
	@Override
	public void onTaskCompleted(String taskId, ITaskResult result, Bundle data)
	{
		if (taskId.equals(TASK_GET_STOP_PREVIEWS))
		{
			FdGetStopPreviewsResult fr = (FdGetStopPreviewsResult) result;
			
			if (!fr.isValidResult())
			{
				gct.getAnalytics().sendEvent(GA_CATEGORY, "FoundDeparturePreviewsErr", fr.getError().getGoogleAnalyticsId(), 0);

				// Error codes -1013 and -1003 of a CmnError get no toast; every other error,
				// including errors that are not CmnError, is toasted.
				if (!CmnError.isCmnError(fr.getError()) || (((CmnError) fr.getError()).id != -1013 && ((CmnError) fr.getError()).id != -1003))
				{
					TaskError.showToast(gct, result.getError());
				}
			}
			else
			{
				gct.getAnalytics().sendEvent(GA_CATEGORY, "FoundDeparturePreviews", "", fr.stops.size());
				
				// pridani navstiveneho mista do knihy
				if (paramFragment != null && paramFragment.addPlaceToHist) 
				{
					IPlaceDesc addPlace = paramFragment.place;
					AvailTtInfos ttInfos = gct.getCommonDb().getAvailTtInfos();
					// The place goes to history only when timetable infos are available and the
					// place is not the current location.
					if (ttInfos != null && !EqualsUtils.equalsCheckNull(CurrentLoc.singleton(), addPlace))
					{
						gct.getPlacesDb().addHistPlace(addPlace, addPlace.getTtIdents(ttInfos.getSortedTtIdents()));
					}
				}				
			}
			
			// Runs for valid and invalid results alike; an invalid result becomes an error row.
			// The page index of the request becomes lastPageInd, and a result without more results
			// sets noMorePages.
			setupStateAndGui(fr,
					fr.stops,
					fr.getParam().pageInd,
					!fr.moreResults);
		}
		else if (taskId.equals(TASK_GET_STOP_PREVIEWS_NEXT))
		{
			FdGetStopPreviewsResult fr = (FdGetStopPreviewsResult) result;
			
			if (fr.isValidResult() && fr.stops.size() > 0)
			{
				ArrayList<ItemBase> tmpList = new ArrayList<>();
				for (FdStopPreview sp : fr.stops)
				{
					tmpList.add(new ItemStopPreview(sp));
				}
				// Inserting at size - 1 keeps the trailing loading row last. Example: 10 previews
				// plus the loading row give 11 items; 5 new previews go in at index 10, the list
				// grows to 16, and notifyItemRangeInserted gets start 16 - 1 - 5 = 10 and count 5.
				listItems.addAll(listItems.size() - 1, tmpList);
				lastPageInd = fr.getParam().pageInd;
				noMorePages = !fr.moreResults;
				
				adapter.notifyItemRangeInserted(listItems.size() - 1 - tmpList.size(), tmpList.size());
			}
			else
			{
				// An empty or failed page ends paging, so the scroll listener stops asking for
				// more.
				noMorePages = true;
				
				if (!fr.isValidResult())
				{
					ToastUtils.showSnackBarOrToast(owner.getRecyclerView(), fr.getError().getDecoratedMsg(gct), 0);
				}
			}
					
			if (noMorePages)
			{
				if (listItems.get(listItems.size() - 1) instanceof ItemLoadingView)
				{
					listItems.remove(listItems.size() - 1);
					// After the removal, listItems.size() equals the index the removed row had.
					adapter.notifyItemRemoved(listItems.size());
				}
			}
		}
		else if (taskId.equals(TASK_GET_DELAY_INFOS))
		{
			if (result.isValidResult())
			{
				CrwsDelayAndPlatformResult r = (CrwsDelayAndPlatformResult)result;
				OnlineInfoCache infoCache = gct.getOnlineInfoCache();
				for (CrwsTripStopDelayAndPlatform dp : r.tripStops)
				{
					// Each delay record is cached under its trip stop description, where
					// shouldDownloadNewInfo and getStopPreviewWrp look it up.
					infoCache.put(dp.desc, dp);
				}
			
				refreshItemsOnlineInfoGui();
			}
			else
			{
				ToastUtils.showSnackBarOrToast(owner.getRecyclerView(), result.getError().getDecoratedMsg(gct), -1);
			}
		}
		else
		{
			throw new RuntimeException("Not implemented");
		}		
		
		// After a delay batch the next check waits 3000 ms; after a preview page it runs at once
		// so the new visible rows get their delays requested.
		if (taskId.equals(TASK_GET_DELAY_INFOS))
			refreshOnlineInfoScheduler.schedule(3000, false);
		else
			refreshOnlineInfoScheduler.schedule(0, false);
	}
	
	public FdGetStopPreviewsParam getParam()
	{
		return paramFragment != null ? paramFragment.param : null;
	}

	public void setParam(FdPreviewsCoreFragmentParam newParam, boolean forceReload)
	{
		// Before fragments can be committed, the call is queued and replayed later with the same
		// arguments.
		if (!isReadyToCommitFragments())
		{
			addPendingTask(() -> setParam(newParam, forceReload));
			return;
		}		
		
		// Equal parameters skip the reload unless forceReload is set; equality comes from
		// FdPreviewsCoreFragmentParam.equals.
		if (EqualsUtils.equalsCheckNull(paramFragment, newParam) && !forceReload)
			return;
		
		paramFragment = newParam;
		// The list is reset to its loading state, and every running task for the old parameters is
		// cancelled, including next-page and delay tasks.
		setupStateAndGui(null, ImmutableList.<FdStopPreview>of(), 0, false);
		taskHandler.cancelAllTasks();
		
		if (newParam != null && newParam.param != null)
			taskHandler.executeTask(TASK_GET_STOP_PREVIEWS, newParam.param, null, true);
	}
	
	/**
	 * Replaces result, page index and paging flag, then rebuilds every row. No parameters give a
	 * generic loading row; no result gives the loading row configured by the parameters; an
	 * invalid result gives its error text; a valid empty result gives a no arrivals or no
	 * departures message; otherwise the previews plus a loading row while more pages may follow.
	 */
	private void setupStateAndGui(FdGetStopPreviewsResult result,
			ImmutableList<FdStopPreview> stopPreviews,
			int lastPageInd,
			boolean noMorePages)
	{
		this.result = result;
		this.lastPageInd = lastPageInd;
		this.noMorePages = noMorePages;
		
		listItems.clear();
		
		// Stays true only when a result is held, so the owner is told that loading is over just in
		// those cases.
		boolean endLoading = true;
		if (paramFragment == null)
		{
			listItems.add(new ItemLoadingView(true, getString(R.string.loading)));
			endLoading = false;
		}
		else if (result == null)
		{
			listItems.add(new ItemLoadingView(paramFragment.loadingViewProgressVisible, paramFragment.loadingViewText));
			endLoading = false;
		}
		else if (!result.isValidResult())
		{
			listItems.add(new ItemLoadingView(false, result.getError().getDecoratedMsg(gct)));
		}
		else
		{
			if (stopPreviews.isEmpty())
			{
				FdGetStopPreviewsParam prm = result.getParam();
				listItems.add(new ItemLoadingView(false, getString(prm.arrivals ? R.string.fd_detail_no_arrs : R.string.fd_detail_no_deps)));
			}
			else
			{
				for (FdStopPreview sp : stopPreviews)
				{
					listItems.add(new ItemStopPreview(sp));
				}
				
				if (!noMorePages)
				{
					listItems.add(new ItemLoadingView(true, getString(R.string.loading)));
				}
			}
		}
		
		adapter.notifyDataSetChanged();
		// During onCreate the owner may not yet have a RecyclerView, so only the adapter is
		// notified then.
		if (owner != null && owner.getRecyclerView() != null)
		{
			owner.getRecyclerView().invalidateItemDecorations();
			
			if (endLoading)
				owner.onRefreshGuiNotLoading();
		}
	}
	
	/**
	 * refreshOnlineInfo returns true for every preview row, so each one drops its cached wrapper
	 * and is rebound with delay texts rebuilt from the cache.
	 */
	private void refreshItemsOnlineInfoGui()
	{
		boolean anyChange = false;
		for (int i = 0; i < listItems.size(); i++)
		{
			ItemBase item = listItems.get(i);
			if (item instanceof ItemStopPreview)
			{
				if (((ItemStopPreview)item).refreshOnlineInfo())
				{
					adapter.notifyItemChanged(i);
					anyChange = true;
				}
			}
		}
		
		if (anyChange)
			owner.getRecyclerView().invalidateItemDecorations();
	}
	
	/**
	 * View types are layout resource IDs, so onCreateViewHolder inflates the type it receives; any
	 * other value throws.
	 */
	private class Adapter extends RecyclerView.Adapter<ViewHolderBase>
	{
		private final LayoutInflater inflater;
		
		public Adapter(LayoutInflater inflater)
		{
			this.inflater = inflater;
		}
		
		@Override
		public int getItemCount()
		{
			return listItems.size();
		}
		
		@Override
		public int getItemViewType(int position)
		{
			return listItems.get(position).getItemViewType();
		}
		
		@Override
		public ViewHolderBase onCreateViewHolder(ViewGroup parent,
				int viewType)
		{
			switch (viewType)
			{
			case R.layout.fd_preview_item_loading_view:
				return new ViewHolderLoadingView(inflater.inflate(R.layout.fd_preview_item_loading_view, parent, false));
			case R.layout.fd_preview_item_stop_preview:
				return new ViewHolderStopPreview(inflater.inflate(R.layout.fd_preview_item_stop_preview, parent, false), drawDataCommon);
			default:
				throw new Exceptions.NotImplementedException();
			}
		}
		
		@Override
		public void onBindViewHolder(ViewHolderBase holder, int position)
		{
			listItems.get(position).onBindViewHolder(holder);
		}
	}
	
	private abstract class ItemBase
	{
		abstract int getItemViewType();
		
		abstract void onBindViewHolder(ViewHolderBase views);
	}
	
	/**
	 * specsOpt runs parallel to stopPreview.trips: index i holds the delay lookup key of trip i,
	 * or null when that trip cannot get delay info.
	 */
	private class ItemStopPreview extends ItemBase implements View.OnClickListener
	{
		final FdStopPreview stopPreview;
		final ArrayList<CrwsTripStopDelayAndPlatformSpec> specsOpt;		
		final String transitionName;
		FdStopPreviewWrp stopPreviewWrp;
		
		ItemStopPreview(FdStopPreview stopPreview)
		{
			this.stopPreview = stopPreview;
			this.specsOpt = new ArrayList<>();			
			
			for (FdTrip trip : this.stopPreview.trips)
			{
				if (trip.onlineInfoSpec instanceof CrwsTripSpec &&
						trip.onlineInfoSpec.canGetDelayInfo() &&
						gct.isGetDelayInfoEnabled())
				{
					CrwsTripDesc tripDesc = ((CrwsTripSpec)trip.onlineInfoSpec).tripDesc;
					// An arrival trip is looked up by the trip's outStop, a departure by its
					// inStop.
					this.specsOpt.add(new CrwsTripStopDelayAndPlatformSpec(trip.arrival ? tripDesc.outStop : tripDesc.inStop));
				}
				else
				{
					this.specsOpt.add(null);
				}
			}
			
			// The prefix plus the place's string ID gives each stop its own transition name,
			// passed to the owner on click.
			transitionName = getString(R.string.trans_name_fd_preview_prefix) + stopPreview.getPlaceId().getStringId();
		}

		@Override
		void onBindViewHolder(ViewHolderBase holderBase)
		{
			ViewHolderStopPreview holder = (ViewHolderStopPreview) holderBase;
			
			holder.stopPreviewView.setOnClickListener(this);
			holder.stopPreviewView.setStopPreview(getStopPreviewWrp(holder.stopPreviewView.getContext()));
			holder.stopPreviewView.setTransitionName(transitionName);
			
			// One trip that needs fresh data is enough to schedule a check in 300 ms; the
			// scheduler then collects all visible trips.
			for (int i = 0; i < this.stopPreview.trips.size(); i++)
			{
				if (shouldDownloadNewInfo(i))
				{
					refreshOnlineInfoScheduler.schedule(300, false);
					break;
				}
			}
		}
		
		/**
		 * True only for a trip with a lookup key whose cache entry is missing or old, whose
		 * description allows a download now, which starts less than 30 minutes from now, and while
		 * delay info is enabled. Example: for a 14:00 trip at 13:40, 13:30 is before now, so it
		 * qualifies; at 13:20 it does not.
		 */
		public boolean shouldDownloadNewInfo(int tripInd)
		{
			FdTrip trip = this.stopPreview.trips.get(tripInd);
			CrwsTripStopDelayAndPlatformSpec spec = specsOpt.get(tripInd);
			CrwsTripStopDelayAndPlatform cached = spec != null ? (CrwsTripStopDelayAndPlatform) gct.getOnlineInfoCache().get(spec) : null;
			return spec != null && 
					(cached == null || cached.cacheObjectInfo.isOld()) && 
					((CrwsTripSpec)trip.onlineInfoSpec).tripDesc.canDownloadDelayInfoNow() &&
					trip.getDateTime().minusMinutes(30).isBeforeNow() &&
					GlobalContext.get().isGetDelayInfoEnabled();
		}
		
		public boolean refreshOnlineInfo()
		{
			stopPreviewWrp = null;
			return true;
		}
		
		/**
		 * Builds the wrapper once and reuses it until refreshOnlineInfo clears it. Each trip gets
		 * a delay text from the cache, or an empty text when no value is cached or the delay is
		 * -1.
		 */
		FdStopPreviewWrp getStopPreviewWrp(Context ctx)
		{
			if (stopPreviewWrp == null)
			{
				ImmutableList.Builder<CharSequence> tripExtraInfos = ImmutableList.builder();
				for (int i = 0; i < this.stopPreview.trips.size(); i++)
				{
					FdTrip trip = this.stopPreview.trips.get(i);
					CrwsTripStopDelayAndPlatformSpec spec = specsOpt.get(i);
					CrwsTripStopDelayAndPlatform cached = spec != null ? (CrwsTripStopDelayAndPlatform) gct.getOnlineInfoCache().get(spec) : null;
					
					CharSequence ei;
					if (cached != null && cached.cacheObjectInfo.hasValue() && cached.delay.delay != -1)
					{
						int delay = cached.delay.delay;
						
						// The delay is shown until trip time plus delay plus 10 minutes; a
						// negative delay counts as 60 minutes and is shown as "!!". Example: a
						// 14:00 trip with delay 3 shows "3" in the ok colour until 14:13; delay 7
						// shows in the problem colour until 14:17.
						if (trip.getDateTime().plusMinutes((delay >= 0 ? delay : 60) + 10).isAfterNow())
						{
							ei = CustomHtml.fromHtml(ctx, CustomHtml.getFontColorTag(delay >= 0 ? String.valueOf(delay) : "!!", getResources().getColor(delay >= 0 && delay < 5 ? R.color.text_ok : R.color.text_problem)));
						}
						else
						{
							ei = "";
						}
					}
					else
					{
						ei = "";
					}
					
					tripExtraInfos.add(ei);
				}
				
				stopPreviewWrp = new FdStopPreviewWrp(stopPreview, tripExtraInfos.build());
			}
			
			return stopPreviewWrp;
		}

		@Override
		public void onClick(View v)
		{
			// Returns early when checkCanUseAppFeature refuses; the detail is not opened.
			if (gct.checkCanUseAppFeature(getActivity(), 4L) == false)
				return;

			// The detail search copies algorithm, direction, location point, start time and
			// arrivals flag from the current parameters and swaps in this stop's place ID; a
			// missing optDir gives an empty direction name.
			FdDetailStopFragmentParam fragmentParam = new FdDetailStopFragmentParam(gct.getFactory().createFdFindDeparturesParam(paramFragment.param.fdAlgId,
					stopPreview.getPlaceId(),
					paramFragment.param.dirId,
					paramFragment.param.currentLocPoint,
					paramFragment.param.startDateTime,
					paramFragment.param.arrivals,
					true,
					null),
					stopPreview.name,
					paramFragment.optDir != null ? paramFragment.optDir.getName(gct) : "",
					null);
			
			owner.onStopPreviewClick(v, transitionName, fragmentParam);
		}

		@Override
		int getItemViewType()
		{
			return R.layout.fd_preview_item_stop_preview;
		}
	}
	
	/**
	 * Row that shows a message with an optional progress bar, used for loading, error and
	 * no-results states.
	 */
	private class ItemLoadingView extends ItemBase
	{
		boolean progressVisible;
		CharSequence message;
		
		private ItemLoadingView(boolean progressVisible, CharSequence message)
		{
			this.progressVisible = progressVisible;
			this.message = message;
		}

		@Override
		void onBindViewHolder(ViewHolderBase holderBase)
		{
			ViewHolderLoadingView holder = (ViewHolderLoadingView) holderBase;
			
			holder.loadingView.setProgresBarVisible(progressVisible);
			holder.loadingView.setText(message);			
		}

		@Override
		int getItemViewType()
		{
			return R.layout.fd_preview_item_loading_view;
		}
	}
	
	private static class ViewHolderBase extends RecyclerView.ViewHolder
	{
		public ViewHolderBase(View itemView)
		{
			super(itemView);
		}
	}
	
	private static class ViewHolderStopPreview extends ViewHolderBase
	{
		final FdStopPreviewView stopPreviewView;
		
		private ViewHolderStopPreview(View view, FdStopPreviewDrawDataCommon drawData)
		{
			super(view);
			
			// Each stop row view is initialised once with the drawing data shared by all rows.
			this.stopPreviewView = (FdStopPreviewView) view.findViewById(R.id.fd_stop_preview);
			this.stopPreviewView.init(drawData);
		}
	}
	
	private static class ViewHolderLoadingView extends ViewHolderBase
	{
		final LoadingView loadingView;
		
		public ViewHolderLoadingView(View view)
		{
			super(view);
			
			this.loadingView = (LoadingView) view.findViewById(R.id.loading_view);
		}
	}	
	
	/**
	 * Supplies the RecyclerView and layout manager this fragment renders into and checks for
	 * visibility, and receives stop clicks and the end of loading.
	 */
	public interface FdPreviewsCoreFragmentOwner
	{		
		RecyclerView getRecyclerView();
		
		void onStopPreviewClick(View view, String transitionName, FdDetailStopFragmentParam param);
		
		void onRefreshGuiNotLoading();
		
		MainFragment getMainFragment();
		
		MainActivity getMainActivity();
		
		LinearLayoutManager getLayoutManager();
	}
	
	/**
	 * Parameters of one preview search; equals and hashCode let setParam skip reloading identical
	 * parameters.
	 */
	public static class FdPreviewsCoreFragmentParam  extends ApiParcelable
	{
		public static final ApiCreator<FdPreviewsCoreFragmentParam> CREATOR = new ApiCreator<FdPreviewsCoreFragmentParam>()
		{
			@Override
			public FdPreviewsCoreFragmentParam create(ApiDataInput in)
			{
				return new FdPreviewsCoreFragmentParam(in);
			}
			
			@Override
			public FdPreviewsCoreFragmentParam[] newArray(int size)
			{
				return new FdPreviewsCoreFragmentParam[size];
			}
		};
		
		public final IPlaceDesc place;
		public final IPlaceDesc optDir;
		public final FdGetStopPreviewsParam param;
		public final boolean addPlaceToHist;
		public final boolean loadingViewProgressVisible;
		public final String loadingViewText;
		
		public FdPreviewsCoreFragmentParam(IPlaceDesc place,
				IPlaceDesc optDir,
				FdGetStopPreviewsParam param,
				boolean addPlaceToHist,
				boolean loadingViewProgressVisible,
				String loadingViewText)
		{
			this.place = place;
			this.optDir = optDir;
			this.param = param;
			this.addPlaceToHist = addPlaceToHist;	
			this.loadingViewProgressVisible = loadingViewProgressVisible;
			this.loadingViewText = loadingViewText;
		}
		
		public FdPreviewsCoreFragmentParam(ApiDataInput in)
		{
			// Fields must be read in the order save writes them.
			place = (IPlaceDesc) in.readOptParcelableWithName();
			optDir = (IPlaceDesc) in.readOptParcelableWithName();
			param = (FdGetStopPreviewsParam) in.readOptParcelableWithName();
			addPlaceToHist = in.readBoolean();
			loadingViewProgressVisible = in.readBoolean();
			loadingViewText = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags)
		{
			out.writeOptWithName(place, flags);
			out.writeOptWithName(optDir, flags);
			out.writeOptWithName(param, flags);
			out.write(addPlaceToHist);	
			out.write(loadingViewProgressVisible);
			out.write(loadingViewText);
		}
		
		@Override
		public int hashCode()
		{
			// Combines the same six fields that equals compares, so equal parameters hash alike.
			int hash = 17;
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(place);
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(optDir);
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(param);
			hash = 29 * hash + (addPlaceToHist ? 1 : 0);
			hash = 29 * hash + (loadingViewProgressVisible ? 1 : 0);
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(loadingViewText);
			return hash;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			
			if (!(obj instanceof FdPreviewsCoreFragmentParam))
				return false;
			
			FdPreviewsCoreFragmentParam o = (FdPreviewsCoreFragmentParam) obj;
			return (o != null && 
					EqualsUtils.equalsCheckNull(this.place, o.place) &&
					EqualsUtils.equalsCheckNull(this.optDir, o.optDir) &&
					EqualsUtils.equalsCheckNull(this.param, o.param) &&
					this.addPlaceToHist == o.addPlaceToHist &&
					this.loadingViewProgressVisible == o.loadingViewProgressVisible &&
					EqualsUtils.equalsCheckNull(this.loadingViewText, o.loadingViewText));
		}
	}
	
	/**
	 * Instance state: parameters, first-page result, all shown previews and paging position,
	 * written and read in the same order.
	 */
	private static class SavedState extends ApiParcelable
	{
		public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>()
		{
			@Override
			public SavedState create(ApiDataInput in)
			{
				return new SavedState(in);
			}
			
			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
		
		public SavedState(
				FdPreviewsCoreFragmentParam paramFragment,
				FdGetStopPreviewsResult result,
				ImmutableList<FdStopPreview> items,
				int lastPageInd,
				boolean noMorePages)
		{
			super();
			this.paramFragment = paramFragment;
			this.result = result;
			this.items = items;
			this.lastPageInd = lastPageInd;
			this.noMorePages = noMorePages;
		}
		
		public SavedState(ApiDataInput in)
		{
			// The parameters are written with writeOpt and no type name, so they are read back
			// through their own CREATOR.
			paramFragment = in.readOptObject(FdPreviewsCoreFragmentParam.CREATOR);
			result = (FdGetStopPreviewsResult) in.readOptParcelableWithName();
			items = in.readImmutableList(FdStopPreview.CREATOR);
			lastPageInd = in.readInt();
			noMorePages = in.readBoolean();
		}

		public final FdPreviewsCoreFragmentParam paramFragment;
		public final FdGetStopPreviewsResult result;
		public final ImmutableList<FdStopPreview> items;
		public final int lastPageInd;
		public final boolean noMorePages;

		@Override
		public void save(ApiDataOutput out, int flags)
		{
			out.writeOpt(paramFragment, flags);
			out.writeOptWithName(result, flags);
			out.write(items, flags);
			out.write(lastPageInd);
			out.write(noMorePages);
		}
	}
	
	private final BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver onMinuteChangeOrConnectedReceiver = new BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver()
	{	
		@Override
		public void onMinuteChangeOrConnected(boolean firstTime)
		{
			// Every minute change or reconnection schedules a delay check in 300 ms, so cache
			// entries that have gone old are requested again.
			refreshOnlineInfoScheduler.schedule(300, true);
		}
	};
	
	private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener()
	{
		@Override
		public void onScrolled(RecyclerView rv, int dx, int dy)
		{
			super.onScrolled(rv, dx, dy);
			
			View lastView = rv.getChildAt(rv.getChildCount() - 1);
			
			// Paging waits for the first page, stops once noMorePages is set and needs at least
			// one attached row.
			if (result != null && !noMorePages && lastView != null)
			{
				int lastPos = rv.getChildAdapterPosition(lastView);
				// A next page is requested only when the last attached row is the trailing loading
				// row after at least one preview, and no page load is running.
				if (lastPos < 0 || lastPos >= listItems.size() ||
						listItems.size() <= 1 ||
						!(listItems.get(lastPos) instanceof ItemLoadingView) ||
						taskHandler.containsTask(TASK_GET_STOP_PREVIEWS_NEXT) ||
						taskHandler.containsTask(TASK_GET_STOP_PREVIEWS))
				{
					return;
				}
							
				gct.getAnalytics().sendEvent(GA_CATEGORY, "OnLoad:MoreDeparturePreviews", "", 1);

				// stahni dalsi zastavky
				ItemStopPreview itemPreview = (ItemStopPreview) listItems.get(lastPos - 1);
				
				// The next page uses the algorithm ID of the first-page result and the following
				// page index; after page 0 it requests page 1.
				FdGetStopPreviewsParam param = paramFragment.param.cloneWithAlgIdAndPageInd(gct, result.fdAlgId, lastPageInd + 1);
				taskHandler.executeTask(TASK_GET_STOP_PREVIEWS_NEXT, param, null, true);
			}
			
		}		
	};
	
	private final CallbackScheduler refreshOnlineInfoScheduler = new CallbackScheduler()
	{			
		@Override
		public void run()
		{
			// Runs only while resumed, with a laid-out list, no running task and delays enabled in
			// shared preferences, so at most one delay batch is in flight.
			if (isResumed() && owner.getLayoutManager() != null && !taskHandler.containsAnyTask() && owner.getRecyclerView() != null && !owner.getRecyclerView().isComputingLayout() && !taskHandler.containsAnyTask() && gct.getSharedPrefDb().getDelaysEnabled())
			{
                int firstInd = owner.getLayoutManager().findFirstVisibleItemPosition();
                int lastInd = owner.getLayoutManager().findLastVisibleItemPosition();
                
                if (firstInd != RecyclerView.NO_POSITION && lastInd != RecyclerView.NO_POSITION)
                {                	
                	// najdi viditelne spoje, jejichz online info chybi nebo je stare
                	ArrayList<CrwsTripDesc> tripDescs = new ArrayList<>();
                	// The extra size bound keeps the visible range inside listItems when the two
                	// differ.
                	for (int i = firstInd; i <= lastInd && i < listItems.size(); i++)
                	{
                		if (listItems.get(i) instanceof ItemStopPreview)
                		{
                			ItemStopPreview itemPreview = (ItemStopPreview) listItems.get(i);
                			
                			for (int j = 0; j < itemPreview.stopPreview.trips.size(); j++)
                			{
                				if (itemPreview.shouldDownloadNewInfo(j))
                				{
                					FdTrip fdTrip = itemPreview.stopPreview.trips.get(j);
                					tripDescs.add(((CrwsTripSpec)fdTrip.onlineInfoSpec).tripDesc);
                				}
                			}
                		}
                	}
                	
                	// All visible trips that need data go into one batch request; nothing is sent
                	// when none qualify.
                	if (tripDescs.size() > 0)
                		taskHandler.executeTask(TASK_GET_DELAY_INFOS, new CrwsDelayAndPlatformParam(ImmutableList.copyOf(tripDescs)), null, false);
                }
            }
		}
	};
}
