/*
 * Builds the drawable text layouts for trip sections in journey search results, caches them, and
 * wraps found journeys into editable display models. FjTripSectionDrawDataCache.get picks one of
 * three draw-data variants: plain, CRWS delay, or RT record. The choice depends on the global
 * delay-info switch and on the type of the section's online spec. A cached entry is reused while
 * its online info is at least as new as the shared OnlineInfoCache holds. FjResultJourneyData
 * turns an FjJourney into trip wrappers, which hold a list of sibling trip sections with one
 * marked current, and transfer wrappers. Changing the current sibling calls
 * repairAfterTripSiblingChanged, which realigns the transfers and recomputes time, distance, board
 * times and header texts; createJourney converts the model back.
 */
package com.bellenor.tt.transit.android.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import com.bellenor.liban.base.CustomCollections.CacheWeakRef;
import com.bellenor.liban.base.Exceptions.NotImplementedException;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjJourney;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTransfer;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTransferPlace;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.IFjTransferPlace;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTripSection;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTripSectionWrp;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.IFjJourneySection;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.IFjTripSection;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.CmnError;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripSectionId;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.OnlineInfoClasses.CacheObjectInfo;
import com.bellenor.tt.transit.android.common.OnlineInfoClasses.OnlineInfoCache;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsDelay;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripDesc;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripSpec;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripStopDelayAndPlatform;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripStopDelayAndPlatformSpec;
import com.bellenor.tt.transit.android.ws.rt.RtTripsRtInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Holder for the nested display classes and the two time constants at the end; it has no state of
 * its own.
 */
public class FjClasses {
	/**
	 * Paints, paddings and sizes read once from resources and shared by every draw data built
	 * through one cache; width is the full row width that the layout widths below are cut from.
	 */
	public static class FjTripSectionDrawDataCommon {
		public final Context context;
		public final int width;

		final TextPaint textPaintTripName;
		final TextPaint textPaintStop;
		final TextPaint textPaintTime;
		final TextPaint textPaintDelay;
		public final int minHeight;
		public final int minTripNameWidth;
		/**
		 * Left is a fixed 10dp, top and bottom are the card's vertical padding, right is the
		 * card's horizontal padding; all layout widths and the row height subtract or add these.
		 */
		public final Rect paddings; 
		public final int paddingStopNameLeft;
		public final int paddingStopNameRight;
		public final int textSizeCaption;
		
		public FjTripSectionDrawDataCommon(final Context context, final int width) {
			this.context = context;
			this.width = width;
			
			final Resources res = context.getResources();
			final float textSize = res.getDimension(R.dimen.text_size_small);
			final int textColor = res.getColor(R.color.text_primary);
			final Typeface robotoTypeface = ResourcesCompat.getFont(context, R.font.roboto);
			
			// The trip name paint is white while stop and time paints use the primary text colour,
			// so the name is meant to be drawn over a coloured badge.
			this.textPaintTripName = new TextPaint();
			this.textPaintTripName.setAntiAlias(true);
			this.textPaintTripName.setColor(Color.WHITE);
			this.textPaintTripName.setTextSize(textSize);
			this.textPaintTripName.setTypeface(robotoTypeface);

			this.textPaintStop = new TextPaint();
			this.textPaintStop.setAntiAlias(true);
			this.textPaintStop.setColor(textColor);
			this.textPaintStop.setTextSize(textSize);
			this.textPaintStop.setTypeface(robotoTypeface);

			this.textPaintTime = new TextPaint();
			this.textPaintTime.setAntiAlias(true);
			this.textPaintTime.setColor(textColor);
			this.textPaintTime.setTextSize(textSize);
			this.textPaintTime.setTypeface(robotoTypeface);

			// The delay line uses a smaller size and the tertiary colour; inline HTML colour tags
			// from getDelayTextsHtml override this colour where present.
			this.textPaintDelay = new TextPaint();
			this.textPaintDelay.setAntiAlias(true);
			this.textPaintDelay.setColor(res.getColor(R.color.text_tertiary));
			this.textPaintDelay.setTextSize(res.getDimension(R.dimen.text_size_micro_small));
			this.textPaintDelay.setTypeface(robotoTypeface);
			
			this.minHeight = res.getDimensionPixelSize(R.dimen.line_height_large);
			this.minTripNameWidth = res.getDimensionPixelSize(R.dimen.veh_name_min_width);
			this.paddings = new Rect(
					ViewUtils.getPixelsFromDp(context, 10),
					res.getDimensionPixelOffset(R.dimen.card_in_vert_padding),
					res.getDimensionPixelOffset(R.dimen.card_in_hor_padding),
					res.getDimensionPixelOffset(R.dimen.card_in_vert_padding));
			
			this.paddingStopNameLeft = ViewUtils.getPixelsFromDp(context, 10);
			this.paddingStopNameRight = ViewUtils.getPixelsFromDp(context, 8);
			
			this.textSizeCaption = context.getResources().getDimensionPixelSize(R.dimen.text_caption);
		}
	}
	
	// trida sama nespousti zadne online requesty
	public static class FjTripSectionDrawDataCache {
		private final GlobalContext gct;
		private final FjTripSectionDrawDataCommon drawDataCommon;
		private final OnlineInfoCache onlineInfoCache;
		/**
		 * Keyed by trip section id; the value type is the abstract draw data, so get checks the
		 * concrete subclass before reusing an entry.
		 */
		private final CacheWeakRef<ITripSectionId, FjTripSectionDrawData> cache = new CacheWeakRef<ITripSectionId, FjTripSectionDrawData>();
		
		public FjTripSectionDrawDataCache(GlobalContext gct, Context context, int width, OnlineInfoCache onlineInfoCache) {
			this.gct = gct;
			this.drawDataCommon = new FjTripSectionDrawDataCommon(context, width);
			this.onlineInfoCache = onlineInfoCache;
		}
		
		public FjTripSectionDrawDataCommon getDrawDataCommon() {
			return drawDataCommon;
		}
		
