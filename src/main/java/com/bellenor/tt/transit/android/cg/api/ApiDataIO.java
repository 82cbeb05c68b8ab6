package com.bellenor.tt.transit.android.cg.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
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
	public static final int DATA_VERSION = 2;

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
	 * Strings go as their UTF form with a presence flag, bitmaps as the length (-1 for none) and
	 * bytes of their PNG.
	 */
	public static class ApiDataInputStreamWrp implements ApiDataInput {
		private final DataInputStream stream;
		private final int dataVersion;

		public ApiDataInputStreamWrp(DataInputStream stream) throws IOException {
			this.stream = stream;
			this.dataVersion = stream.readInt();
		}

		@Override
		public int getDataVersion() {
			return dataVersion;
		}

		@Override
		public boolean readBoolean() {
			try {
				return stream.readBoolean();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public int readInt() {
			try {
				return stream.readInt();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public long readLong() {
			try {
				return stream.readLong();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public double readDouble() {
			try {
				return stream.readDouble();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public String readString() {
			try {
				return stream.readBoolean() ? stream.readUTF() : null;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public Bitmap readBitmap() {
			try {
				int length = stream.readInt();
				if (length < 0) return null;
				byte[] bytes = new byte[length];
				stream.readFully(bytes);
				return BitmapFactory.decodeByteArray(bytes, 0, length);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		public void close() throws IOException {
			stream.close();
		}
	}

	public static class ApiDataOutputStreamWrp implements ApiDataOutput {
		private final DataOutputStream stream;

		public ApiDataOutputStreamWrp(DataOutputStream stream) throws IOException {
			this(stream, DATA_VERSION);
		}

		public ApiDataOutputStreamWrp(DataOutputStream stream, int dataVersion) throws IOException {
			this.stream = stream;
			stream.writeInt(dataVersion);
		}

		@Override
		public boolean write(boolean value) {
			try {
				stream.writeBoolean(value);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return value;
		}

		@Override
		public void write(int value) {
			try {
				stream.writeInt(value);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void write(long value) {
			try {
				stream.writeLong(value);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void write(double value) {
			try {
				stream.writeDouble(value);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void write(String value) {
			try {
				stream.writeBoolean(value != null);
				if (value != null) stream.writeUTF(value);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void write(Bitmap value, int flags) {
			try {
				if (value == null) {
					stream.writeInt(-1);
				} else {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					value.compress(Bitmap.CompressFormat.PNG, 100, bytes);
					stream.writeInt(bytes.size());
					bytes.writeTo(stream);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		public void flush() throws IOException {
			stream.flush();
		}

		public void close() throws IOException {
			stream.close();
		}
	}
}
