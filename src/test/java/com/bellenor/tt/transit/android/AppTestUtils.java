package com.bellenor.tt.transit.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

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
		GlobalContext gct = GlobalContext.get();
		String tempFilePath = gct.getEngine().getCgTempFilePath(TT_IDENT);
		new File(tempFilePath).getParentFile().mkdirs();
		Files.copy(new File("stubs/data/" + TT_IDENT + ".cg").toPath(), new File(tempFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
		gct.getEngine().moveCgTempFileToCgDir("test", "installTimetable", tempFilePath, TT_IDENT, false, new CommonClasses.BoolMutableWrp());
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
	 * next test.
	 */
	public static void destroyMainActivity() {
		if (started != null) started.destroy();
		started = null;
	}
}
