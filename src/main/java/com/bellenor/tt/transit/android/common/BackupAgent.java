/*
 * Registers two platform backup helpers when the agent is created. One covers the database files
 * that GlobalContext lists, under "dbfiles". The other covers the default shared preferences file,
 * named as the package name plus "_preferences", under "sharedprefs".
 */
package com.bellenor.tt.transit.android.common;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import java.util.List;

public class BackupAgent extends BackupAgentHelper {

    static final String SHARED_PREFS_BACKUP_KEY = "sharedprefs";
    static final String DB_FILES_BACKUP_KEY = "dbfiles";

    @Override
    public void onCreate() {
        super.onCreate();

        // The file list is read once at creation, so it contains the names known at that moment
        // only.
        List<String> dbFiles = GlobalContext.get().getDbFilesList();
        FileBackupHelper dbs = new FileBackupHelper(this, dbFiles.toArray(new String[dbFiles.size()]));
        addHelper(DB_FILES_BACKUP_KEY, dbs);

        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences");
        addHelper(SHARED_PREFS_BACKUP_KEY, prefs);
    }
}
