/*
 * Defines one serialization vocabulary. ApiDataInput and ApiDataOutput declare primitive reads and
 * writes as abstract methods, and they build dates, durations, optional values, lists and nested
 * objects from those primitives. Two pairs of subclasses bind the primitives to an Android Parcel
 * or to java.io data streams. An IApiParcelable's save() pushes its fields through an
 * ApiDataOutput, and its ApiCreator pulls them back from the matching ApiDataInput, so both sides
 * must call the same methods in the same order. Objects written with their class name are resolved
 * again through ApiBase.ApiInstanceCreator, and stream IOExceptions surface as RuntimeExceptions.
 */
package com.bellenor.liban.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.IApiParcelable;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

/**
 * One wire format for parcels, files and byte arrays: the composite reads and writes below are
 * built only from the primitive ones, so a reader mirrors its writer whatever the medium.
 * Optional values are preceded by a presence flag, lists by their size, objects saved "with name"
 * by their class name.
 */
public class ApiDataIO {

	/**
	 * Data written by the running code is as new as the code, so every "older than" check is false
	 * for it.
	 */
	private static final int DATA_APP_VERSION_CODE_CURRENT = Integer.MAX_VALUE;

	/**
	 * Subclasses supply only the primitive reads below; every other method here is built from
	 * them, so each composite read consumes the same sequence of fields that its ApiDataOutput
	 * counterpart wrote.
	 */
	public static abstract class ApiDataInput {

		/**
		 * The version code of the app that wrote the data.
		 */
		public abstract int getDataAppVersionCode();

		/**
		 * The primitive reads carry no type tags and consume values in the order they were
		 * written, so reading the wrong type shifts every value read after it.
		 */
		public abstract boolean readBoolean();
		public abstract int readInt();
		public abstract long readLong();
		public abstract float readFloat();
		public abstract String readString();
		public abstract int[] readIntArray();
		public abstract Bitmap readBitmap();

		/**
		 * Mirrors writeOpt(String): a false presence flag stands for null, and no string follows
		 * it.
		 */
		public String readOptString() {
			return readBoolean() ? readString() : null;
		}

		/**
		 * The instant is restored from its epoch millis and the zone from its ID string, read in
		 * the order write(DateTime) emits them, so the same instant comes back in the same zone.
		 */
		public DateTime readDateTime() {
			long millis = readLong();
			return new DateTime(millis, DateTimeZone.forID(readString()));
		}

		public DateTime readOptDateTime() {
			return readBoolean() ? readDateTime() : null;
		}

		/**
		 * Uses the same layout as a DateTime; DateMidnight rounds the millis down to the start of
		 * that day in the zone.
		 */
		public DateMidnight readDateMidnight() {
			long millis = readLong();
			return new DateMidnight(millis, DateTimeZone.forID(readString()));
		}

		/**
		 * A Duration carries only its length in millis, with no zone.
		 */
		public Duration readDuration() {
			return new Duration(readLong());
		}

		/**
		 * No presence flag or class name precedes the object, so the caller must know the concrete
		 * type; the creator reads the fields straight from this input.
		 */
		public <T> T readObject(ApiCreator<T> creator) {
			return creator.create(this);
		}

		public <T> T readOptObject(ApiCreator<T> creator) {
			return readBoolean() ? creator.create(this) : null;
		}

		/**
		 * Reads a size prefix, then that many elements with one creator, so all elements share one
		 * concrete type; a size of 0 gives an empty list.
		 */
		public <T> ImmutableList<T> readImmutableList(ApiCreator<T> creator) {
			int size = readInt();
			ImmutableList.Builder<T> ret = ImmutableList.builder();
			for (int i = 0; i < size; i++) {
				ret.add(creator.create(this));
			}
			return ret.build();
		}

		public <T> ImmutableList<T> readOptImmutableList(ApiCreator<T> creator) {
			return readBoolean() ? readImmutableList(creator) : null;
		}

