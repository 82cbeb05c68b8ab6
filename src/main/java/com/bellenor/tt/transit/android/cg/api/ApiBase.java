/*
 * Defines base types for objects that write themselves field by field to an ApiDataOutput and
 * rebuild from an ApiDataInput, plus a Parcelable bridge that reuses the same layout for Android
 * parcels. ApiResult and its subclasses carry error and warning codes, ApiParam and its subclasses
 * carry request settings such as language and screen density, and the Wcf types adapt these to a
 * JSON web service. Each subclass calls super first in both its reading constructor and its save,
 * so parent fields precede its own in the stream and both sides must keep the same order.
 */
package com.bellenor.tt.transit.android.cg.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.ImmutableList;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiBase {

	public interface ApiAcquireHandleResult {
		boolean isHandleValid();
		int getHandle();
	}

    public static abstract class ApiObject {	// class to bundle all classes, that can be directly stored to DataIO
    	
    	
    	// function for wrapping complex types to DataIO
    	protected static void writeToDataOutput(ApiDataIO.ApiDataOutput d, int flags, ImmutableList<? extends ApiObject> value) {
    		d.write(value.size());
    		for (ApiObject o: value) o.save(d, flags);
    	} 

    	// do not override this method, but only "public void save(ApiDataOutput d, int flags)"
    	public final void save(ApiDataIO.ApiDataOutput d) {
    		save(d, 0);
    	}
    	
    	public abstract void save(ApiDataIO.ApiDataOutput d, int flags);
    }
    
    // class to bundle ApiObject with Parcelable, that supports to save itself to given ApiDataIO.ApiDataOutput
    public static abstract class ApiParcelable extends ApiObject  implements Parcelable {
    	
		@Override
		public final void writeToParcel(Parcel dest, int flags) {
			// Wraps the parcel so that the subclass save writes straight into it, giving parcels
			// the same field layout as ApiDataIO streams; the flags from Android are passed on to
			// save.
			ApiDataIO.ApiParcelWrp p = new ApiDataIO.ApiParcelWrp(dest, true);
			save(p, flags);
		}
		
		@Override
		public int describeContents() {
			// 0 tells Android that the parcel holds no special objects such as file descriptors.
			return 0;
		}	
    }
    
    public static abstract class ApiResult extends ApiParcelable {
    	private final String errorMessage, warningMessage;
    	private final ApiBase.ApiFuncErrorCode errorCode;
    	private final ApiBase.ApiFuncWarningCode warningCode;

    	/**
    	 * Each convenience constructor fills the unspecified code with its NO_ value and the
    	 * unspecified message with an empty string.
    	 */
    	public ApiResult() {
    		this(ApiBase.ApiFuncErrorCode.NO_ERROR_CODE, "", ApiBase.ApiFuncWarningCode.NO_WARNING_CODE, "");
    	}
    	
		public ApiResult(ApiBase.ApiFuncErrorCode errorCode) {
    		this(errorCode, "", ApiBase.ApiFuncWarningCode.NO_WARNING_CODE, "");
		}
    	public ApiResult(ApiBase.ApiFuncErrorCode errorCode, String errorMessage) {
    		this(errorCode, errorMessage, ApiBase.ApiFuncWarningCode.NO_WARNING_CODE, "");
    	}
    	public ApiResult(ApiBase.ApiFuncWarningCode warningCode, String warningMessage) {
    		this(ApiBase.ApiFuncErrorCode.NO_ERROR_CODE, "", warningCode, warningMessage);
    	}
    	public ApiResult(ApiDataIO.ApiDataInput d) {
    		// Codes are stored as enum ordinals and looked up through values(), so adding or
    		// reordering enum constants changes how stored data decodes, and an out-of-range
    		// ordinal throws. Left-to-right argument evaluation matches save's order: error code,
    		// error message, warning code, warning message.
    		this(ApiFuncErrorCode.values()[d.readInt()], d.readString(), ApiBase.ApiFuncWarningCode.values()[d.readInt()], d.readString());
    	}
    	private ApiResult(ApiBase.ApiFuncErrorCode errorCode, String errorMessage, ApiBase.ApiFuncWarningCode warningCode, String warningMessage) {
    		this.errorCode = errorCode;
    		this.errorMessage = errorMessage;
    		this.warningCode = warningCode;
    		this.warningMessage = warningMessage;
    	}
    	

    	@Override
    	public void save(ApiDataIO.ApiDataOutput d, int flags) {
    		d.write(errorCode.ordinal());
    		d.write(errorMessage);
    		d.write(warningCode.ordinal());
    		d.write(warningMessage);
    	}
    	
		public ApiBase.ApiFuncErrorCode getErrorCode() {
			return errorCode;
		}
		public String getErrorMessage() {
			return errorMessage;
		}
		public ApiBase.ApiFuncWarningCode getWarningCode() {
			return warningCode;
		}
		public String getWarningMessage() {
			return warningMessage;
		}
    }
    
    public static enum ApiFuncErrorCode { NO_ERROR_CODE, FATAL_ERROR, ITEM_NOT_FOUND, OPERATION_CANCELED, SERVER_ERROR }
    
    public static enum ApiFuncWarningCode { NO_WARNING_CODE, GENERAL_WARNING }
    
    public static abstract class ApiParam extends ApiParcelable {
    	/**
    	 * Named levels for the screenDensity field, from 0 for low to 3 for extra high; the
    	 * constructors do not check the value against them.
    	 */
    	public static final int DENSITY_LOW = 0, DENSITY_MEDIUM = 1, DENSITY_HIGH = 2, DENSITY_XHIGH = 3;
    	
    	private final String langAbbrev;
    	private final int screenDensity;

    	public ApiParam(final String langAbbrev, final int screenDensity) {
    		this.langAbbrev = langAbbrev;
    		this.screenDensity = screenDensity;
    	}
    	public ApiParam(final ApiDataIO.ApiDataInput d) {
    		this(d.readString(), d.readInt());
    	}
            	
		public String getLangAbbrev() {
			return langAbbrev;
		}
		public int getScreenDensity() {
			return screenDensity;
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.write(langAbbrev);
			d.write(screenDensity);
		}
    }
    
    public static abstract class ApiHandleParam extends ApiParam {
    	private final int handle;
    	
    	public ApiHandleParam(final String langAbbrev, final int screenDensity, final int handle) {
    		super(langAbbrev, screenDensity);
    		this.handle = handle;
    	}
    	/**
    	 * Reads the parent's language and density first, then the handle, mirroring save.
    	 */
    	public ApiHandleParam(final ApiDataIO.ApiDataInput d) {
    		super(d);
    		this.handle = d.readInt();
    	}
    	
		public int getHandle() {
			return handle;
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			super.save(d, flags);
			d.write(handle);
		}
    }
    
    public static abstract class ApiWcfResult extends ApiResult {
    	public ApiWcfResult() { super(); }
		public ApiWcfResult(ApiFuncErrorCode errorCode) { super(errorCode); }
    	public ApiWcfResult(ApiFuncErrorCode errorCode, String errorMessage) { super(errorCode, errorMessage); }
    	/**
    	 * Maps a service JSON reply to a result, and a non-empty ErrorMsg makes it SERVER_ERROR
    	 * with that text. For example, {"ErrorMsg":"x"} gives SERVER_ERROR and "x",
    	 * {"ErrorMsg":""} gives NO_ERROR_CODE and an empty message, and a reply without the key
    	 * gives NO_ERROR_CODE and "". Warnings stay at their defaults.
    	 */
    	public ApiWcfResult(JSONObject j) {
    		super(getErrorCodeFromJSON(j), getErrorMessageFromJSON(j));
    	}
    	public ApiWcfResult(ApiDataIO.ApiDataInput d) { super(d);  }
    	    	
    	private static ApiFuncErrorCode getErrorCodeFromJSON(JSONObject j) {
    		try {
	    		return (j.has("ErrorMsg") && j.getString("ErrorMsg").length() > 0) ?
	    			ApiBase.ApiFuncErrorCode.SERVER_ERROR :
	    			ApiBase.ApiFuncErrorCode.NO_ERROR_CODE;
    		} catch (JSONException e) {
    			throw new RuntimeException("ApiWcfResult|getErrorCodeFromJSON|1");
    		}
    	}
    	private static String getErrorMessageFromJSON(JSONObject j) {
    		try {
	    		return j.has("ErrorMsg") ?
	    			j.getString("ErrorMsg") :
	    			"";
    		} catch (JSONException e) {
    			throw new RuntimeException("ApiWcfResult|getErrorCodeFromJSON|2");
    		}
    	}
    }

    public static abstract class ApiWcfGetParam extends ApiParam {
    	/**
    	 * Sent as wcfver in every request's common parameters.
    	 */
    	public static final int WCF_VERSION = 1;
    	public static final String ANDROID_SERVICE_URI = "http://ws.timetables.example/ServiceContract.svc";
    	
    	private final String uid, country;
    	private final int appVersion;

    	public ApiWcfGetParam(int appVersion, String langAbbrev, String country, int screenDensity, String uid) {
    		super(langAbbrev, screenDensity);
    		this.appVersion = appVersion;
    		this.uid = uid;
    		this.country = country;
    	}
    	/**
    	 * After the ApiParam part the field order is appVersion, uid, country, which is the order
    	 * save writes.
    	 */
    	public ApiWcfGetParam(final ApiDataIO.ApiDataInput d) {
    		super(d);
			appVersion = d.readInt();
    		uid = d.readString();
    		country = d.readString();
    	}
    	
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			super.save(d, flags);
			d.write(appVersion);
			d.write(uid);
			d.write(country);
		}
		
		public abstract String getWcfUri();
		
    	public String getCountry() {
			return country;
		}
		public String getUid() {
			return uid;
		}
    	
		/**
		 * Builds the query-string fragment shared by requests. For example, appVersion 5, language
		 * en, country cz, density 2 and uid abc give
		 * wcfver=1&appver=5&lang=en&country=cz&scrdens=2&uid=abc. Values are inserted as they are,
		 * and a null string shows up as the text null.
		 */
		public String getUriCommonParams() {
			return "wcfver=" + ApiWcfGetParam.WCF_VERSION
				+ "&appver=" + appVersion
				+ "&lang=" + getLangAbbrev()
				+ "&country=" + country
				+ "&scrdens=" + getScreenDensity()
				+ "&uid=" + uid;
		}
    }
    
    public static abstract class ApiWcfGetParamUi extends ApiWcfGetParam {
    	private final ApiAndroidService.ApiUserInfo userInfo;
    	
    	public ApiWcfGetParamUi(int appVersion, String langAbbrev, String country, int screenDensity, String uid, ApiAndroidService.ApiUserInfo userInfo) {
    		super(appVersion, langAbbrev, country, screenDensity, uid);
    		this.userInfo = userInfo;
    	}
    	/**
    	 * userInfo follows all ApiWcfGetParam fields in the stream and is always read, so save
    	 * must always write it and it must be non-null when saving.
    	 */
    	public ApiWcfGetParamUi(ApiDataIO.ApiDataInput d) {
    		super(d);
    		userInfo = new ApiAndroidService.ApiUserInfo(d);
    	}
    	
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			super.save(d, flags);
			userInfo.save(d, flags);
		}
		

		public ApiAndroidService.ApiUserInfo getUserInfo() {
			return userInfo;
		}
    }
    
    public static enum ApiHandleErrorCode { NO_ERROR_CODE, HANDLE_NOT_VALID };
    
    public static abstract class ApiHandleResult extends ApiResult {
    	private final ApiHandleErrorCode handleErrorCode;
    	
    	public ApiHandleResult(ApiFuncErrorCode errorCode) {
    		super(errorCode);
    		this.handleErrorCode = ApiHandleErrorCode.NO_ERROR_CODE;
    	}
    	/**
    	 * The implicit super() leaves the function error code at NO_ERROR_CODE, so the non-reading
    	 * constructors never set a handle error and a function error together.
    	 */
    	public ApiHandleResult(ApiHandleErrorCode handleErrorCode) {
    		this.handleErrorCode = handleErrorCode;
    	}
      	public ApiHandleResult() { super();
    		this.handleErrorCode = ApiHandleErrorCode.NO_ERROR_CODE;
      		}
    	public ApiHandleResult(ApiDataIO.ApiDataInput d) {
    		super(d);
    		this.handleErrorCode = ApiHandleErrorCode.values()[d.readInt()];
    	}

		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
    		// The handle error ordinal is appended after the ApiResult fields, where the reading
    		// constructor expects it.
    		super.save(d, flags);
    		d.write(handleErrorCode.ordinal());
    	}
    	
		public ApiHandleErrorCode getHandleErrorCode() {
			return handleErrorCode;
		}
    }
}
