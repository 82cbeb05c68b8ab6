package com.bellenor.liban.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataInputStreamWrp;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutputStreamWrp;
import com.bellenor.liban.base.ApiDataIO.ApiParcelOutputWrp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiBase {

	/**
	 * An object that saves itself to an ApiDataOutput; its class reads it back in a constructor
	 * taking ApiDataInput (through its CREATOR), in the same order.
	 */
	public interface IApiParcelable extends Parcelable {
		void save(ApiDataOutput out, int flags);
	}

	/**
	 * The parcel of an ApiParcelable holds just what save() writes, so one format serves parcels,
	 * files and byte arrays.
	 */
	public static abstract class ApiParcelable implements IApiParcelable {

		public static int baseDescribeContents() {
			return 0;
		}

		public static void baseWriteToParcel(IApiParcelable obj, Parcel dest, int flags) {
			obj.save(new ApiParcelOutputWrp(dest), flags);
		}

		public static byte[] saveToByteArray(IApiParcelable obj) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ApiDataOutputStreamWrp out = new ApiDataOutputStreamWrp(new DataOutputStream(bos));
			out.write(obj, 0);
			out.flush();
			return bos.toByteArray();
		}

		public static ApiDataInput loadFromByteArray(byte[] data) {
			return new ApiDataInputStreamWrp(new DataInputStream(new ByteArrayInputStream(data)));
		}

		@Override
		public int describeContents() {
			return baseDescribeContents();
		}

		@Override
		public final void writeToParcel(Parcel dest, int flags) {
			baseWriteToParcel(this, dest, flags);
		}
	}

	public static abstract class ApiCreator<T> implements Parcelable.Creator<T> {
		public abstract T create(ApiDataInput in);

		@Override
		public final T createFromParcel(Parcel source) {
			return create(new ApiDataIO.ApiParcelInputWrp(source));
		}
	}

	/**
	 * Thrown while reading data in a layout that the current code no longer converts.
	 */
	public static class ApiIncompatibleDataVersion extends RuntimeException {
		public ApiIncompatibleDataVersion() {
			super();
		}
	}

	/**
	 * Finds the CREATOR of a class saved by name. A class that was renamed or moved stays readable
	 * once its old name is mapped to the new one.
	 */
	public static class ApiInstanceCreator {
		private static final Map<String, String> classNameReplacements = new ConcurrentHashMap<>();
		private static final Map<String, ApiCreator<?>> creators = new ConcurrentHashMap<>();

		public static void addClassNameReplacement(String oldClassName, String newClassName) {
			classNameReplacements.put(oldClassName, newClassName);
		}

		static ApiCreator<?> getCreator(String className) {
			String name = classNameReplacements.getOrDefault(className, className);
			ApiCreator<?> ret = creators.get(name);
			if (ret == null) {
				try {
					Field field = Class.forName(name, true, ApiBase.class.getClassLoader()).getField("CREATOR");
					field.setAccessible(true);
					ret = (ApiCreator<?>) field.get(null);
				} catch (Exception e) {
					throw new RuntimeException("ApiInstanceCreator: no ApiCreator for class " + name, e);
				}
				creators.put(name, ret);
			}
			return ret;
		}
	}
}
