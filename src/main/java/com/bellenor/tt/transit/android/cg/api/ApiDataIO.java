package com.bellenor.tt.transit.android.cg.api;

import android.graphics.Bitmap;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One data format for parcels and files: ApiObject.save writes it and the ApiDataInput
 * constructors read it back, field by field in the same order.
 */
public class ApiDataIO {

	/**
	 * Version of the data written by this code. A file starts with the version it was written
	 * with; readers skip data of versions they do not know.
	 */
	private static final int DATA_VERSION = 2;

	public interface ApiDataInput {
		int getDataVersion();
		boolean readBoolean();
		int readInt();
		long readLong();
		double readDouble();
		String readString();
		Bitmap readBitmap();
	}

	public interface ApiDataOutput {
		/**
		 * Returns the value, so a presence flag can be written and tested at once.
		 */
		boolean write(boolean value);
		void write(int value);
		void write(long value);
		void write(double value);
		void write(String value);
		void write(Bitmap value, int flags);
	}

	/**
	 * A parcel holds data of the running code only, so its data version is always DATA_VERSION.
	 */
	public static class ApiParcelWrp implements ApiDataInput, ApiDataOutput {
		private final Parcel parcel;

		public ApiParcelWrp(Parcel parcel, boolean forWriting) {
			this.parcel = parcel;
		}

		@Override public int getDataVersion() { return DATA_VERSION; }
		@Override public boolean readBoolean() { return parcel.readInt() != 0; }
		@Override public int readInt() { return parcel.readInt(); }
		@Override public long readLong() { return parcel.readLong(); }
		@Override public double readDouble() { return parcel.readDouble(); }
		@Override public String readString() { return parcel.readString(); }
		@Override public Bitmap readBitmap() { return parcel.readParcelable(Bitmap.class.getClassLoader()); }

		@Override public boolean write(boolean value) { parcel.writeInt(value ? 1 : 0); return value; }
		@Override public void write(int value) { parcel.writeInt(value); }
		@Override public void write(long value) { parcel.writeLong(value); }
		@Override public void write(double value) { parcel.writeDouble(value); }
		@Override public void write(String value) { parcel.writeString(value); }
		@Override public void write(Bitmap value, int flags) { parcel.writeParcelable(value, flags); }
	}

	/**
	 * The in-house library's stream, led by the version of the data. A bitmap goes with a presence
	 * flag, as it may be missing.
	 */
	public static class ApiDataInputStreamWrp extends com.bellenor.liban.base.ApiDataIO.ApiDataInputStreamWrp implements ApiDataInput {
		private final int dataVersion;

		public ApiDataInputStreamWrp(DataInputStream stream) throws IOException {
			super(stream);
			this.dataVersion = stream.readInt();
		}

		@Override public int getDataVersion() { return dataVersion; }
		@Override public double readDouble() { return Double.longBitsToDouble(readLong()); }
		@Override public Bitmap readBitmap() { return readBoolean() ? super.readBitmap() : null; }
	}

	public static class ApiDataOutputStreamWrp extends com.bellenor.liban.base.ApiDataIO.ApiDataOutputStreamWrp implements ApiDataOutput {
		public ApiDataOutputStreamWrp(DataOutputStream stream) throws IOException {
			this(stream, DATA_VERSION);
		}

		public ApiDataOutputStreamWrp(DataOutputStream stream, int dataVersion) throws IOException {
			super(stream);
			stream.writeInt(dataVersion);
		}

		@Override public void write(double value) { write(Double.doubleToLongBits(value)); }
		@Override public void write(Bitmap value, int flags) { if (write(value != null)) super.write(value, flags); }
	}
}
