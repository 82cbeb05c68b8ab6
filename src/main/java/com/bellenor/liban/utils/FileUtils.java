package com.bellenor.liban.utils;

import android.content.Context;
import android.util.AtomicFile;

import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataInputStreamWrp;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutputStreamWrp;
import com.bellenor.liban.base.GlobalContextLib;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Files of objects in the app's private files directory. A file starts with FILE_FORMAT_MARKER
 * and the version code of the app that wrote it, then holds what writeObjects wrote. Files of
 * older versions start with a small data version number instead, which
 * resolveAppVersionCodeLegacy turns into an app version code.
 */
public class FileUtils {
	private static final String TAG = FileUtils.class.getSimpleName();

	private static final int FILE_FORMAT_MARKER = -1;

	/**
	 * Set in the custom flags of the output that a portable info writes to.
	 */
	private static final int CUSTOM_FLAG_PORTABLE = 1;

	private static final ExecutorService asyncWriter = Executors.newSingleThreadExecutor();

	/**
	 * How one file of objects is read and written. Reading and writing hold the lock, the same one
	 * that guards the fields the callbacks touch.
	 */
	public static abstract class FileObjsStaticInfo {
		private final Object lock;
		private final String fileName;
		private final int minDataAppVersionCode;
		private final int customFlags;
		private Context context;
		private boolean asyncWritePending;

		public FileObjsStaticInfo(Object lock, String fileName) {
			this(lock, fileName, 0);
		}

		/**
		 * Data written by an app version below minDataAppVersionCode is not read: the info gets its
		 * defaults instead.
		 */
		public FileObjsStaticInfo(Object lock, String fileName, int minDataAppVersionCode) {
			this(lock, fileName, minDataAppVersionCode, 0);
		}

		private FileObjsStaticInfo(Object lock, String fileName, int minDataAppVersionCode, int customFlags) {
			this.lock = lock;
			this.fileName = fileName;
			this.minDataAppVersionCode = minDataAppVersionCode;
			this.customFlags = customFlags;
		}

		public String getFileName() {
			return fileName;
		}

		/**
		 * Called instead of readObjects when the file is missing, too old or cannot be read.
		 */
		public abstract void setDefaults();
		public abstract void readObjects(ApiDataInput in);
		public abstract void writeObjects(ApiDataOutput out);

		public int resolveAppVersionCodeLegacy(int dataVersion) {
			return dataVersion;
		}

		/**
		 * Writes the same objects to another file, with CUSTOM_FLAG_PORTABLE in the output's custom
		 * flags. It is only for writing.
		 */
		public FileObjsStaticInfo createPortableInfoForWriting() {
			final FileObjsStaticInfo orig = this;
			return new FileObjsStaticInfo(lock, fileName + ".portable", minDataAppVersionCode, customFlags | CUSTOM_FLAG_PORTABLE) {
				@Override
				public void setDefaults() {
					throw new UnsupportedOperationException();
				}

				@Override
				public void readObjects(ApiDataInput in) {
					throw new UnsupportedOperationException();
				}

				@Override
				public void writeObjects(ApiDataOutput out) {
					orig.writeObjects(out);
				}
			};
		}
	}

	/**
	 * Fills the info from its file, or sets its defaults. The context is kept for later
	 * asynchronous writes.
	 */
	public static void readObjsFromFile(Context context, FileObjsStaticInfo info) {
		synchronized (info.lock) {
			info.context = context;
			boolean read = false;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(
					new AtomicFile(context.getFileStreamPath(info.fileName)).openRead()))) {
				int first = in.readInt();
				int dataAppVersionCode = first == FILE_FORMAT_MARKER ? in.readInt() : info.resolveAppVersionCodeLegacy(first);
				if (dataAppVersionCode >= info.minDataAppVersionCode) {
					info.readObjects(new ApiDataInputStreamWrp(in, dataAppVersionCode));
					read = true;
				}
			} catch (FileNotFoundException e) {
				// no file yet
			} catch (Exception e) {
				LogUtils.e(TAG, "Exception while reading " + info.fileName, e);
			}
			if (!read)
				info.setDefaults();
		}
	}

	/**
	 * Writes on the calling thread, holding the info's lock.
	 */
	public static void writeObjsToFile(Context context, FileObjsStaticInfo info) {
		synchronized (info.lock) {
			info.context = context;
			write(info);
		}
	}

	/**
	 * Writes on a background thread. Requests made before the write starts are served by that one
	 * write, which takes the objects as they are then.
	 */
	public static void writeObjsToFileAsync(final FileObjsStaticInfo info) {
		synchronized (info.lock) {
			if (info.asyncWritePending)
				return;
			info.asyncWritePending = true;
		}
		asyncWriter.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (info.lock) {
					info.asyncWritePending = false;
					write(info);
				}
			}
		});
	}

	private static void write(FileObjsStaticInfo info) {
		AtomicFile file = new AtomicFile(info.context.getFileStreamPath(info.fileName));
		FileOutputStream fos = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeInt(FILE_FORMAT_MARKER);
			out.writeInt(AppUtils.getAppVersionCodeRaw(info.context));
			ApiDataOutputStreamWrp data = new ApiDataOutputStreamWrp(out, info.customFlags);
			info.writeObjects(data);
			data.flush();

			fos = file.startWrite();
			bos.writeTo(fos);
			file.finishWrite(fos);
		} catch (IOException | RuntimeException e) {
			LogUtils.e(TAG, "Exception while writing " + info.fileName, e);
			if (fos != null)
				file.failWrite(fos);
			return;
		}
		GlobalContextLib.get().requestGoogleBackupIfNeeded(info.fileName);
	}
}
