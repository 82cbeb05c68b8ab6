/*
 * Drives the timetable engine through the factory of the app's GlobalContext. Each test installs
 * the timetable file, builds a journey, departure or autocomplete param for GROUP, and runs it
 * synchronously through createResult. Only the journey and departure tests that need a licence
 * record one; the licence test leaves it out to get the error. The detail screen test reads the
 * name and validity off the views.
 */
package com.bellenor.tt.cg.an.cpp;

import static com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils.getDateToStringWithYear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon.TaskSimple;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete.AcGetSuggestionsResult;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindDeparturesResult;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjAlgParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindJourneysResult;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.GroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.TtDetailActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.ws.WsStandIn;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine over the stand-in timetable stubs/data/brookfield.cg: line 1 leaves Central Station (1001) at 05:40 and
 * every hour after for Old Town, where line 2 goes on to Harbour (1009).
 */
@RunWith(RobolectricTestRunner.class)
public class CppEngineTest {
	/**
	 * One group holding only the installed timetable, so every algorithm id built below searches
	 * just that timetable.
	 */
	private static final GroupIdNormal GROUP = new GroupIdNormal(ImmutableList.of(AppTestUtils.TT_IDENT));
	private static final DateTime MONDAY_8_00 = new DateTime(2025, 3, 10, 8, 0);

	private GlobalContext gct;

	@Before
	public void installTimetable() throws Exception {
		gct = GlobalContext.get();
		AppTestUtils.installTimetable();
	}

	private void recordLicence() {
		// Marks the timetable as licensed until 30 days from today, so searches run; without it
		// they end in the licence error.
		gct.getLicenseDb().setLicensesTo(ImmutableMap.of(AppTestUtils.TT_IDENT, new DateMidnight().plusDays(30)), false, ImmutableList.of());
	}

	@SuppressWarnings("unchecked")
	private <T extends ITaskResult> T run(ITaskParam param) {
		return (T) param.createResult(gct, new TaskSimple(param, null));
	}

	private FjFindJourneysResult findJourneys(int fromStopId, int toStopId) {
		// A two-entry path from the first stop list to the second, each list holding one
		// GroupPoiId for the given stop.
		ImmutableList<FjPlaceList> path = ImmutableList.of(
				new FjPlaceList(ImmutableList.<IPlaceId>of(new GroupPoiId(fromStopId, 3)), false),
				new FjPlaceList(ImmutableList.<IPlaceId>of(new GroupPoiId(toStopId, 3)), false));
		return run(gct.getFactory().createFjFindJourneysParam(gct.getFactory().createFjAlgId(GROUP),
				new FjCommonParams(path, MONDAY_8_00, 0, false, ImmutableList.of(), FjAlgParams.DEFAULT, ImmutableList.of(), LocPoint.INVALID, false, false)));
	}

	@Test
	public void loadedTimetableShowsItsNameAndValidity() throws Exception {
		WsStandIn.start();
		TtDetailActivity detail = Robolectric.buildActivity(TtDetailActivity.class,
				TtDetailActivity.createIntent(gct.getAndroidContext(), AppTestUtils.TT_IDENT)).setup().get();
		// The detail loads off the main thread; waitFor idles the main looper until the loaded
		// view is shown.
		AppTestUtils.waitFor(() -> detail.findViewById(R.id.loaded_view).getVisibility() == View.VISIBLE);

		assertEquals("Brookfield City Transport", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		// The expected text uses the same date formatter with the activity as context, so it
		// matches whatever format the app produces.
		assertEquals(getDateToStringWithYear(detail, new DateMidnight(2025, 1, 1)) + " - " + getDateToStringWithYear(detail, new DateMidnight(2030, 12, 31)),
				((TextView) detail.findViewById(R.id.txt_validity)).getText().toString());
	}

	@Test
	public void searchWithoutLicenceEndsInLicenceMessage() {
		FjFindJourneysResult result = findJourneys(1001, 1009);

		assertFalse(result.isValidResult());
		// The error text is the licence message, a newline, then the timetable's name.
		assertEquals(gct.getAndroidContext().getString(R.string.err_license_not_valid) + "\nBrookfield City Transport", result.getError().getMsg(gct));
	}

	@Test
	public void journeysBetweenTwoStopsRunAsTheDataSays() {
		recordLicence();

		FjFindJourneysResult result = findJourneys(1001, 1009);

		// line 1 at 08:40, change at Old Town to line 2 at 08:59, Harbour at 09:07; the next an hour later
		assertEquals(new DateTime(2025, 3, 10, 8, 40), result.journeys.get(0).getInDateTime());
		assertEquals(new DateTime(2025, 3, 10, 9, 7), result.journeys.get(0).getOutDateTime());
		assertEquals(2, result.journeys.get(0).sections.size());
		assertEquals(new DateTime(2025, 3, 10, 9, 40), result.journeys.get(1).getInDateTime());
	}

	@Test
	public void departuresFromStopListItsNextTrips() {
		recordLicence();

		FdFindDeparturesResult result = run(gct.getFactory().createFdFindDeparturesParam(gct.getFactory().createFdAlgId(GROUP),
				new GroupPoiId(1001, 3), null, LocPoint.INVALID, MONDAY_8_00, false, true, null));

		assertEquals(new DateTime(2025, 3, 10, 8, 40), result.trips.get(0).getDateTime());
		assertEquals(new DateTime(2025, 3, 10, 9, 40), result.trips.get(1).getDateTime());
	}

	@Test
	public void namePrefixSuggestsTheMatchingStops() {
		// Runs without a recorded licence; the prefix ma matches one stop name in the data, Market
		// Square.
		AcGetSuggestionsResult result = run(gct.getFactory().createAcGetSuggestionsParam(gct.getPlacesDb().createAcAlgId(GROUP, null),
				"ma", LocPoint.INVALID, false, false, ImmutableList.of(), 10, 0));

		assertEquals(1, result.suggestions.size());
		assertEquals("Market Square", result.suggestions.get(0).formattedName);
	}
}
