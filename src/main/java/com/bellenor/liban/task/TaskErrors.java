/*
 * Models how a task ended. An ITaskError is saved through the ApiParcelable machinery and tells
 * whether the task went OK, what message to show and an analytics id. TaskError holds a
 * TaskErrorDebugInfo and adds it to the shown message; the details are kept only when
 * TaskErrorDebugInfo.setup has enabled them. BaseError maps an int id to string resources, and
 * ErrCodeMsgError carries a code and a ready message. TaskException lets a param's code stop with
 * an error, which TaskParam.createResult turns into a result.
 */
package com.bellenor.liban.task;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiBase.IApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.app.cmn.R;

public class TaskErrors {

	/**
	 * The error of a task result; an OK error means the task succeeded. Errors are saved with
	 * their class name, so each class has a CREATOR.
	 */
	public interface ITaskError extends IApiParcelable {
		boolean isOk();
		String getMsg(ITaskContext context);

		/**
		 * The message as shown to the user.
		 */
		CharSequence getDecoratedMsg(ITaskContext context);
		/**
		 * Groups errors for analytics: TaskError gives its simple class name, while BaseError and
		 * ErrCodeMsgError append their id or code.
		 */
		String getGoogleAnalyticsId();
	}

	/**
	 * Where and why an error was created. Unless enabled by setup, it keeps nothing of that.
	 */
	public static class TaskErrorDebugInfo extends ApiParcelable {
		public static final ApiCreator<TaskErrorDebugInfo> CREATOR = new ApiCreator<TaskErrorDebugInfo>() {
			@Override public TaskErrorDebugInfo create(ApiDataInput in) { return new TaskErrorDebugInfo(in); }
			@Override public TaskErrorDebugInfo[] newArray(int size) { return new TaskErrorDebugInfo[size]; }
		};

		/**
		 * Static and volatile, so setup on one thread applies to debug infos created afterwards on
		 * any thread; infos made before keep what they had.
		 */
		private static volatile boolean enabled;
		private static volatile boolean logErrors;

		private final String logTag;
		private final String taskId;
		private final String text;

		/**
		 * enabled: debug infos keep their details (and decorated messages show them); logErrors:
		 * every error debug info is logged when created.
		 */
		public static void setup(boolean enabled, boolean logErrors) {
			TaskErrorDebugInfo.enabled = enabled;
			TaskErrorDebugInfo.logErrors = logErrors;
		}

		public static TaskErrorDebugInfo createOk(String logTag, String taskId) {
			return new TaskErrorDebugInfo(logTag, taskId, "");
		}

		public static TaskErrorDebugInfo createErr(String logTag, String taskId, Exception optException, String text) {
			// Logging depends on logErrors alone, so errors can be logged while their details are
			// not kept.
			if (logErrors) LogUtils.e(logTag, "Task " + taskId + " error: " + text, optException);
			// With text "read" and an exception, the text is "read: " followed by the exception's
			// toString; with empty text it is the exception's toString alone, with no separator.
			String fullText = optException == null ? text : text + (TextUtils.isEmpty(text) ? "" : ": ") + optException;
			return new TaskErrorDebugInfo(logTag, taskId, fullText);
		}

		public static TaskErrorDebugInfo createErr(ITaskParam param, ITask task) {
			return createErr(param, task, null, "");
		}

		public static TaskErrorDebugInfo createErr(ITaskParam param, ITask task, Exception optException, String text) {
			// A null task gives a null task id.
			return createErr(param.getLogTag(), task == null ? null : task.getId(), optException, text);
		}

		private TaskErrorDebugInfo(String logTag, String taskId, String text) {
			// When disabled, all three fields are empty, so toString returns "" and decorated
			// messages get no suffix.
			this.logTag = enabled ? logTag : "";
			this.taskId = enabled ? taskId : "";
			this.text = enabled ? text : "";
		}

		/**
		 * Reads the fields in the order save writes them; a read info keeps its details even if
		 * setup is now disabled.
		 */
		public TaskErrorDebugInfo(ApiDataInput in) {
			logTag = in.readString();
			taskId = in.readString();
			text = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(logTag);
			out.write(taskId);
			out.write(text);
		}

		@Override
		public String toString() {
			// Log tag "Load", task id "t1" and text "x" give "Load|t1|x".
			return (TextUtils.isEmpty(logTag) && TextUtils.isEmpty(taskId) && TextUtils.isEmpty(text)) ? "" : logTag + "|" + taskId + "|" + text;
		}
	}

	public static abstract class TaskError extends ApiParcelable implements ITaskError {
		private final TaskErrorDebugInfo debugInfo;

		public TaskError(TaskErrorDebugInfo debugInfo) {
			this.debugInfo = debugInfo;
		}

		public TaskError(ApiDataInput in) {
			// Subclasses read their own fields after this, which matches save writing the debug
			// info first.
			debugInfo = in.readObject(TaskErrorDebugInfo.CREATOR);
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(debugInfo, flags);
		}

		@Override
		public boolean isOk() {
			// Of the errors here, only a BaseError with the OK id reports true.
			return false;
		}

		@Override
		public CharSequence getDecoratedMsg(ITaskContext context) {
			String debugText = debugInfo.toString();
			// A message M with debug text D becomes M, a line break and D in parentheses; without
			// debug text it is M alone.
			return TextUtils.isEmpty(debugText) ? getMsg(context) : getMsg(context) + "\n(" + debugText + ")";
		}

		@Override
		public String getGoogleAnalyticsId() {
			return getClass().getSimpleName();
		}

