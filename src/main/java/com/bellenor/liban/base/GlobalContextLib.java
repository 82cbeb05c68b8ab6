package com.bellenor.liban.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.core.os.ConfigurationCompat;

import com.bellenor.liban.task.TaskCommon.TaskCache;
import com.bellenor.liban.task.TaskCommon.TaskExecutor;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The one app-wide context of the process (set by init, reached by get), and the context in which
 * tasks run.
 */
public abstract class GlobalContextLib implements ITaskContext {
	private static GlobalContextLib instance;

	private final Context androidContext;
	private final List<String> dbFileNames = new ArrayList<>();
	private final TaskCache taskCache = new TaskCache();
	private final TaskExecutor taskExecutor = new TaskExecutor(this);

	protected GlobalContextLib(Context androidContext) {
		this.androidContext = androidContext;
	}

	public static void init(GlobalContextLib elem) {
		instance = elem;
	}

	public static GlobalContextLib get() {
		return instance;
	}

	@Override
	public Context getAndroidContext() {
		return androidContext;
	}

	/**
	 * The context given to the constructor, whatever getAndroidContext wraps it in.
	 */
	public Context getAndroidContextNotWrapped() {
		return androidContext;
	}

	/**
	 * The base context an activity is to be attached to.
	 */
	public abstract Context createAttachBaseContext(Context context);

	/**
	 * Called after a DB file changed, so the backup can include the change.
	 */
	public abstract void requestGoogleBackupIfNeeded(String dbFileName);

	/**
	 * False in a debuggable build.
	 */
	public boolean getAppIsInProductionMode() {
		return (androidContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
	}

	/**
	 * Registers a file of the app's files directory as a DB file (backed up, sent in reports).
	 */
	protected synchronized void addDbFileNameToList(String dbFileName) {
		if (!dbFileNames.contains(dbFileName)) dbFileNames.add(dbFileName);
	}

	public synchronized List<String> getDbFilesList() {
		return Collections.unmodifiableList(new ArrayList<>(dbFileNames));
	}

	/**
	 * The name of a file that holds the DB in a form readable on another device; a DB file whose
	 * content depends on nothing local is such a file itself.
	 */
	public String writePortableDbFileIfNeeded(String dbFileName) {
		return dbFileName;
	}

	@Override
	public String getAppCurrentLangAbbrev() {
		return getLocale().getLanguage();
	}

	@Override
	public String getPrimaryCountryAbbrev() {
		return getLocale().getCountry().toLowerCase(Locale.US);
	}

	private Locale getLocale() {
		return ConfigurationCompat.getLocales(getAndroidContext().getResources().getConfiguration()).get(0);
	}

	@Override
	public TaskCache getTaskCache() {
		return taskCache;
	}

	@Override
	public TaskExecutor getTaskExecutor() {
		return taskExecutor;
	}
}
