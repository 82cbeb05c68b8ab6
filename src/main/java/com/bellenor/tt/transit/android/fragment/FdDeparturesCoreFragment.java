/*
 * Shows the departures or arrivals at one place inside a RecyclerView owned by a parent fragment
 * or activity; this fragment creates no view of its own and only installs its adapter on that
 * list. setParam or restored state feeds setupStateAndGui, which rebuilds listItems from a
 * find-departures result: an optional place header, a first section header, trip rows with day
 * headers and a trailing loading row. taskHandler runs the searches and onTaskCompleted merges
 * their results, loading later trips when the loading row scrolls into view and earlier ones from
 * the first header's button. A scheduler requests delay infos for visible trips, and trip rows
 * rebuild their time and delay texts from the shared online-info cache. Selected trips can be
 * shared as text.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver;
import com.bellenor.liban.base.CallbackScheduler;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnClasses.StyledIcon;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindDeparturesResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdTrip;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.CmnError;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ServiceName;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.activity.ShareDialogActivity;
import com.bellenor.tt.transit.android.activity.ShareDialogActivity.ShareDialogActivityParam;
import com.bellenor.tt.transit.android.common.CustomPlaces.CurrentLoc;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MultiChoiceHelper;
import com.bellenor.tt.transit.android.common.MultiChoiceHelper.MultiChoiceModeListener;
import com.bellenor.tt.transit.android.common.TtClasses.AvailTtInfos;
import com.bellenor.tt.transit.android.fragment.TripDetailFragment.TripDetailFragmentParam;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.PhoneBitmapUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ToastUtils;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripDesc;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripSpec;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripStopDelayAndPlatform;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripStopDelayAndPlatformSpec;
import com.bellenor.tt.transit.android.ws.cr.CrwsTasks.CrwsDelayAndPlatformParam;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import static com.bellenor.liban.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.liban.utils.EqualsUtils.hashCodeCheckNull;

/**
 * Implements ITaskResultListener so that every finished search or delay task started on
 * taskHandler comes back through onTaskCompleted. All list content lives in listItems, and the
 * adapter only reads from it.
 */
public class FdDeparturesCoreFragment extends BaseFragment implements ITaskResultListener {
	/**
	 * Also used as the bundle key under which onSaveInstanceState stores the SavedState.
	 */
	public static final String FRAGMENT_TAG = FdDeparturesCoreFragment.class.getName();
	/**
	 * Category for every analytics event sent from this fragment.
	 */
	public static final String GA_CATEGORY = "FdDepartures";
	
	/**
	 * Task names are checked with containsTask before a search is started, so a second search of
	 * the same kind is not started while one is still running.
	 */
	private static final String TASK_FIND_DEPARTURES = "TASK_FIND_DEPARTURES";
	private static final String TASK_FIND_DEPARTURES_NEXT = "TASK_FIND_DEPARTURES_NEXT";
	private static final String TASK_FIND_DEPARTURES_PREV = "TASK_FIND_DEPARTURES_PREV";
	private static final String TASK_GET_DELAY_INFOS = "TASK_GET_DELAY_INFOS";
	
	/**
	 * The first section header always sits directly before the first trip, so adding this offset
	 * to the first trip's index gives the header's index. Example: with a place header at 0, the
	 * first header is at 1 and the first trip at 2, and 2 + (-1) = 1.
	 */
	private static final int POSITION_OFFSET_FIRST_HEADER_FROM_FIRST_TRIP = -1;
	
	/**
	 * Number of trips the share menu item pre-selects, counted from the first visible row.
	 */
	private static final int DEFAULT_JOURNEYS_COUNT_TO_SHARE_CAB = 5;
	private static final int DEFAULT_JOURNEYS_COUNT_TO_SHARE_NO_CAB = 8;
	
	
	
	/**
	 * Callbacks into the parent fragment or activity; the fragment draws into the owner's
	 * RecyclerView and reads scroll positions from its layout manager.
	 */
	public interface FdDeparturesCoreFragmentOwner {
		public MainFragment getMainFragment();
		public MainActivity getMainActivity();
		public void onPlaceHeaderClick();
		public RecyclerView getRecyclerView();
		public LinearLayoutManager getLayoutManager();
		public void onTripClick(View trip, String tripTransitionName, TripDetailFragmentParam param);
		public void onRefreshGuiNotLoading();
	}
	
	/**
	 * Holds what onSaveInstanceState stores: the param, the last result, both paging flags and the
	 * trips currently listed. Headers and loading rows are not stored because setupStateAndGui
	 * rebuilds them.
	 */
	private static class SavedState extends ApiParcelable {
		public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
			@Override public SavedState create(ApiDataInput data) { return new SavedState(data); }
			@Override public SavedState[] newArray(int size) { return new SavedState[size]; }
		};
        public final FdDeparturesCoreFragmentParam paramFragment;
        public final FdFindDeparturesResult result;
        public final boolean noMorePreviousTrips;
        public final boolean noMoreNextTrips;
        public final ImmutableList<FdTrip> trips;

		public SavedState(FdDeparturesCoreFragmentParam paramFragment,
						  FdFindDeparturesResult result,
						  boolean noMorePreviousTrips,
						  boolean noMoreNextTrips,
						  ImmutableList<FdTrip> trips) {
			this.paramFragment = paramFragment;
			this.result = result;
			this.noMorePreviousTrips = noMorePreviousTrips;
			this.noMoreNextTrips = noMoreNextTrips;
			this.trips = trips;
		}
		
		/**
		 * Reads fields in exactly the order save writes them; changing the order or type of one
		 * field in either method breaks restoring the other.
		 */
		public SavedState(ApiDataInput data) {
			paramFragment = data.readOptObject(FdDeparturesCoreFragmentParam.CREATOR);
			result = (FdFindDeparturesResult) data.readOptParcelableWithName();
			noMorePreviousTrips = data.readBoolean();
			noMoreNextTrips = data.readBoolean();
			trips = data.readImmutableList(FdTrip.CREATOR);
		}
	
