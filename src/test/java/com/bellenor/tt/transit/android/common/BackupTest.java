package com.bellenor.tt.transit.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;

import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.utils.FileUtils;
import com.bellenor.liban.utils.FileUtils.FileObjsStaticInfo;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 25: the backup agent starts over the app's context, and a change of one of the app's
 * database files asks Android for a backup; other files do not.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	@Test
	public void changedDatabaseFileRequestsABackup() throws InterruptedException {
		Robolectric.buildBackupAgent(BackupAgent.class).create();
		GlobalContext gct = GlobalContext.get();
		BackupManager backupManager = new BackupManager(RuntimeEnvironment.getApplication());

		gct.getLocalDb().setFirstRunFinished(true);
		waitForFileWrites();
		assertEquals(0, shadowOf(backupManager).getDataChangedCount());

		gct.getCommonDb().setTtIdentsWithPriority(ImmutableList.of("brookfield"));
		waitForFileWrites();
		assertEquals(1, shadowOf(backupManager).getDataChangedCount());
	}

	/**
	 * Database files are written one after another on one background thread: the write queued
	 * last runs after all earlier ones.
	 */
	private static void waitForFileWrites() throws InterruptedException {
		final CountDownLatch queueReached = new CountDownLatch(1);
		FileObjsStaticInfo marker = new FileObjsStaticInfo(new Object(), "BackupTestMarker.obj") {
			@Override public void setDefaults() { }
			@Override public void readObjects(ApiDataInput in) { }
			@Override public void writeObjects(ApiDataOutput out) { queueReached.countDown(); }
		};
		FileUtils.readObjsFromFile(RuntimeEnvironment.getApplication(), marker);
		FileUtils.writeObjsToFileAsync(marker);
		assertTrue(queueReached.await(10, TimeUnit.SECONDS));
	}
}
