/*
 * Turns journeys and single trip sections into plain text for sharing and into CalendarData
 * entries. generateJourneyText walks the sections in order, separating them with blank lines. It
 * renders trip sections through generateTripSectionText and transfers through the HTML transfer
 * string, flattened back to text. The calendar builders reuse the title and text builders with the
 * label omitted and take their times from the first and last sections or stops. Localised strings
 * and place names are resolved through the GlobalContext singleton.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.text.TextUtils;

import com.bellenor.liban.utils.StringUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTransfer;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TripSectionDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TripStop;
import com.bellenor.tt.cg.an.cmn.CmnTrips.IJourneySectionWtDepArr;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripSectionWtDepArr;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ServiceName;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.ShareDialogActivity.CalendarData;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class ShareUtils extends StringUtils {
	public static String generateJourneyTitle(String fromPlaceName, String toPlaceName, boolean omitLabel) {
		GlobalContext gctx = GlobalContext.get();
		// Example: places A and B give the localised journey word followed by ": A → B"; with
		// omitLabel the result is just "A → B".
		return (omitLabel ? "" : gctx.getAndroidContext().getString(R.string.journey) + ": ") + fromPlaceName + " \u2192 " + toPlaceName;
	}
	
	/**
	 * stopsDesc, when not null, is indexed in step with journeySectionList, so it needs at least
	 * as many entries. Null means no stop descriptions.
	 */
	public static String generateJourneyText(List<? extends IJourneySectionWtDepArr> journeySectionList, List<? extends CharSequence> stopsDesc) {
		GlobalContext gctx = GlobalContext.get();

	    StringBuilder sb = new StringBuilder();
	    
	    Context ctx = gctx.getAndroidContext();
	    for (int i = 0; i < journeySectionList.size(); i++) {
	    	IJourneySectionWtDepArr journeySection = journeySectionList.get(i);
	    	
	    	// A blank line between sections, never before the first.
	    	if (sb.length() > 0) sb.append("\n\n");
	    	
	    	if (journeySection.isTripSection()) {
	    		sb.append(generateTripSectionText((ITripSectionWtDepArr)journeySection, stopsDesc != null ? stopsDesc.get(i) : null));
	    	}
	    	else {
	    		// Every section that is not a trip section is cast to FjTransfer; any other type
	    		// would throw ClassCastException here.
	    		FjTransfer transfer = (FjTransfer)journeySection;
	    		// These flags make the transfer string include the start place only when the
	    		// journey begins with a transfer, and the end place only when it ends with one.
	    		boolean isFirst = i == 0;
	    		boolean isLast = i + 1 == journeySectionList.size();
	    		// The transfer text is built as HTML, so it is parsed and then turned into a plain
	    		// string to drop the markup.
	    		sb.append(CustomHtml.fromHtml(ctx, TimeAndDistanceUtils.getTransferStringHtml(ctx, transfer, isFirst, isLast)).toString());	    		
	    	}
	    }
	    
	    return sb.toString();
	}
	
	/**
	 * The list must be non-empty, because get(0) throws otherwise. The entry runs from the first
	 * section's departure to the last section's arrival, and the first section's place name is
	 * passed again as the final value.
	 */
	public static CalendarData generateJourneyCalendarData(List<? extends IJourneySectionWtDepArr> journeySectionList) {
		GlobalContext gctx = GlobalContext.get();
		
		return new CalendarData(
				ShareUtils.generateJourneyTitle(
						journeySectionList.get(0).getInPlace().getName(gctx),
						journeySectionList.get(journeySectionList.size() - 1).getOutPlace().getName(gctx),
						true),
	    		ShareUtils.generateJourneyText(journeySectionList, null),
	    		journeySectionList.get(0).getInDateTime(),
	    		journeySectionList.get(journeySectionList.size() - 1).getOutDateTime(),
	    		journeySectionList.get(0).getInPlace().getName(gctx));
	}
	
	
	public static String generateTripSectionTitle(ServiceName tripName) {
		String result = tripName.getBaseLongName();
		// The rest of the name is appended only when it is non-empty, so a title never ends in a
		// stray space.
		if (tripName.getRestLongName().length() > 0)
			 result += " " + tripName.getRestLongName();			
		return result;
	}
	
	public static String generateTripSectionText(ITripSectionWtDepArr tripSection, CharSequence stopsDesc) {
		GlobalContext gctx = GlobalContext.get();
		
		StringBuilder sb = new StringBuilder();
	    
	    Context ctx = gctx.getAndroidContext();
	    
	    sb.append(ShareUtils.generateTripSectionTitle(tripSection.getTripName()));
	    // Two lines follow the title: departure time with the boarding place, then arrival time
	    // with the alighting place.
	    sb.append("\n").append(TimeAndDistanceUtils.getTimeToString(ctx, tripSection.getInDateTime())).append(" ").append(tripSection.getInPlace().getName(gctx));
	    sb.append("\n").append(TimeAndDistanceUtils.getTimeToString(ctx, tripSection.getOutDateTime())).append(" ").append(tripSection.getOutPlace().getName(gctx));

	    if (!TextUtils.isEmpty(stopsDesc))
		    sb.append("\n").append(stopsDesc);
	    
	    return sb.toString();
	}
	public static CalendarData generateTripSectionCalendarData(TripSectionDetail tripSectionDetail) {
		// Both indexes must be valid positions in stops. The boarding stop's departure time and
		// the alighting stop's arrival time bound the calendar entry.
		TripStop tripInStop = tripSectionDetail.stops.get(tripSectionDetail.inTripStopInd);
		TripStop tripOutStop = tripSectionDetail.stops.get(tripSectionDetail.outTripStopInd);
		
		// The detail is wrapped in a one-element list so that generateJourneyText can render it as
		// the entry text.
		return new CalendarData(
				ShareUtils.generateJourneyTitle(tripInStop.name, tripOutStop.name, true),
	    		ShareUtils.generateJourneyText(ImmutableList.of(tripSectionDetail), null),
	    		tripInStop.outDateTime,
	    		tripOutStop.inDateTime,
	    		tripInStop.name);
	}

	
}
