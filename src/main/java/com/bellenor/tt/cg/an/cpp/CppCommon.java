/*
 * CppContextWrp pairs an ICppContext with a request's log tag and task id. Code running against
 * the engine can reach the context through it and stamp results with matching debug info.
 * ICppContext adds the engine, the factory, tt-ident handling, unnamed places and a license check
 * to the common context.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppFuncClassesFactory;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

public class CppCommon {
    public static class CppContextWrp {
        public final ICppContext context;
        public final String paramLogTag;
        public final String taskId;

        /**
         * Takes the log tag from the request parameter and the id from the task, as createResult
         * does with the param itself.
         */
        public CppContextWrp(ICppContext context, ITaskParam param, ITask task) {
            this(context, param.getLogTag(), task.getId());
        }
        public CppContextWrp(ICppContext context, String paramLogTag, String taskId) {
            this.context = context;
            this.paramLogTag = paramLogTag;
            this.taskId = taskId;
        }

        /**
         * Every debug info made here carries the same log tag and task id, so the results of one
         * request can be matched to it.
         */
        public TaskErrorDebugInfo createDebugInfoOk() {
            return TaskErrorDebugInfo.createOk(paramLogTag, taskId);
        }
        /**
         * No-argument form passes a null exception and empty text.
         */
        public TaskErrorDebugInfo createDebugInfoErr() {
            return createDebugInfoErr(null, "");
        }
        public TaskErrorDebugInfo createDebugInfoErr(Exception e, String text) {
            return TaskErrorDebugInfo.createErr(paramLogTag, taskId, e, text);
        }
    }

    public interface ICppContext extends CmnClasses.IContext {
        CppEngine getEngine();
        ICppFuncClassesFactory getFactory();

        ImmutableList<String> generateIdentsToLoad(Iterable<? extends List<String>> needsTtIdentsLists, Set<String> alreadyLoadedTtIdents);
        void sortAndRemoveTtIdentsForVa(List<CommonClasses.Couple<String, Boolean>> preferredTts, boolean privilTtsOnly);

        CmnPlaces.ICustomPlace createUnnamedPlace(LocPoint point);

        boolean isLicenseValid(String licenseVerString);
    }
}
