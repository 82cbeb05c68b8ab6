package com.bellenor.tt.transit.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.activity.TtManagerActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.fragment.TtManagerFragment;

import org.joda.time.DateTimeUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

/**
 * What the tests of the app frame share: waiting for work that ends on the main thread, and a
 * timetable file put where the engine loads it.
 */
public class AppTestUtils {
	public static final String TT_IDENT = "brookfield";

	private static ActivityController<MainActivity> started;

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The stand-in timetable goes in as a downloaded file does: into the engine's temp file, then
	 * moved by the engine into its folder.
	 */
	public static void installTimetable() throws Exception {
		installTimetable(Files.readAllBytes(new File("stubs/data/" + TT_IDENT + ".cg").toPath()));
	}

	public static void installTimetable(byte[] content) throws Exception {
		GlobalContext gct = GlobalContext.get();
		String tempFilePath = gct.getEngine().getCgTempFilePath(TT_IDENT);
		new File(tempFilePath).getParentFile().mkdirs();
		Files.write(new File(tempFilePath).toPath(), content);
		gct.getEngine().moveCgTempFileToCgDir("test", "installTimetable", tempFilePath, TT_IDENT, false, new CommonClasses.BoolMutableWrp());
	}

	/**
	 * The stand-in timetable with an older version line, and the checksum that goes with it.
	 */
	public static byte[] olderTimetable() throws Exception {
		String text = new String(Files.readAllBytes(new File("stubs/data/" + TT_IDENT + ".cg").toPath()), StandardCharsets.UTF_8)
				.replaceFirst("(?m)^version .*$", "version 2024-12-02 08:00").replaceFirst("(?m)^crc .*\n", "");
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(StandardCharsets.UTF_8));
		return (text + String.format("crc %08x\n", crc.getValue())).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The list of the manager's shown tab, once it has rows.
	 */
	public static ListView ttManagerList(TtManagerActivity manager) {
		for (Fragment f : manager.getSupportFragmentManager().getFragments()) {
			if (f instanceof TtManagerFragment && f.getView() != null) {
				ListView list = f.getView().findViewById(android.R.id.list);
				if (list.getChildCount() > 0)
					return list;
			}
		}
		return null;
	}

	/**
	 * A later start: a timetable is there and the first run is over, so the launcher opens the
	 * main screen with its drawer.
	 */
	public static MainActivity startMainActivity() throws Exception {
		installTimetable();
		GlobalContext.get().getLocalDb().setFirstRunFinished(true);
		started = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = started.get();
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) != null);
		return main;
	}

	/**
	 * Ends the main screen as the system does, so that no task of its screens completes into the
	 * next test, and gives the app the system clock again.
	 */
	public static void destroyMainActivity() {
		if (started != null) started.destroy();
		started = null;
		DateTimeUtils.setCurrentMillisSystem();
	}
}
