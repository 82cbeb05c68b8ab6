/*
 * Runs a web service call as a task. A WsParam subclass builds the OkHttp request,
 * createResultUncached sends it up to getRetries times and passes a successful response to
 * createResult, and every other outcome goes through createErrorResult. An HTTP error status ends
 * the call at once, with no further try. An IOException, whether from connecting or from reading
 * the body inside createResult, leads to the next try unless the task was canceled. Each try
 * registers its own cancel listener on the task, so canceling the task cancels the Call of that
 * try. WsFileParam is a ready-made parameter that streams a GET body into a file.
 */
package com.bellenor.liban.ws;

import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskCommon.TaskParam;
import com.bellenor.liban.task.TaskCommon.TaskResult;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Web service calls as tasks: a parameter builds its HTTP request, runs it with OkHttp and turns
 * the response into its result. A failed connection or an HTTP error status becomes an error
 * result; canceling the task cancels its request.
 */
public class WsBase {
	public interface IWsParam extends ITaskParam {
	}

	public interface IWsResult extends ITaskResult {
		IWsParam getParam();
	}

	public static abstract class WsParam extends TaskParam implements IWsParam {
		/**
		 * Created on first use under the class lock, then shared by every parameter that keeps the
		 * default getClient.
		 */
		private static OkHttpClient defaultClient;

		/**
		 * One client with OkHttp's defaults, shared by the parameters that keep this method.
		 */
		protected OkHttpClient getClient(ITaskContext context, ITask task, int retry) {
			synchronized (WsParam.class) {
				if (defaultClient == null)
					defaultClient = new OkHttpClient();
				return defaultClient;
			}
		}

		/**
		 * How many times the request is sent, at most, while the connection fails.
		 */
		protected int getRetries(ITaskContext context, ITask task) {
			return 1;
		}

		/**
		 * Called once for each try, so every try sends a request built anew.
		 */
		protected abstract Request.Builder createRequest(ITaskContext context, ITask task);

		/**
		 * Called for a successful HTTP status only.
		 */
		protected abstract IWsResult createResult(ITaskContext context, ITask task, Response response) throws TaskException, IOException;

		@Override
		public abstract IWsResult createErrorResult(ITaskContext context, ITask task, ITaskError error);

		public IWsResult createErrorResult_2(ITaskContext context, ITask task, ITaskError error) {
			return createErrorResult(context, task, error);
		}

		@Override
		public IWsResult createResultUncached(ITaskContext context, ITask task) throws TaskException {
			// With 0 or fewer retries the loop never runs, and the connection error below carries
			// a null exception.
			int retries = getRetries(context, task);
			IOException lastException = null;
			// The retry index goes to getClient, so a subclass can pick a different client for a
			// later try.
			for (int retry = 0; retry < retries; retry++) {
				Request request = createRequest(context, task).build();
				final Call call = getClient(context, task, retry).newCall(request);
				// When the task is canceled, this listener cancels the Call of this try, and
				// execute or a pending body read then fails with an IOException.
				task.addOnTaskCanceledListener(canceledTask -> call.cancel());
				// The try-with-resources closes the response as soon as createResult returns, so
				// createResult has to read all it needs from the body before it returns.
				try (Response response = call.execute()) {
					// isSuccessful is true only for codes 200 to 299; for any other code the error
					// result is returned at once.
					if (!response.isSuccessful()) {
						return createErrorResult(context, task, BaseError.createConnectionUnexpectedRes(TaskErrorDebugInfo.createErr(this, task, null,
								"HTTP status " + response.code() + " from " + request.url())));
					}
					return createResult(context, task, response);
				} catch (IOException e) {
					// A cancel also surfaces as an IOException, so without this check a canceled
					// task would be retried and then reported as a connection failure.
					if (task.isCanceled())
						return createErrorResult(context, task, BaseError.createCanceled(TaskErrorDebugInfo.createErr(this, task, e, "Canceled")));
					LogUtils.d(getLogTag(), "Request to " + request.url() + " failed (try " + (retry + 1) + " of " + retries + ")", e);
					// Only the last failure is kept; it is attached to the error if every try
					// fails.
					lastException = e;
				}
			}
			// Reached only when every try ended in an IOException.
			return createErrorResult(context, task, BaseError.createConnectionError(TaskErrorDebugInfo.createErr(this, task, lastException,
					"Connection failed")));
		}
	}

