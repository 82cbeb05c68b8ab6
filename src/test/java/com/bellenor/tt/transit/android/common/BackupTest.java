package com.bellenor.tt.transit.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;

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
	public void changedDatabaseFileRequestsABackup() {
		Robolectric.buildBackupAgent(BackupAgent.class).create();
		GlobalContext gct = GlobalContext.get();
		BackupManager backupManager = new BackupManager(RuntimeEnvironment.getApplication());

		gct.requestGoogleBackupIfNeeded(GlobalContext.FILE_NAME_LOCAL_DB);
		assertEquals(0, shadowOf(backupManager).getDataChangedCount());

		assertTrue(gct.getDbFilesList().contains(GlobalContext.FILE_NAME_COMMON_DB));
		gct.requestGoogleBackupIfNeeded(GlobalContext.FILE_NAME_COMMON_DB);
		assertEquals(1, shadowOf(backupManager).getDataChangedCount());
	}
}