		/**
		 * Returns draw data for the section, rebuilding and re-caching it when the cached entry
		 * has the wrong variant for the current settings or holds older online info than the
		 * online cache. Synchronized so that concurrent callers do not rebuild and overwrite the
		 * same key. Throws NotImplementedException for an online spec type other than the two
		 * handled here.
		 */
		public synchronized FjTripSectionDrawData get(FjTripSection trip) {
			FjTripSectionDrawData drawData = cache.get(trip.getSectionId());
			// Read on every call, so turning delay info off makes the next call replace a delay
			// variant with a simple one, and turning it on replaces a simple one.
			final boolean getDelayInfoEnabled = gct.isGetDelayInfoEnabled();
			
			if (getDelayInfoEnabled && trip.getOnlineInfoSpec() != null) {
				if (trip.getOnlineInfoSpec() instanceof CrwsTripSpec) {
					final CrwsTripSpec trip2 = (CrwsTripSpec)trip.getOnlineInfoSpec();
					
					// A cached entry of another variant (for example a simple one built while
					// delay info was off) counts as absent here, and the entry is rebuilt.
					final FjTripSectionDrawDataCrws drawData2 = drawData instanceof FjTripSectionDrawDataCrws ? (FjTripSectionDrawDataCrws)drawData : null;
					// aktualni info z online cache se hleda jen pro uz existujici draw data
					CrwsTripStopDelayAndPlatform delayDep = null;
					CrwsTripStopDelayAndPlatform delayArr = null;
					if (drawData2 != null) {
						delayDep = (CrwsTripStopDelayAndPlatform)onlineInfoCache.get(drawData2.stopDep.desc);
						delayArr = (CrwsTripStopDelayAndPlatform)onlineInfoCache.get(drawData2.stopArr.desc);
						// Reuse only if both stops' held info is the same as or newer than the
						// online cache's; passing null means the online cache has nothing for that
						// stop, which the shown callers treat as satisfied by whatever is held.
						if (drawData2.stopDep.getCacheObjectInfo().isSameOrNewerThan(delayDep != null ? delayDep.getCacheObjectInfo() : null) && drawData2.stopArr.getCacheObjectInfo().isSameOrNewerThan(delayArr != null ? delayArr.getCacheObjectInfo() : null))
							return drawData2;
					}

					// Missing stop info becomes a placeholder with CacheObjectInfo.DEFAULT and the
					// trip's in or out stop. On a first build both stops always get placeholders
					// because the online cache is only read when cached CRWS data exists.
					drawData = FjTripSectionDrawDataCrws.create(drawDataCommon, trip, trip2.tripDesc,
							delayDep != null ? delayDep : new CrwsTripStopDelayAndPlatform(new CrwsTripStopDelayAndPlatformSpec(trip2.tripDesc.inStop), CacheObjectInfo.DEFAULT, null, null),
							delayArr != null ? delayArr : new CrwsTripStopDelayAndPlatform(new CrwsTripStopDelayAndPlatformSpec(trip2.tripDesc.outStop), CacheObjectInfo.DEFAULT, null, null));
					cache.put(trip.getSectionId(), drawData);
				}
				else if (trip.getOnlineInfoSpec() instanceof RtTripsRtInfo.RtTripSection) {
					final RtTripsRtInfo.RtTripSection trip2 = (RtTripsRtInfo.RtTripSection)trip.getOnlineInfoSpec();
					// Unlike the CRWS branch, the RT record is looked up in the online cache even
					// when nothing is cached yet, so a first build already shows any stored RT
					// record.
					final RtTripsRtInfo.RtRecord record = (RtTripsRtInfo.RtRecord)onlineInfoCache.get(trip2);
					// Same freshness rule as the CRWS branch, applied to the single RT record
					// instead of two stop infos.
					if (drawData instanceof FjTripSectionDrawDataRt && ((FjTripSectionDrawDataRt)drawData).getRtRecord().cacheObjectInfo.isSameOrNewerThan(record != null ? record.cacheObjectInfo : null))
						return drawData;

					drawData = FjTripSectionDrawDataRt.create(drawDataCommon, trip, trip2, record != null ? record : new RtTripsRtInfo.RtRecord(trip2, CacheObjectInfo.DEFAULT, null));
					cache.put(trip.getSectionId(), drawData);
				}
				else {
					// CrwsTripSpec and RtTripSection are the only online spec types handled here;
					// any other type throws.
					throw new NotImplementedException();
				}
			}
			else {	
				// Without delay info or an online spec, only a cached simple variant is kept;
				// anything else is replaced by a new simple variant and stored.
				drawData = drawData instanceof FjTripSectionDrawDataSimple ? (FjTripSectionDrawDataSimple)drawData : null;
				if (drawData == null) {
					drawData = new FjTripSectionDrawDataSimple(drawDataCommon, trip);
					cache.put(trip.getSectionId(), drawData);
				}
			}
			
			return drawData;
		}
		
		public synchronized boolean containsKey(FjTripSection trip) {
			return cache.containsKey(trip.getSectionId());
		}

		/**
		 * Collects the current sibling of every trip wrapper in every journey whose draw data is
		 * not cached, in journey order; a trip shared by two journeys is added twice, because the
		 * builder keeps duplicates. Each containsKey call locks separately, so the result can be
		 * stale by the time it is used.
		 */
		public ImmutableList<FjTripSection> getCurrJourneyTripsMissingInCache(Collection<? extends FjJourney> journeys) {
			final Builder<FjTripSection> trips = ImmutableList.builder(); 
			for (FjJourney journey : journeys) {
				for (IFjJourneySection section : journey.sections) {
					if (section.isTripSection()) {
						final FjTripSection tripSection = ((FjTripSectionWrp)section).getCurrTripSection();	
						if (!this.containsKey(tripSection)) 
							trips.add(tripSection);
					}
				}
			}
			return trips.build();
		}


		/**
		 * Filters the given trips down to those without cached draw data, keeping order and
		 * duplicates.
		 */
		public ImmutableList<FjTripSection> getTripsMissingInCache(Collection<FjTripSection> trips) {
			final Builder<FjTripSection> result = ImmutableList.builder(); 
			for (FjTripSection trip : trips) {
				if (!this.containsKey(trip)) 
					result.add(trip);
			}
			return result.build();
		}
	}
	
	/**
	 * Immutable, precomputed StaticLayouts for one trip section row, built entirely in the
	 * constructor. Subclasses add the online info source and decide when it should be refreshed or
	 * dropped.
	 */
	public static abstract class FjTripSectionDrawData {
		private final FjTripSectionDrawDataCommon common;
		private final FjTripSection trip;

		/**
		 * Integer.MIN_VALUE means no usable delay; 0 and positive values are seconds of delay from
		 * getDelayTextsHtml.
		 */
		private final int delaySeconds;
		private final StaticLayout tripNameLayout;
		private final StaticLayout stopTimeDepLayout;
		/**
		 * The departure time drawn in the problem colour; getStopTimeDepLayout(true) returns it.
		 */
		private final StaticLayout stopTimeDepLayoutRed;
		private final StaticLayout stopNameDepLayout;
		private final StaticLayout stopTimeArrLayout;
		private final StaticLayout stopNameArrLayout;
		private final StaticLayout optDelayLayout;
		private final StaticLayout optDelayLayoutLoading;
		private final int height;
		
		/**
		 * Used by the simple variant: no delay value and no delay lines, so the row height covers
		 * only the two stop names.
		 */
		public FjTripSectionDrawData(FjTripSectionDrawDataCommon common, FjTripSection trip, String stopNoteDep, String stopNoteArr) {
			this(common, trip, Integer.MIN_VALUE, stopNoteDep, stopNoteArr, null, null);
		}

