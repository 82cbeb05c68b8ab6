package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.choosePlace;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.current;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.departuresOfCentralStation;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.shownTexts;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.standAt;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.stopPreviewsOfCentralStation;
import static com.bellenor.tt.transit.android.fragment.SearchTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdStopPreview;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.GroupPoiId;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.view.FdStopPreviewView;
import com.bellenor.tt.transit.android.ws.WsStandIn;
import com.google.common.collect.ImmutableList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Jobs 3 and 4: the stations screen shows the stops of a chosen place, and one stop's screen lists
 * its departures or arrivals from a chosen time. Without grouping by stops, the screen lists the
 * departures of the place toward a direction, or says that none run. Back from a stop of "My
 * location", the stations screen lists its stops again.
 */
@RunWith(RobolectricTestRunner.class)
public class DeparturesTest {
	@After
	public void destroyMainActivity() {
		AppTestUtils.destroyMainActivity();
	}

	@BeforeClass
	public static void startStandIn() throws Exception {
		WsStandIn.start();
	}

	@Test
	public void stopOfTheChosenPlaceOpensItsDepartures() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		RecyclerView previews = stopPreviewsOfCentralStation(main);
		assertEquals(1, previews.getAdapter().getItemCount());

		previews.getChildAt(0).performClick();
		waitFor(() -> current(main) instanceof FdDetailStopFragment);
		RecyclerView departures = current(main).getView().findViewById(R.id.recycler_view);
		// line 1 to North Park
		waitFor(() -> shownTexts(departures).contains("North Park"));
	}

	@Test
	public void departuresFollowTheChosenTimeAndTurnToArrivals() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		FdDetailStopFragment stop = departuresOfCentralStation(main);
		RecyclerView list = stop.getView().findViewById(R.id.recycler_view);
		List<String> texts = shownTexts(list);
		assertTrue(texts.toString(), texts.indexOf("10:40 AM") < texts.indexOf("11:40 AM"));
		assertTrue(texts.toString(), !texts.contains("9:40 AM"));

		shadowOf(main).clickMenuItem(R.id.show_arrs);
		// line 1 from North Park comes in at 11:19
		waitFor(() -> shownTexts(current(main).getView().findViewById(R.id.recycler_view)).contains("11:19 AM"));
	}

	@Test
	public void departuresTowardADirectionNoTripRunsToShowTheirNoDeparturesRow() throws Exception {
		MainActivity main = SearchTestUtils.startWithTimetable();
		main.findViewById(R.id.stations).performClick();
		waitFor(() -> current(main) instanceof FdPreviewFragment);
		choosePlace(main, R.id.param_place, "Old Town");
		current(main).getView().findViewById(R.id.btn_more_options).performClick();
		choosePlace(main, R.id.param_dir, "Harbour");
		current(main).getView().findViewById(R.id.chb_group_by_stops).performClick();
		RecyclerView list = current(main).getView().findViewById(R.id.recycler_view1);
		// the departures of line 2 from Old Town on to Harbour
		waitFor(() -> shownTexts(list).contains(main.getString(R.string.fd_detail_stop_load_start)) && shownTexts(list).contains("Harbour"));

		// no line runs from Market Square to Harbour
		choosePlace(main, R.id.param_place, "Market Square");
		waitFor(() -> shownTexts(list).equals(List.of(main.getString(R.string.err_no_trips_found))));
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp")
	public void myLocationListsItsStopsAgainBackFromOne() throws Exception {
		// the device stands about 100 m north of Central Station, with its location allowed
		standAt(48.2090, 16.3720);
		MainActivity main = SearchTestUtils.startWithTimetable();
		main.findViewById(R.id.stations).performClick();
		waitFor(() -> current(main) instanceof FdPreviewFragment);
		current(main).getView().findViewById(R.id.param_place).performClick();
		waitFor(() -> current(main) instanceof Ac2Fragment && current(main).isResumed());
		((Toolbar) current(main).getView().findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.my_location, 0);
		// the stops that the rows of the stations screen show, nearest first
		Supplier<List<String>> stops = () -> {
			RecyclerView list = current(main).getView().findViewById(R.id.recycler_view1);
			return IntStream.range(0, list == null ? 0 : list.getChildCount()).mapToObj(i -> list.getChildAt(i) instanceof FdStopPreviewView
					? ((FdStopPreviewView) list.getChildAt(i)).getStopPreview().stopPreview.name : "").collect(Collectors.toList());
		};
		List<String> near = List.of("Central Station", "Market Square", "Old Town");
		waitFor(() -> current(main) instanceof FdPreviewFragment && stops.get().containsAll(near));

		RecyclerView previews = current(main).getView().findViewById(R.id.recycler_view1);
		previews.getChildAt(stops.get().indexOf("Central Station")).performClick();
		waitFor(() -> current(main) instanceof FdDetailStopFragment);
		main.getOnBackPressedDispatcher().onBackPressed();
		// the delay check of the rows shown runs while the list waits for the location again
		waitFor(() -> current(main) instanceof FdPreviewFragment && stops.get().containsAll(near));
	}

	@Test
	public void stopPreviewWithoutTripsDrawsItsMessageWithinItsHeight() throws Exception {
		MainActivity main = AppTestUtils.startMainActivity();
		// the stand-in lists only stops that have runs, so the row is built as the stations
		// screen builds it, for a stop where none runs
		FdStopPreviewView view = (FdStopPreviewView) LayoutInflater.from(main).inflate(R.layout.fd_preview_item_stop_preview, null);
		view.init(new FdStopPreviewView.FdStopPreviewDrawDataCommon(main));
		view.setStopPreview(new FdStopPreviewView.FdStopPreviewWrp(
				new FdStopPreview(new GroupPoiId(1009, 0), "Harbour", LocPoint.INVALID, ImmutableList.of()), ImmutableList.of()));
		view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int height = view.getMeasuredHeight();
		view.layout(0, 0, 320, height);

		// where the message's baseline is drawn
		List<Float> message = new ArrayList<>();
		String noTrips = main.getString(R.string.err_no_trips_found);
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, height * 4, Bitmap.Config.ARGB_8888)) {
			final Deque<Float> saved = new ArrayDeque<>();
			float dy;

			@Override public int save() { saved.push(dy); return super.save(); }
			@Override public void restore() { dy = saved.pop(); super.restore(); }
			@Override public void restoreToCount(int count) { while (saved.size() >= count) dy = saved.pop(); super.restoreToCount(count); }
			@Override public void translate(float x, float y) { dy += y; super.translate(x, y); }

			@Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
				if (noTrips.equals(text.subSequence(start, end).toString().trim())) message.add(dy + y);
			}
		};
		view.draw(canvas);

		assertEquals(1, message.size());
		assertTrue(message + " in " + height, message.get(0) > 0 && message.get(0) < height);
	}
}
