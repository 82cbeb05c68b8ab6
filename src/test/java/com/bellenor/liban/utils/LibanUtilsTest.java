/*
 * Checks group-id equality and the sort rule on its idents, and the catalogue store's object file.
 * The file must read back what was written, in the background, and a hand-built file with an old
 * data version must be discarded. The legacy file is assembled with the same stream wrapper the
 * app uses, field by field, and written over the store's own file before a fresh store reads it.
 */
package com.bellenor.liban.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.bellenor.liban.base.ApiDataIO.ApiDataOutputStreamWrp;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.db.TtCatalogueDb;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LibanUtilsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void groupsWithTheSameSortedIdentsAreEqualAndUnsortedIdentsAreRefused() {
		// Equal ident lists give equal groups with equal hash codes; a different ident or a
		// shorter list gives a different group.
		GroupIdNormal a = new GroupIdNormal(ImmutableList.of("A", "B"));
		GroupIdNormal b = new GroupIdNormal(ImmutableList.of("A", "B"));
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, new GroupIdNormal(ImmutableList.of("A", "C")));
		assertNotEquals(a, new GroupIdNormal(ImmutableList.of("A")));
		// Unsorted idents must throw IllegalArgumentException; reaching the next line means they
		// were accepted, and the AssertionError fails the test.
		try {
			new GroupIdNormal(ImmutableList.of("B", "A"));
			throw new AssertionError("unsorted idents accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void objectFilesReadBackWhatWasWrittenAndDropTooOldData() throws Exception {
		// The file lives in the app's files directory; the test writes and replaces it directly.
		File file = ctx.getFileStreamPath("TtCatalogueDb.obj");
		// Without a file, a fresh store has no time stamp.
		assertNull(new TtCatalogueDb(ctx).getTtCatalogueTimeStamp());

		TtCatalogueDb written = new TtCatalogueDb(ctx);
		written.setTtCatalogue(null);
		// The save happens off the calling thread, so the test waits for the file before a new
		// instance reads it.
		AppTestUtils.waitFor(file::exists);
		assertEquals(written.getTtCatalogueTimeStamp(), new TtCatalogueDb(ctx).getTtCatalogueTimeStamp());

		DateTime timeStamp = new DateTime(2024, 5, 1, 8, 0);
		for (int dataVersion = 1; dataVersion <= 2; dataVersion++) {
			writeLegacyFile(file, dataVersion, timeStamp);
			// Trace: a file with data version 1 reads back with no time stamp, so its data is
			// dropped; version 2 keeps the written time stamp.
			assertEquals(dataVersion == 1 ? null : timeStamp, new TtCatalogueDb(ctx).getTtCatalogueTimeStamp());
		}
	}

	/**
	 * A file of an app version whose files began with their data version: no catalogue, the time
	 * stamp and no obsolete entries.
	 */
	private static void writeLegacyFile(File file, int dataVersion, DateTime timeStamp) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		// The fields must follow the reader's order exactly: the version int first, then a false
		// flag, the optional time stamp, and a count of 0.
		out.writeInt(dataVersion);
		ApiDataOutputStreamWrp data = new ApiDataOutputStreamWrp(out);
		data.write(false);
		data.writeOpt(timeStamp);
		data.write(0);
		// Replaces the whole file, so nothing from the previous write remains.
		Files.write(file.toPath(), bos.toByteArray());
	}
}
