/*
 * Keeps the timetable data files (".cg") that sit in app-specific external storage or in the app's
 * private storage, and loads them into memory as timetables keyed by ident. refreshAllTts rescans
 * both directories. It drops timetables whose file vanished or whose hash changed, adds new files,
 * and clears task-cache entries that depend on local files whenever anything changed. loadGroup
 * builds groups of timetables on demand, with their algorithms, and frees components that no
 * remaining group needs. The public and package methods are synchronized on the engine, so the
 * instance monitor guards allTts and groups. Temp-file helpers move a downloaded file into the
 * data directory behind a CRC check, and stop-trips cache paths are handed out while the cache
 * directories are pruned.
 */
package com.bellenor.tt.cg.an.cpp;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.CmnError;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IParam;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppContextWrp;
import com.bellenor.tt.cg.an.cpp.CppCommon.ICppContext;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlg;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlgBlock;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlgId;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupBlock;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppTtsBlock;
import com.bellenor.tt.cg.an.cpp.CppGroups.CppGroup;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTt;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CppEngine {

    private static final String DATA_FILE_EXT = ".cg";
    private static final String DATA_FILE_TEMP_EXT = ".cgt";
    private static final String DATA_DIR = "cg";
    private static final String DATA_DIR_TEMP = "cgtmp";
    private static final String MSTOPTRIPS_CACHE_FILE_EXT = ".stc";
    private static final String MSTOPTRIPS_CACHE_DIR = "stc";
    /**
     * Limit on stop-trips cache files in the external directory. The count kept there then becomes
     * the limit passed for the internal directory.
     */
    private static final int MSTOPTRIPS_CACHE_MAX_FILES = 10;
    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes. With less free space than this in a cache directory,
     * that directory yields an empty path.
     */
    private static final long MSTOPTRIPS_CACHE_MIN_FREE_SPACE = 15 * 1024 * 1024;
    private final static String TAG = CppEngine.class.getSimpleName();

    /**
     * One timetable per ident. When two files share an ident, addTimetablesFromDir keeps the one
     * with the later version.
     */
    private final HashMap<String, CppTt> allTts = new HashMap<>();
    /**
     * Keyed by the normalized group id. Only loadGroup inserts, and it first disposes every group
     * of the same group class, so at most one group per class is held.
     */
    private final HashMap<GroupIdNormal, CppGroupWithAlgs> groups = new HashMap<>();

    private final ICppContext context;

    /**
     * Scans both data directories at once, so allTts is filled before any other call.
     */
    public CppEngine(ICppContext context) {
        this.context = context;
        this.refreshAllTts(new CppContextWrp(context, "", "CppEngine:create"));
    }

    /**
     * Prunes the cache directory on external storage, when it is writable, and then always the
     * private one. It returns the external path if that one is non-empty, otherwise the internal
     * path, which may also be empty.
     */
    synchronized String getMStopTripsCacheFilePathOrEmptyString(final CppTt tt) {
        CommonClasses.Couple<Integer, String> res = new CommonClasses.Couple<>(MSTOPTRIPS_CACHE_MAX_FILES, "");
        String extPath = "";

        final String hash = tt.getHash().toString();

        File mStopTripsDataDirExt = getExtDirIfCan(MSTOPTRIPS_CACHE_DIR, true);
        if (mStopTripsDataDirExt != null) {
            // The first call starts from MSTOPTRIPS_CACHE_MAX_FILES. Its returned count, min(files
            // present before pruning, 10), replaces res.getFirst(). For example, 4 external files
            // let the internal directory keep at most 4.
            res = this.getMStopTripsFilePathOrEmptyString(mStopTripsDataDirExt, tt.getIdent(), hash, res.getFirst());
            extPath = res.getSecond();
        }

        // Runs even when an external path was found, so the private directory is pruned on every
        // call.
        res = getMStopTripsFilePathOrEmptyString(context.getAndroidContext().getDir(MSTOPTRIPS_CACHE_DIR, Context.MODE_PRIVATE), tt.getIdent(), hash, res.getFirst());

        return !TextUtils.isEmpty(extPath) ? extPath : res.getSecond();
    }

    /**
     * Gives a sorted immutable snapshot without rescanning the directories, so it reflects the
     * last refresh.
     */
    public synchronized ImmutableList<String> getAvailSortedTtIdents() {
        List<String> tmp = new ArrayList<String>(this.allTts.keySet());
        Collections.sort(tmp);
        return ImmutableList.copyOf(tmp);
    }

    /**
     * releaseMemory is synchronized on this engine, so the new thread blocks until this
     * synchronized method returns and any other holder of the lock releases it.
     */
    public synchronized void releaseMemoryAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                releaseMemory();
            }
        }).start();
    }

    /**
     * Uses the "cgtmp" directory on external storage only when that storage is mounted writable,
     * and otherwise the private directory. The name is uuid followed by ".cgt".
     */
    public synchronized String getCgTempFilePath(String uuid) {
        File dataDirExt = getExtDirIfCan(DATA_DIR_TEMP, true);
        if (dataDirExt != null) {
            return new File(dataDirExt, uuid + DATA_FILE_TEMP_EXT).getPath();
        } else {
            return new File(context.getAndroidContext().getDir(DATA_DIR_TEMP, Context.MODE_PRIVATE), uuid + DATA_FILE_TEMP_EXT).getPath();
        }
    }

    /**
     * Moves a downloaded temp file to "<ident>.cg" in the data directory, checks its CRC, rescans,
     * and can build stop-trips data. cgDeleted tells the caller whether an existing file for that
     * ident was deleted first. Any failure surfaces as a TaskException.
     */
    public synchronized void moveCgTempFileToCgDir(String source, String sourceDetail, String tmpFilePath, String ident, boolean genMStopTripsFile, CommonClasses.BoolMutableWrp cgDeleted) throws TaskException {
        LogUtils.d(TAG, "moveCgTempFileToCgDir 1");
        CppContextWrp contextWrp = new CppContextWrp(context, source, sourceDetail);

        // Cleared before any step that can throw, so an early failure reports that nothing was
        // deleted.
        cgDeleted.value = false;
        LogUtils.d(TAG, "moveCgTempFileToCgDir 2");
        File dataDir;
        // Writable external storage is required here. A read-only mount sends the file to the
        // private directory instead.
        File dataDirExt = getExtDirIfCan(DATA_DIR, true);
        LogUtils.d(TAG, "moveCgTempFileToCgDir 3");
        if (dataDirExt != null) {
            LogUtils.d(TAG, "moveCgTempFileToCgDir 4");
            dataDir = new File(dataDirExt, ident + DATA_FILE_EXT);
        } else {
            LogUtils.d(TAG, "moveCgTempFileToCgDir 5");
            dataDir = new File(context.getAndroidContext().getDir(DATA_DIR, Context.MODE_PRIVATE), ident + DATA_FILE_EXT);
        }



        try {
            LogUtils.d(TAG, "moveCgTempFileToCgDir 6: tmp: " + tmpFilePath + ", dest: " + dataDir.getPath());
            File fileTmp = new File(tmpFilePath);

            if (!fileTmp.exists()) {
                LogUtils.d(TAG, "moveCgTempFileToCgDir 7");
                throw new TaskException(CmnError.createMoveCgTempErrMove(contextWrp.createDebugInfoErr(null, "moveCgTempFileToCgDir failed: seems that tmp file does not exist"), ident));
            }

            LogUtils.d(TAG, "moveCgTempFileToCgDir 8");

            LogUtils.d(TAG, "moveCgTempFileToCgDir 10");

            // The old file is removed before the rename. The flag stays true even if the rename or
            // the CRC check below fails.
            if (dataDir.exists()) {
                LogUtils.d(TAG, "moveCgTempFileToCgDir 11");
                cgDeleted.value = true;
                dataDir.delete();
                LogUtils.d(TAG, "moveCgTempFileToCgDir 12");
            }

            LogUtils.d(TAG, "moveCgTempFileToCgDir 13");

            // File.renameTo reports failure by returning false, not by throwing, so the result
            // must be checked.
            if (!fileTmp.renameTo(dataDir)) {
                LogUtils.d(TAG, "moveCgTempFileToCgDir 14");
                throw new TaskException(CmnError.createMoveCgTempErrMove(contextWrp.createDebugInfoErr(null, "moveCgTempFileToCgDir failed: rename failed"), ident));
            }

            LogUtils.d(TAG, "moveCgTempFileToCgDir 15");

            // On a CRC failure the file is deleted and a rescan runs, so allTts no longer holds a
            // timetable for the deleted path before the error is thrown.
            if (!CppTt.checkTimetableCRC(dataDir.getPath())) {
                LogUtils.e(TAG, "moveCgTempFileToCgDir failed: cg file CRC check failed - deleting");
                boolean res = dataDir.delete();
                LogUtils.d(TAG, "moveCgTempFileToCgDir: delete result: " + res);
                this.refreshAllTts(contextWrp);
                throw new TaskException(CmnError.createMoveCgTempErrCrc(contextWrp.createDebugInfoErr(null, "moveCgTempFileToCgDir failed: cg file CRC check failed - deletion result: " + res), ident));
            }

            LogUtils.d(TAG, "moveCgTempFileToCgDir 16");
            // The rescan loads the new file. That lets the lookup below find it, as long as the
            // ident stored in the file equals the ident argument.
            this.refreshAllTts(contextWrp);

            LogUtils.d(TAG, "moveCgTempFileToCgDir 17");

            // Computing the comp data creates the stop-trips data. The base comp is then released
            // to free memory. Errors here, including a missing ident, are only logged and do not
            // fail the move.
            if (genMStopTripsFile) {
                try {
                    CppTt cppTt = allTts.get(ident);
                    cppTt.getTtComp(contextWrp);
                    cppTt.releaseBaseComp();
                } catch (Exception exc) {
                    LogUtils.e(TAG, "Exception while generating mStopTrips", exc);
                }
            }

        } catch (Exception e) {
            // TaskExceptions pass through unchanged, and any other exception becomes a generic
            // unknown error.
            LogUtils.e(TAG, "moveCgTempFileToCgDir", e);
            if (e instanceof TaskException) throw (TaskException) e;
            else throw new TaskException(TaskErrors.BaseError.createUnknown(contextWrp.createDebugInfoErr(null, "moveCgTempFileToCgDir thrown exception")));
        }
    }

    public synchronized boolean deleteCg(String source, String sourceDetail, String ident) {
        return deleteCgs(source, sourceDetail, ImmutableList.of(ident));
    }

    /**
     * For each ident, the external file is used when it exists, otherwise the private path. The
     * result is true only if every delete succeeded, so an ident with no file makes it false. One
     * rescan runs after all deletions.
     */
    public synchronized boolean deleteCgs(String source, String sourceDetail, Collection<? extends String> idents) {
        boolean result = true;
        File dataDirExt = getExtDirIfCan(DATA_DIR, true);

        for (String ident : idents) {
            File dataDir = null;

            if (dataDirExt != null) {
                File tmp = new File(dataDirExt, ident + DATA_FILE_EXT);
                if (tmp.exists()) dataDir = tmp;
            }

            if (dataDir == null) dataDir = new File(context.getAndroidContext().getDir(DATA_DIR, Context.MODE_PRIVATE), ident + DATA_FILE_EXT);

            result &= dataDir.delete();
        }

        CppContextWrp contextWrp = new CppContextWrp(context, source, sourceDetail);
        refreshAllTts(contextWrp);

        return result;
    }

    /**
     * Returns null for an unknown ident. It does not rescan first.
     */
    public synchronized String getCgFileNameIfCan(String ident) {
        CppTt tt = allTts.get(ident);

        if (tt != null) {
            return tt.getFileName();
        } else {
            return null;
        }
    }

    /**
     * Rescans first, so the block sees a sorted list of the timetables currently on disk. The
     * block runs while the engine lock is held.
     */
    public synchronized <TRet> TRet processBlockAfterRefreshingTts(CppContextWrp contextWrp, ITask currentTask, ICppTtsBlock<TRet> block) throws TaskException {
        this.refreshAllTts(contextWrp);

        return block.process(contextWrp, this.createTtsSortedList(), currentTask);
    }

    /**
     * Loads or reuses the group for groupId and runs the block on it under the engine lock.
     */
    public synchronized <TRet> TRet processBlock(CppContextWrp contextWrp, IGroupId groupId, ITask currentTask, ICppGroupBlock<TRet> block) throws TaskException {
        CppGroupWithAlgs result = this.loadGroup(contextWrp, groupId);

        return block.process(contextWrp, result.getGroup(), currentTask);
    }

    public synchronized <TRet> TRet processBlock(CppContextWrp contextWrp, ICppGroupAlgId algIdentProps, ITask currentTask, ICppGroupAlgBlock<TRet> block) throws TaskException {
        // The group comes first, then the algorithm cached in it, which is recreated if the id
        // properties changed.
        CppGroupWithAlgs result = this.loadGroup(contextWrp, algIdentProps.getGroupId());
        ICppGroupAlg groupAlg = result.getGroupAlg(contextWrp, algIdentProps);

        return block.process(contextWrp, groupAlg, currentTask);
    }

    /**
     * Returns the cached group for the normalized id, or builds one after disposing groups of the
     * same class and releasing comp data in groups of other classes. Finally it frees components
     * that no group needs.
     */
    private CppGroupWithAlgs loadGroup(CppContextWrp contextWrp, IGroupId thisGroupId) throws TaskException {
        // ak je uz nacitana grupa, tak rovno vratim
        GroupIdNormal groupIdNormal = thisGroupId.getGroupIdNormal(this.getAvailTtIdents(contextWrp));
        // An id that normalizes to no timetables fails with a no-timetables error, before the
        // cache lookup.
        if (groupIdNormal.getTtIdents().size() == 0) {
            throw new TaskException(CmnFuncBase.CmnError.createNoTimetables(contextWrp.createDebugInfoErr(null, TAG + ".loadGroup: groupIdNormal is empty")));
        }

        // A cache hit returns at once and leaves every other group and timetable untouched.
        if (this.groups.containsKey(groupIdNormal)) return this.groups.get(groupIdNormal);

        // testujem, ci mam dostupne vsetky cg zo zoznamu zadanych identov v parametri grupy
        for (String ttIdent : groupIdNormal.getTtIdents()) {
            if (!this.allTts.containsKey(ttIdent)) {
                throw new TaskException(CmnError.createTimetableNotFound(contextWrp.createDebugInfoErr(null, TAG + ".loadGroup: allTts doesnt contain ident: " + ttIdent), ttIdent));
            }
        }

        // Keys are copied to an array because disposeGroup removes entries while the loop runs.
        GroupIdNormal[] groupIdNormalsOld = this.groups.keySet().toArray(new GroupIdNormal[this.groups.size()]);
        for (GroupIdNormal key : groupIdNormalsOld) {
            CppGroupWithAlgs algs = this.groups.get(key);

            // ak je rovnakej triedy, tak iba disposne grupu a vytvori novu
            if (algs.getGroupClass() == thisGroupId.getGroupClass()) {
                this.disposeGroup(key);
            } else { // ok, inak iba releasnem compground a ostatne algs (comp grounds) a pokracujem dalej
                algs.releaseComp();
            }
        }

        // vytvori novu grupu
        ImmutableList.Builder<CppTt> cppTts = ImmutableList.<CppTt>builder();

        for (String ttIdent : groupIdNormal.getTtIdents()) {
            cppTts.add(allTts.get(ttIdent));
        }

        CppGroupWithAlgs result = new CppGroupWithAlgs(thisGroupId.getGroupClass(), cppTts.build());
        this.groups.put(groupIdNormal, result);

        // na konci uvolni comp-baseComp komponenty ktore sa nepouzivaju v ziadnej z existujucich grup
        HashSet<String> groupsBaseCompsIdents = new HashSet<>();
        // Example: groups {A,B} of class 1 and new {B,C} of class 2, with timetables A-D. D is in
        // no group, so it loses its base comp. A is only in the old group, so it loses its comp. B
        // and C keep both.
        for (CppGroupWithAlgs group : groups.values()) {
            groupsBaseCompsIdents.addAll(group.getGroup().getGroupIdNormal().getTtIdents());
        }

        HashSet<String> groupsCompsIdents = new HashSet<>(result.getGroup().getGroupIdNormal().getTtIdents());

        for (Map.Entry<String, CppTt> ttEntry : allTts.entrySet()) {
            if (!groupsBaseCompsIdents.contains(ttEntry.getKey())) {
                ttEntry.getValue().releaseBaseComp();
            } else if (!groupsCompsIdents.contains(ttEntry.getKey())) {
                ttEntry.getValue().releaseComp();
            }
        }

        return result;
    }

    /**
     * Sorted by ident so callers get a stable order.
     */
    private ImmutableList<CppTt> createTtsSortedList() {
        List<CppTt> tmp = new ArrayList<>();
        for (CppTt val : this.allTts.values()) tmp.add(val);
        Collections.sort(tmp, new Comparator<CppTt>() {
            @Override
            public int compare(CppTt e1, CppTt e2) {
                return e1.getIdent().compareTo(e2.getIdent());
            }
        });
        return ImmutableList.copyOf(tmp);
    }

    private ImmutableList<String> getAvailTtIdents(CppContextWrp contextWrp) {
        // Rescans only when nothing is loaded. Otherwise the current map is used as it is.
        if (this.allTts.size() == 0) this.refreshAllTts(contextWrp);

        String[] res = this.allTts.keySet().toArray(new String[this.allTts.size()]);
        Arrays.sort(res);
        return ImmutableList.copyOf(ImmutableList.copyOf(res));
    }

    /**
     * First drops timetables whose file is gone or no longer matches the stored hash. Then it
     * loads files not yet known from the external directory and then the private one. If anything
     * changed, it purges cached task results that depend on local files.
     */
    private void refreshAllTts(CppContextWrp contextWrp) {
        boolean changed = false;
        ArrayList<String> tmp = new ArrayList<>();

        // odstrani timetables, ktorych subor neexistuje alebo sa zmenil hash
        for (CppTt tt : this.allTts.values()) {
            File file = new File(tt.getFileName());
            if (!file.exists()) {
                tmp.add(tt.getIdent());
            } else {
                try {
                    byte[] checkHash = tt.getHash().getBytes();
                    // A hash mismatch or any exception while checking counts as a changed file,
                    // and the timetable is dropped.
                    if (!CppTt.checkSameHash(tt.getFileName(), checkHash)) tmp.add(tt.getIdent());
                } catch (Exception e) {
                    tmp.add(tt.getIdent());
                }
            }
        }

        for (String ttIdent : tmp) {
            this.disposeTt(ttIdent);
            changed = true;
        }

        // Maps file path to ident for the timetables still loaded. Files at those paths are
        // skipped below, while files of dropped timetables are read again.
        HashMap<String, String> oldTtsFileNames = new HashMap<>();
        for (Map.Entry<String, CppTt> entry : allTts.entrySet()) {
            oldTtsFileNames.put(entry.getValue().getFileName(), entry.getKey());
        }

        // A read-only external mount is enough for scanning.
        File cgDataDirExt = getExtDirIfCan(DATA_DIR, false);
        if (cgDataDirExt != null) changed |= this.addTimetablesFromDir(contextWrp, cgDataDirExt, oldTtsFileNames);

        // Scanned after the external directory. On equal versions the external timetable stays,
        // and only a strictly later version here replaces it.
        File cgDataDir = context.getAndroidContext().getDir(DATA_DIR, Context.MODE_PRIVATE);
        changed |= this.addTimetablesFromDir(contextWrp, cgDataDir, oldTtsFileNames);

        if (changed) {
            // Entries are removed under the cache's own lock, and only for parameters that are
            // IParam and report a dependency on local cg files.
            synchronized (context.getTaskCache().getLock()) {
                for (Map.Entry<ITaskParam, ITaskResult> cacheEntry : context.getTaskCache().generateAll()) {
                    if (cacheEntry.getKey() instanceof IParam && ((IParam) cacheEntry.getKey()).dependsOnLocalCgFiles()) {
                        context.getTaskCache().remove(cacheEntry.getKey());
                    }
                }
            }
        }
    }

    /**
     * Returns the app-specific external directory for path when storage is mounted, or mounted
     * read-only when isWritable is false. Otherwise it returns null, including when the platform
     * returns no directory.
     */
    private File getExtDirIfCan(String path, boolean isWritable) {
        String state = Environment.getExternalStorageState();
        LogUtils.d(TAG, "getExtDirIfCan, state: " + (state != null ? state : "null"));
        if (Environment.MEDIA_MOUNTED.equals(state) || (!isWritable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
            File dataDirExt = context.getAndroidContext().getExternalFilesDir(path);
            if (dataDirExt == null) {
                LogUtils.e(TAG, "getExtDirIfCan, dataDirExt is null, it shouldn't be here!");
                return null;
            }

            LogUtils.d(TAG, "getExtDirIfCan returns: " + dataDirExt.getAbsolutePath());
            return dataDirExt;
        } else {
            return null;
        }
    }

    /**
     * Loads each ".cg" file whose path is not already known. Example: ident X is loaded at version
     * 3. A file with X at version 4 replaces it, while a file with X at version 3 or 2 is
     * disposed.
     */
    private boolean addTimetablesFromDir(CppContextWrp contextWrp, File taskCgDataDir, HashMap<String, String> oldTtsFileNames) {
        boolean changed = false;
        File[] files = taskCgDataDir.listFiles(FILE_NAME_FILTER_CG);

        if (files != null) {
            for (File file : files) {
                if (!oldTtsFileNames.containsKey(file.getPath())) {
                    try {
                        CppTt newTt = CppTt.create(contextWrp, file.getPath());

                        if (allTts.containsKey(newTt.getIdent()) && newTt.getVersion().isAfter(allTts.get(newTt.getIdent()).getVersion())) {
                            this.disposeTt(newTt.getIdent());
                        }

                        if (!allTts.containsKey(newTt.getIdent())) {
                            allTts.put(newTt.getIdent(), newTt);
                        } else {
                            newTt.dispose();
                        }
                    } catch (TaskException e) {
                        LogUtils.e(TAG, "addTimetablesFromDir: TaskException trown", e);
                        // A file that cannot be parsed is skipped with a toast, and the remaining
                        // files are still processed.
                        TaskErrors.TaskError.showToast(context, e.getTaskError());
                    }
                    // Set for every file not known before, including files that failed to load or
                    // lost to an existing version.
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Disposes every group that contains the timetable before disposing the timetable, so no group
     * keeps a disposed timetable.
     */
    private void disposeTt(String ttIdent) {
        if (this.allTts.containsKey(ttIdent)) {
            CppTt tt = this.allTts.get(ttIdent);
            GroupIdNormal[] groupIds = this.groups.keySet().toArray(new GroupIdNormal[this.groups.size()]);
            for (GroupIdNormal groupId : groupIds) {
                CppGroupWithAlgs group = this.groups.get(groupId);
                if (group.getGroup().containsTtByIdent(ttIdent)) this.disposeGroup(groupId);
            }
            tt.dispose();
            this.allTts.remove(ttIdent);
        }
    }

    /**
     * Does nothing for an unknown id.
     */
    private void disposeGroup(GroupIdNormal thisGroupId) {
        if (this.groups.containsKey(thisGroupId)) {
            this.groups.get(thisGroupId).dispose();
            this.groups.remove(thisGroupId);
        }
    }

    /**
     * A group plus its algorithms keyed by algorithm class, with at most one per class. group
     * becomes null after dispose, which makes the release methods no-ops.
     */
    private static class CppGroupWithAlgs implements CommonClasses.IDisposable {

        private final int groupClass;
        private CppGroup group;
        private final SparseArray<ICppGroupAlg> algs = new SparseArray<>();

        public CppGroupWithAlgs(int groupClass, ImmutableList<CppTt> cppTts) {
            this.groupClass = groupClass;
            this.group = CppGroup.create(cppTts);
        }

        public int getGroupClass() {
            return groupClass;
        }

        public CppGroup getGroup() {
            return this.group;
        }

        public ICppGroupAlg getGroupAlg(CppContextWrp contextWrp, ICppGroupAlgId identProps) throws TaskException {
            int algClass = identProps.getAlgClass();

            // ak je ale zmenena parametrovacia trieda alg, tak dispose, lebo by sa uz nikdy nepouzil
            if (algs.get(algClass) != null && !algs.get(algClass).getGroupAlgId().equals(identProps)) {
                algs.get(algClass).dispose();
                algs.remove(algClass);
            }

            // ak neexistuje, vytvori novy v tvare, v akom je nadany v identProps
            if (algs.get(algClass) == null) {
                ICppGroupAlg alg = identProps.createAlg(contextWrp, this.group);
                algs.put(algClass, alg);
            }

            return algs.get(algClass);
        }

        /**
         * Disposes only the algorithms whose id needs comp data, then releases the group's comp.
         * The others survive.
         */
        public void releaseComp() {
            if (this.group != null) {
                for (int i = 0; i < algs.size(); i++) {
                    ICppGroupAlg alg = algs.valueAt(i);
                    if (alg.getGroupAlgId().needsComp()) {
                        alg.dispose();
                        algs.remove(algs.keyAt(i));
                        // After removal SparseArray compacts on the next size() call, shifting
                        // later entries down, so the same index is checked again.
                        i--;
                    }
                }
                this.group.releaseComp();
            }
        }

        /**
         * Disposes all algorithms and then the group. Nulling the group makes a second call
         * harmless.
         */
        public void dispose() {
            if (this.group != null) {
                for (int i = 0; i < algs.size(); i++) {
                    algs.valueAt(i).dispose();
                }
                algs.clear();
                this.group.dispose();
                this.group = null;
            }
        }
    }

    private static final FilenameFilter FILE_NAME_FILTER_CG = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.endsWith(DATA_FILE_EXT);
        }
    };

    private static final FilenameFilter MSTOPTRIPS_CACHE_FILE_NAME_FILTER = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.endsWith(MSTOPTRIPS_CACHE_FILE_EXT);
        }
    };

    /**
     * Keeps the cache file named "<ident>_<hash>.stc" current, deletes other files of that ident,
     * trims the directory to maxFiles newest files, and checks free space. It returns min(files
     * present before trimming, maxFiles) together with the path, or an empty string when space is
     * low.
     */
    private CommonClasses.Couple<Integer, String> getMStopTripsFilePathOrEmptyString(File mStopTripsDataDir, final String ident, final String hash, int maxFiles) {
        // Creates the directory if needed, so listFiles below can read it.
        mStopTripsDataDir.mkdirs();

        final String fileName = ident + "_" + hash + MSTOPTRIPS_CACHE_FILE_EXT;

        // zmaze nepotrebne (neaktualne) subory pre dany ident
        File[] filesToDelete = mStopTripsDataDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matches this ident's files for other hashes, which are stale timetable versions.
                return name.startsWith(ident + "_") && name.endsWith(MSTOPTRIPS_CACHE_FILE_EXT) && !fileName.equals(name);
            }
        });
        for (File f : filesToDelete) {
            f.delete();
        }

        // updatne cas modifikacie existujuceho (nastavi na max, takze sa potom pouzijem na najviacej aktualny datum modifikacie)
        File mStopTripsFile = new File(mStopTripsDataDir, fileName);
        // Touching the current file gives it the newest time, so the trimming below keeps it.
        if (mStopTripsFile.exists()) mStopTripsFile.setLastModified(System.currentTimeMillis());

        // nacita zoznam vsetkych existujucich suborov, zoradi ich podla datumu modifikacie a zmaze tie nad limit maxFiles
        File[] fileList = mStopTripsDataDir.listFiles(MSTOPTRIPS_CACHE_FILE_NAME_FILTER);
        // Newest first, so the oldest files end up at the end of the array.
        Arrays.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.lastModified() != o2.lastModified()) return o1.lastModified() > o2.lastModified() ? -1 : 1;
                else return  0;
            }
        });

        // Deletes from the oldest end down to index maxFiles. With 14 files and maxFiles 10,
        // indices 13, 12, 11 and 10 are deleted. The array still holds them, so fileList.length below
        // counts files before pruning.
        for (int i = fileList.length - 1; i >= maxFiles; i--) {
            fileList[i].delete();
        }

        // Stays 0 if StatFs fails, which makes the returned path empty.
        long freeSpace = 0;
        try {
            StatFs stat = new StatFs(mStopTripsDataDir.getPath());
            // Block size times available blocks gives the usable bytes. The casts keep the product
            // in long.
            freeSpace = (long) stat.getBlockSize() *  (long) stat.getAvailableBlocks();
        } catch (Exception exc) {
            LogUtils.e(TAG, "Exception while checking free space for path: " + mStopTripsDataDir.getPath());
        }

        // Example: 14 files and maxFiles 10 give a count of 10, and the path is returned only when
        // free space is at least 15,728,640 bytes.
        return new CommonClasses.Couple<>(Math.min(fileList.length, maxFiles), freeSpace < MSTOPTRIPS_CACHE_MIN_FREE_SPACE ? "" : mStopTripsFile.getPath());
    }

    /**
     * Disposes every group and releases each timetable's base comp. Timetables stay in allTts, so
     * later calls work without a rescan.
     */
    private synchronized void releaseMemory() {
        GroupIdNormal[] groupIds = this.groups.keySet().toArray(new GroupIdNormal[this.groups.size()]);
        for (GroupIdNormal groupId : groupIds) {
            this.disposeGroup(groupId);
        }

        for (CppTt tt : this.allTts.values()) {
            tt.releaseBaseComp();
        }
    }
}