		protected FjTripSectionDrawData(FjTripSectionDrawDataCommon common, FjTripSection trip, int delaySeconds, String stopNoteDep, String stopNoteArr, CharSequence delayText, CharSequence delayTextLoading) {
			this.common = common;
			this.trip = trip;

			final Context context = common.context;
			final Resources res = context.getResources();
			final int textSizeCaption = common.textSizeCaption;
			this.delaySeconds = delaySeconds;
			
			// Vehicle name markup with the styled icon and symbol notes; the booleans are passed
			// through to CustomHtml unchanged.
			final SpannedString tripNameText = CustomHtml.fromSimpleVehName(context, trip.getTripName().getBaseShortName(), trip.styledIcon, trip.symbolNotes, true, true, trip.getTripName().hasIdsRouteName());
			// Width is the measured text width rounded up by adding 0.5 before rounding, with
			// minTripNameWidth as the floor; for example 40.2 px becomes round(40.7) = 41 and 40.0
			// becomes 41. This width is subtracted from every stop-name and delay width below.
			this.tripNameLayout = new StaticLayout(tripNameText,
					common.textPaintTripName, 
					Math.max(common.minTripNameWidth, Math.round(StaticLayout.getDesiredWidth(tripNameText, common.textPaintTripName) + 0.5f)), 
	                Alignment.ALIGN_NORMAL, 1f, 0f, true);


			// Optional stop note in caption size followed by three hard spaces, then the bold
			// departure time; the note is omitted when empty or null.
			final String stopTimeDep =	(	(!TextUtils.isEmpty(stopNoteDep) ? CustomHtml.getTextSizeTag(stopNoteDep + CustomHtml.getHardSpaces2(3), textSizeCaption) : "")
											+ CustomHtml.getBoldTag(TimeAndDistanceUtils.getTimeToString(context, trip.getInDateTime())));
			final SpannedString stopTimeDepText =	CustomHtml.fromHtml(context, stopTimeDep);
			// Same markup as the normal departure time with the time wrapped in the problem
			// colour. It is laid out at the width measured from the normal text, so both layouts
			// have the same width and can be swapped without moving the stop name.
			final SpannedString stopTimeDepText2 =	CustomHtml.fromHtml(context, (!TextUtils.isEmpty(stopNoteDep) ? CustomHtml.getTextSizeTag(stopNoteDep + CustomHtml.getHardSpaces2(3), textSizeCaption) : "")
									+ CustomHtml.getFontColorTag(CustomHtml.getBoldTag(TimeAndDistanceUtils.getTimeToString(context, trip.getInDateTime())), res.getColor(R.color.text_problem)));
			final int stopTimeDepWidth = Math.round(StaticLayout.getDesiredWidth(stopTimeDepText, common.textPaintTime) + 0.5f);
			this.stopTimeDepLayout = new StaticLayout(stopTimeDepText, common.textPaintTime, stopTimeDepWidth, 
					Alignment.ALIGN_NORMAL, 1.0f, 0f, true);
			this.stopTimeDepLayoutRed = new StaticLayout(stopTimeDepText2, common.textPaintTime, stopTimeDepWidth, 
					Alignment.ALIGN_NORMAL, 1.0f, 0f, true);

			// The stop name gets what is left of the row: width minus both outer paddings, the
			// trip name column, the stop name's own left and right padding, and the time column.
			// For a 1080 px row with a 41 px name, paddings 30 and 40, stop paddings 30 and 24,
			// and a 120 px time, this is 795 px.
			this.stopNameDepLayout = new StaticLayout(trip.getInStop().name,
					common.textPaintStop, 
					common.width - common.paddings.left - tripNameLayout.getWidth() - common.paddingStopNameLeft - common.paddingStopNameRight - stopTimeDepLayout.getWidth() - common.paddings.right, 
	                Alignment.ALIGN_NORMAL, 1.0f, 0f, true);
	        
			
			final String stopTimeArr =	((!TextUtils.isEmpty(stopNoteArr) ? CustomHtml.getTextSizeTag(stopNoteArr + CustomHtml.getHardSpaces2(3), textSizeCaption) : "")
									+ CustomHtml.getBoldTag(TimeAndDistanceUtils.getTimeToString(context, trip.getOutDateTime())));
			final SpannedString stopTimeArrText =	CustomHtml.fromHtml(context, stopTimeArr);
			this.stopTimeArrLayout = new StaticLayout(stopTimeArrText, common.textPaintTime, 
					Math.round(StaticLayout.getDesiredWidth(stopTimeArrText, common.textPaintTime) + 0.5f), 
	                Alignment.ALIGN_NORMAL, 1.0f, 0f, true);

			this.stopNameArrLayout = new StaticLayout(trip.getOutStop().name,
					common.textPaintStop, 
					common.width - common.paddings.left - tripNameLayout.getWidth() - common.paddingStopNameLeft - common.paddingStopNameRight - stopTimeArrLayout.getWidth() - common.paddings.right, 
	                Alignment.ALIGN_NORMAL, 1.0f, 0f, true);
			
			
			// The delay line spans the stop name and time columns together, so only the outer
			// paddings, the trip name column and the left stop padding are subtracted. Both the
			// normal and loading layouts are built only when delayText is given.
			if (delayText != null) {
				this.optDelayLayout =	new StaticLayout(delayText,
						common.textPaintDelay, 
						common.width - common.paddings.left - tripNameLayout.getWidth() - common.paddingStopNameLeft - common.paddings.right, 
		                Alignment.ALIGN_NORMAL, 1.0f, 0f, true);

				this.optDelayLayoutLoading =	new StaticLayout(delayTextLoading,
						common.textPaintDelay, 
						common.width - common.paddings.left - tripNameLayout.getWidth() - common.paddingStopNameLeft - common.paddings.right, 
		                Alignment.ALIGN_NORMAL, 1.0f, 0f, true);
				
			}
			else {
				this.optDelayLayout = null;
				this.optDelayLayoutLoading = null;
			}
			
			// The row height stacks the two stop names and the optional delay line between the
			// vertical paddings; the time layouts are not counted, so a time taller than its stop
			// name would overflow.
			this.height = common.paddings.top + stopNameDepLayout.getHeight() + stopNameArrLayout.getHeight() + (optDelayLayout != null ? optDelayLayout.getHeight() : 0) + common.paddings.bottom;
		}
		
		public FjTripSectionDrawDataCommon getCommon() {
			return this.common;
		}
		
		public FjTripSection getTrip() { return trip; }
		public int getDelaySeconds() { return delaySeconds; }

		public Layout getTripNameLayout() { return tripNameLayout; }
		public Layout getStopNameDepLayout() { return stopNameDepLayout; }
		/**
		 * Both variants share one width, so a caller can switch colour without remeasuring.
		 */
		public Layout getStopTimeDepLayout(boolean red) { return red ? stopTimeDepLayoutRed : stopTimeDepLayout; }
		public Layout getStopNameArrLayout() { return stopNameArrLayout; }
		public Layout getStopTimeArrLayout() { return stopTimeArrLayout; }
		
		
		/**
		 * Returns null for both arguments when the draw data was built without delay text.
		 */
		public Layout getDelayLayoutIfAny(boolean loading) { return loading ? optDelayLayoutLoading : optDelayLayout; }
		
		public int getHeight() { return height; }
		
		
		
		public abstract boolean shouldDownloadNewInfo();
		public abstract boolean shouldRemoveOnlineInfo();
		public abstract CharSequence getOnlineInfoTextToShare();
	}
	
	/**
	 * Draw data with no online source: stop notes come from the stops' notes alone, and it asks
	 * for no download or removal.
	 */
	public static class FjTripSectionDrawDataSimple extends FjTripSectionDrawData {
		public FjTripSectionDrawDataSimple(FjTripSectionDrawDataCommon common, FjTripSection trip) {
			super(common, trip,
					CustomHtml.getTripStopNotesSymbols(common.context, trip.inStop.notes, null),
					CustomHtml.getTripStopNotesSymbols(common.context, trip.outStop.notes, null));
		}

		@Override
		public boolean shouldDownloadNewInfo() {
			return false;
		}

		@Override
		public boolean shouldRemoveOnlineInfo() {
			return false;
		}
		

		@Override
		public CharSequence getOnlineInfoTextToShare() {
			return "";
		}
	}
	
	/**
	 * HTML strings and values produced by getDelayTextsHtml before they are parsed into spans.
	 */
	public static class SimpleDelayTexts {
		public final String textNormalHtml;
		public final String textLoadingHtml;
		/**
		 * A resolved colour value, not a resource id; 0 means no colour tag was applied.
		 */
		public final int color;
		public final int delaySeconds;
		
		public SimpleDelayTexts(String textNormalHtml, String textLoadingHtml, int color, int delaySeconds) {
			this.textNormalHtml = textNormalHtml;
			this.textLoadingHtml = textLoadingHtml;
			this.color = color;
			this.delaySeconds = delaySeconds;
		}
	}
	
	/**
	 * Draw data tied to one real-time record, which decides whether to download again from the
	 * record's age and the section's time window.
	 */
	public static class FjTripSectionDrawDataRt extends FjTripSectionDrawData {
		private final RtTripsRtInfo.RtTripSection rtTripSection;
		private final RtTripsRtInfo.RtRecord rtRecord;
		
		public static FjTripSectionDrawDataRt create(FjTripSectionDrawDataCommon common, FjTripSection trip, RtTripsRtInfo.RtTripSection rtTripSection, RtTripsRtInfo.RtRecord rtRecord) {
			// The RT variant is always created here without delay text or stop notes, so its rows
			// have no delay line and getOnlineInfoTextToShare returns an empty string.
			return new FjTripSectionDrawDataRt(common, trip, Integer.MIN_VALUE, null, null, null, null, rtTripSection, rtRecord);
		}
		
		public FjTripSectionDrawDataRt(FjTripSectionDrawDataCommon common, FjTripSection trip, int delaySeconds, String stopNoteDep, String stopNoteArr, CharSequence delayText, CharSequence delayTextLoading, RtTripsRtInfo.RtTripSection rtTripSection, RtTripsRtInfo.RtRecord rtRecord) {
			super(common, trip, delaySeconds, stopNoteDep, stopNoteArr, delayText, delayTextLoading);
			
			this.rtTripSection = rtTripSection;
			this.rtRecord = rtRecord;
		}
		
		public RtTripsRtInfo.RtTripSection getRtTripSection() { return rtTripSection; }
		public RtTripsRtInfo.RtRecord getRtRecord() { return rtRecord; }
		
		@Override
		public boolean shouldDownloadNewInfo() {
			// Download only when the record is old, the current time is inside the section's
			// download window, and delay info is enabled globally.
			return rtRecord.cacheObjectInfo.isOld() && canDownloadOnlineInfoNow(getTrip(), rtTripSection) && GlobalContext.get().isGetDelayInfoEnabled();
		}

		@Override
		public boolean shouldRemoveOnlineInfo() {
			// Removal is only needed when a delay line is shown. It happens when delay info was
			// switched off, or when the record is old and can no longer be refreshed because the
			// window has passed or not yet begun.
			return this.getDelayLayoutIfAny(false) != null
					&& (!GlobalContext.get().isGetDelayInfoEnabled() 
							|| (rtRecord.cacheObjectInfo.isOld() && !canDownloadOnlineInfoNow(getTrip(), rtTripSection)));
		}
		
