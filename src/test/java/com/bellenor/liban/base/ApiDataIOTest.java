/*
 * Checks that journey-search parameters and an error object survive a round trip through the
 * library's byte-stream wrappers and through an Android Parcel. The journey search goes through a
 * byte array and a Parcel, and must come back equal. The error is written with its class name next
 * to a null entry and a trailing int. It is then read back in the same order, so any byte left
 * unread or over-read would break the later reads.
 */
package com.bellenor.liban.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInputStreamWrp;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutputStreamWrp;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjAlgParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParamsTtCat;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.CmnError;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.GroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ApiDataIOTest {

	/**
	 * The search has two place lists, the second holding two ids with differing flags, plus two
	 * int lists, a per-category entry and a location. A round trip must therefore carry nested
	 * lists and several id kinds, not just scalar fields.
	 */
	private static FjCommonParams createJourneySearch() {
		ImmutableList<FjPlaceList> path = ImmutableList.of(
				new FjPlaceList(ImmutableList.<IPlaceId>of(new GroupPoiId(12, GroupPoiId.FLAG_STOP)), false),
				new FjPlaceList(ImmutableList.<IPlaceId>of(new GroupPoiId(7, GroupPoiId.FLAG_STATION), new GroupPoiId(8, 0)), true));
		return new FjCommonParams(path, new DateTime(2024, 3, 9, 17, 45, DateTimeZone.forID("Europe/Prague")), 30, true,
				ImmutableList.of(3, 5), FjAlgParams.createForGroup(2),
				ImmutableList.of(new FjCommonParamsTtCat(4, FjAlgParams.DEFAULT)), new LocPoint(50087000, 14421000), false, true);
	}

	// The saved journey search (as work data, a file or a parcel) reads back as the same search.
	@Test
	public void appParamsReadBackEqualFromBytesAndParcel() {
		FjCommonParams params = createJourneySearch();

		// saveToByteArray produces the bytes; loadFromByteArray gives a reader over them, and
		// readObject rebuilds the object through the class's CREATOR.
		FjCommonParams fromBytes = ApiParcelable.loadFromByteArray(ApiParcelable.saveToByteArray(params)).readObject(FjCommonParams.CREATOR);
		assertEquals(params, fromBytes);
		// The zone is checked on its own, so a read that kept the instant but lost the zone fails
		// here even if equals missed it.
		assertEquals(params.startDateTime.getZone(), fromBytes.startDateTime.getZone());

		// writeParcelable stores the class name ahead of the object, which readParcelable uses
		// with the class loader to find the CREATOR.
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(params, 0);
		// Rewinding to position 0 is required; without it the read would start at the end of the
		// written data.
		parcel.setDataPosition(0);
		FjCommonParams fromParcel = parcel.readParcelable(FjCommonParams.class.getClassLoader());
		// recycle returns the parcel to the pool, so it must not be touched after this line.
		parcel.recycle();
		assertEquals(params, fromParcel);
	}

	// An object saved with its name (as results save their errors) comes back as its own class,
	// and what follows it in the stream stays readable.
	@Test
	public void objectSavedWithNameReadsBackAsItsClass() throws Exception {
		// The message and the extra text are given separately; getMsg is later expected to join
		// them with a newline, as in "Trip not found\nR 12".
		CmnError error = new CmnError(TaskErrorDebugInfo.createErr("tag", "task", null, ""), CmnError.TRIP_NOT_FOUND, "Trip not found", true, "R 12");

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ApiDataOutputStreamWrp out = new ApiDataOutputStreamWrp(new DataOutputStream(bos));
		// The null entry and the int 42 after the error act as markers: reading them back proves
		// the reader consumed exactly the error's bytes and handled the null form.
		out.writeOptWithName(error, 0);
		out.writeOptWithName(null, 0);
		out.write(42);

		ApiDataInputStreamWrp in = new ApiDataInputStreamWrp(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
		// The entries are read in the order written; the class comes from the stored name, not
		// from a CREATOR passed in.
		Object read = in.readOptParcelableWithName();
		assertTrue(read instanceof CmnError);
		assertEquals(CmnError.TRIP_NOT_FOUND, ((CmnError) read).id);
		assertEquals("Trip not found\nR 12", ((CmnError) read).getMsg(null));
		assertTrue(((CmnError) read).cacheable);
		assertEquals(null, in.readOptParcelableWithName());
		assertEquals(42, in.readInt());
	}
}
