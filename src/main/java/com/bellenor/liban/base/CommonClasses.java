/*
 * Small value types shared across the library. Couple and Tripple are tuples with final members
 * whose equality and hash combine those members null-safely through EqualsUtils. LargeHash and
 * IntArrayWrp wrap arrays, compare them by content and save themselves in the ApiDataIO format;
 * each has a CREATOR so it can be read back by readObject or by class name. BoolMutableWrp and
 * IntMutableWrp are plain mutable holders.
 */
package com.bellenor.liban.base;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;

import java.util.Arrays;

public class CommonClasses {

	public interface IDisposable {
		void dispose();
	}

	public static class Couple<TFirst, TSecond> {
		private final TFirst first;
		private final TSecond second;

		public Couple(TFirst first, TSecond second) {
			this.first = first;
			this.second = second;
		}

		public TFirst getFirst() {
			return first;
		}

		public TSecond getSecond() {
			return second;
		}

		@Override
		public int hashCode() {
			// Starts at 17 and folds in each member with a multiplier of 29, so the order of the
			// members matters. For example, with member hashes a and b the result is 29*(29*17 +
			// a) + b = 14297 + 29a + b.
			int hash = 17;
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(first);
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(second);
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// instanceof ignores type arguments, so Couples with different declared generics are
			// equal when their members are equal; it is also false for null.
			if (!(o instanceof Couple)) return false;
			Couple<?, ?> other = (Couple<?, ?>) o;
			return EqualsUtils.equalsCheckNull(first, other.first) && EqualsUtils.equalsCheckNull(second, other.second);
		}
	}

	public static class Tripple<TFirst, TSecond, TThird> {
		private final TFirst first;
		private final TSecond second;
		private final TThird third;

		public Tripple(TFirst first, TSecond second, TThird third) {
			this.first = first;
			this.second = second;
			this.third = third;
		}

		public TFirst getFirst() {
			return first;
		}

		public TSecond getSecond() {
			return second;
		}

		public TThird getThird() {
			return third;
		}

		@Override
		public int hashCode() {
			int hash = 17;
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(first);
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(second);
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(third);
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof Tripple)) return false;
			Tripple<?, ?, ?> other = (Tripple<?, ?, ?>) o;
			return EqualsUtils.equalsCheckNull(first, other.first) && EqualsUtils.equalsCheckNull(second, other.second) && EqualsUtils.equalsCheckNull(third, other.third);
		}
	}

	/**
	 * A hash of any length (e.g. of a timetable or an icon). Its text form is lower-case hex, which
	 * the String constructor reads back.
	 */
	public static class LargeHash extends ApiParcelable {
		/**
		 * ApiInstanceCreator finds this public static CREATOR field by reflection when a LargeHash
		 * is read with its class name.
		 */
		public static final ApiCreator<LargeHash> CREATOR = new ApiCreator<LargeHash>() {
			@Override public LargeHash create(ApiDataInput in) { return new LargeHash(in); }
			@Override public LargeHash[] newArray(int size) { return new LargeHash[size]; }
		};

		private final byte[] bytes;

		/**
		 * Cloned so that later changes to the caller's array cannot alter this hash or its
		 * equality.
		 */
		public LargeHash(byte[] bytes) {
			this.bytes = bytes.clone();
		}

		/**
		 * Two hex digits make each byte, and parseInt with radix 16 accepts upper or lower case.
		 * For example, "0aff" gives 0x0a and 0xff, and the cast to byte stores 0xff as -1.
		 */
		public LargeHash(String hex) {
			bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
		}

		public LargeHash(ApiDataInput in) {
			// The saved form is the hex text, so the data layout is a single string.
			this(in.readString());
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(toString());
		}

		public byte[] getBytes() {
			return bytes.clone();
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(bytes);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof LargeHash)) return false;
			return Arrays.equals(bytes, ((LargeHash) o).bytes);
		}

		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// Masking each nibble with 0xF keeps negative bytes correct. For example, byte -1
				// gives (-1 >> 4) & 0xF = 15 and -1 & 0xF = 15, so forDigit writes "ff" in lower
				// case.
				ret.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return ret.toString();
		}
	}

	/**
	 * An immutable int array with value equality.
	 */
	public static class IntArrayWrp extends ApiParcelable {
		public static final ApiCreator<IntArrayWrp> CREATOR = new ApiCreator<IntArrayWrp>() {
			@Override public IntArrayWrp create(ApiDataInput in) { return new IntArrayWrp(in); }
			@Override public IntArrayWrp[] newArray(int size) { return new IntArrayWrp[size]; }
		};

		private final int[] values;

		public IntArrayWrp(int[] values) {
			this(values, false);
		}

		/**
		 * With canUseArray, the array is kept as it is instead of copied, so the caller must not
		 * change it afterwards.
		 */
		public IntArrayWrp(int[] values, boolean canUseArray) {
			this.values = canUseArray ? values : values.clone();
		}

		public IntArrayWrp(ApiDataInput in) {
			// The array comes fresh from the reader, so this wrapper owns it without copying.
			values = in.readIntArray();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(values);
		}

		public int size() {
			return values.length;
		}

		public int valueAt(int index) {
			return values[index];
		}

		public int[] getClonnedArray() {
			return values.clone();
		}

		/**
		 * Copy-on-write: the clone is passed with canUseArray true because nothing else refers to
		 * it. An index out of range throws ArrayIndexOutOfBoundsException before any wrapper is
		 * made.
		 */
		public IntArrayWrp cloneWith(int index, int value) {
			int[] newValues = values.clone();
			newValues[index] = value;
			return new IntArrayWrp(newValues, true);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(values);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof IntArrayWrp)) return false;
			return Arrays.equals(values, ((IntArrayWrp) o).values);
		}
	}

	public static class BoolMutableWrp {
		public boolean value;

		public BoolMutableWrp() {
		}

		public BoolMutableWrp(boolean value) {
			this.value = value;
		}
	}

	public static class IntMutableWrp {
		public int value;
	}

	/**
	 * Helps a fragment that can be hidden and shown again without being recreated.
	 */
	public static class FragmentHideableHelper {
	}
}