		@Override
		public CharSequence getOnlineInfoTextToShare() {
			final Layout delayLayout = getDelayLayoutIfAny(false);
			return delayLayout != null ? delayLayout.getText() : "";
		}
		
		/**
		 * True when now lies strictly between departure minus the upper-bound minutes and
		 * departure plus the lower-bound minutes; with bounds 60 and 30 and a 10:00 departure, the
		 * window is 09:00 to 10:30.
		 */
		private static boolean canDownloadOnlineInfoNow(FjTripSection trip, RtTripsRtInfo.RtTripSection rtTripSection) {
			return trip.getInDateTime().minusMinutes(rtTripSection.getDepTimeUpperBoundMinutes()).isBeforeNow()
					&& trip.getInDateTime().plusMinutes(rtTripSection.getDepTimeLowerBoundMinutes()).isAfterNow();
		}
	}
	

	/**
	 * Draw data for a trip with CRWS delay and platform info for its departure and arrival stops.
	 * The delay line text is derived only from the departure stop's info.
	 */
	public static class FjTripSectionDrawDataCrws extends FjTripSectionDrawData {
		private final CrwsTripDesc tripDesc;
		private final CrwsTripStopDelayAndPlatform stopDep;
		private final CrwsTripStopDelayAndPlatform stopArr;
		private final boolean isTrainTt;
		
		
		/**
		 * Builds the delay line when either stop has valid info or the trip is currently running.
		 * In both cases the stop notes include the CRWS stop info, so platform data can appear
		 * even without a delay line.
		 */
		public static FjTripSectionDrawDataCrws create(FjTripSectionDrawDataCommon common, FjTripSection trip, CrwsTripDesc tripDesc, CrwsTripStopDelayAndPlatform stopDep, CrwsTripStopDelayAndPlatform stopArr) {
			final boolean isTrainTt = getIsTrainTt(trip.tripSectionId);
			final boolean canShowOnlineInfoIfNoValidInfoYet = canShowOnlineInfoIfNoValidInfoYet(tripDesc, isTrainTt);
			// A running trip shows a delay line even before any valid info arrives, which then
			// displays the loading or error text.
			if ((stopDep.hasAnyValidInfo() || stopArr.hasAnyValidInfo()) || canShowOnlineInfoIfNoValidInfoYet) {
				int delaySeconds;
				SpannedString delayText;
				SpannedString delayTextLoading;
				
				// The delay text is built only for a running trip, or when the departure stop
				// holds a value that is not the default delay; otherwise a valid arrival stop
				// alone gives notes but no delay line.
				if (canShowOnlineInfoIfNoValidInfoYet || (stopDep.getCacheObjectInfo().hasValue() && !stopDep.delay.isDefault())) {				
					final SimpleDelayTexts simpleTexts = getDelayTextsHtml(common.context, stopDep);				
					delaySeconds = simpleTexts.delaySeconds;
					delayText = CustomHtml.fromHtml(common.context, simpleTexts.textNormalHtml);
					delayTextLoading = CustomHtml.fromHtml(common.context, simpleTexts.textLoadingHtml);
				}
				else {
					delaySeconds = Integer.MIN_VALUE;
					delayText = null;
					delayTextLoading = null;
				}
				
				return new FjTripSectionDrawDataCrws(common, trip,
						delaySeconds,
						CustomHtml.getTripStopNotesSymbols(common.context, trip.inStop.notes, stopDep),
						CustomHtml.getTripStopNotesSymbols(common.context, trip.outStop.notes, stopArr),
						delayText, delayTextLoading, tripDesc, stopDep, stopArr, isTrainTt);
			}
			else {
				// No valid info and the trip is not running: no delay value and no delay line, but
				// the notes still take the stop info into account.
				return new FjTripSectionDrawDataCrws(common, trip, Integer.MIN_VALUE,
						CustomHtml.getTripStopNotesSymbols(common.context, trip.inStop.notes, stopDep),
						CustomHtml.getTripStopNotesSymbols(common.context, trip.outStop.notes, stopArr), 
						null, null, tripDesc, stopDep, stopArr, isTrainTt);
			}
		}
		
		public FjTripSectionDrawDataCrws(FjTripSectionDrawDataCommon common, FjTripSection trip, int delaySeconds, String stopNoteDep, String stopNoteArr, CharSequence delayText, CharSequence delayTextLoading, CrwsTripDesc tripDesc, CrwsTripStopDelayAndPlatform stopDep, CrwsTripStopDelayAndPlatform stopArr, boolean isTrainTt) {
			super(common, trip, delaySeconds, stopNoteDep, stopNoteArr, delayText, delayTextLoading);
			
			this.tripDesc = tripDesc;
			this.stopDep = stopDep;
			this.stopArr = stopArr;
			this.isTrainTt = isTrainTt;
		}
		
		public CrwsTripDesc getTripDesc() { return tripDesc; }
		public CrwsTripStopDelayAndPlatform getStopDep() { return stopDep; }
		public CrwsTripStopDelayAndPlatform getStopArr() { return stopArr; }
		
		
		
		// pokud je nejaka chyba tak vratim i chybu v nazvu
		@Override
		public CharSequence getOnlineInfoTextToShare() {
			final Layout delayLayout = getDelayLayoutIfAny(false);
			return delayLayout != null ? delayLayout.getText() : "";
		}
		

		@Override
		public boolean shouldDownloadNewInfo() {
			// Refresh when either stop's info is old, CRWS allows a download now, and delay info
			// is enabled.
			return (stopDep.getCacheObjectInfo().isOld() || stopArr.getCacheObjectInfo().isOld()) && tripDesc.canDownloadDelayInfoNow() && GlobalContext.get().isGetDelayInfoEnabled();
		}

		@Override
		public boolean shouldRemoveOnlineInfo() {
			// Unlike the download test, removal needs both stops' info to be old as well as the
			// download window to be closed, or delay info to be switched off; nothing is removed
			// unless a delay line exists.
			return this.getDelayLayoutIfAny(false) != null
					&& (!GlobalContext.get().isGetDelayInfoEnabled() 
							|| ((stopDep.getCacheObjectInfo().isOld() && stopArr.getCacheObjectInfo().isOld()) && !tripDesc.canDownloadDelayInfoNow()));

		}
		
		
		/**
		 * True when the section's timetable ident starts with the literal "vlak"; the result is
		 * stored on the draw data.
		 */
		public static boolean getIsTrainTt(ITripSectionId trip) {
			return trip.getTtIdent().startsWith("vlak");
		}
		
		/**
		 * True while the trip is running: its first stop's departure is in the past and its last
		 * stop's arrival plus 20 minutes is still ahead. For a run from 09:00 to 11:00, this holds
		 * until 11:20. The isTrainTt argument is not read.
		 */
		public static boolean canShowOnlineInfoIfNoValidInfoYet(CrwsTripDesc tripDesc, boolean isTrainTt) {
			return tripDesc.firstStop.outDateTime.isBeforeNow() && tripDesc.lastStop.inDateTime.plusMinutes(20).isAfterNow(); 		
		}
		
