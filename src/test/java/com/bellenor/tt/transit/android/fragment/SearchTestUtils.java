package com.bellenor.tt.transit.android.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon.TaskSimple;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete.AcGetSuggestionsResult;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.joda.time.DateMidnight;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests of the search screens share. The stand-in timetable (stubs/data/brookfield.cg)
 * runs line 1 from Central Station at 05:40 and every hour after, by Market Square to Old Town,
 * where line 2 goes on to Harbour.
 */
public class SearchTestUtils {
	/**
	 * The main screen once the timetable is chosen (as the first run's wizard leaves it) and has a
	 * licence, which only the tests record.
	 */
	public static MainActivity startWithTimetable() throws Exception {
		MainActivity main = AppTestUtils.startMainActivity();
		GlobalContext gct = GlobalContext.get();
		gct.getCommonDb().setSelectedGroupId(new GroupIdNormal(ImmutableList.of(AppTestUtils.TT_IDENT)));
		gct.getLicenseDb().setLicensesTo(ImmutableMap.of(AppTestUtils.TT_IDENT, new DateMidnight().plusDays(30)), false, ImmutableList.of());
		waitFor(() -> gct.getCommonDb().getAvailTtInfos() != null);
		return main;
	}

	/**
	 * The first stop that the engine suggests for a name.
	 */
	public static IPlaceDesc stop(String name) {
		GlobalContext gct = GlobalContext.get();
		ITaskParam param = gct.getFactory().createAcGetSuggestionsParam(
				gct.getPlacesDb().createAcAlgId(new GroupIdNormal(ImmutableList.of(AppTestUtils.TT_IDENT)), null),
				name, LocPoint.INVALID, false, false, ImmutableList.of(), 1, 0);
		return ((AcGetSuggestionsResult) param.createResult(gct, new TaskSimple(param, null))).suggestions.get(0).placeDesc;
	}

	public static Fragment current(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
	}

	/**
	 * Waits while the clock runs too, so that animations end and transitions run.
	 */
	public static void waitFor(BooleanSupplier condition) {
		AppTestUtils.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	public static List<String> shownTexts(View view) {
		List<String> ret = new ArrayList<>();
		if (view instanceof TextView && view.isShown()) {
			ret.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ret.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return ret;
	}
}