		/**
		 * The leading string is the class name written by writeWithName; getCreator applies any
		 * rename mapping, caches the CREATOR, and then reads the object body. The cast to T is
		 * unchecked, so a wrong T fails only where the result is used.
		 */
		@SuppressWarnings("unchecked")
		public <T> T readParcelableWithName() {
			return (T) ApiBase.ApiInstanceCreator.getCreator(readString()).create(this);
		}

		public <T> T readOptParcelableWithName() {
			return readBoolean() ? this.<T>readParcelableWithName() : null;
		}

		/**
		 * Unlike readImmutableList, each element carries its own class name here, so one list may
		 * mix subclasses.
		 */
		public <T> ImmutableList<T> readImmutableListWithNames() {
			int size = readInt();
			ImmutableList.Builder<T> ret = ImmutableList.builder();
			for (int i = 0; i < size; i++) {
				ret.add(this.<T>readParcelableWithName());
			}
			return ret.build();
		}

		/**
		 * Size-prefixed counterpart of writeStrings; readIntegers and readBooleans below follow
		 * the same pattern.
		 */
		public ImmutableList<String> readStrings() {
			int size = readInt();
			ImmutableList.Builder<String> ret = ImmutableList.builder();
			for (int i = 0; i < size; i++) {
				ret.add(readString());
			}
			return ret.build();
		}

		public ImmutableList<Integer> readIntegers() {
			int size = readInt();
			ImmutableList.Builder<Integer> ret = ImmutableList.builder();
			for (int i = 0; i < size; i++) {
				ret.add(readInt());
			}
			return ret.build();
		}

		public ImmutableList<Boolean> readBooleans() {
			int size = readInt();
			ImmutableList.Builder<Boolean> ret = ImmutableList.builder();
			for (int i = 0; i < size; i++) {
				ret.add(readBoolean());
			}
			return ret.build();
		}
	}

	/**
	 * Subclasses implement the primitive writes, and the composite writes here call only those, so
	 * each composite write has a read in ApiDataInput that consumes the same sequence.
	 */
	public static abstract class ApiDataOutput {

		/**
		 * Lets save() implementations tell whether the target is a Parcel: ApiParcelOutputWrp
		 * returns true and ApiDataOutputStreamWrp returns false.
		 */
		public abstract boolean isForParcel();

		/**
		 * Flags the writer of a whole stream passes to every save() in it (e.g. bit 1: portable dump).
		 */
		public abstract int getCustomFlags();

		/**
		 * Returns the value, so a presence flag can be written and tested at once.
		 */
		public abstract boolean write(boolean value);
		/**
		 * No type tag is added to an int, long or float, so the reader must know what comes next.
		 */
		public abstract void write(int value);
		public abstract void write(long value);
		public abstract void write(float value);
		public abstract void write(String value);
		public abstract void write(int[] value);
		public abstract void write(Bitmap value, int flags);

		/**
		 * Writes a presence flag, then the value. For example, null writes just false, while "ab"
		 * writes true followed by the string.
		 */
		public void writeOpt(String value) {
			write(value != null);
			if (value != null) write(value);
		}

		/**
		 * Stores the instant and the zone ID rather than formatted text, so readDateTime rebuilds
		 * the same instant in the same zone.
		 */
		public void write(DateTime value) {
			write(value.getMillis());
			write(value.getZone().getID());
		}

		public void writeOpt(DateTime value) {
			write(value != null);
			if (value != null) write(value);
		}

		public void write(DateMidnight value) {
			write(value.getMillis());
			write(value.getZone().getID());
		}

		public void write(Duration value) {
			write(value.getMillis());
		}

		/**
		 * Writes only the object's fields; the reader must pass the matching creator to
		 * readObject.
		 */
		public void write(IApiParcelable value, int flags) {
			value.save(this, flags);
		}

		public void writeOpt(IApiParcelable value, int flags) {
			write(value != null);
			if (value != null) value.save(this, flags);
		}

		/**
		 * The size comes first so that readImmutableList knows how many elements to create; each
		 * element's save is called directly, so elements must be non-null.
		 */
		public void write(List<? extends IApiParcelable> values, int flags) {
			write(values.size());
			for (IApiParcelable value : values) {
				value.save(this, flags);
			}
		}