		/**
		 * Maps one stop's CRWS delay info to normal and loading HTML, a colour and a delay in
		 * seconds. Loading text is the normal text plus an ellipsis, except while nothing has
		 * loaded yet, when both are the plain loading string.
		 */
		public static SimpleDelayTexts getDelayTextsHtml(Context context, CrwsTripStopDelayAndPlatform delay) {
			final Resources res = context.getResources();
			
			String normal;
			String loading;
			int color = 0;
			int delaySeconds = Integer.MIN_VALUE;
			
			// No value yet: an OK error state means a request is still pending, while any other
			// error selects an error message.
			if (!delay.getCacheObjectInfo().hasValue()) {
				final ITaskError err = delay.getCacheObjectInfo().getError();
				if (err.isOk()) {
					normal = res.getString(R.string.delay_loading);
					loading = normal;
				}
				else {
					// Connection errors are checked first; other errors get a specific message
					// only when they are CmnError instances.
					if (BaseError.isConnectionError(err)) {
						normal = res.getString(R.string.delay_err_connection_error);
					}
					else if (CmnError.isCmnError(err)) { 
						// Ids -1022 and -1021 each select their own message; any other id falls
						// back to the unknown-error text.
						switch (((CmnError)err).id) {
							case -1022:
								normal = res.getString(R.string.err_delay_not_found);
								break;

							case -1021:
								normal = res.getString(R.string.delay_err_licese_not_valid);
								break;

							default: 
								normal = res.getString(R.string.delay_err_unknown_eror);
								break;
						}
					}
					else {
						normal = res.getString(R.string.delay_err_unknown_eror);
					}
					// Error texts are left uncoloured because color stays 0 on this path.
					loading = normal + "…";
				}
			}
			else {
				final CrwsDelay crwsDelay = delay.delay;
				// A non-empty server message wins over the numeric delay and is shown in the
				// problem colour without a delay value.
				if (!TextUtils.isEmpty(crwsDelay.delayMsg)) {
					normal = crwsDelay.delayMsg;
					color = R.color.text_problem;
				}
				else if (crwsDelay.delay == -2) {
					normal = res.getString(R.string.delay_expected);
					color = R.color.text_problem;
				}
				else if (crwsDelay.delay < 0) {
					normal = res.getString(R.string.err_delay_not_found);
				}
				else if (crwsDelay.fromTable) {
					// Negatives are handled above, so only a delay of 0 reaches this branch; it
					// gives the no-delay text and 0 seconds.
					if (crwsDelay.delay <= 0) {
						normal = res.getString(R.string.delay_expected_not);
						color = R.color.text_ok;
						delaySeconds = 0;
					}
					else {
						// The minute string replaces the ^d^ marker in the resource text; the
						// timetable and current branches differ only in which resource strings
						// they use.
						normal = res.getString(R.string.delay_expected_by).replace("^d^", TimeAndDistanceUtils.getDurationMinutesToString(context, crwsDelay.delay));
						// Under 5 minutes counts as OK and 5 or more as a problem; a 7-minute
						// delay gets the problem colour and 420 seconds.
						if (crwsDelay.delay < 5) 
							color = R.color.text_ok;
						else
							color = R.color.text_problem;
						// The delay is in minutes and is converted to seconds for getDelaySeconds.
						delaySeconds = crwsDelay.delay * 60;
					}
				}
				else  {
					if (crwsDelay.delay <= 0) {
						normal = res.getString(R.string.delay_current_not);
						color = R.color.text_ok;
						delaySeconds = 0;
					}
					else {
						normal = res.getString(R.string.delay_current_by).replace("^d^", TimeAndDistanceUtils.getDurationMinutesToString(context, crwsDelay.delay));
						if (crwsDelay.delay < 5) 
							color = R.color.text_ok;
						else
							color = R.color.text_problem;
						delaySeconds = crwsDelay.delay * 60;
					}
				}
				loading = normal + "…";
			}

			// Resource ids are resolved to colour values here. Only non-zero colours wrap both
			// texts in a font tag, and the returned colour is the resolved value.
			final int textColor = color != 0 ? res.getColor(color) : 0;
			if (textColor != 0) {
				normal = CustomHtml.getFontColorTag(normal, textColor);
				loading = CustomHtml.getFontColorTag(loading, textColor);
			}

			return new SimpleDelayTexts(normal, loading, textColor, delaySeconds);
		}
	}
	
	/**
	 * Per-sibling state inside a trip wrapper: optional draw data, a loading flag, and whether the
	 * trip departs too early to be caught after the previous section.
	 */
	public static class FjTripSectionWtState {
		private final FjJourneySectionTripWrp tripWrp;
		/**
		 * A stable key, not a list index; the wrapper converts it to the current index with its
		 * key offset, so it stays valid after siblings are prepended.
		 */
		private final int keyInTripWrp;
		private final FjTripSection trip;
		/**
		 * Null for siblings that were not current when created or added; callers set it later.
		 */
		private FjTripSectionDrawData optDrawData;
		private boolean onlineInfoLoading;
		private boolean impossibleToTake;
		
		public FjTripSectionWtState(FjJourneySectionTripWrp tripWrp, int keyInTripWrp, FjTripSection trip, FjTripSectionDrawData optDrawData, boolean onlineInfoLoading, long minTime) {
			this.tripWrp = tripWrp;
			this.keyInTripWrp = keyInTripWrp;
			this.trip = trip;
			this.optDrawData = optDrawData;
			this.onlineInfoLoading = onlineInfoLoading;
			
			this.setupImpossibleToTake(minTime);
		}
		
		
		public FjJourneySectionTripWrp getTripWrp() { return tripWrp; }
		/**
		 * Adds the wrapper's current key offset, so the result follows later insertions at the
		 * front.
		 */
		public int getIndInTripWrp() { return tripWrp.getTripSectionInd(keyInTripWrp); }
		public FjTripSectionDrawData getOptDrawData() { return optDrawData; }
		public FjTripSection getTrip() { return trip; }
		public boolean isOnlineInfoLoading() { return onlineInfoLoading; }
		public boolean isImpossibleToTake() { return impossibleToTake; }
		
		
		public void setOptDrawData(FjTripSectionDrawData optDrawData) { this.optDrawData = optDrawData; }
		public void setOnlineInfoLoading(boolean onlineInfoLoading) { this.onlineInfoLoading = onlineInfoLoading; }
		
		public void setupImpossibleToTake(long minTime) {
			// Impossible when the departure is more than 30 s earlier than minTime. With minTime
			// 10:00:00, a 09:59:40 departure is still possible and 09:59:00 is not. A minTime of
			// -1000 ms marks nothing for any departure after the epoch.
			this.impossibleToTake = minTime - 30000 > this.trip.getInDateTime().getMillis();
		}
		
		/**
		 * Builds a spoken-style summary of name, boarding stop, departure, alighting stop, arrival
		 * and the optional delay line; it returns an empty string until draw data is set, because
		 * the context comes from it.
		 */
		public String createContentDescription() {
			if (this.optDrawData == null) return "";
			final Context context = this.optDrawData.getCommon().context;
			
			final StringBuilder sb = new StringBuilder();
	        final FjTripSection trip = this.getTrip();
	        sb.append(trip.getTripName().getBaseShortName()).append(": ");
			// Dots in place names are replaced by spaces so that abbreviations are not read as
			// sentence ends.
			sb.append(trip.getInPlace().name.replace('.', ' ')).append(", ");
			sb.append(context.getString(R.string.departure)).append(" ");
			sb.append(TimeAndDistanceUtils.getTimeToString(context, trip.getInDateTime())).append(", \n");
			sb.append(trip.getOutPlace().name.replace('.', ' ')).append(", ");
			sb.append(context.getString(R.string.arrival)).append(" ");
			sb.append(TimeAndDistanceUtils.getTimeToString(context, trip.getOutDateTime()));
			final Layout delayLayout = this.optDrawData.getDelayLayoutIfAny(false);
			if (delayLayout != null) {
				sb.append(", \n").append(delayLayout.getText());
			}
			sb.append(", \n");
			
			return sb.toString();
		}
	}
	
	
	/**
	 * Common shape of the trip and transfer wrappers inside FjResultJourneyData;
	 * createJourneySection converts a wrapper back into the algorithm's section type.
	 */
	public static abstract class FjJourneySectionBase {
		public abstract boolean isTripSection();
		public abstract IFjJourneySection getSectionUnwrapped();
		public abstract IFjJourneySection createJourneySection();  
	}
	
	/**
	 * One trip position in a journey holding an ordered list of sibling trip sections, of which
	 * currTripSectionInd is shown. origTripSectionInd keeps the section's original index, and both
	 * indices shift when siblings are prepended.
	 */
	public static class FjJourneySectionTripWrp extends FjJourneySectionBase {
		private final FjResultJourneyData journeyData;
		private final int indInJourney;
		private int origTripSectionInd;
		private int currTripSectionInd;
		private final ArrayList<FjTripSectionWtState> tripSections;
		/**
		 * Number of siblings prepended so far; a key plus this offset gives the list index.
		 */
		private int keyOffset;
		
