package com.bellenor.liban.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.utils.FileUtils.FileObjsStaticInfo;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LibanUtilsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void groupsWithTheSameSortedIdentsAreEqualAndUnsortedIdentsAreRefused() {
		GroupIdNormal a = new GroupIdNormal(ImmutableList.of("A", "B"));
		GroupIdNormal b = new GroupIdNormal(ImmutableList.of("A", "B"));
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, new GroupIdNormal(ImmutableList.of("A", "C")));
		assertNotEquals(a, new GroupIdNormal(ImmutableList.of("A")));
		try {
			new GroupIdNormal(ImmutableList.of("B", "A"));
			throw new AssertionError("unsorted idents accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * Holds one int; data of app versions below 100 is not read.
	 */
	private static class IntFile extends FileObjsStaticInfo {
		int value;
		boolean defaults;

		IntFile() {
			super(new Object(), "IntFile.obj", 100);
		}

		@Override public void setDefaults() { value = -1; defaults = true; }
		@Override public void readObjects(ApiDataInput in) { value = in.readInt(); }
		@Override public void writeObjects(ApiDataOutput out) { out.write(value); }
		@Override public int resolveAppVersionCodeLegacy(int dataVersion) { return dataVersion < 2 ? 50 : 120; }
	}

	@Test
	public void objectFilesReadBackWhatWasWrittenAndDropTooOldData() throws Exception {
		IntFile missing = new IntFile();
		FileUtils.readObjsFromFile(ctx, missing);
		assertTrue(missing.defaults);

		IntFile written = new IntFile();
		written.value = 42;
		FileUtils.writeObjsToFile(ctx, written);
		IntFile read = new IntFile();
		FileUtils.readObjsFromFile(ctx, read);
		assertFalse(read.defaults);
		assertEquals(42, read.value);

		for (int dataVersion = 1; dataVersion <= 2; dataVersion++) {
			writeLegacyFile(dataVersion, 7);
			IntFile legacy = new IntFile();
			FileUtils.readObjsFromFile(ctx, legacy);
			assertEquals(dataVersion == 1 ? -1 : 7, legacy.value);
		}
	}

	private void writeLegacyFile(int dataVersion, int value) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeInt(dataVersion);
		out.writeInt(value);
		try (FileOutputStream fos = new FileOutputStream(ctx.getFileStreamPath("IntFile.obj"))) {
			fos.write(bos.toByteArray());
		}
	}
}