		public void writeOpt(List<? extends IApiParcelable> values, int flags) {
			write(values != null);
			if (values != null) write(values, flags);
		}

		/**
		 * Writes the runtime class name rather than the declared type, so readParcelableWithName
		 * can restore a subclass. Renaming that class later needs an ApiInstanceCreator
		 * replacement so that older data stays readable.
		 */
		public void writeWithName(IApiParcelable value, int flags) {
			write(value.getClass().getName());
			value.save(this, flags);
		}

		public void writeOptWithName(IApiParcelable value, int flags) {
			write(value != null);
			if (value != null) writeWithName(value, flags);
		}

		/**
		 * Pairs with readImmutableListWithNames; each element gets its own class name.
		 */
		public void writeWithNames(List<? extends IApiParcelable> values, int flags) {
			write(values.size());
			for (IApiParcelable value : values) {
				writeWithName(value, flags);
			}
		}

		/**
		 * Accepts any Collection and writes its elements in iteration order, which becomes the
		 * order of the list read back.
		 */
		public void writeStrings(Collection<String> values) {
			write(values.size());
			for (String value : values) {
				write(value);
			}
		}

		/**
		 * Unboxes each element, so a null element throws NullPointerException.
		 */
		public void writeIntegers(Collection<Integer> values) {
			write(values.size());
			for (Integer value : values) {
				write(value.intValue());
			}
		}

		public void writeBooleans(Collection<Boolean> values) {
			write(values.size());
			for (Boolean value : values) {
				write(value.booleanValue());
			}
		}
	}

	/**
	 * Reads from a Parcel in the same call order as ApiParcelOutputWrp writes. Parceled data comes
	 * from the running app, so it reports the current version code.
	 */
	public static class ApiParcelInputWrp extends ApiDataInput {
		private final Parcel parcel;

		public ApiParcelInputWrp(Parcel parcel) {
			this.parcel = parcel;
		}

		@Override public int getDataAppVersionCode() { return DATA_APP_VERSION_CODE_CURRENT; }
		/**
		 * Booleans travel as the ints 1 and 0; any nonzero int reads as true.
		 */
		@Override public boolean readBoolean() { return parcel.readInt() != 0; }
		@Override public int readInt() { return parcel.readInt(); }
		@Override public long readLong() { return parcel.readLong(); }
		@Override public float readFloat() { return parcel.readFloat(); }
		@Override public String readString() { return parcel.readString(); }
		@Override public int[] readIntArray() { return parcel.createIntArray(); }

		@Override
		public Bitmap readBitmap() {
			// Unparcels the bitmap as a Parcelable, matching writeParcelable on the output side.
			return parcel.readParcelable(Bitmap.class.getClassLoader());
		}
	}

	/**
	 * Maps each primitive onto the Parcel's own typed writes. Strings, int arrays and bitmaps use
	 * Parcel's own null-aware methods rather than the length prefixes of the stream format.
	 */
	public static class ApiParcelOutputWrp extends ApiDataOutput {
		private final Parcel parcel;

		public ApiParcelOutputWrp(Parcel parcel) {
			this.parcel = parcel;
		}

		@Override public boolean isForParcel() { return true; }
		/**
		 * Parcel writes carry no custom flags.
		 */
		@Override public int getCustomFlags() { return 0; }
		@Override public boolean write(boolean value) { parcel.writeInt(value ? 1 : 0); return value; }
		@Override public void write(int value) { parcel.writeInt(value); }
		@Override public void write(long value) { parcel.writeLong(value); }
		@Override public void write(float value) { parcel.writeFloat(value); }
		@Override public void write(String value) { parcel.writeString(value); }
		@Override public void write(int[] value) { parcel.writeIntArray(value); }

		@Override
		public void write(Bitmap value, int flags) {
			parcel.writeParcelable(value, flags);
		}
	}

	/**
	 * Strings go as their UTF-8 length (-1 for null) and bytes, int arrays as their length (-1 for
	 * null) and items, bitmaps as the length and bytes of their PNG.
	 */
	public static class ApiDataInputStreamWrp extends ApiDataInput implements Closeable {
		private final DataInputStream stream;
		/**
		 * Version code of the app that wrote the stream, returned by getDataAppVersionCode so that
		 * creators can branch on older layouts.
		 */
		private final int dataAppVersionCode;