		public FjJourneySectionTripWrp(FjTripSectionDrawDataCache cache, FjResultJourneyData journeyData, int indInJourney, FjTripSectionWrp section, long minTime) {
			this.keyOffset = 0;
			this.journeyData = journeyData;
			this.indInJourney = indInJourney;
			this.origTripSectionInd = section.origInd;
			this.currTripSectionInd = section.currInd;
			this.tripSections = new ArrayList<FjTripSectionWtState>(section.tripSections.size());
			
			// Keys are assigned as the running list size, so initially key equals index and the
			// offset is 0.
			for (int i = 0; i < section.tripSections.size(); i++) {
				final FjTripSection trip = section.tripSections.get(i);
				this.tripSections.add(new FjTripSectionWtState(this, this.tripSections.size(), trip, 
						// draw data se nacitaji jen pro aktualni trip
						(i == section.currInd && cache != null) ? cache.get(trip) : null,
						false,
						(i == section.currInd ? minTime : -1000)));
			}
		}

		public FjResultJourneyData getJourneyData() { return journeyData; }
		public int getIndInJourney() { return indInJourney; }
		public int getCurrTripSectionInd() { return currTripSectionInd; }
		public FjTripSectionWtState getCurrTripSection() { return tripSections.get(currTripSectionInd); }
		public ArrayList<FjTripSectionWtState> getTripSections() { return tripSections; }

		public int getTripSectionInd(int keyInTripWrp) { return keyInTripWrp + keyOffset; }
		
		@Override
		public IFjJourneySection getSectionUnwrapped() {
			return tripSections.get(currTripSectionInd).getTrip();
		}
		
		@Override
		public IFjJourneySection createJourneySection() {
			final Builder<FjTripSection> tripSections = ImmutableList.builder();
			for(FjTripSectionWtState trip : this.tripSections) {
				tripSections.add(trip.getTrip());
			}
			// Rebuilds the algorithm's wrapper from the current list and both indices, including
			// any siblings added since construction.
			return new FjTripSectionWrp(tripSections.build(), origTripSectionInd, currTripSectionInd);
		}

		@Override
		public boolean isTripSection() {
			return true;
		}
		
		
		/**
		 * Changing the current sibling alters the time, distance, neighbouring transfers and
		 * header texts, so the owning journey is repaired; setting the same index does nothing.
		 */
		public void setCurrTripSectionInd(Context context, int currTripSectionInd) {
			if (this.currTripSectionInd != currTripSectionInd) {
				this.currTripSectionInd = currTripSectionInd;
				this.journeyData.repairAfterTripSiblingChanged(context);
			}
		}
		
		public void addTripSectionsAfterEnd(Collection<FjTripSection> tripSections) {
			this.tripSections.ensureCapacity(this.tripSections.size() + tripSections.size());
			
			for (FjTripSection trip : tripSections) {
				// New keys continue after the last one: with 5 siblings and an offset of 2, the
				// next key is 3, which maps back to index 5.
				this.tripSections.add(new FjTripSectionWtState(this, this.tripSections.size() - this.keyOffset, trip, null, false,-1000));
			}
		}
		
		/**
		 * Prepends siblings while keeping existing keys and the current and original selections
		 * pointing at the same sections. Siblings added here get no draw data.
		 */
		public void addTripSectionsBeforeStart(Collection<FjTripSection> tripSections) {
			final ArrayList<FjTripSectionWtState> newTripSections = new ArrayList<>(tripSections.size() + this.tripSections.size());
			
			// Keys count down from the current first key; after one earlier prepend of 2 (offset
			// 2, first key -2), prepending 3 assigns -5, -4 and -3.
			int currInd = this.keyOffset * -1 - tripSections.size();
			for (FjTripSection trip : tripSections) {
				newTripSections.add(new FjTripSectionWtState(this, currInd, trip, null, false, -1000));
				currInd++;
			}
			newTripSections.addAll(this.tripSections);
			
			this.tripSections.clear();
			this.tripSections.ensureCapacity(newTripSections.size());
			this.tripSections.addAll(newTripSections);
			// Indices and the offset all move by the number prepended, so key -5 plus the new
			// offset of 5 gives index 0.
			this.currTripSectionInd += tripSections.size();
			this.origTripSectionInd += tripSections.size();
			this.keyOffset += tripSections.size();
		}
	}
	
	/**
	 * A transfer between or around trips with its formatted text cached lazily; the transfer can
	 * be swapped during repair.
	 */
	public static class FjJourneySectionTransfer extends FjJourneySectionBase {
		private FjTransfer transfer;
		private final boolean isFirstSection;
		private final boolean isLastSection;
		/**
		 * Computed by the journey constructor from MIN_VISIBLE_TRANSFER_TIME and not updated when
		 * setTransfer replaces the transfer.
		 */
		private final boolean isVisible;
		private Spanned textSpanned;
		
		public FjJourneySectionTransfer(FjTransfer transfer, boolean isFirstSection, boolean isLastSection, boolean isVisible) {
			this.transfer = transfer;
			this.isFirstSection = isFirstSection;
			this.isLastSection = isLastSection;
			this.isVisible = isVisible;
		}

		public FjTransfer getTransfer() { return transfer; }
		public boolean getIsFirstSection() { return isFirstSection; }
		public boolean getIsLastSection() { return isLastSection; }
		public boolean getIsVisible() { return isVisible; }
		/**
		 * Built once and reused; the context argument matters only on the first call after
		 * creation or after setTransfer cleared the cache.
		 */
		public Spanned getTextSpanned(Context context) { 
			if (this.textSpanned == null) {
				this.textSpanned = CustomHtml.fromHtml(context, TimeAndDistanceUtils.getTransferStringHtml(context, this.transfer, isFirstSection, isLastSection).toLowerCase()); 
			}
			return textSpanned; 
		}
		
		@Override
		public FjTransfer getSectionUnwrapped() {
			return transfer;
		}
		
		@Override
		public IFjJourneySection createJourneySection() {
			return transfer;
		}

		@Override
		public boolean isTripSection() {
			return false;
		}
		
		/**
		 * The cache is cleared only when a different instance is set; assigning the same instance
		 * keeps the cached text.
		 */
		public void setTransfer(FjTransfer transfer) {
			if (this.transfer != transfer) {
				this.transfer = transfer;
				this.textSpanned = null;
			}
		}
	}
	
	/**
	 * Display model of one found journey: the wrapped sections, the totals and the header texts.
	 * Totals and texts are recomputed by repairAfterTripSiblingChanged when a trip wrapper changes
	 * its current sibling.
	 */
	public static class FjResultJourneyData {
		private final ImmutableList<FjJourneySectionBase> sections;
		private final IPlaceId origPlaceIdFrom;	
		private final IPlaceId origPlaceIdTo;
		private Duration timeSpan;
		private int distance;
		
		private CharSequence headerTextRight;
		private CharSequence tripNamesText;
		private CharSequence tripTimesText;
		/**
		 * Indices in the wrapped sections list (not in the journey's list) of the first and last
		 * trip wrapper, or -1 if there is none.
		 */
		private final int firstTripInd;
		private final int lastTripInd;
		
		public static List<? extends FjResultJourneyData> createItems(FjTripSectionDrawDataCache cache, Context context, List<? extends FjJourney> items) {
			List<FjResultJourneyData> itemList = new ArrayList<>();
			for (FjJourney journey : items) {
				itemList.add(new FjResultJourneyData(cache, context, journey));
        	}
			return itemList;
		}
		
