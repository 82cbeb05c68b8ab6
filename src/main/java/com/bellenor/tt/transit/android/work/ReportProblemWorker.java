/*
 * Packs diagnostic data into an in-memory ZIP archive, Base64-encodes it and uploads it through a
 * web-service task, with the email taken from the work input. The archive holds the database
 * files, the serialized task-cache history, the default shared-preferences XML, a text summary of
 * app, device and timetable state, and the billing and LogUtils logs. enqueueWork schedules one
 * run that waits for a connected network. onStartWorkExt builds the archive and submits the send
 * task, and onTaskCompletedExt ends the work with success or failure from the task's result. An
 * exception while building ends the work as failed before anything is sent.
 */
package com.bellenor.tt.transit.android.work;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.task.TaskWorker;
import com.bellenor.liban.utils.AppUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.transit.android.billing.BillingFragment;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.TtClasses;
import com.bellenor.tt.transit.android.ws.cg.CgwsSendReport;
import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ReportProblemWorker extends TaskWorker
{
    private static final String TAG = "ReportProblemWorker";

    /**
     * Task id used both when submitting the upload and when matching it in onTaskCompletedExt, so
     * both places must use this same constant.
     */
    private static final String TASK_SEND_REPORT = "TASK_SEND_REPORT";


    /**
     * The email is stored under the "refId" input key, which onStartWorkExt reads back; the
     * CONNECTED constraint keeps the upload from starting offline.
     */
    public static void enqueueWork(String email) {
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ReportProblemWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setInputData(new Data.Builder()
                        .putString("refId", email)
                        .build())
                .build();

        WorkManager.getInstance().enqueue(workRequest);
    }


    public ReportProblemWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * The whole archive is held in memory, and Base64 then adds about a third. For example, a
     * 3,000,000-byte ZIP becomes 4,000,000 characters plus the line breaks that Base64.DEFAULT
     * inserts.
     */
    @Override
    protected void onStartWorkExt() {
        try {
            // Null when the work was enqueued without a "refId" value, and then passed on to the
            // request as it is.
            String email = getInputData().getString("refId");

            GlobalContext globalContext = GlobalContext.get();
            List<String> dbFiles = globalContext.getDbFilesList();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // The BufferedOutputStream sits between the ZIP stream and bos, so bos only reflects
            // written data after a flush; this is why each section flushes before logging the
            // current size.
            ZipOutputStream os = new ZipOutputStream(new BufferedOutputStream(bos));
            try {
                // One 8 KB scratch buffer is reused for every file copy; copyFileToStreamIfCan
                // also sizes its input buffering from its length.
                byte[] data = new byte[8192];
                for (int i = 0; i < dbFiles.size(); i++) {
                    // The portable copy is read from the app's files directory, but the archive
                    // entry keeps the original database name given by dbFiles.get(i).
                    String dbPortableFile = globalContext.writePortableDbFileIfNeeded(dbFiles.get(i));
                    File dbFile = getApplicationContext().getFileStreamPath(dbPortableFile);
                    // A database file that does not exist is skipped with no entry, and the loop
                    // goes on to the next one.
                    copyFileToStreamIfCan(dbFile, dbFiles.get(i), data, os);
                    os.flush();
                    LogUtils.d(TAG, "data length 1: " + dbFile.getName() + ": " + bos.toByteArray().length);
                }

                {
                    // The entry must be opened before the serializer writes, because
                    // ApiDataOutputStreamWrp writes straight into the ZIP stream through the
                    // DataOutputStream.
                    os.putNextEntry(new ZipEntry("TaskCacheParams.obj"));
                    List<ApiBase.IApiParcelable> taskCacheParams = globalContext.getTaskCache().generateHistoryParams();
                    ApiDataIO.ApiDataOutputStreamWrp output = new ApiDataIO.ApiDataOutputStreamWrp(new DataOutputStream(os), 1);
                    output.writeWithNames(taskCacheParams, 0);
                    os.flush();
                    LogUtils.d(TAG, "data length 2: " + bos.toByteArray().length);
                }

                {
                    File filesDir = getApplicationContext().getFilesDir();
                    // The shared_prefs directory is a sibling of the files directory, giving a
                    // path like <app data dir>/shared_prefs/<package>_preferences.xml. The whole
                    // section is skipped when the files directory is missing or has no parent.
                    if (filesDir != null && filesDir.exists() && filesDir.getParentFile() != null) {
                        File parentFile = filesDir.getParentFile();
                        File sharedPrefsFile = new File(parentFile.getAbsolutePath() + File.separator + "shared_prefs" + File.separator +
                                getApplicationContext().getPackageName() + "_preferences.xml");
                        copyFileToStreamIfCan(sharedPrefsFile, sharedPrefsFile.getName(), data, os);
                        os.flush();
                        LogUtils.d(TAG, "data length 3: " + bos.toByteArray().length);
                    }
                }

                {
                    os.putNextEntry(new ZipEntry("CommonInfo.txt"));
                    // The PrintStream is deliberately left open, since closing it would also close
                    // the ZIP stream before the later entries are written.
                    PrintStream output = new PrintStream(os);
                    output.println("App version name: " + AppUtils.getAppVersionName());
                    output.println("App version code: " + AppUtils.getAppVersionCodeRaw());
                    output.println("Device model name: " + AppUtils.getModelName());
                    output.println("Device Android SDK_INT: " + Build.VERSION.SDK_INT);

                    output.println();
                    {
                        // The installed-timetable list is computed synchronously by calling
                        // createResult directly with a TaskSimple wrapper rather than by running a
                        // task. If the result is not valid, only the "Downloaded timetables:"
                        // header is written.
                        CmnGroupFunc.GetTtInfosParam param = globalContext.getFactory().createGetTtInfosParam(LocPoint.INVALID, false);
                        CmnGroupFunc.GetTtInfosResult result = (CmnGroupFunc.GetTtInfosResult) param.createResult(globalContext, new TaskCommon.TaskSimple(param, null));

                        output.println("Downloaded timetables:");
                        if (result.isValidResult()) {
                            for (CmnGroupFunc.TtInfo ttInfo : result.ttInfos) {
                                output.println(ttInfo.ident + ", version: " + ttInfo.versionDateTime.toString() + ", hash: " + ttInfo.hash.toString());
                            }
                        }
                    }

                    output.println();
                    CmnClasses.IGroupId groupId = globalContext.getCommonDb().getSelectedGroupId();
                    output.println("Selected group comp: " + groupId.getClass().getSimpleName() + ", idents: ");
                    // Idents are listed only when available-timetable info exists; otherwise the
                    // section ends after the "idents: " line.
                    TtClasses.AvailTtInfos availInfos = globalContext.getCommonDb().getAvailTtInfos();
                    if (availInfos != null) {
                        ImmutableList<String> idents = groupId.generateTtIdents(availInfos.getSortedTtIdents());
                        for (String ident : idents) {
                            output.println(ident);
                        }
                    }

                    os.flush();
                    LogUtils.d(TAG, "data length 4: " + bos.toByteArray().length);
                }
                {
                    os.putNextEntry(new ZipEntry("BillingFragmentLogs.txt"));
                    String logs = BillingFragment.loadSavedLogs(getApplicationContext());
                    PrintStream output = new PrintStream(os);
                    output.print(logs);
                    os.flush();
                    LogUtils.d(TAG, "data length 5: " + bos.toByteArray().length);
                }
                {
                    os.putNextEntry(new ZipEntry("LogUtilsLogs.txt"));
                    // LogUtils writes its stored log into the open "LogUtilsLogs.txt" entry.
                    LogUtils.copyLogsToStream(os);
                    os.flush();
                    LogUtils.d(TAG, "data length 6: " + bos.toByteArray().length);
                }
            } finally {
                // Closing finishes the last entry and writes the ZIP central directory, so bos
                // must be read only after this point or the archive would be incomplete; the
                // finally block also closes it when a section throws.
                os.close();
            }

            byte[] data = bos.toByteArray();

            String dataEnc = Base64.encodeToString(data, Base64.DEFAULT);

            CgwsSendReport.CgwsSrParam srParam = new CgwsSendReport.CgwsSrParam(dataEnc, email);
            LogUtils.d(TAG, "Sending report data (bytes length: " + data.length + ", base64 length: " + dataEnc.length() + ")...");
            // Sending is asynchronous: the work is not finished here but in onTaskCompletedExt
            // once the task reports back.
            executeTask(TASK_SEND_REPORT, srParam, null, false);
        }
        catch (Exception e) {
            LogUtils.e(TAG, "onStartWorkExt", e);
            // Failure is reported for any exception while building or submitting, and the report
            // is not sent.
            finishWork(ListenableWorker.Result.failure());
        }
    }

    /**
     * Only TASK_SEND_REPORT is expected, and any other id throws. A valid result finishes with
     * success; otherwise the error message is logged and the work finishes with failure, which
     * WorkManager does not retry.
     */
    @Override
    protected void onTaskCompletedExt(String taskId, TaskInterfaces.ITaskResult result, Bundle resultBundle) {
        if (taskId.equals(TASK_SEND_REPORT)) {
            if (result.isValidResult()) {
                LogUtils.d(TAG, "Report data sent successfully");
                finishWork(ListenableWorker.Result.success());
            }
            else {
                LogUtils.d(TAG, "Report data sending failes:\n" + result.getError().getMsg(GlobalContext.get()));
                finishWork(ListenableWorker.Result.failure());
            }
        }
        else throw new Exceptions.NotImplementedException();
    }


    /**
     * Adds an entry named targetPath and streams srcFile into it in chunks of data.length bytes; a
     * file that does not exist adds no entry at all. The entry is closed implicitly by the next
     * putNextEntry or by closing the ZIP stream. Read or write errors propagate to the caller's
     * catch.
     */
    private void copyFileToStreamIfCan(File srcFile, String targetPath, byte[] data, ZipOutputStream os) throws IOException {
        if (srcFile.exists()) {
            try (BufferedInputStream origin = new BufferedInputStream(new FileInputStream(srcFile), data.length)) {
                ZipEntry entry = new ZipEntry(targetPath);
                os.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, data.length)) != -1) {
                    os.write(data, 0, count);
                }
            }
        }
    }
}