		@Override public void save(ApiDataOutput data, int flags) {
			data.writeOpt(paramFragment, flags);
			data.writeOptWithName(result, flags);
			data.write(noMorePreviousTrips);
			data.write(noMoreNextTrips);
			data.write(trips, flags);
		}
	}
	
	/**
	 * Describes what to search for and how to present it: the place, optional direction and
	 * vehicle, the search param and loading-row text. Equality over all fields lets setParam skip
	 * a reload when the same param is set again.
	 */
	public static class FdDeparturesCoreFragmentParam extends ApiParcelable {
		public static final ApiCreator<FdDeparturesCoreFragmentParam> CREATOR = new ApiCreator<FdDeparturesCoreFragmentParam>() {
			@Override public FdDeparturesCoreFragmentParam create(ApiDataInput data) { return new FdDeparturesCoreFragmentParam(data); }
			@Override public FdDeparturesCoreFragmentParam[] newArray(int size) { return new FdDeparturesCoreFragmentParam[size]; }
		};
		
		public final IPlaceDesc place;
		public final IPlaceDesc optDir;
		public final ServiceName optVehName;
		public final StyledIcon optVehStyledIcon;
		public final FdFindDeparturesParam param;
		public final boolean addPlaceToHist;
		public final boolean showPlaceHeader;
		public final boolean loadingViewProgressVisible;
		public final String loadingViewText;
		public FdDeparturesCoreFragmentParam(IPlaceDesc place, IPlaceDesc optDir, ServiceName optVehName, StyledIcon optVehStyledIcon, FdFindDeparturesParam param
				, boolean addPlaceToHist, boolean showPlaceHeader
				, boolean loadingViewProgressVisible, String loadingViewText) {
			this.place = place;
			this.optDir = optDir;
			this.optVehName = optVehName;
			this.optVehStyledIcon = optVehStyledIcon;
			this.param = param;
			this.addPlaceToHist = addPlaceToHist;
			this.showPlaceHeader = showPlaceHeader;
			this.loadingViewProgressVisible = loadingViewProgressVisible;
			this.loadingViewText = loadingViewText;
		}
		/**
		 * Reading order must match save field by field; optVehName is preceded by a presence flag,
		 * so a false flag yields null without reading a name.
		 */
		public FdDeparturesCoreFragmentParam(ApiDataInput data) {
			this.place = (IPlaceDesc) data.readOptParcelableWithName();
			this.optDir = (IPlaceDesc) data.readOptParcelableWithName();
			this.optVehName = data.readBoolean() ? new ServiceName(data, true) : null;
			this.optVehStyledIcon = data.readOptObject(StyledIcon.CREATOR);
			this.param = (FdFindDeparturesParam) data.readOptParcelableWithName();
			this.addPlaceToHist = data.readBoolean();
			this.showPlaceHeader = data.readBoolean();
			this.loadingViewProgressVisible = data.readBoolean();
			this.loadingViewText = data.readString();
		}
		@Override public void save(ApiDataOutput data, int flags) {
			data.writeOptWithName(place, flags);
			data.writeOptWithName(optDir, flags);
			// The presence flag is written first and the name follows only when it is set,
			// matching the readBoolean check in the reading constructor.
			if (data.write(optVehName != null)) data.write(optVehName, flags);
			data.writeOpt(optVehStyledIcon, flags);
			data.writeOptWithName(param, flags);
			data.write(addPlaceToHist);;
			data.write(showPlaceHeader);
			data.write(loadingViewProgressVisible);
			data.write(loadingViewText);
		}
				
		/**
		 * Starts from 17 and folds in each field with factor 29, null-safe, so params equal under
		 * equals always hash alike.
		 */
		@Override public int hashCode() {
			int result = 17;
			result = 29 * result + hashCodeCheckNull(place);
			result = 29 * result + hashCodeCheckNull(optDir);
			result = 29 * result + hashCodeCheckNull(optVehName);
			result = 29 * result + hashCodeCheckNull(optVehStyledIcon);
			result = 29 * result + hashCodeCheckNull(param);
			result = 29 * result + (addPlaceToHist ? 1 : 0);
			result = 29 * result + (showPlaceHeader ? 1 : 0);
			result = 29 * result + (loadingViewProgressVisible ? 1 : 0);
			result = 29 * result + hashCodeCheckNull(loadingViewText);
			return result;
		}
		/**
		 * Compares all nine fields, null-safe; setParam relies on this to avoid restarting a
		 * search for an identical param.
		 */
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof FdDeparturesCoreFragmentParam)) return false;
			FdDeparturesCoreFragmentParam p = (FdDeparturesCoreFragmentParam) o;
			return (p != null
					&& equalsCheckNull(place, p.place)
					&& equalsCheckNull(optDir, p.optDir)
					&& equalsCheckNull(optVehName, p.optVehName)
					&& equalsCheckNull(optVehStyledIcon, p.optVehStyledIcon)
					&& equalsCheckNull(param, p.param)
					&& addPlaceToHist == p.addPlaceToHist
					&& showPlaceHeader == p.showPlaceHeader
					&& loadingViewProgressVisible == p.loadingViewProgressVisible
					&& equalsCheckNull(loadingViewText, p.loadingViewText));
		}
	}


	
	/**
	 * Positions in this adapter are indexes into listItems, so every change to listItems must be
	 * followed by a matching notify call or the RecyclerView shows stale rows.
	 */
	private class Adapter extends RecyclerView.Adapter<ViewHolderBase> {
		final LayoutInflater layoutInflater;
		public final MultiChoiceHelper multiChoiceHelper;
		/**
		 * Widest delay text measured so far in pixels; it only grows and is applied as the minimum
		 * width of every trip's delay view so the columns line up.
		 */
		int maxDelayTextWidth = 0;
		
		Adapter(AppCompatActivity act) {
			multiChoiceHelper = new MultiChoiceHelper(act, this);
			layoutInflater = LayoutInflater.from(act);
		}

		/**
		 * Trip rows return the hash of their trip id; every header and loading row returns 0.
		 */
		@Override
		public long getItemId(int position) {
			ItemBase item = listItems.get(position);
			if (item instanceof ItemTrip)
				return ((ItemTrip) item).trip.tripId.hashCode();
			else return 0;
		}
		@Override
		public int getItemCount() {
			return listItems.size();
		}
		@Override
		public int getItemViewType(int position) {
			return listItems.get(position).getItemViewType();
		}
		@Override
		public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
			ViewHolderBase vh;
			switch (viewType) {
				// When a trip row's delay view is laid out wider than any earlier one, that width
				// becomes the new maximum and is pushed to every currently bound trip row.
				// Example: widths 20 and then 35 leave all rows at minimum width 35.
				case R.layout.fd_detail_item_trip: {
					final ViewHolderTrip holderTrip = new ViewHolderTrip(layoutInflater.inflate(viewType, parent, false));
					holderTrip.delay.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
						final int width = holderTrip.delay.getWidth();
						if (width > maxDelayTextWidth) {
							maxDelayTextWidth = width;
							for (int i = 0; i < listItems.size(); i++) {
								// Positions without a bound holder give null and are skipped; such
								// rows receive the width later in onViewAttachedToWindow or
								// onBindViewHolder.
								ViewHolderBase tmpVh = (ViewHolderBase) owner.getRecyclerView().findViewHolderForAdapterPosition(i);
								if (tmpVh instanceof ViewHolderTrip) {
									ViewHolderTrip tripVh = (ViewHolderTrip) tmpVh;
									tripVh.delay.setVisibility(View.VISIBLE);
									tripVh.delay.setMinWidth(maxDelayTextWidth);
								}
							}
						}
					});
					vh = holderTrip;
					break;
				}
				case R.layout.fd_detail_item_place_header: {
					ViewHolderPlaceHeader holder = new ViewHolderPlaceHeader(layoutInflater.inflate(viewType, parent, false));
					// A click on the place header is passed on to the owner when one is set.
					holder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							if (owner != null) owner.onPlaceHeaderClick();
						}
					});
					vh = holder;
					break;
				}
				case R.layout.fd_detail_item_first_section_header:
					vh = new ViewHolderFirstSectionHeader(layoutInflater.inflate(viewType, parent, false));
					break;
				case R.layout.fd_detail_item_section_header:
					vh = new ViewHolderSectionHeader(layoutInflater.inflate(viewType, parent, false));
					break;
				case R.layout.fd_detail_item_loading_view:
					vh = new ViewHolderLoadingView(layoutInflater.inflate(viewType, parent, false));
					break;
				// Every ItemBase subclass returns one of the layouts above as its view type, so
				// only a new item kind without a case here reaches this throw.
				default:
					throw new Exceptions.NotImplementedException();
			}
			return vh;
		}
		@Override
		public void onViewAttachedToWindow(@NonNull ViewHolderBase holder) {
			super.onViewAttachedToWindow(holder);
			if (holder instanceof ViewHolderTrip) {
				ViewHolderTrip holderTrip = (ViewHolderTrip) holder;
				if (maxDelayTextWidth > 0) {
					holderTrip.delay.setVisibility(View.VISIBLE);
					holderTrip.delay.setMinWidth(maxDelayTextWidth);
				}
			}
		}
		@Override
		public void onBindViewHolder(ViewHolderBase holder, int position) {
			listItems.get(position).onBindViewHolder(holder, position);
		}	
	}
	
	private static class ViewHolderBase extends MultiChoiceHelper.ViewHolder {
		public ViewHolderBase(View rootView) {
			super(rootView);
		}
	}
		
	private static class ViewHolderTrip extends ViewHolderBase {
		final View rootTrip;
		final TextView tripName;
		final TextView dirName;
		final TextView stopTime;
		final TextView delay;
		public ViewHolderTrip(View rootView) {
			super(rootView);
			rootTrip = rootView.findViewById(R.id.root_trip);
			tripName = (TextView) rootView.findViewById(R.id.trip_name);
			dirName = (TextView) rootView.findViewById(R.id.dir_name);
			stopTime = (TextView) rootView.findViewById(R.id.stop_time);
			delay = (TextView) rootView.findViewById(R.id.delay);
		}
	}
		
	private static class ViewHolderLoadingView extends ViewHolderBase {
		final LoadingView loadingView;
		public ViewHolderLoadingView(View rootView) {
			super(rootView);
			loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
		}
	}
	
	/**
	 * Extends the section-header holder, so ItemFirstSectionHeader can call its parent's bind on
	 * it and then set up the load-previous button.
	 */
	private static class ViewHolderFirstSectionHeader extends ViewHolderSectionHeader {
		final Button btnLoadPrevious;
		public ViewHolderFirstSectionHeader(View rootView) {
			super(rootView);
			btnLoadPrevious = (Button) rootView.findViewById(R.id.btn_load_previous);
		}
	}
	
	private static class ViewHolderSectionHeader extends ViewHolderBase {
		final TextView text;
		public ViewHolderSectionHeader(View rootView) {
			super(rootView);
			text = (TextView) rootView.findViewById(R.id.text);
		}
	}
	
	private static class ViewHolderPlaceHeader extends ViewHolderBase {
		final ImageView imgIcon;
		final TextView text1;
		final TextView text2;
		public ViewHolderPlaceHeader(View rootView) {
			super(rootView);
			imgIcon = (ImageView) rootView.findViewById(R.id.img_icon);
			text1 = (TextView) rootView.findViewById(R.id.text1);
			text2 = (TextView) rootView.findViewById(R.id.text2);
		}
	}
		
	/**
	 * Each row kind supplies its layout id as view type, binds its holder, and reports from
	 * refreshOnlineInfo whether its time or delay text changed.
	 */
	private abstract class ItemBase {
		abstract int getItemViewType();
		abstract void onBindViewHolder(ViewHolderBase holder, int position);
		abstract boolean refreshOnlineInfo(Context ctx, boolean isRefreshingInProgress);
	}
	
	
	/**
	 * One departure or arrival row; the rendered name, time and delay texts are built lazily and
	 * cached, and refreshOnlineInfo resets the time and delay caches.
	 */
	private class ItemTrip extends ItemBase implements View.OnClickListener {
		final FdTrip trip;
		final String transitionName;
		
		/**
		 * Set only when the trip's online spec is a CrwsTripSpec that can give delay info and
		 * delay info is enabled; when null, the row never looks up or requests delays.
		 */
		final CrwsTripDesc optTripDesc;
		final CrwsTripStopDelayAndPlatformSpec optDelayAndPlatformSpec;
		
		private CharSequence tripNameText;
		private CharSequence timeText;
		private CharSequence delayText;
		
		ItemTrip(FdTrip trip) {
			this.trip = trip;
			// Built from the trip id hash like getItemId, and used as the shared-element
			// transition name when the trip detail opens.
			this.transitionName = getString(R.string.trans_name_fd_trip_prefix) + trip.tripId.hashCode();
			if (trip.onlineInfoSpec instanceof CrwsTripSpec && trip.onlineInfoSpec.canGetDelayInfo() && gct.isGetDelayInfoEnabled()) {
				optTripDesc = ((CrwsTripSpec) trip.onlineInfoSpec).tripDesc;
				// For an arrival the delay is looked up at the trip description's outStop,
				// otherwise at its inStop.
				optDelayAndPlatformSpec = new CrwsTripStopDelayAndPlatformSpec(trip.arrival ? optTripDesc.outStop : optTripDesc.inStop);
			} else {
				optTripDesc = null;
				optDelayAndPlatformSpec = null;
			}
		}

		@Override int getItemViewType() { return R.layout.fd_detail_item_trip; }

		/**
		 * While a delay task runs nothing is reset. Otherwise, if the time text was ever built,
		 * both cached texts are cleared, rebuilt from the cache and compared with the old ones; a
		 * difference returns true so the row is rebound. Rows never bound report no change.
		 */
		@Override boolean refreshOnlineInfo(Context ctx, boolean isRefreshingInProgress) {
			boolean changed = false;
			if (!isRefreshingInProgress) {
				CharSequence oldTimeText = timeText;
				CharSequence oldDelayText = delayText;
				if (oldTimeText != null) {
					timeText = null;
					delayText = null;

					// getTimeText and getDelayText refill the caches here, so the next bind reuses
					// these freshly built texts.
					changed = !TextUtils.equals(oldTimeText, getTimeText(ctx)) || !TextUtils.equals(oldDelayText, getDelayText(ctx));
				}
			}
			return changed;
		}

		@Override void onBindViewHolder(final ViewHolderBase _holder, int position) {
			final ViewHolderTrip holder = (ViewHolderTrip) _holder;
			holder.setOnClickListener(this);

			final Context ctx = holder.tripName.getContext();
			holder.tripName.setText(getTripNameText(ctx));
			holder.dirName.setText(trip.direction);
			holder.stopTime.setText(getTimeText(ctx));
			holder.delay.setText(getDelayText(ctx));
			// The delay view stays visible when it has text or once any width has been measured,
			// keeping a blank aligned column in rows without a delay.
			holder.delay.setVisibility(holder.delay.getText().length() > 0 || adapter.maxDelayTextWidth > 0 ? View.VISIBLE : View.GONE);
			holder.delay.setMinWidth(adapter.maxDelayTextWidth);


			// Binds selection state; the row is shown activated only while selection mode has
			// checked items and this position is one of them.
			holder.bind(adapter.multiChoiceHelper, position, false);
			holder.rootTrip.setActivated(adapter.multiChoiceHelper.getCheckedItemCount() > 0 && adapter.multiChoiceHelper.isItemChecked(position));
			holder.rootTrip.setTransitionName(transitionName);

			// A row whose delay entry is missing or old asks the scheduler to run the delay
			// refresh 300 ms later.
			if (shouldDownloadNewInfo()) {
				refreshOnlineInfoScheduler.schedule(300, false);
			}
		}

		/**
		 * True only when the row has a delay spec, the cache has no entry or an old one, the trip
		 * description allows downloading now, delays are enabled, and the trip time minus 30
		 * minutes is already past. Example: at 10:00 a trip at 10:20 gives 9:50, so it qualifies;
		 * one at 10:45 gives 10:15 and does not.
		 */
		public boolean shouldDownloadNewInfo() {
			if (optDelayAndPlatformSpec != null) {
				CrwsTripStopDelayAndPlatform delayCacheItem = (CrwsTripStopDelayAndPlatform) gct.getOnlineInfoCache().get(optDelayAndPlatformSpec);
				if ((delayCacheItem == null
						|| delayCacheItem.cacheObjectInfo.isOld())
						&& optTripDesc.canDownloadDelayInfoNow()
						&& trip.getDateTime().minusMinutes(30).isBeforeNow()
						&& GlobalContext.get().isGetDelayInfoEnabled()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Built once per item; refreshOnlineInfo never clears it because the name does not depend
		 * on online info.
		 */
		CharSequence getTripNameText(Context ctx) {
			if (tripNameText == null)
				tripNameText = CustomHtml.fromSimpleVehName(ctx, trip.tripName.getBaseShortName(), trip.styledIcon, trip.symbolNotes, true, true, trip.tripName.hasIdsRouteName());
			return tripNameText;
		}

		CharSequence getTimeText(Context ctx) {
			if (timeText == null) {
				// Stop-note symbols may depend on the cached delay-and-platform entry, which is
				// null when the row has no delay spec.
				String tripStopNotesSymbolsHtml = CustomHtml.getTripStopNotesSymbols(ctx, trip.tripStopNotes, optDelayAndPlatformSpec != null ? (CrwsTripStopDelayAndPlatform) gct.getOnlineInfoCache().get(optDelayAndPlatformSpec) : null);
				String timeBoldHtml = CustomHtml.getBoldTag(TimeAndDistanceUtils.getTimeToString(ctx, trip.getDateTime()));
				// With symbols the text is symbols, three hard spaces and the bold time; without
				// them just the bold time.
				timeText = CustomHtml.fromHtml(ctx, !TextUtils.isEmpty(tripStopNotesSymbolsHtml) ? tripStopNotesSymbolsHtml + CustomHtml.getHardSpaces2(3) + timeBoldHtml : timeBoldHtml);
			}
			return timeText;
		}

		/**
		 * Empty text is cached as well, so a row without a delay is not recomputed until
		 * refreshOnlineInfo clears it.
		 */
		CharSequence getDelayText(Context ctx) {
			if (delayText == null) {
				CharSequence delayTextTmp = "";
				if (optDelayAndPlatformSpec != null) {
					CrwsTripStopDelayAndPlatform delayCacheItem = (CrwsTripStopDelayAndPlatform) gct.getOnlineInfoCache().get(optDelayAndPlatformSpec);
					// Nothing is shown without a cached entry, without a value in it, or when the
					// delay is -1.
					if (delayCacheItem != null && delayCacheItem.cacheObjectInfo.hasValue() && delayCacheItem.delay.delay != -1) {
						DateTime tripDateTime = trip.getDateTime();
						// Other negative delays display as "!!" and count as 60 minutes when
						// deciding how long to keep showing them.
						int tripDelayUsed = delayCacheItem.delay.delay < 0 ? 60 : delayCacheItem.delay.delay;
						int MAX_DELAY_TOLERATED_TO_HIDE = 10;
						// The delay is shown until trip time plus delay plus 10 minutes has
						// passed. Example: a 10:00 trip with delay 4 shows until 10:14; delays 0
						// to 4 use the ok color, 5 or more and negative values the problem color.
						if (tripDateTime.plusMinutes(tripDelayUsed + MAX_DELAY_TOLERATED_TO_HIDE).isAfterNow()) {
							delayTextTmp = CustomHtml.fromHtml(ctx,
									CustomHtml.getFontColorTag(
											delayCacheItem.delay.delay < 0 ? "!!" : String.valueOf(delayCacheItem.delay.delay),
											ctx.getResources().getColor(delayCacheItem.delay.delay >= 0 && delayCacheItem.delay.delay < 5 ? R.color.text_ok : R.color.text_problem)
									)
							);
						}
					}
				}
				delayText = delayTextTmp;
			}
			return delayText;
		}

		@Override
		public void onClick(View trip) {
			// Opens the trip detail only while the owner has an activity and the feature check
			// passes; the param uses the result's algorithm group id, this trip's id and the
			// result's current location point.
			if (owner.getMainActivity() != null) {
				if (gct.checkCanUseAppFeature(owner.getMainActivity(), 2L)) {
					TripDetailFragmentParam param = new TripDetailFragmentParam(result.getParam().fdAlgId.getGroupId(), this.trip.tripId, result.getParam().currentLocPoint, false, null);
					owner.onTripClick(trip, transitionName, param);
				}
			}
		}
	}	
	
	/**
	 * Header above the first trip, carrying the button that loads earlier trips; its button text
	 * and clickability follow noMorePreviousTrips and whether a previous-trips search is running.
	 */
	private class ItemFirstSectionHeader extends ItemSectionHeader implements View.OnClickListener {
		private ItemFirstSectionHeader(boolean showArrivals, FdTrip firstTrip) { super(showArrivals, firstTrip); }

		@Override int getItemViewType() { return R.layout.fd_detail_item_first_section_header; }

		@Override boolean refreshOnlineInfo(Context ctx, boolean isRefreshingInProgress) { return false; }

		@Override
		void onBindViewHolder(ViewHolderBase _holder, int position) {
			super.onBindViewHolder(_holder, position);
			ViewHolderFirstSectionHeader holder = (ViewHolderFirstSectionHeader) _holder;
			holder.text.setText(text);
			
			// Three states: no earlier trips left, idle and clickable, or loading while the
			// previous-trips task is in the handler.
			if (noMorePreviousTrips) {
				holder.btnLoadPrevious.setText(R.string.fd_detail_stop_no_more_start);
				holder.btnLoadPrevious.setClickable(false);
				holder.btnLoadPrevious.setFocusable(false);
			} else if (!taskHandler.containsTask(TASK_FIND_DEPARTURES_PREV)) {
				holder.btnLoadPrevious.setText(R.string.fd_detail_stop_load_start);
				holder.btnLoadPrevious.setClickable(true);
				holder.btnLoadPrevious.setFocusable(true);
				holder.btnLoadPrevious.setOnClickListener(this);
			} else {
				holder.btnLoadPrevious.setText(R.string.fd_detail_stop_loading_start);
				holder.btnLoadPrevious.setClickable(false);
				holder.btnLoadPrevious.setFocusable(false);
			}
		}


		@Override public void onClick(View v) {
			// The guard means repeated taps while loading, or after the start is reached, do not
			// start another search.
			if (result != null && !noMorePreviousTrips && !taskHandler.containsTask(TASK_FIND_DEPARTURES_PREV)) {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "OnLoad:MoreDepartures", "", 0);

				int firstTripPosition = getFirstTripPosition();
				FdTrip firstTrip = ((ItemTrip) listItems.get(firstTripPosition)).trip;
				// The new search starts one minute before the current first trip, with the param
				// cloned from the fragment's param using the result's algorithm id.
				FdFindDeparturesParam halfBackParam = paramFragment.param.clone(gct.getFactory(), result.fdAlgId, firstTrip.getDateTime().minusMinutes(1), false);
				taskHandler.executeTask(TASK_FIND_DEPARTURES_PREV, halfBackParam, null, true);
				// Rebinding the header now shows the loading state, since the previous-trips task
				// is already in the handler.
				adapter.notifyItemChanged(firstTripPosition + POSITION_OFFSET_FIRST_HEADER_FROM_FIRST_TRIP);
			}
		}
	}
	
	/**
	 * Header text is "Departures" or "Arrivals" followed by the date of the trip it introduces;
	 * used where the list crosses into a new day.
	 */
	private class ItemSectionHeader extends ItemBase {
		final CharSequence text;
        ItemSectionHeader(boolean showArrivals, FdTrip firstTrip) {
			text = new StringBuilder().append(getString(showArrivals ? R.string.arrivals : R.string.departures)).append(" ").append(TimeAndDistanceUtils.getDateToString(getContext(), firstTrip.getDateTime())).toString();;
		}

		@Override int getItemViewType() { return R.layout.fd_detail_item_section_header; }

		@Override boolean refreshOnlineInfo(Context ctx, boolean isRefreshingInProgress) { return false; }

		@Override
		void onBindViewHolder(ViewHolderBase _holder, int position) {
			((ViewHolderSectionHeader) _holder).text.setText(text);
		}
	}

	/**
	 * Icon color, icon and both texts are computed once from the place when the item is created,
	 * so binding only assigns them.
	 */
	private class ItemPlaceHeader extends ItemBase {
		final ColorStateList imgBgColor;
		final Drawable iconDrawable;
		final CharSequence text1;
		final CharSequence text2;
		ItemPlaceHeader(FdDeparturesCoreFragmentParam paramFragment) {
			StyledIcon styledIcon = paramFragment.place.getStyledIcon(gct);
			this.imgBgColor = ColorStateList.valueOf(styledIcon.getDefaultColor(getContext()));
			this.iconDrawable = BitmapUtils.getColoredStyledIcon(getContext(), styledIcon.iconType, Color.WHITE, false);
			this.text1 = CustomHtml.fromHtml(getContext(), CustomHtml.getTextSizeTag(paramFragment.place.getName(gct), getContext().getResources().getDimensionPixelSize(R.dimen.text_size_medium)));
			this.text2 = CustomHtml.fromPoiDesc(getContext(), paramFragment.place, false);
		}

		@Override int getItemViewType() { return R.layout.fd_detail_item_place_header; }

		@Override boolean refreshOnlineInfo(Context ctx, boolean isRefreshingInProgress) { return false; }

		@Override
		void onBindViewHolder(ViewHolderBase _holder, int position) {
			ViewHolderPlaceHeader holder = (ViewHolderPlaceHeader) _holder;
			holder.imgIcon.setBackgroundTintList(imgBgColor);
			holder.imgIcon.setImageDrawable(iconDrawable);
			holder.text1.setText(text1);
			holder.text2.setText(text2);
		}
	}
	
	/**
	 * Fields are mutable so onTaskCompleted can turn the trailing row into the end-of-list message
	 * in place instead of replacing it.
	 */
	private class ItemLoadingView extends ItemBase {
		boolean progressVisible;
		CharSequence message;

		private ItemLoadingView(boolean progressVisible, CharSequence message) {
			this.progressVisible = progressVisible;
			this.message = message;
		}

		@Override int getItemViewType() {
			return R.layout.fd_detail_item_loading_view;
		}

		@Override boolean refreshOnlineInfo(Context ctx, boolean isRefreshingInProgress) { return false; }

		@Override void onBindViewHolder(ViewHolderBase _holder, int position) {
			ViewHolderLoadingView holder = (ViewHolderLoadingView) _holder;
			holder.loadingView.setProgresBarVisible(this.progressVisible);
			holder.loadingView.setText(this.message);
		}
	}
	
	
	private Adapter adapter;
	private GlobalContext gct;
	private FdDeparturesCoreFragmentOwner owner;
	private TaskHandler taskHandler;
	/**
	 * Selection state kept between onDestroyView or onSaveInstanceState and the restore in
	 * onCreateView.
	 */
	private Parcelable multiChoiceHelperSavedState;
	private FdDeparturesCoreFragmentParam paramFragment;
	/**
	 * Null means no result yet, which setupStateAndGui shows as a loading row and which blocks
	 * paging in both directions.
	 */
	private FdFindDeparturesResult result;
	/**
	 * Once set, no further earlier or later trips are requested until setupStateAndGui resets the
	 * flags.
	 */
	private boolean noMorePreviousTrips = false;
	private boolean noMoreNextTrips = false;
	
	/**
	 * The single list the adapter reads; its layout is optional place header, then first section
	 * header, trips with day headers, and a trailing loading row.
	 */
	private final ArrayList<ItemBase> listItems = new ArrayList<>();

	/**
	 * Each minute change or connectivity event schedules a delay refresh 300 ms later, so delays
	 * are fetched again and hide timings follow the clock.
	 */
	private final OnMinuteChangeOrConnectedReceiver onMinuteChangeOrConnectedReceiver = new OnMinuteChangeOrConnectedReceiver() {
		@Override public void onMinuteChangeOrConnected(boolean connected) {
			refreshOnlineInfoScheduler.schedule(300, true);
		}
	};

	/**
	 * Loads later trips when the lowest laid-out row is the trailing loading row and neither the
	 * initial nor a next-trips search is running.
	 */
	private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
		@Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			// The last child is the lowest laid-out row; its adapter position is range-checked
			// before indexing listItems.
			View lastChild = recyclerView.getChildAt(recyclerView.getChildCount() - 1);

			if (result != null && !noMoreNextTrips && lastChild != null && getLastTripPosition() != RecyclerView.NO_POSITION) {
				int lastItemPosition = recyclerView.getChildAdapterPosition(lastChild);
				if (lastItemPosition >= 0 && lastItemPosition < listItems.size()) {
					if (listItems.get(lastItemPosition) instanceof ItemLoadingView
							&& !taskHandler.containsTask(TASK_FIND_DEPARTURES)
							&& !taskHandler.containsTask(TASK_FIND_DEPARTURES_NEXT)) {
						gct.getAnalytics().sendEvent(GA_CATEGORY, "OnLoad:MoreDepartures", "", 1);

						int lastTripPosition = getLastTripPosition();
						FdTrip lastTrip = ((ItemTrip) listItems.get(lastTripPosition)).trip;
						// The next page starts one minute after the current last trip, with the
						// param cloned from the fragment's param using the result's algorithm id.
						FdFindDeparturesParam halfBackParam = paramFragment.param.clone(gct.getFactory(), result.fdAlgId, lastTrip.getDateTime().plusMinutes(1), true);
						taskHandler.executeTask(TASK_FIND_DEPARTURES_NEXT, halfBackParam, null, true);
					}
				}
			}
		}
	};
	
	/**
	 * Runs only while resumed, with no task of any kind running, outside layout computation and
	 * with delays enabled; it collects the trip descriptions of visible trips that need new info
	 * and requests them in one delay task.
	 */
	private final CallbackScheduler refreshOnlineInfoScheduler = new CallbackScheduler() {
		@Override public void run() {
			if (isResumed() && owner.getLayoutManager() != null &&
					!taskHandler.containsAnyTask() && owner.getRecyclerView() != null && !owner.getRecyclerView().isComputingLayout()
					&& gct.getSharedPrefDb().getDelaysEnabled()) {
				int firstVisibleItemPos = owner.getLayoutManager().findFirstVisibleItemPosition();
				int lastVisibleItemPos = owner.getLayoutManager().findLastVisibleItemPosition();
				if (firstVisibleItemPos != RecyclerView.NO_POSITION && lastVisibleItemPos != RecyclerView.NO_POSITION) {
					ArrayList<CrwsTripDesc> tripDescs = new ArrayList<>();
					// Visible positions are also bounded by the size of listItems, so the loop
					// never indexes past the list.
					for (int i = firstVisibleItemPos; i <= lastVisibleItemPos && i < listItems.size(); i++) {
						if (listItems.get(i) instanceof ItemTrip) {
							ItemTrip item = (ItemTrip) listItems.get(i);
							if (item.optTripDesc != null) {
								if (item.shouldDownloadNewInfo()) {
									tripDescs.add(item.optTripDesc);
								}
							}
						}
					}
					if (tripDescs.size() > 0) {
						taskHandler.executeTask(TASK_GET_DELAY_INFOS, new CrwsDelayAndPlatformParam(ImmutableList.copyOf(tripDescs)), null, false);
					}
				}
			}
		}
	};
	
	
	
	
	public static FdDeparturesCoreFragment newInstance() {
		return new FdDeparturesCoreFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The owner is the parent fragment when there is one, otherwise the activity; whichever it
		// is must implement FdDeparturesCoreFragmentOwner for this cast.
		this.owner = (FdDeparturesCoreFragmentOwner) (getParentFragment() != null ? getParentFragment() : getActivity());
		this.gct = GlobalContext.get(getActivity());
		// Tasks are run by the handler of the view model loaded for this fragment, and their
		// results arrive in onTaskCompleted.
		this.taskHandler = BaseViewModel.loadFor(this).getTaskHandler();
		this.adapter = new Adapter((AppCompatActivity) getActivity());
		
		// paramFragment is restored before setupStateAndGui because that method reads it to choose
		// the header and loading rows.
		if (savedInstanceState != null) {
			SavedState state = savedInstanceState.getParcelable(FRAGMENT_TAG);
			paramFragment = state.paramFragment;
			multiChoiceHelperSavedState = savedInstanceState.getParcelable("multiChoiceHelper");
			setupStateAndGui(state.result, state.trips, state.noMorePreviousTrips, state.noMoreNextTrips);
		} else  {
			// A fresh instance has no param yet, so the list shows only the generic loading row
			// until setParam is called.
			setupStateAndGui(null, ImmutableList.of(), false, false);
		}
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The adapter is attached to the owner's list; this fragment itself returns no view.
		owner.getRecyclerView().setAdapter(adapter);

		// Load data
		if (paramFragment != null && paramFragment.param != null && result == null && !taskHandler.containsTask(TASK_FIND_DEPARTURES)) {
			taskHandler.executeTask(TASK_FIND_DEPARTURES, paramFragment.param, null, true);
			
		// Refresh data gui
		} else if (result != null && !taskHandler.containsTask(TASK_FIND_DEPARTURES)) {
			// A restored result is already listed, so only the owner's not-loading refresh is
			// needed.
			owner.onRefreshGuiNotLoading();
		}
				
		if (multiChoiceHelperSavedState != null)
			adapter.multiChoiceHelper.onRestoreInstanceState(multiChoiceHelperSavedState);
		
		// onItemCheckedStateChanged rebinds every row so activated states update, and titles the
		// action mode with the checked count.
		adapter.multiChoiceHelper.setMultiChoiceModeListener(new MultiChoiceModeListener() {
			@Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}			

			@Override public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean nowChecked) {
				adapter.notifyDataSetChanged();
				int checkedItemsCount = adapter.multiChoiceHelper.getCheckedItemCount();
				mode.setTitle(getResources().getQuantityString(R.plurals.trip, checkedItemsCount, checkedItemsCount));
			}

			@Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.fd_departures_core_fragment_cab_menu, menu);
				PhoneBitmapUtils.changeMenuIconColors(menu, getResources().getColor(R.color.action_bar_action_icon), 0);
				return true;
			}

			@Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				if (item.getItemId() == R.id.share) {
					ArrayList<FdTrip> trips = new ArrayList<FdTrip>();
					// Checked positions are cast to trip rows; the share menu only checks
					// positions holding ItemTrip.
					SparseBooleanArray checkedItems = adapter.multiChoiceHelper.getCheckedItemPositions();
					for (int i = 0; i < checkedItems.size(); i++) {
						if (checkedItems.valueAt(i)) {
							trips.add(((ItemTrip) listItems.get(checkedItems.keyAt(i))).trip);
						}
					}
					shareTrips(trips);
					mode.finish();
					return true;
				} else {
					return false;
				}
			}

			@Override public void onDestroyActionMode(ActionMode mode) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
		
		// The fragment draws into the owner's RecyclerView, so it has no view of its own.
		return null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Listeners live only while resumed; the posted call triggers one delay refresh after the
		// list has handled its pending work.
		owner.getRecyclerView().addOnScrollListener(onScrollListener);
		onMinuteChangeOrConnectedReceiver.register(getActivity(), false);
		owner.getRecyclerView().post(() -> onMinuteChangeOrConnectedReceiver.onMinuteChangeOrConnected(true));
	}

	@Override public void onPause() {
		super.onPause();
		onMinuteChangeOrConnectedReceiver.unregister(getActivity());
		owner.getRecyclerView().removeOnScrollListener(onScrollListener);
		// Clearing the scheduler keeps a pending delay refresh from running while paused.
		refreshOnlineInfoScheduler.clear();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only trips are saved; headers and loading rows are rebuilt from them on restore.
		ImmutableList.Builder<FdTrip> trips = ImmutableList.builder();
		for (ItemBase item: listItems)
			if (item instanceof ItemTrip) trips.add(((ItemTrip) item).trip);
		if (adapter != null) {
			// Takes the current selection when the adapter exists, otherwise keeps the state saved
			// in onDestroyView.
			multiChoiceHelperSavedState = adapter.multiChoiceHelper.onSaveInstanceState();
		}
		outState.putParcelable("multiChoiceHelper", multiChoiceHelperSavedState);
		outState.putParcelable(FRAGMENT_TAG, new SavedState(paramFragment, result, noMorePreviousTrips, noMoreNextTrips, trips.build()));
	}	
	
	@Override
	public void onDestroyView() {
		multiChoiceHelperSavedState = adapter.multiChoiceHelper.onSaveInstanceState();
		
		super.onDestroyView();
	}
	
	
	
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fd_departures_core_fragment_menu, menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.share) {
			// Checks up to five trip rows starting from the first visible row, skipping headers;
			// checking opens the selection action mode, where the share action sends them.
			int startPos = owner.getLayoutManager().findFirstVisibleItemPosition();
			if (startPos >= 0) {
				int takenCount = 0;
				for (int i = startPos; i < listItems.size() && takenCount < DEFAULT_JOURNEYS_COUNT_TO_SHARE_CAB; i++) {
					if (listItems.get(i) instanceof ItemTrip) {
						adapter.multiChoiceHelper.setItemChecked(i, true, true);
						takenCount++;
					}
				}
			}

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	
	
	public CmnFindDeparturesAlg.FdFindDeparturesParam getParam() {
		return paramFragment != null ? paramFragment.param : null;
	}
	
	/**
	 * Returns the time of the first trip at or after the first completely visible row, or null
	 * without one; Math.max turns NO_POSITION (-1) into 0.
	 */
	public DateTime tryGetFirstVisibleTripDateTime() {
		if (adapter != null && owner.getLayoutManager() != null) {
			for (int i = Math.max(0, owner.getLayoutManager().findFirstCompletelyVisibleItemPosition()); i < listItems.size(); i++) {
				if (listItems.get(i) instanceof ItemTrip)
					return ((ItemTrip)listItems.get(i)).trip.getDateTime();
			}
		}
		return null;
	}
	
	public void clearCab() {
		if (adapter != null) adapter.multiChoiceHelper.clearChoices();
	}
	
	/**
	 * When fragments cannot be committed yet, the call is queued and repeated later. Otherwise a
	 * changed or forced param resets the list to loading, cancels every running task and starts a
	 * new search when the param has a search param.
	 */
	public void setParam(FdDeparturesCoreFragmentParam paramFragment, boolean forceUpdate) {
		if (!isReadyToCommitFragments()) {
			addPendingTask(() -> setParam(paramFragment, forceUpdate));
		} else if (!equalsCheckNull(this.paramFragment, paramFragment) || forceUpdate) {
			this.paramFragment = paramFragment;
			setupStateAndGui(null, ImmutableList.of(), false, false);
			
			taskHandler.cancelAllTasks();
			if (paramFragment != null && paramFragment.param != null)
				taskHandler.executeTask(TASK_FIND_DEPARTURES, paramFragment.param, null, true);
		}
	}
	
	
	/**
	 * Stores the result and paging flags, then rebuilds listItems from scratch. Without a param or
	 * result a loading row is shown; an invalid result shows its error, an empty one a
	 * no-departures or no-arrivals message; otherwise trips are listed between the first header
	 * and the trailing loading row.
	 */
	private void setupStateAndGui(final FdFindDeparturesResult result, ImmutableList<FdTrip> trips, boolean noMorePreviousTrips, boolean noMoreNextTrips) {
		this.result = result;
		this.noMorePreviousTrips = noMorePreviousTrips;
		this.noMoreNextTrips = noMoreNextTrips;
		
		listItems.clear();
		boolean waitingForResult = false;

		if (paramFragment != null && paramFragment.showPlaceHeader)
			listItems.add(new ItemPlaceHeader(paramFragment));

		if (paramFragment == null) {
			waitingForResult = true;
			String loadingText = getString(R.string.loading);
			listItems.add(new ItemLoadingView(true, loadingText));
		} else if (result == null) {
			waitingForResult = true;
			listItems.add(new ItemLoadingView(paramFragment.loadingViewProgressVisible, paramFragment.loadingViewText));
		} else if (!result.isValidResult()) {
			listItems.add(new ItemLoadingView(false, result.getError().getDecoratedMsg(gct)));
		} else if (trips.isEmpty()) {
			listItems.add(new ItemLoadingView(false, getString(result.getParam().arrivals ? R.string.fd_detail_no_arrs : R.string.fd_detail_no_deps)));
		} else {
			listItems.add(new ItemFirstSectionHeader(result.getParam().arrivals, trips.get(0)));
			// No neighbouring trips are passed, because the first section header already shows the
			// first trip's date.
			addTripsToRefList(listItems, trips, null, null, result.getParam().arrivals);
			listItems.add(new ItemLoadingView(!noMoreNextTrips, getString(noMoreNextTrips ? R.string.fd_detail_stop_no_more_end : R.string.fd_detail_stop_loading_end)));
		}
		
		// The owner's not-loading callback is skipped while still waiting for the first result.
		adapter.notifyDataSetChanged();
		if (owner != null && owner.getRecyclerView() != null) {
			owner.getRecyclerView().invalidateItemDecorations();
			if (!waitingForResult) {
				owner.onRefreshGuiNotLoading();
			}
		}
	}
	
	/**
	 * Inserts a section header before each trip whose day of year differs from the previous
	 * trip's. prevTrip joins an appended batch to the existing last trip, and nextTrip adds a
	 * header for the existing first trip when a prepended batch ends on another day. Example:
	 * previous trip Monday 23:50, batch starting Tuesday 00:10 gives a Tuesday header first.
	 */
	private void addTripsToRefList(List<ItemBase> refList, List<FdTrip> trips, FdTrip prevTrip, FdTrip nextTrip, boolean showArrivals) {
		for (FdTrip trip: trips) {
			if (prevTrip != null && prevTrip.getDateTime().getDayOfYear() != trip.getDateTime().getDayOfYear())
				refList.add(new ItemSectionHeader(showArrivals, trip));
			refList.add(new ItemTrip(trip));
			prevTrip = trip;
		}
		if (trips.size() > 0 && nextTrip != null && trips.get(trips.size() - 1).getDateTime().getDayOfYear() != nextTrip.getDateTime().getDayOfYear())
			refList.add(new ItemSectionHeader(showArrivals, nextTrip));
	}
	
	/**
	 * Returns NO_POSITION when the list holds no trips, as while loading or after an error.
	 */
	private int getFirstTripPosition() {
		for (int i = 0; i < listItems.size(); i++)
			if (listItems.get(i) instanceof ItemTrip) return i;
		return RecyclerView.NO_POSITION;
	}
	
	private int getLastTripPosition() {
		for (int i = listItems.size() - 1; i >= 0; i--)
			if (listItems.get(i) instanceof ItemTrip) return i;
		return RecyclerView.NO_POSITION;
	}


	/**
	 * Builds a title of optional vehicle name, place, "Departures" or "Arrivals" and the first
	 * trip's date, then a detail text adding the optional direction and one "time, name,
	 * direction" line per trip, and opens the share dialog.
	 */
	private void shareTrips(List<? extends FdTrip> trips) {
		if (trips.size() > 0 && getActivity() != null) {
			if (gct.checkCanUseAppFeature(getActivity(), 2048L)) {
				
				StringBuilder sb = new StringBuilder();
				if (paramFragment.optVehName != null)
					sb.append(paramFragment.optVehName.getBaseLongName()).append(": ");
				sb.append(paramFragment.place.getName(gct)).append(" - ");
				sb.append(getString(paramFragment.param.arrivals ? R.string.arrivals : R.string.departures));
				sb.append(" ").append(TimeAndDistanceUtils.getDateToString(gct.getAndroidContext(), trips.get(0).getDateTime(), false));
				
				StringBuilder detailsSb = new StringBuilder(sb);
				if (paramFragment.optDir != null)
					detailsSb.append("\n").append(getString(R.string.direction)).append(" ").append(paramFragment.optDir.getName(gct));
				detailsSb.append(":\n");
				for (int i = 0; i < trips.size(); i++) {
					FdTrip trip = trips.get(i);
					StringBuilder tripSb = new StringBuilder()
						.append(TimeAndDistanceUtils.getTimeToString(getActivity(), trip.getDateTime())).append(", ")
						.append(trip.tripName.getBaseLongName()).append(", ")
						.append(trip.direction);
					if (detailsSb.length() > 0) detailsSb.append("\n");
					detailsSb.append(tripSb);
				}
				Intent i = ShareDialogActivity.createIntent(getActivity(), new ShareDialogActivityParam(sb.toString(), detailsSb.toString(), null));
				startActivity(i);
			}
		}
	}
	
	/**
	 * Rebinds only rows whose time or delay text changed; while a delay task is still running,
	 * items keep their texts unchanged.
	 */
	private void refreshItemsOnlineInfoGui() {
		boolean isRefreshingInProgress = taskHandler.containsTask(TASK_GET_DELAY_INFOS);
		boolean refreshNeeded = false;
		for (int pos = 0; pos < listItems.size(); pos++) {
			boolean itemChanged = listItems.get(pos).refreshOnlineInfo(getContext(), isRefreshingInProgress);
			if (itemChanged) {
				adapter.notifyItemChanged(pos);
				refreshNeeded = true;
			}
		}
		if (refreshNeeded)
			owner.getRecyclerView().invalidateItemDecorations();
	}
	
	
	
	@Override
	public void onTaskCompleted(String taskName, ITaskResult _result, Bundle taskData) {
		if (taskName.equals(TASK_FIND_DEPARTURES)) {
			FdFindDeparturesResult result = (FdFindDeparturesResult) _result;
			if (result.isValidResult()) {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "FoundDepartures", "", result.trips.size());
				
				// Successful searches add the place to history when asked to, except when the
				// place is the current location or no timetable infos are available.
				if (paramFragment != null && paramFragment.addPlaceToHist) {
					IPlaceDesc place = paramFragment.place;
					AvailTtInfos availTtInfos = gct.getCommonDb().getAvailTtInfos();
					if (availTtInfos != null && !equalsCheckNull(CurrentLoc.singleton(), place))
						gct.getPlacesDb().addHistPlace(place, place.getTtIdents(availTtInfos.getSortedTtIdents()));
				}
			} else {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "FoundDeparturesErr", result.getError().getGoogleAnalyticsId(), 0);
				// The error snackbar is skipped for CmnError ids -1013 and -1003; the error
				// message still appears in the list's loading row via setupStateAndGui.
				if (!CmnError.isCmnError(result.getError())
						|| (((CmnError)result.getError()).id != -1013
						&& ((CmnError)result.getError()).id != -1003)) {
					ToastUtils.showSnackBarOrToast(owner.getRecyclerView(), _result.getError().getDecoratedMsg(gct), -1);
				}
			}
			// Valid or not, the list is rebuilt from this result, and both paging flags start
			// false again.
			this.setupStateAndGui(result, result.trips, false, false);
		}
		else if (taskName.equals(TASK_FIND_DEPARTURES_NEXT)) {
			FdFindDeparturesResult result = (FdFindDeparturesResult) _result;
			FdFindDeparturesParam param = result.getParam();
			
			if (result.isValidResult() && result.trips.size() > 0) {
				int lastTripPosition = getLastTripPosition();
				ArrayList<ItemBase> refList = new ArrayList<>(result.trips.size()+1);
				// The current last trip is passed as prevTrip so a day change gets its header; new
				// rows go in after the last trip, before the trailing loading row.
				addTripsToRefList(refList, result.trips, ((ItemTrip) listItems.get(lastTripPosition)).trip, null, param.arrivals);
				
				listItems.addAll(lastTripPosition + 1, refList);
				adapter.notifyItemRangeInserted(lastTripPosition + 1, refList.size());
				owner.getRecyclerView().invalidateItemDecorations();
				
			} else {
				// An empty or failed page ends paging forward; the last item is the trailing
				// loading row, updated in place to the end message.
				noMoreNextTrips = true;
				ItemLoadingView loadingItem = (ItemLoadingView) listItems.get(listItems.size() - 1);
				loadingItem.progressVisible = false;
				loadingItem.message = getString(R.string.fd_detail_stop_no_more_end);
				adapter.notifyItemChanged(listItems.size() - 1);
				owner.getRecyclerView().invalidateItemDecorations();

				if (!result.isValidResult()) {
					ToastUtils.showSnackBarOrToast(owner.getRecyclerView(), _result.getError().getDecoratedMsg(gct), -1);
				}
			}
			
		} else if (taskName.equals(TASK_FIND_DEPARTURES_PREV)) {
			FdFindDeparturesResult result = (FdFindDeparturesResult) _result;
			FdFindDeparturesParam param = result.getParam();
			
			if (result.isValidResult() && result.trips.size() > 0) {
				int firstTripPosition = getFirstTripPosition();
				// The first trip's view is captured before inserting so its on-screen offset can
				// be restored afterwards.
				View firstVisibleView = owner.getLayoutManager().findViewByPosition(firstTripPosition); 
				ArrayList<ItemBase> refList = new ArrayList<>(result.trips.size()+1);
				addTripsToRefList(refList, result.trips, null, ((ItemTrip) listItems.get(firstTripPosition)).trip, param.arrivals);
				
				// The first header is replaced by one dated from the new earliest trip; the old
				// first trip gets a day header through nextTrip when its day differs.
				listItems.set(firstTripPosition + POSITION_OFFSET_FIRST_HEADER_FROM_FIRST_TRIP, new ItemFirstSectionHeader(param.arrivals, result.trips.get(0)));
				listItems.addAll(firstTripPosition, refList);
				adapter.notifyItemChanged(firstTripPosition + POSITION_OFFSET_FIRST_HEADER_FROM_FIRST_TRIP);
				adapter.notifyItemRangeInserted(firstTripPosition, refList.size());
				owner.getRecyclerView().invalidateItemDecorations();
				// Scrolling the old first trip back to its previous top keeps the list from
				// jumping when rows are inserted above it.
				if (firstVisibleView != null)
					owner.getLayoutManager().scrollToPositionWithOffset(firstTripPosition + refList.size(), firstVisibleView.getTop());

			} else {
				// Ends paging backward; the load-previous button is switched to its no-more state
				// when the header is rebound.
				noMorePreviousTrips = true;
				// Rebinding the first section header updates the load-previous button text.
				adapter.notifyItemChanged(getFirstTripPosition() + POSITION_OFFSET_FIRST_HEADER_FROM_FIRST_TRIP);
				owner.getRecyclerView().invalidateItemDecorations();

				if (!result.isValidResult()) {
					ToastUtils.showSnackBarOrToast(owner.getRecyclerView(), _result.getError().getDecoratedMsg(gct), -1);
				}
			}
		} else if(taskName.equals(TASK_GET_DELAY_INFOS)) {
			// New delay infos are in the cache, so the rows recompute their texts and rebind those
			// that changed.
			if (_result.isValidResult()) {
				refreshItemsOnlineInfoGui();
			} else {
				ToastUtils.showSnackBarOrToast(owner.getRecyclerView(), _result.getError().getDecoratedMsg(gct), -1);
			}
		} else {
			throw new RuntimeException("Not implemented");
		}

		// The delay refresh runs 3 seconds after a delay task and immediately after a search, so
		// newly listed or scrolled trips get their delays.
		refreshOnlineInfoScheduler.schedule(taskName.equals(TASK_GET_DELAY_INFOS) ? 3000 : 0, false);
	}
}