		/**
		 * Two passes over the journey's sections. The first finds the first and last sections that
		 * count for transfer wording. The second builds the wrappers, carrying the earliest board
		 * time for each trip from the previous arrival plus any transfer time.
		 */
		public FjResultJourneyData(FjTripSectionDrawDataCache cache, Context context, FjJourney journey) {
			this.origPlaceIdFrom = journey.origPlaceIdFrom;
			this.origPlaceIdTo = journey.origPlaceIdTo;
			this.timeSpan = journey.getTimeSpan();
			this.distance = journey.getDistance();
			this.headerTextRight = TimeAndDistanceUtils.getDurationDistanceString(context, timeSpan, distance);
			         
			// These indices refer to the journey's own list and are compared with i in the second
			// pass to set each transfer's first and last flags.
			int firstNonHiddenSection = -1;
			int lastNonHiddenSection = -1;
			for (int i = 0; i < journey.sections.size(); i++) {
				final IFjJourneySection section = journey.sections.get(i);
				if (section instanceof FjTransfer) {
					final FjTransfer transfer = (FjTransfer)section;
					// Here a transfer counts when its minutes or distance are zero or more, while
					// the second pass keeps only strictly positive ones. A zero-length transfer
					// can therefore take the first or last position while being dropped from the
					// sections.
					if (transfer.getTimeSpan().getStandardMinutes() >= 0 || transfer.getDistance() >= 0) {
						if (firstNonHiddenSection == -1)
							firstNonHiddenSection =  i;
						lastNonHiddenSection =  i;
					}
				}
				else {
					if (firstNonHiddenSection == -1)
						firstNonHiddenSection =  i;
					lastNonHiddenSection =  i;
				}
			}
			
			final Builder<FjJourneySectionBase> sections = ImmutableList.builder();
			// The board time starts at POSSIBLE_BOARD_TIME_MIN, so the first trip is never marked
			// impossible on account of anything before it.
			long currDateTimeForPossibleBoardsInMillis = POSSIBLE_BOARD_TIME_MIN;
			int currVisibleInd = 0;
			for (int i = 0; i < journey.sections.size(); i++) {
				final IFjJourneySection section = journey.sections.get(i);
				if (section instanceof FjTransfer) {
					final FjTransfer transfer = (FjTransfer)section;
					// Transfers with no time and no distance are left out of the sections, but
					// their time still counts towards the next board time.
					if (transfer.getTimeSpan().getStandardMinutes() > 0 || transfer.getDistance() > 0) {
						sections.add(new FjJourneySectionTransfer(transfer, i == firstNonHiddenSection, i == lastNonHiddenSection
								, transfer.getTimeSpan().getMillis() >= MIN_VISIBLE_TRANSFER_TIME));
						currVisibleInd++;
					}
					// For a leading 5-minute walk the board time becomes -1000 + 300000 = 299000
					// ms, still far before any real departure.
					currDateTimeForPossibleBoardsInMillis += transfer.getTimeSpan().getMillis();
				}
				else {
					final FjTripSectionWrp trip = (FjTripSectionWrp)section;
					// currVisibleInd equals the wrapper's index in the built sections list,
					// because it is incremented only when a section is added.
					sections.add(new FjJourneySectionTripWrp(cache, this, currVisibleInd, trip, currDateTimeForPossibleBoardsInMillis));
					currVisibleInd++;
					// A trip resets the board time to its arrival, so any later transfer time is
					// added to that instant.
					currDateTimeForPossibleBoardsInMillis = trip.getOutDateTime().getMillis();
				}
			}
			this.sections = sections.build();
			
			
			// The wrapped list must be built before these indices are taken, since dropped
			// transfers shift positions.
			int firstTripInd = -1;
			int lastTripInd = -1;
			for (int i = 0; i < this.sections.size(); i++) {
				if (this.sections.get(i) instanceof FjJourneySectionTripWrp) {
					if (firstTripInd == -1)
						firstTripInd = i;
					lastTripInd =  i;
				}
			}
			this.firstTripInd = firstTripInd;
			this.lastTripInd = lastTripInd;
			
			// Runs last because the texts read the sections and the departure and arrival derived
			// from them.
			this.setupTripNamesAndTimesText(context);
		}
		
		
		public ImmutableList<FjJourneySectionBase> getSections() { return sections; }
		public IPlaceId getOrigPlaceIdFrom() { return origPlaceIdFrom; }
		public IPlaceId getOrigPlaceIdTo() { return origPlaceIdTo; }
		public Duration getTimeSpan() { return timeSpan; }
		public int getDistance() { return distance; }
		public CharSequence getHeaderTextRight() { return headerTextRight; }
		public CharSequence getTripNamesText() { return tripNamesText; }
		public CharSequence getTripTimesText() { return tripTimesText; }
		
		
		/**
		 * A leading transfer has no fixed time of its own, so departure is the next section's
		 * start minus the transfer's duration; this relies on a second section existing.
		 */
		public DateTime getDepDateTime() {
			final IFjJourneySection sec = sections.get(0).getSectionUnwrapped(); 
			if (sec.isTripSection())
				return sec.getInDateTime();
			else
				return sections.get(1).getSectionUnwrapped().getInDateTime().minus(sec.getTimeSpan());
		}
		
		/**
		 * A trailing transfer adds its duration to the previous section's arrival.
		 */
		public DateTime getArrDateTime() {
			final IFjJourneySection sec = sections.get(sections.size() - 1).getSectionUnwrapped(); 
			if (sec.isTripSection())
				return sec.getOutDateTime();
			else {
				int secPrevInd = sections.size() - 2;
				return sections.get(secPrevInd).getSectionUnwrapped().getOutDateTime().plus(sec.getTimeSpan());
			}
		}
		
		/**
		 * Reads the current sibling's draw data of the first trip wrapper and returns
		 * Integer.MIN_VALUE when none is loaded.
		 */
		public int getFirstTripDelaySeconds() {
			final FjTripSectionDrawData firstDrawData = ((FjJourneySectionTripWrp)this.sections.get(firstTripInd)).getCurrTripSection().getOptDrawData();
			return firstDrawData != null ? firstDrawData.getDelaySeconds() : Integer.MIN_VALUE;
		}
		public int getFirstTripInd() { return firstTripInd; }
		public int getLastTripInd() { return lastTripInd; }
		
		
		
		
		