		/**
		 * For data written by the running app.
		 */
		public ApiDataInputStreamWrp(DataInputStream stream) {
			this(stream, DATA_APP_VERSION_CODE_CURRENT);
		}

		/**
		 * For data written by another version of the app, pass that app's version code here.
		 */
		public ApiDataInputStreamWrp(DataInputStream stream, int dataAppVersionCode) {
			this.stream = stream;
			this.dataAppVersionCode = dataAppVersionCode;
		}

		@Override
		public int getDataAppVersionCode() {
			return dataAppVersionCode;
		}

		@Override
		public boolean readBoolean() {
			// Each primitive read turns an IOException, including an EOFException at the end of
			// the data, into a RuntimeException.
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
		public float readFloat() {
			try {
				return stream.readFloat();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public String readString() {
			// A length of -1 gives null and a length of 0 gives the empty string, so null and
			// empty stay distinct.
			byte[] bytes = readBytes();
			return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
		}

		@Override
		public int[] readIntArray() {
			// Mirrors write(int[]): a length followed by that many ints, with -1 standing for
			// null.
			int length = readInt();
			if (length < 0) return null;
			int[] ret = new int[length];
			for (int i = 0; i < length; i++) {
				ret[i] = readInt();
			}
			return ret;
		}

		@Override
		public Bitmap readBitmap() {
			// Decodes the PNG bytes written by write(Bitmap).
			byte[] bytes = readBytes();
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}

		/**
		 * Shared by strings and bitmaps: a negative length means null, and readFully reads exactly
		 * the given number of bytes or throws at the end of the stream.
		 */
		private byte[] readBytes() {
			int length = readInt();
			if (length < 0) return null;
			byte[] ret = new byte[length];
			try {
				stream.readFully(ret);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return ret;
		}

		@Override
		public void close() throws IOException {
			stream.close();
		}
	}

	/**
	 * Writes the stream layout that ApiDataInputStreamWrp reads; customFlags is fixed for the
	 * whole stream.
	 */
	public static class ApiDataOutputStreamWrp extends ApiDataOutput implements Closeable {
		private final DataOutputStream stream;
		private final int customFlags;

		public ApiDataOutputStreamWrp(DataOutputStream stream) {
			this(stream, 0);
		}

		public ApiDataOutputStreamWrp(DataOutputStream stream, int customFlags) {
			this.stream = stream;
			this.customFlags = customFlags;
		}

		@Override
		public boolean isForParcel() {
			return false;
		}

		@Override
		public int getCustomFlags() {
			return customFlags;
		}

		@Override
		public boolean write(boolean value) {
			try {
				// DataOutputStream writes a boolean as a single byte.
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
		public void write(float value) {
			try {
				stream.writeFloat(value);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void write(String value) {
			// Encoding as UTF-8 makes the length prefix count bytes rather than chars; for
			// example, "é" writes a length of 2 followed by two bytes.
			writeBytes(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public void write(int[] value) {
			// -1 marks null so that readIntArray can tell it apart from an empty array, whose
			// length is 0.
			if (value == null) {
				write(-1);
			} else {
				write(value.length);
				for (int item : value) {
					write(item);
				}
			}
		}

		@Override
		public void write(Bitmap value, int flags) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality of 100 does not change the output; the PNG's byte
			// length and bytes are what get written.
			value.compress(Bitmap.CompressFormat.PNG, 100, bos);
			writeBytes(bos.toByteArray());
		}

		private void writeBytes(byte[] bytes) {
			try {
				if (bytes == null) {
					stream.writeInt(-1);
				} else {
					stream.writeInt(bytes.length);
					stream.write(bytes);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Pushes buffered data to the underlying stream; ApiParcelable.saveToByteArray calls it
		 * before taking the bytes.
		 */
		public void flush() {
			try {
				stream.flush();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void close() throws IOException {
			stream.close();
		}
	}
}