	public static abstract class WsResult<TParam extends IWsParam> extends TaskResult<TParam> implements IWsResult {
		public WsResult(TParam param, ITaskError error) {
			super(param, error);
		}
	}

	/**
	 * Downloads the body of a GET of url into the file at filePath, replacing the file. While the
	 * body comes, the task hears of each change of the progress in hundredths of a percent (0 to
	 * 10000), when reportProgress is set and the length is known.
	 */
	public static class WsFileParam extends WsParam {
		private final String url;
		private final String filePath;
		private final TaskExecutionSettings executionSettings;
		private final boolean cacheableResult;
		private final boolean reportProgress;

		public WsFileParam(String url, String filePath, TaskExecutionSettings executionSettings, boolean cacheableResult, boolean reportProgress) {
			this.url = url;
			this.filePath = filePath;
			this.executionSettings = executionSettings;
			this.cacheableResult = cacheableResult;
			this.reportProgress = reportProgress;
		}

		@Override
		public TaskExecutionSettings getExecutionSettings(ITaskContext context) {
			return executionSettings;
		}

		@Override
		protected Request.Builder createRequest(ITaskContext context, ITask task) {
			return new Request.Builder().url(url);
		}

		@Override
		protected IWsResult createResult(ITaskContext context, ITask task, Response response) throws TaskException, IOException {
			ResponseBody body = response.body();
			// OkHttp gives -1 when the length is unknown.
			long length = body.contentLength();
			byte[] buf = new byte[8192];
			long done = 0;
			// Starts at -1, the same value that an unknown length yields below, so nothing is ever
			// reported when the length is unknown.
			int lastProgress = -1;
			OutputStream out;
			try {
				// FileOutputStream truncates an existing file, and a retry opens the file again,
				// so a new try starts from an empty file.
				out = new FileOutputStream(new File(filePath));
			} catch (IOException e) {
				return createFileResult(BaseError.createFileWriteError(TaskErrorDebugInfo.createErr(this, task, e, "Cannot open " + filePath)));
			}
			try (InputStream in = body.byteStream()) {
				int count;
				// A read failure is not caught here: it leaves createResult, the finally block
				// closes the file, and the retry loop in createResultUncached handles it.
				while ((count = in.read(buf)) != -1) {
					try {
						out.write(buf, 0, count);
					} catch (IOException e) {
						return createFileResult(BaseError.createFileWriteError(TaskErrorDebugInfo.createErr(this, task, e, "Cannot write " + filePath)));
					}
					done += count;
					// done is a long, so done * 10000 cannot overflow an int before the division;
					// for example, 8192 of 20000 bytes gives 4096, which is 40.96 percent.
					int progress = length > 0 ? (int)(done * 10000 / length) : -1;
					if (reportProgress && progress != lastProgress) {
						task.onTaskProgress(progress, null);
						lastProgress = progress;
					}
				}
			} finally {
				out.close();
			}
			return createFileResult(BaseError.createOk(this, task));
		}

		@Override
		public IWsResult createErrorResult(ITaskContext context, ITask task, ITaskError error) {
			return createFileResult(error);
		}

		private IWsResult createFileResult(ITaskError error) {
			// Each result is an anonymous WsResult that reports the cacheableResult flag given to
			// the constructor.
			return new WsResult<WsFileParam>(this, error) {
				@Override
				public boolean isCacheableResult() {
					return cacheableResult;
				}
			};
		}
	}
}
