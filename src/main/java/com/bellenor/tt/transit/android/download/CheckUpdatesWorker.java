/*
 * Runs a background check for newer timetable data and queues the downloads it finds. Each run is
 * a chain of up to three asynchronous tasks: reading the locally stored timetable versions, asking
 * the server for its versions and license dates, and fetching the catalogue when the server
 * reports a changed catalogue or combinations version. Each step is started from
 * onTaskCompletedExt when the previous one completes, with data handed over in a Bundle. Each of
 * the three handlers ends either by starting the next task or by calling finishWork with success,
 * failure or retry. Found downloads go to the shared download manager unless the auto-update mode
 * or unfinished downloads prevent it.
 */
package com.bellenor.tt.transit.android.download;

import android.content.Context;
import android.os.Bundle;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.bellenor.liban.base.Exceptions.NotImplementedException;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.task.TaskWorker;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTtInfosResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TtInfo;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils;
import com.bellenor.tt.transit.android.common.GlobalContextBase;
import com.bellenor.tt.transit.android.db.UpdateDb;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgInfo;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgKey;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgState;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.CgwsCvTtInfo;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.ICgwsTiResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class CheckUpdatesWorker extends TaskWorker {
	
	private static final String TAG = CheckUpdatesWorker.class.getSimpleName();
	
	/**
	 * Task idents tell onTaskCompletedExt which completion arrived. They must stay distinct
	 * because dispatch there compares them with equals.
	 */
	private static final String TASK_GET_OFFLINE_TT_VERSIONS = "TASK_GET_OFFLINE_TT_VERSIONS"; // local Timetables versions
	private static final String TASK_CHECK_VERSIONS = "TASK_CHECK_VERSIONS"; // server Timetables versions
	private static final String TASK_GET_TT_CATALOGUE = "TASK_GET_TT_CATALOGUE"; // server Timetables catalogue
	
	/**
	 * Bundle keys for the two arrays built from the local timetable list. Both arrays are
	 * index-aligned with the idents sent in the version check.
	 */
	private static final String BUNDLE_LOCAL_TT_VERSIONS = "BUNDLE_LOCAL_TT_VERSIONS";
	private static final String BUNDLE_NAMES = "BUNDLE_NAMES";
	
        /**
         * Schedules the check every six hours, only while a network connection is available. The
         * unique name with REPLACE means calling this again swaps the existing schedule instead of
         * adding a second one. When a run returns retry, the next attempt waits five minutes, and
         * the exponential policy doubles the wait on each further retry.
         */
        public static void enqueuePeriodicWork() {
            final PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(CheckUpdatesWorker.class, 6, TimeUnit.HOURS)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build();
            WorkManager.getInstance(GlobalContextLib.get().getAndroidContext())
                    .enqueueUniquePeriodicWork(CheckUpdatesWorker.class.getName() + ":Periodic", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
        }
        
        /**
         * Queues one immediate run with no network constraint and no unique name, so repeated
         * calls queue separate runs.
         */
        public static void enqueueSingleTestWork() {
            final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(CheckUpdatesWorker.class).build();
            WorkManager.getInstance(GlobalContextLib.get().getAndroidContext()).enqueue(workRequest);
        }
        
	/**
	 * Both fields are filled in onStartWorkExt and read by the completion handler, so the chain
	 * relies on that method running first.
	 */
	private GlobalContextBase gct;
	private boolean canUpdateTtsWithoutLicense;
	
        public CheckUpdatesWorker(Context appContext, WorkerParameters workerParams) {
            super(appContext, workerParams);
        }
        
	@Override
	protected void onStartWorkExt() {
		LogUtils.d(TAG, "onStartWorkExt");
		
		this.gct = GlobalContextBase.get();
		canUpdateTtsWithoutLicense = gct.getCanUpdateTtsWithoutLicense();
		
		// Starts the chain. The null bundle means nothing is carried to the first completion.
		executeTask(TASK_GET_OFFLINE_TT_VERSIONS, gct.getFactory().createGetTtInfosParam(gct.getCurrLocPointOrDefault(), false), null, false);
	}
	
	@Override
	protected void onTaskCompletedExt(String ident, TaskInterfaces.ITaskResult rawResult, Bundle bundle) {
		LogUtils.d(TAG, "onTaskCompleted: "+ident+", result: "+rawResult.getError().getMsg(gct));
		
		if (ident.equals(TASK_GET_OFFLINE_TT_VERSIONS)) {
			final GetTtInfosResult result = (GetTtInfosResult)rawResult;
			if (result.isValidResult()) {
				// Idents, localVersions and names are filled at the same index i, so position i in
				// all three refers to the same timetable. The later steps depend on this
				// alignment.
				if (result.ttInfos.size() > 0) {
					ImmutableList.Builder<String> ttIdentsBuilder = ImmutableList.builder();
					final int[] localVersions = new int[result.ttInfos.size()];
					final String[] names = new String[result.ttInfos.size()];
					for (int i = 0; i < localVersions.length; i++) {
						final TtInfo ttInfo = result.ttInfos.get(i);
						ttIdentsBuilder.add(ttInfo.ident);
						localVersions[i] = CppDateTimeUtils.getCppDateTime(ttInfo.versionDateTime);
						names[i] = ttInfo.name;
					}
					// zistim novšie verzie offlinu na serveri
					CgwsCheckVersionsBase.ICgwsCvParam cvParam = gct.createCvParam(ttIdentsBuilder.build(), gct.getCgwsLastNotificationId());
					// The arrays ride in the bundle so the TASK_CHECK_VERSIONS handler can compare
					// each server version with the matching local one and name the download.
					Bundle b = new Bundle();
					b.putIntArray(BUNDLE_LOCAL_TT_VERSIONS, localVersions);
					b.putStringArray(BUNDLE_NAMES, names);
					executeTask(TASK_CHECK_VERSIONS, cvParam, b, false);
				}
				else {
					// nemáme stiahnuté žiadne TT verzie
					finishWork(ListenableWorker.Result.success());
				}
			}
			else {
				// A failed local read ends this run with failure rather than retry, so no backoff
				// retry follows.
				LogUtils.e(TAG, "onTaskCompleted: TASK_GET_TT_INFOS: invalid result, errMessage: "+result.getError().getMsg(gct));
				finishWork(ListenableWorker.Result.failure());
			}
		}
		else if (ident.equals(TASK_CHECK_VERSIONS)) {
			CgwsCheckVersionsBase.ICgwsCvResult result = (CgwsCheckVersionsBase.ICgwsCvResult)rawResult;
			if (result.isValidResult()) {
				gct.setCvResult(result);
				
				// uložím nové dátumy expirácie TT
				HashMap<String, DateMidnight> newLicensesTo = new HashMap<String, DateMidnight>();
				// Server infos and the request's idents are paired by index, so the server list
				// must follow request order. A licenseTo of zero or below maps to the minimum
				// date: for example, licenseTo 0 gives MIN_VALUE_DATE_MIDNIGHT_UTC instead of a
				// converted date.
				for (int i = 0; i < result.getTvInfos().size(); i++) {
					int licenseTo = result.getTvInfos().get(i).getLicenseTo();
					DateMidnight licenseToDateMidnight = licenseTo <= 0 ? CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC : CppDateTimeUtils.getDateFromCpp(licenseTo);
					newLicensesTo.put(result.getParam().getTtIdents().get(i), licenseToDateMidnight);
				} 
				gct.setLicensesTo(newLicensesTo, false, result.getNotifications());
				
				// Today's date in the same encoding as getLicenseTo, used for the expiry test
				// below.
				int currCppDate = CppDateTimeUtils.getCppDate(new DateTime());
				
				// stiahnem najnovšie verzie
				final ArrayList<DownloadCgInfo> downloads = new ArrayList<>();
				final HashMap<String, DateTime> pendingUpdateVersions = new HashMap<>();
				final int[] localVersions = bundle.getIntArray(BUNDLE_LOCAL_TT_VERSIONS);
				final String[] names = bundle.getStringArray(BUNDLE_NAMES);
				// The loop runs over localVersions, so both server-side lists must be at least as
				// long as the local list.
				for (int i = 0; i < localVersions.length; i++) {
					final CgwsCvTtInfo serverTtInfo = result.getTvInfos().get(i);
					final String ttIdent = result.getParam().getTtIdents().get(i);
					// do listu približovaných verzií dám len tie, ktoré nie sú expirované a sú novšie a neblokujú dlhší update graphu
					if ((serverTtInfo.getLicenseTo() >= currCppDate || canUpdateTtsWithoutLicense) &&
							(localVersions[i] < serverTtInfo.getVersion()) &&
							(localVersions[i] < serverTtInfo.getDwnIfOlderThan())) {
						// A timetable is queued only when its license still runs today or the
						// unlicensed-update flag is set, and its local version is below both the
						// server version and dwnIfOlderThan. For example, local 100, server 120
						// and dwnIfOlderThan 110 queue a download, but with dwnIfOlderThan 90 the
						// newer server version is skipped.
						downloads.add(new DownloadCgInfo(new DownloadCgKey(ttIdent), names[i], serverTtInfo.getFileSize()));
						pendingUpdateVersions.put(ttIdent, CppDateTimeUtils.getDateTimeFromCpp(serverTtInfo.getVersion()));
					}
				}
				// Stores the server versions chosen in this run, keyed by ident. An empty map is
				// passed when nothing qualifies.
				gct.getUpdateDb().setPendingUpdateIdents(ImmutableMap.copyOf(pendingUpdateVersions));
				
				// Ak tiež berme do úvahy TT Catalogue
				if (result.getTtToLoadVersion() != gct.getCommonDb().getTtsToLoad().getVersion() ||
						result.getCombinationsVersion() != gct.getCommonDb().getCombinationsVersion()) {
					// requets TT Catalogue
					Bundle b = new Bundle();
					// The chosen downloads wait in the bundle under "list" because they are handed
					// on only after the catalogue task completes.
					b.putParcelableArrayList("list", downloads);
					executeTask(TASK_GET_TT_CATALOGUE, gct.createTiParam(), b, false);
					// Returning here keeps the work from being finished twice; the
					// TASK_GET_TT_CATALOGUE handler finishes it later.
					return;
				}
				
				// Reached when both catalogue versions match the stored ones.
				finishWorkWith(downloads);
			}
			else {
				LogUtils.e(TAG, "onTaskCompleted: TASK_CHECK_VERSIONS: invalid result: errMessage: "+result.getError().getMsg(gct));			
				finishWork(ListenableWorker.Result.retry()); // Will call onStartWork() again, after how long calling depends on the BackoffPolicy
			}
		}
		else if (ident.equals(TASK_GET_TT_CATALOGUE)) {
			final ICgwsTiResult result = (ICgwsTiResult)rawResult;
			if (result.isValidResult()) {
				gct.getCommonDb().setTiResult(result);	
			}
			else {
				LogUtils.e(TAG, "onTaskCompleted: TASK_GET_TT_CATALOGUE: invalid result: errCode: "+result.getError().getMsg(gct));			
			}
			// A catalogue failure is only logged: the downloads found earlier are still handed on
			// and the run succeeds.
			finishWorkWith(bundle.getParcelableArrayList("list"));
		}
		else {
			// Any other ident means a task this worker never started.
			throw new NotImplementedException();
		}
	}
	
	/**
	 * Hands the found timetables to the download manager and always reports success. Nothing is
	 * queued when the list is empty, when any earlier download is still unfinished, or when the
	 * mode is off or notifications-only.
	 */
	private void finishWorkWith(ArrayList<DownloadCgInfo> downloads) {
		LogUtils.d(TAG, "finishWorkWith: list("+downloads.size()+")");
		DownloadCgState dcgs = gct.getDownloadCgManager().getDownloadCgState();
		int auMode = gct.getAutoUpdatesMode();
		// auto updates modes 0 and 1 don't download automatically
		if (downloads.size() > 0 && !dcgs.hasAnyUnfinishedDownloads() &&
				auMode != UpdateDb.AUTO_UPDATES_OFF && auMode != UpdateDb.AUTO_UPDATES_NOTIFICATIONS) {
			gct.getDownloadCgManager().addDownloads(downloads, true);
		}
		
		finishWork(ListenableWorker.Result.success());
	}
	
}