		/**
		 * May be called from any thread.
		 */
		public static void showToast(final ITaskContext context, ITaskError error) {
			// The message is built on the calling thread; only the Toast is posted to the main
			// thread.
			final CharSequence msg = error.getDecoratedMsg(context);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context.getAndroidContext(), msg, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * The common errors: OK, unknown, connection, canceled, file write.
	 */
	public static class BaseError extends TaskError {
		public static final ApiCreator<BaseError> CREATOR = new ApiCreator<BaseError>() {
			@Override public BaseError create(ApiDataInput in) { return new BaseError(in); }
			@Override public BaseError[] newArray(int size) { return new BaseError[size]; }
		};

		private static final int ID_OK = 0;
		private static final int ID_UNKNOWN = -1;
		private static final int ID_CONNECTION_ERROR = -2;
		private static final int ID_CONNECTION_UNEXPECTED_RES = -3;
		private static final int ID_CANCELED = -4;
		private static final int ID_FILE_WRITE_ERROR = -7;

		/**
		 * Saved after the debug info and shown in the analytics id as "BaseError:" plus the id.
		 */
		private final int id;

		public static BaseError createOk(TaskErrorDebugInfo debugInfo) {
			return new BaseError(debugInfo, ID_OK);
		}

		public static BaseError createOk(String logTag, String taskId) {
			return createOk(TaskErrorDebugInfo.createOk(logTag, taskId));
		}

		public static BaseError createOk(ITaskParam param, ITask task) {
			return createOk(TaskErrorDebugInfo.createOk(param.getLogTag(), task == null ? null : task.getId()));
		}

		/**
		 * For results made outside of any task.
		 */
		public static BaseError createOkNoTask() {
			return createOk(TaskErrorDebugInfo.createOk("", ""));
		}

		public static BaseError createUnknown(TaskErrorDebugInfo debugInfo) {
			return new BaseError(debugInfo, ID_UNKNOWN);
		}

		public static BaseError createConnectionError(TaskErrorDebugInfo debugInfo) {
			return new BaseError(debugInfo, ID_CONNECTION_ERROR);
		}

		public static BaseError createConnectionUnexpectedRes(TaskErrorDebugInfo debugInfo) {
			return new BaseError(debugInfo, ID_CONNECTION_UNEXPECTED_RES);
		}

		public static BaseError createCanceled(TaskErrorDebugInfo debugInfo) {
			return new BaseError(debugInfo, ID_CANCELED);
		}

		public static BaseError createFileWriteError(TaskErrorDebugInfo debugInfo) {
			return new BaseError(debugInfo, ID_FILE_WRITE_ERROR);
		}

		public static boolean isBaseError(ITaskError error) {
			return error instanceof BaseError;
		}

		/**
		 * The server could not be reached or did not answer as expected.
		 */
		public static boolean isConnectionError(ITaskError error) {
			// Both connection ids count; any error that is not a BaseError gives false.
			return isBaseError(error) && (((BaseError) error).id == ID_CONNECTION_ERROR || ((BaseError) error).id == ID_CONNECTION_UNEXPECTED_RES);
		}

		private BaseError(TaskErrorDebugInfo debugInfo, int id) {
			super(debugInfo);
			this.id = id;
		}

		public BaseError(ApiDataInput in) {
			super(in);
			// Read after the debug info, in the order save writes them.
			id = in.readInt();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			out.write(id);
		}

		public int getId() {
			return id;
		}

		@Override
		public boolean isOk() {
			return id == ID_OK;
		}

		@Override
		public String getMsg(ITaskContext context) {
			switch (id) {
				case ID_OK:
					return "";
				case ID_CONNECTION_ERROR:
					return context.getAndroidContext().getString(R.string.err_connection_error);
				case ID_CONNECTION_UNEXPECTED_RES:
					return context.getAndroidContext().getString(R.string.err_server_error);
				case ID_CANCELED:
					return context.getAndroidContext().getString(R.string.err_canceled);
				case ID_FILE_WRITE_ERROR:
					return context.getAndroidContext().getString(R.string.err_file_write_error);
				default:
					// ID_UNKNOWN and any id not listed above show the unknown-error message.
					return context.getAndroidContext().getString(R.string.err_unknown_error);
			}
		}

		@Override
		public String getGoogleAnalyticsId() {
			return "BaseError:" + id;
		}
	}

	/**
	 * An error a server answered with: its code and a message ready to show.
	 */
	public static class ErrCodeMsgError extends TaskError {
		public static final ApiCreator<ErrCodeMsgError> CREATOR = new ApiCreator<ErrCodeMsgError>() {
			@Override public ErrCodeMsgError create(ApiDataInput in) { return new ErrCodeMsgError(in); }
			@Override public ErrCodeMsgError[] newArray(int size) { return new ErrCodeMsgError[size]; }
		};

		private final int errCode;
		private final String msg;

		public ErrCodeMsgError(TaskErrorDebugInfo debugInfo, int errCode, String msg) {
			super(debugInfo);
			this.errCode = errCode;
			this.msg = msg;
		}

		public ErrCodeMsgError(ApiDataInput in) {
			super(in);
			errCode = in.readInt();
			msg = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			out.write(errCode);
			out.write(msg);
		}

		@Override
		public String getMsg(ITaskContext context) {
			// Shown as given, with no resource lookup.
			return msg;
		}

		@Override
		public String getGoogleAnalyticsId() {
			return "ErrCodeMsgError:" + errCode;
		}
	}

	/**
	 * Ends a task with its error; TaskParam.createResult turns it into the param's error result.
	 */
	public static class TaskException extends Exception {
		private final ITaskError taskError;

		public TaskException(ITaskError taskError) {
			// The analytics id becomes the exception message, so logs show the kind of error; a
			// null taskError throws here.
			super(taskError.getGoogleAnalyticsId());
			this.taskError = taskError;
		}

		public ITaskError getTaskError() {
			return taskError;
		}
	}
}