		// pouziva se, kdyz se zmeni aktualni sekce v nejakem spoji (TripWrp)
		// prepocita cas, vzdalenost a updatne i transfery podle sousednich sekci
		public void repairAfterTripSiblingChanged(Context context) {
			// timeSpanMs turns into Long.MIN_VALUE when two sections overlap and then stays
			// negative, which marks the total as unknown. prevOutDateTimeInMillis starts below 0,
			// so no waiting time is added before the first section.
			long timeSpanMs = 0;
			long currDateTimeForPossibleBoardsInMillis = -1000;
			int distance = 0;
			long prevOutDateTimeInMillis = Long.MIN_VALUE;

			for (int i = 0; i < sections.size(); i++) {	
				final FjJourneySectionBase sB = sections.get(i); 
				IFjJourneySection sIUnwrapped = sB.getSectionUnwrapped();
				if (sIUnwrapped.isTripSection()) {		
					final IFjTripSection tripN = (IFjTripSection)sIUnwrapped;				
					// Waiting between sections counts towards the total. For trip A 10:00–10:30, a
					// 5-minute transfer ending 10:35, and trip B 10:40–11:00, the sum is 30 + 5 +
					// 5 + 20 = 60 minutes. If B started before A's arrival, the total would become
					// unknown.
					if (timeSpanMs >= 0 && prevOutDateTimeInMillis >= 0) {
						// do celkoveho casu se pricita i cekani mezi sekcemi
						timeSpanMs = prevOutDateTimeInMillis > tripN.getInDateTime().getMillis() ? Long.MIN_VALUE : timeSpanMs + (tripN.getInDateTime().getMillis() - prevOutDateTimeInMillis); 
					}
					
					((FjJourneySectionTripWrp)sB).getCurrTripSection().setupImpossibleToTake(currDateTimeForPossibleBoardsInMillis);
					// The impossible flag is recomputed only for the current sibling; the board
					// time for the next section then starts from this trip's arrival.
					currDateTimeForPossibleBoardsInMillis = tripN.getOutDateTime().getMillis();
				}
				else {
					final FjJourneySectionTransfer sBTransfer = (FjJourneySectionTransfer)sB;
					FjTransfer transfer = sBTransfer.getTransfer();
					
					// A transfer at index 0 must be followed by a trip and any other transfer must
					// come right after a trip, otherwise the casts to IFjTripSection fail.
					if (i == 0) {
						// transfer je prvni, proto se nastavuje podle nasledujici sekce
						final IFjTripSection tripNext = (IFjTripSection) sections.get(i + 1).getSectionUnwrapped();
						final boolean placeChanged = !EqualsUtils.equalsCheckNull(transfer.getOutPlace().getPlaceId(), tripNext.getInStop().getPlaceId());
						final boolean dateTimeChanged = !EqualsUtils.equalsCheckNull(transfer.getOutDateTime(), tripNext.getInDateTime());
						if (placeChanged || dateTimeChanged) {
							IFjTransferPlace newPlace = placeChanged ? new FjTransferPlace(tripNext.getInStop().getPlaceId(), tripNext.getInStop().name, tripNext.getInStop().locPoint) : transfer.getOutPlace();
							
							transfer = transfer.cloneWtOutPlace(newPlace, tripNext.getInDateTime());
							sIUnwrapped = transfer;
							sBTransfer.setTransfer(transfer);
						}
					}
					else {
						// transfer neni prvni, proto se nastavuje podle predchozi sekce
						final IFjTripSection tripPrev = (IFjTripSection) sections.get(i - 1).getSectionUnwrapped();
						// A later transfer takes its start place and time from the preceding
						// trip's alighting stop, so a new sibling's different stop or arrival
						// moves the transfer's start.
						final boolean placeChanged = !EqualsUtils.equalsCheckNull(tripPrev.getOutStop().getPlaceId(), transfer.getInPlace().getPlaceId());
						final boolean dateTimeChanged = !EqualsUtils.equalsCheckNull(tripPrev.getOutDateTime(), transfer.getInDateTime());
						if (placeChanged || dateTimeChanged) {
							IFjTransferPlace newPlace = placeChanged ? new FjTransferPlace(tripPrev.getOutStop().getPlaceId(), tripPrev.getOutStop().name, tripPrev.getOutStop().locPoint) : transfer.getInPlace();
							
							transfer = transfer.cloneWtInPlace(newPlace, tripPrev.getOutDateTime());
							sBTransfer.setTransfer(transfer);
							sIUnwrapped = transfer;
						}
					}

					// The board time for the following trip is the previous arrival plus this
					// transfer's duration, matching the constructor.
					currDateTimeForPossibleBoardsInMillis += transfer.timeSpan.getMillis();
				}

				// The unwrapped section is reassigned after a transfer is cloned, so this uses the
				// repaired transfer's end time.
				prevOutDateTimeInMillis = sIUnwrapped.getOutDateTime().getMillis();

				// Once the total is unknown no more durations are added, so it cannot overflow
				// back to a valid-looking value.
				if (timeSpanMs >= 0) {
					timeSpanMs += sIUnwrapped.getTimeSpan().getMillis();
				}
				// A negative trip distance makes the total unknown. A negative transfer distance
				// is simply skipped, and once the total is Integer.MIN_VALUE nothing more is
				// added.
				if (distance >= 0)
					if (sIUnwrapped.getDistance() >= 0)
						distance += sIUnwrapped.getDistance();	
					else if (sB.getSectionUnwrapped().isTripSection())
						distance = Integer.MIN_VALUE;
			}
			// An unknown total is stored as the shared minimum duration constant so that the
			// header formatter receives one agreed sentinel.
			this.timeSpan = timeSpanMs >= 0 ? Duration.millis(timeSpanMs) : CmnUtils.CmnConstants.MIN_VALUE_DURATION;
			this.distance = distance;
			this.headerTextRight = TimeAndDistanceUtils.getDurationDistanceString(context, this.timeSpan, distance);
			this.setupTripNamesAndTimesText(context);
		}
		
		
		/**
		 * Builds the compact vehicle summary and the departure and arrival times. Each trip adds a
		 * name tag whose icon index refers to the matching entry in icons, and shown transfers add
		 * a transfer tag.
		 */
		private void setupTripNamesAndTimesText(Context context) {
			final StringBuilder iconsSb = new StringBuilder();
			final ArrayList icons = new ArrayList<>(); 
			
			for (int i = 0; i < this.sections.size(); i++) {
				final FjJourneySectionBase sB = this.sections.get(i);
				if (sB.isTripSection()) {
					final FjTripSection trip = ((FjJourneySectionTripWrp)sB).getCurrTripSection().getTrip();
			        
					// Two hard spaces separate trips that follow each other directly, while one
					// space follows a transfer or goes between a trip and a transfer.
					if (iconsSb.length() > 0)
						iconsSb.append(CustomHtml.getHardSpaces2( (i > 0 && this.sections.get(i - 1).isTripSection()) ? 2 : 1));
					// icons.size() is read before the icon is added, so the first tag refers to
					// index 0, the second to 1, and so on.
					iconsSb.append(CustomHtml.getVehBaseNameTag(trip.getTripName().getBaseShortName(), icons.size(), CustomHtml.getNotesSymbolTtFontSuffix(trip.symbolNotes, true), true, trip.getTripName().hasIdsRouteName()));
					icons.add(trip.styledIcon);
				}
				else {
					final FjTransfer trs = ((FjJourneySectionTransfer)sB).getTransfer();
					// Only transfers with positive time or distance get a tag, and -1 minutes and
					// -1 distance are passed so that the tag carries neither value.
					if (trs.getTimeSpan().isLongerThan(Duration.ZERO) || trs.getDistance() > 0) {
						if (iconsSb.length() > 0) 
							iconsSb.append(CustomHtml.getHardSpaces2(1));
						
						iconsSb.append(CustomHtml.getTransferTag(Duration.standardMinutes(-1), -1, context.getResources().getColor(R.color.ic_color), context.getResources().getColor(R.color.text_secondary)));
					}
				}
			}
			this.tripNamesText = CustomHtml.fromHtml(context, iconsSb.toString(), icons);
				
			// Two lines, departure then arrival, both derived from the current sections, so a
			// sibling change updates them through repair.
			this.tripTimesText =	TimeAndDistanceUtils.getTimeToString(context, this.getDepDateTime())
										+ "\n" + TimeAndDistanceUtils.getTimeToString(context, this.getArrDateTime());
		}
		
		// vraci v jakem case je mozne nastoupit do konkretni sekce
		public long getPossibleBoardTime(int sectionInd) {
			// Earliest time one can board the section at sectionInd. The first section, or the
			// second after a leading transfer, gets POSSIBLE_BOARD_TIME_MIN; after a trip it is
			// that trip's arrival; after another transfer it is the arrival two sections back plus
			// the transfer's duration. For example, a 10:30 arrival plus a 5-minute transfer gives
			// 10:35.
			return	sectionInd == 0 || (sectionInd == 1 && !this.sections.get(0).getSectionUnwrapped().isTripSection()) 
					? POSSIBLE_BOARD_TIME_MIN  
					: this.sections.get(sectionInd - 1).getSectionUnwrapped().isTripSection() 
							? this.sections.get(sectionInd-1).getSectionUnwrapped().getOutDateTime().getMillis() 
									: this.sections.get(sectionInd - 2).getSectionUnwrapped().getOutDateTime().getMillis() + this.sections.get(sectionInd-1).getSectionUnwrapped().getTimeSpan().getMillis();
		}
		
		
		
		/**
		 * Converts the model back into an FjJourney with the current totals, each wrapper's
		 * section, and the summed transfer time.
		 */
		public FjJourney createJourney() {
			final Builder<IFjJourneySection> sections = ImmutableList.builder();
			long transferTimeInSeconds = 0;
			for (FjJourneySectionBase section : this.sections) {
				sections.add(section.createJourneySection());
				if (section instanceof FjJourneySectionTransfer) {
					// Each transfer is truncated to whole seconds before summing, so 1.9 s and 1.9
					// s give 2 s, not 3 s.
					transferTimeInSeconds += ((FjJourneySectionTransfer) section).transfer.timeSpan.getStandardSeconds();
				}
			}
			
			// Time span and distance come from the stored fields, so they reflect the last repair,
			// including its unknown sentinels.
			return new FjJourney(sections.build(), this.timeSpan, this.distance, Duration.standardSeconds(transferTimeInSeconds), this.origPlaceIdFrom, this.origPlaceIdTo);
		}

		
		
		/**
		 * The current sibling of every trip wrapper in every item, in order; trips shared between
		 * journeys appear once per journey.
		 */
		public static ImmutableList<FjTripSection> getCurrTripSections(Collection<? extends FjResultJourneyData> items) {
			final Builder<FjTripSection> result = ImmutableList.builder();
			for (FjResultJourneyData item : items) {
				for (FjJourneySectionBase sec : item.getSections()) {
					if (sec.isTripSection())
						result.add(((FjJourneySectionTripWrp) sec).getCurrTripSection().getTrip());
				}
			}
			
			return result.build();
		}
	}
	
	 

	/**
	 * Transfers shorter than this many milliseconds are wrapped but flagged not visible.
	 */
	private static final long MIN_VISIBLE_TRANSFER_TIME = 59000;

	/**
	 * Board-time floor used when nothing precedes a section; with the 30 s margin in
	 * setupImpossibleToTake, it leaves every departure after the epoch possible.
	 */
	private static final long POSSIBLE_BOARD_TIME_MIN = -1000;
}
