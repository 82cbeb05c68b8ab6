/*
 * Defines the request (Param) and response (Result) message types of this API, each as a static
 * nested class. Every type is written by save onto an ApiDataOutput and rebuilt by a constructor
 * that reads an ApiDataInput in exactly the same field order, after its base class has read its
 * own fields. The static CREATOR reuses that constructor by wrapping a Parcel in ApiParcelWrp, so
 * parcels and other streams share one layout. Group, Fd, Fj and Ac handles each have an acquire
 * and a release pair, and acquire results hand out the handle only when it is valid. Web-service
 * params build a GET URI from getUriCommonParams plus their own fields, and several matching
 * results can also be built from a JSONObject. Results whose payload is a list or object keep it
 * only when the error codes show no error; otherwise it is null and nothing past the base fields
 * is serialized.
 */
package com.bellenor.tt.transit.android.cg.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.bellenor.tt.transit.android.cg.api.ApiAndroidService.ApiUserInfo;
import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiFuncErrorCode;
import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiFuncWarningCode;
import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiHandleErrorCode;
import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiResult;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiDataInput;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiParcelWrp;
import com.bellenor.tt.transit.android.cg.base.BaseUtility;
import com.bellenor.tt.transit.android.utils.Places;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static nested classes and no state of its own, so every message type is referred to
 * as ApiClasses.Name and can be created without an outer instance.
 */
public class ApiClasses {

	/**
	 * Request to release a group handle. Language, density and the handle are all held by
	 * ApiHandleParam, so its serialized form is exactly the superclass's.
	 */
	public static class ApiReleaseGroupHandleParam extends ApiBase.ApiHandleParam {
		
		public ApiReleaseGroupHandleParam(String langAbbrev, int screenDensity, int groupHandle) {
			super(langAbbrev, screenDensity, groupHandle);
		}
		public ApiReleaseGroupHandleParam(ApiDataInput d) {
			super(d);
		}
		/**
		 * Only delegates to the base. A field added to this class must be written after super.save
		 * and read after super(d), in the same order in both places, or every later read in the
		 * stream shifts.
		 */
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
		}

	    /**
	     * Android looks up this static CREATOR field when unparceling. It wraps the Parcel in
	     * ApiParcelWrp and calls the ApiDataInput constructor, so the parcel layout is whatever
	     * save wrote; every other class below uses the same pattern.
	     */
	    public static final Parcelable.Creator<ApiReleaseGroupHandleParam> CREATOR = new Parcelable.Creator<ApiReleaseGroupHandleParam>() {
	        public ApiReleaseGroupHandleParam createFromParcel(Parcel source) { return new ApiReleaseGroupHandleParam(new ApiParcelWrp(source, false)); }
	        public ApiReleaseGroupHandleParam[] newArray(int size) { return new ApiReleaseGroupHandleParam[size]; }
	    };
	}

	/**
	 * Request that carries a list of tt identifiers. It extends ApiParam, not ApiHandleParam, so
	 * it holds no handle, only the base language and density values.
	 */
	public static class ApiAcquireGroupHandleParam extends ApiBase.ApiParam {
		private final ImmutableList<String> ttIdents;

		public ApiAcquireGroupHandleParam(String langAbbrev, int screenDensity, ImmutableList<String> ttIdents) {
			super(langAbbrev, screenDensity);
			this.ttIdents = ttIdents;
		}
		public ApiAcquireGroupHandleParam(ApiDataInput d) {
			super(d);

			// Stream layout is an int count followed by that many strings. A count of 0 gives an
			// empty list, and a negative count makes the array allocation throw
			// NegativeArraySizeException before any string is read.
			String[] tmpArr = new String[d.readInt()];
			for (int i = 0; i < tmpArr.length; i++) {
				tmpArr[i] = d.readString();
			}
			// ImmutableList.copyOf rejects null elements, so a null string read from the stream
			// would throw NullPointerException here instead of producing a list with a gap.
			this.ttIdents = ImmutableList.copyOf(tmpArr);
		}
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			// Mirrors the reading constructor: size first, then each identifier in list order.
			// ttIdents must not be null, because size() is called on it without a check.
			d.write(ttIdents.size());
			for (int i = 0; i < ttIdents.size(); i++) {
				d.write(ttIdents.get(i));
			}
		}

		public ImmutableList<String> getTtIdents() {
			return ttIdents;
		}

		public static final Parcelable.Creator<ApiAcquireGroupHandleParam> CREATOR = new Parcelable.Creator<ApiAcquireGroupHandleParam>() {
			public ApiAcquireGroupHandleParam createFromParcel(Parcel source) { return new ApiAcquireGroupHandleParam(new ApiParcelWrp(source, false)); }
			public ApiAcquireGroupHandleParam[] newArray(int size) { return new ApiAcquireGroupHandleParam[size]; }
		};
	}
	/**
	 * Result of acquiring a group handle. It extends plain ApiResult, so it has no handle error
	 * code, and it pairs a validity flag with the handle value.
	 */
	public static class ApiAcquireGroupHandleResult extends ApiResult implements ApiBase.ApiAcquireHandleResult {
		/**
		 * True only for results built by the two success constructors, or read back from a stream
		 * that carried true.
		 */
		private final boolean isHandleValid;
		private final int groupHandle;

		/**
		 * Error results mark the handle invalid and store 0 as a placeholder that getHandle never
		 * returns.
		 */
		public ApiAcquireGroupHandleResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
			isHandleValid = false;
			groupHandle = 0;
		}
		/**
		 * Same as the error constructor above, but passes a message to the base along with the
		 * code.
		 */
		public ApiAcquireGroupHandleResult(ApiFuncErrorCode errorCode, String errorMessage) {
			super(errorCode, errorMessage);
			isHandleValid = false;
			groupHandle = 0;
		}
		/**
		 * Success result: the handle is marked valid and can be read through getHandle.
		 */
		public ApiAcquireGroupHandleResult(int groupHandle) {
			super();
			isHandleValid = true;
			this.groupHandle = groupHandle;
		}
		/**
		 * Still a success, since the handle is valid, but the base records GENERAL_WARNING with
		 * the given message so the caller can show it.
		 */
		public ApiAcquireGroupHandleResult(int groupHandle, String warningMessage) {
			super(ApiFuncWarningCode.GENERAL_WARNING, warningMessage);
			isHandleValid = true;
			this.groupHandle = groupHandle;
		}
		/**
		 * Reads the flag and the handle only when the decoded error code is NO_ERROR_CODE. Any
		 * other code leaves the handle invalid and 0 and reads nothing more, which matches what
		 * save writes.
		 */
		public ApiAcquireGroupHandleResult(ApiDataInput d) {
			super(d);
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {
				isHandleValid = d.readBoolean();
				groupHandle = d.readInt();
			}
			else {
				isHandleValid = false;
				groupHandle = 0;
			}
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			// Same gate as the reading constructor: an error result writes no flag or handle, so
			// writer and reader stay aligned even though the fields hold values.
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {
				d.write(isHandleValid);
				d.write(groupHandle);
			}
		}
		public boolean isHandleValid() {
			return isHandleValid;
		}
		/**
		 * Throws RuntimeException rather than handing back the 0 placeholder when the handle is
		 * invalid, so callers must check isHandleValid first.
		 */
		public int getHandle() {
			if (!isHandleValid) throw new RuntimeException();
			return groupHandle;
		}
		public static final Parcelable.Creator<ApiAcquireGroupHandleResult> CREATOR = new Parcelable.Creator<ApiAcquireGroupHandleResult>() {
			public ApiAcquireGroupHandleResult createFromParcel(Parcel source) { return new ApiAcquireGroupHandleResult(new ApiParcelWrp(source, false)); }
			public ApiAcquireGroupHandleResult[] newArray(int size) { return new ApiAcquireGroupHandleResult[size]; }
		};
	}

	/**
	 * Web-service request for a download named by one tt identifier. It extends the base that also
	 * carries ApiUserInfo, and adds the identifier and a memory flag.
	 */
	public static class ApiDownloadFileParam extends ApiBase.ApiWcfGetParamUi {
		private final String ttIdent;
		/**
		 * Travels only in the serialized form; getWcfUri does not put it into the URI.
		 */
		private final boolean useOnlyInternalMemory;

		public ApiDownloadFileParam(int appVersion, String langAbbrev, String country, int screenDensity, String uid, 
				ApiUserInfo userInfo, String ttIdent, boolean useOnlyInternalMemory) {
			super(appVersion, langAbbrev, country, screenDensity, uid, userInfo);
			this.ttIdent = ttIdent;
			this.useOnlyInternalMemory = useOnlyInternalMemory;
		}
		/**
		 * Reads ttIdent and then the flag, the order in which save writes them, after all fields
		 * the base class reads.
		 */
		public ApiDownloadFileParam(ApiDataInput d) {
			super(d);
			ttIdent = d.readString();
			useOnlyInternalMemory = d.readBoolean();
		}
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			d.write(ttIdent);
			d.write(useOnlyInternalMemory);
		}

		/**
		 * Appends the ident query parameter after the shared query string. For example, ttIdent
		 * "abc" gives a URI ending in "&ident=abc"; the identifier is appended as it is.
		 */
		@Override
		public String getWcfUri() {
			return "http://wsandroid.transit.example/androidcgdownload.aspx?" + getUriCommonParams() + "&ident="+ttIdent;
		}

		public String getTtIdent() {
			return ttIdent;
		}
		public boolean getUseOnlyInternalMemory() {
			return useOnlyInternalMemory;
		}

		public static final Parcelable.Creator<ApiDownloadFileParam> CREATOR = new Parcelable.Creator<ApiDownloadFileParam>() {
			public ApiDownloadFileParam createFromParcel(Parcel source) { return new ApiDownloadFileParam(new ApiParcelWrp(source, false)); }
			public ApiDownloadFileParam[] newArray(int size) { return new ApiDownloadFileParam[size]; }
		};
	}
	/**
	 * Result with only the base web-service result fields. There is no payload and no JSON
	 * constructor, and the save override only delegates.
	 */
	public static class ApiDownloadFileResult extends ApiBase.ApiWcfResult {
		public ApiDownloadFileResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
		}
		public ApiDownloadFileResult(ApiDataInput d) {
			super(d);
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
		}

		public static final Parcelable.Creator<ApiDownloadFileResult> CREATOR = new Parcelable.Creator<ApiDownloadFileResult>() {
			public ApiDownloadFileResult createFromParcel(Parcel source) { return new ApiDownloadFileResult(new ApiParcelWrp(source, false)); }
			public ApiDownloadFileResult[] newArray(int size) { return new ApiDownloadFileResult[size]; }
		};
	}
	
	/**
	 * Request naming one tt identifier to delete; serialized as the base fields followed by that
	 * single string.
	 */
	public static class ApiDeleteFileParam extends ApiBase.ApiParam {
		private final String ttIdent;

		public ApiDeleteFileParam(String langAbbrev, int screenDensity, String ttIdent) {
			super(langAbbrev, screenDensity);
			this.ttIdent = ttIdent;
		}
		public ApiDeleteFileParam(ApiDataInput d) {
			super(d);

			ttIdent = d.readString();
		}
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			d.write(ttIdent);
		}

		public String getTtIdent() {
			return ttIdent;
		}

		public static final Parcelable.Creator<ApiDeleteFileParam> CREATOR = new Parcelable.Creator<ApiDeleteFileParam>() {
			public ApiDeleteFileParam createFromParcel(Parcel source) { return new ApiDeleteFileParam(new ApiParcelWrp(source, false)); }
			public ApiDeleteFileParam[] newArray(int size) { return new ApiDeleteFileParam[size]; }
		};
	}
	/**
	 * Result with no payload; its only constructor takes an error code, so success is expressed
	 * through the code value passed in.
	 */
	public static class ApiDeleteFileResult extends ApiBase.ApiResult {
		public ApiDeleteFileResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
		}
		public ApiDeleteFileResult(ApiDataInput d) {
			super(d);
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
		}

		public static final Parcelable.Creator<ApiDeleteFileResult> CREATOR = new Parcelable.Creator<ApiDeleteFileResult>() {
			public ApiDeleteFileResult createFromParcel(Parcel source) { return new ApiDeleteFileResult(new ApiParcelWrp(source, false)); }
			public ApiDeleteFileResult[] newArray(int size) { return new ApiDeleteFileResult[size]; }
		};
	}
	
	/**
	 * Request to acquire an Fd handle. Its constructor's third argument is named groupHandle and
	 * is stored by ApiHandleParam; no fields or save override are added.
	 */
	public static class ApiAcquireFdHandleParam extends ApiBase.ApiHandleParam {		
		public ApiAcquireFdHandleParam(String langAbbrev, int screenDensity, int groupHandle) {
			super(langAbbrev, screenDensity, groupHandle);
		}

		public ApiAcquireFdHandleParam(ApiDataInput d) {
			super(d);
		}

		public static final Parcelable.Creator<ApiAcquireFdHandleParam> CREATOR = new Parcelable.Creator<ApiAcquireFdHandleParam>() {
			public ApiAcquireFdHandleParam createFromParcel(Parcel source) { return new ApiAcquireFdHandleParam(new ApiParcelWrp(source, false)); }
			public ApiAcquireFdHandleParam[] newArray(int size) { return new ApiAcquireFdHandleParam[size]; }
		};
	}	
	/**
	 * Extends ApiHandleResult, so a failure can come from either a function error code or a handle
	 * error code, and both constructors below leave the Fd handle invalid.
	 */
	public static class ApiAcquireFdHandleResult extends ApiBase.ApiHandleResult implements ApiBase.ApiAcquireHandleResult {
		/**
		 * Set only by the int constructor or read from the stream; getHandle checks it before
		 * returning fdHandle.
		 */
		private final boolean isHandleValid;
		private final int fdHandle;

		public ApiAcquireFdHandleResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
			isHandleValid = false;
			fdHandle = 0;
		}
		/**
		 * Failure reported through the handle error code of the base; the parameter is named
		 * groupHandleErrorCode.
		 */
		public ApiAcquireFdHandleResult(ApiHandleErrorCode groupHandleErrorCode) {
			super(groupHandleErrorCode);
			isHandleValid = false;
			fdHandle = 0;
		}
		public ApiAcquireFdHandleResult(int fdHandle) {
			super();
			isHandleValid = true;
			this.fdHandle = fdHandle;
		}
		/**
		 * Unlike ApiAcquireGroupHandleResult, the flag and handle are read whether or not an error
		 * code was decoded; save also writes them in every case, so the two sides must be changed
		 * together.
		 */
		public ApiAcquireFdHandleResult(ApiDataInput d) {
			super(d);
			isHandleValid = d.readBoolean();
			fdHandle = d.readInt();
		}
		/**
		 * Writes the flag and the handle for every result, including error results, where they are
		 * false and 0.
		 */
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			d.write(isHandleValid);
			d.write(fdHandle);
		}
		public boolean isHandleValid() {
			return isHandleValid;
		}
		/**
		 * Throws RuntimeException when no valid handle was acquired instead of returning the 0
		 * placeholder.
		 */
		public int getHandle() {
			if (!isHandleValid) throw new RuntimeException();
			return fdHandle;
		}
		public static final Parcelable.Creator<ApiAcquireFdHandleResult> CREATOR = new Parcelable.Creator<ApiAcquireFdHandleResult>() {
			public ApiAcquireFdHandleResult createFromParcel(Parcel source) { return new ApiAcquireFdHandleResult(new ApiParcelWrp(source, false)); }
			public ApiAcquireFdHandleResult[] newArray(int size) { return new ApiAcquireFdHandleResult[size]; }
		};
	}	
	/**
	 * Request to release an Fd handle; the handle passed in is the only payload and lives in
	 * ApiHandleParam.
	 */
	public static class ApiReleaseFdHandleParam extends ApiBase.ApiHandleParam {
		
		public ApiReleaseFdHandleParam(String langAbbrev, int screenDensity, int fdHandle) {
			super(langAbbrev, screenDensity, fdHandle);
		}
		public ApiReleaseFdHandleParam(ApiDataInput d) {
			super(d);
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
		}

	    public static final Parcelable.Creator<ApiReleaseFdHandleParam> CREATOR = new Parcelable.Creator<ApiReleaseFdHandleParam>() {
	        public ApiReleaseFdHandleParam createFromParcel(Parcel source) { return new ApiReleaseFdHandleParam(new ApiParcelWrp(source, false)); }
	        public ApiReleaseFdHandleParam[] newArray(int size) { return new ApiReleaseFdHandleParam[size]; }
	    };
	}
	/**
	 * Result of releasing an Fd handle with no payload. The no-argument constructor is the success
	 * case; the other carries the error code.
	 */
	public static class ApiReleaseFdHandleResult extends ApiBase.ApiHandleResult {
		public ApiReleaseFdHandleResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
		}
		public ApiReleaseFdHandleResult() {
			super();
		}
		public ApiReleaseFdHandleResult(ApiDataInput d) {
			super(d);
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
		}

		public static final Parcelable.Creator<ApiReleaseFdHandleResult> CREATOR = new Parcelable.Creator<ApiReleaseFdHandleResult>() {
			public ApiReleaseFdHandleResult createFromParcel(Parcel source) { return new ApiReleaseFdHandleResult(new ApiParcelWrp(source, false)); }
			public ApiReleaseFdHandleResult[] newArray(int size) { return new ApiReleaseFdHandleResult[size]; }
		};
	}

	/**
	 * Request to acquire an Fj handle, built the same way as ApiAcquireFdHandleParam: the
	 * groupHandle argument goes to the base and nothing else is stored.
	 */
	public static class ApiAcquireFjHandleParam extends ApiBase.ApiHandleParam {
		public ApiAcquireFjHandleParam(String langAbbrev, int screenDensity, int groupHandle) {
			super(langAbbrev, screenDensity, groupHandle);
		}

		public ApiAcquireFjHandleParam(ApiDataInput d) {
			super(d);
		}

		public static final Parcelable.Creator<ApiAcquireFjHandleParam> CREATOR = new Parcelable.Creator<ApiAcquireFjHandleParam>() {
			public ApiAcquireFjHandleParam createFromParcel(Parcel source) { return new ApiAcquireFjHandleParam(new ApiParcelWrp(source, false)); }
			public ApiAcquireFjHandleParam[] newArray(int size) { return new ApiAcquireFjHandleParam[size]; }
		};
	}
	/**
	 * Same shape as ApiAcquireFdHandleResult, for an Fj handle: a validity flag and a handle, both
	 * serialized for every result.
	 */
	public static class ApiAcquireFjHandleResult extends ApiBase.ApiHandleResult implements ApiBase.ApiAcquireHandleResult {
		private final boolean isHandleValid;
		private final int fjHandle;

		public ApiAcquireFjHandleResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
			isHandleValid = false;
			fjHandle = 0;
		}
		public ApiAcquireFjHandleResult(ApiHandleErrorCode groupHandleErrorCode) {
			super(groupHandleErrorCode);
			isHandleValid = false;
			fjHandle = 0;
		}
		public ApiAcquireFjHandleResult(int fjHandle) {
			super();
			isHandleValid = true;
			this.fjHandle = fjHandle;
		}
		/**
		 * Reads the flag and then the handle unconditionally, matching save, which writes them
		 * even for error results.
		 */
		public ApiAcquireFjHandleResult(ApiDataInput d) {
			super(d);
			isHandleValid = d.readBoolean();
			fjHandle = d.readInt();
		}
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			d.write(isHandleValid);
			d.write(fjHandle);
		}
		public boolean isHandleValid() {
			return isHandleValid;
		}
		/**
		 * Throws RuntimeException when the flag is false, so callers check isHandleValid before
		 * asking for the handle.
		 */
		public int getHandle() {
			if (!isHandleValid) throw new RuntimeException();
			return fjHandle;
		}
		public static final Parcelable.Creator<ApiAcquireFjHandleResult> CREATOR = new Parcelable.Creator<ApiAcquireFjHandleResult>() {
			public ApiAcquireFjHandleResult createFromParcel(Parcel source) { return new ApiAcquireFjHandleResult(new ApiParcelWrp(source, false)); }
			public ApiAcquireFjHandleResult[] newArray(int size) { return new ApiAcquireFjHandleResult[size]; }
		};
	}

	/**
	 * Request to release an Fj handle, whose only payload is that handle stored in ApiHandleParam.
	 */
	public static class ApiReleaseFjHandleParam extends ApiBase.ApiHandleParam {
		
		public ApiReleaseFjHandleParam(String langAbbrev, int screenDensity, int fjHandle) {
			super(langAbbrev, screenDensity, fjHandle);
		}
		public ApiReleaseFjHandleParam(ApiDataInput d) {
			super(d);
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
		}

	    public static final Parcelable.Creator<ApiReleaseFjHandleParam> CREATOR = new Parcelable.Creator<ApiReleaseFjHandleParam>() {
	        public ApiReleaseFjHandleParam createFromParcel(Parcel source) { return new ApiReleaseFjHandleParam(new ApiParcelWrp(source, false)); }
	        public ApiReleaseFjHandleParam[] newArray(int size) { return new ApiReleaseFjHandleParam[size]; }
	    };
	}

	/**
	 * Result of releasing an Fj handle: the no-argument constructor means success, the code
	 * constructor means failure; there is no payload.
	 */
	public static class ApiReleaseFjHandleResult extends ApiBase.ApiHandleResult {
		public ApiReleaseFjHandleResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
		}
		public ApiReleaseFjHandleResult() {
			super();
		}
		public ApiReleaseFjHandleResult(ApiDataInput d) {
			super(d);
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
		}

		public static final Parcelable.Creator<ApiReleaseFjHandleResult> CREATOR = new Parcelable.Creator<ApiReleaseFjHandleResult>() {
			public ApiReleaseFjHandleResult createFromParcel(Parcel source) { return new ApiReleaseFjHandleResult(new ApiParcelWrp(source, false)); }
			public ApiReleaseFjHandleResult[] newArray(int size) { return new ApiReleaseFjHandleResult[size]; }
		};
	}

	/**
	 * Request to acquire an Ac handle. Besides the groupHandle argument stored by the base, it
	 * carries four place lists and two int values.
	 */
	public static class ApiAcquireAcHandleParam extends ApiBase.ApiHandleParam {
		private final ImmutableList<ApiAutoComplete.ApiAcPlace> favPlaces;
		private final ImmutableList<ApiAutoComplete.ApiAcPlace> histPlaces;
		private final ImmutableList<ApiAutoComplete.ApiAcPlace> userPlaces;
		private final ImmutableList<ApiAutoComplete.ApiAcPlace> specPlaces;
		/**
		 * Stored and serialized unchanged, like poiCatFlagsNone below; this class does not read or
		 * combine their bits.
		 */
		private final int poiCatFlagsAny;
		private final int poiCatFlagsNone;

		public ApiAcquireAcHandleParam(String langAbbrev, int screenDensity, int groupHandle,
				ImmutableList<ApiAutoComplete.ApiAcPlace> favPlaces, ImmutableList<ApiAutoComplete.ApiAcPlace> histPlaces,
				ImmutableList<ApiAutoComplete.ApiAcPlace> userPlaces, ImmutableList<ApiAutoComplete.ApiAcPlace> specPlaces,
				int poiCatFlagsAny, int poiCatFlagsNone) {
			super(langAbbrev, screenDensity, groupHandle);
			this.favPlaces = favPlaces;
			this.histPlaces = histPlaces;
			this.userPlaces = userPlaces;
			this.specPlaces = specPlaces;
			this.poiCatFlagsAny = poiCatFlagsAny;
			this.poiCatFlagsNone = poiCatFlagsNone;
		}
		/**
		 * Reads the four lists in the order fav, hist, user, spec, then the two ints. This must
		 * match save exactly: swapping two lines here would silently put one list's places into
		 * another field.
		 */
		public ApiAcquireAcHandleParam(ApiDataInput d) {
			super(d);

			favPlaces = readPlaces(d);
			histPlaces = readPlaces(d);
			userPlaces = readPlaces(d);
			specPlaces = readPlaces(d);
			poiCatFlagsAny = d.readInt();
			poiCatFlagsNone = d.readInt();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			// The lists are written with the inherited writeToDataOutput and must all be non-null;
			// the order of the six writes is the order the reading constructor expects.
			super.save(d, flags);

			writeToDataOutput(d, flags, favPlaces);
			writeToDataOutput(d, flags, histPlaces);
			writeToDataOutput(d, flags, userPlaces);
			writeToDataOutput(d, flags, specPlaces);
			d.write(poiCatFlagsAny);
			d.write(poiCatFlagsNone);
		}	
		
		/**
		 * Reads an int count and then that many places through ApiAcPlace.create instead of a
		 * constructor. A count of 0 gives an empty list; the reader therefore expects
		 * writeToDataOutput to emit a count followed by each element.
		 */
		private static ImmutableList<ApiAutoComplete.ApiAcPlace> readPlaces(ApiDataInput d) {
			ApiAutoComplete.ApiAcPlace[] tmp = new ApiAutoComplete.ApiAcPlace[d.readInt()];
			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = ApiAutoComplete.ApiAcPlace.create(d);
			}
			return ImmutableList.copyOf(tmp);
		}

		public ImmutableList<ApiAutoComplete.ApiAcPlace> getFavPlaces() {
			return favPlaces;
		}
		public ImmutableList<ApiAutoComplete.ApiAcPlace> getHistPlaces() {
			return histPlaces;
		}
		public ImmutableList<ApiAutoComplete.ApiAcPlace> getUserPlaces() {
			return userPlaces;
		}
		public ImmutableList<ApiAutoComplete.ApiAcPlace> getSpecPlaces() {
			return specPlaces;
		}
		public int getPoiCatFlagsAny() {
			return poiCatFlagsAny;
		}
		public int getPoiCatFlagsNone() {
			return poiCatFlagsNone;
		}

	    public static final Parcelable.Creator<ApiAcquireAcHandleParam> CREATOR = new Parcelable.Creator<ApiAcquireAcHandleParam>() {
	        public ApiAcquireAcHandleParam createFromParcel(Parcel source) { return new ApiAcquireAcHandleParam(new ApiParcelWrp(source, false)); }
	        public ApiAcquireAcHandleParam[] newArray(int size) { return new ApiAcquireAcHandleParam[size]; }
	    };		
	}	
	/**
	 * Same shape as the other acquire results, for an Ac handle: failure through either error
	 * code, success through the int constructor.
	 */
	public static class ApiAcquireAcHandleResult extends ApiBase.ApiHandleResult implements ApiBase.ApiAcquireHandleResult {
		private final boolean isHandleValid;
		private final int acHandle;

		public ApiAcquireAcHandleResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
			isHandleValid = false;
			acHandle = 0;
		}
		public ApiAcquireAcHandleResult(ApiHandleErrorCode groupHandleErrorCode) {
			super(groupHandleErrorCode);
			isHandleValid = false;
			acHandle = 0;
		}
		public ApiAcquireAcHandleResult(int acHandle) {
			super();
			isHandleValid = true;
			this.acHandle = acHandle;
		}
		/**
		 * The flag and handle are read for every result, matching save, which writes them whatever
		 * the error state.
		 */
		public ApiAcquireAcHandleResult(ApiDataInput d) {
			super(d);
			isHandleValid = d.readBoolean();
			acHandle = d.readInt();
		}
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			d.write(isHandleValid);
			d.write(acHandle);
		}
		public boolean isHandleValid() {
			return isHandleValid;
		}
		/**
		 * Throws RuntimeException when the flag is false rather than returning the 0 placeholder.
		 */
		public int getHandle() {
			if (!isHandleValid) throw new RuntimeException();
			return acHandle;
		}
		public static final Parcelable.Creator<ApiAcquireAcHandleResult> CREATOR = new Parcelable.Creator<ApiAcquireAcHandleResult>() {
			public ApiAcquireAcHandleResult createFromParcel(Parcel source) { return new ApiAcquireAcHandleResult(new ApiParcelWrp(source, false)); }
			public ApiAcquireAcHandleResult[] newArray(int size) { return new ApiAcquireAcHandleResult[size]; }
		};
	}	
	/**
	 * Request to release an Ac handle; the only payload is that handle, held in ApiHandleParam.
	 */
	public static class ApiReleaseAcHandleParam extends ApiBase.ApiHandleParam {

		public ApiReleaseAcHandleParam(String langAbbrev, int screenDensity, int acHandle) {
			super(langAbbrev, screenDensity, acHandle);
		}
		public ApiReleaseAcHandleParam(ApiDataInput d) {
			super(d);
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
		}

	    public static final Parcelable.Creator<ApiReleaseAcHandleParam> CREATOR = new Parcelable.Creator<ApiReleaseAcHandleParam>() {
	        public ApiReleaseAcHandleParam createFromParcel(Parcel source) { return new ApiReleaseAcHandleParam(new ApiParcelWrp(source, false)); }
	        public ApiReleaseAcHandleParam[] newArray(int size) { return new ApiReleaseAcHandleParam[size]; }
	    };
	}
	/**
	 * Result of releasing an Ac handle with no payload; the no-argument constructor is the success
	 * case.
	 */
	public static class ApiReleaseAcHandleResult extends ApiBase.ApiHandleResult {
		public ApiReleaseAcHandleResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
		}
		public ApiReleaseAcHandleResult() {
			super();
		}
		public ApiReleaseAcHandleResult(ApiDataInput d) {
			super(d);
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
		}

		public static final Parcelable.Creator<ApiReleaseAcHandleResult> CREATOR = new Parcelable.Creator<ApiReleaseAcHandleResult>() {
			public ApiReleaseAcHandleResult createFromParcel(Parcel source) { return new ApiReleaseAcHandleResult(new ApiParcelWrp(source, false)); }
			public ApiReleaseAcHandleResult[] newArray(int size) { return new ApiReleaseAcHandleResult[size]; }
		};
	}

	/**
	 * Query sent on an Ac handle: the typed text, a location point and a cap on the number of
	 * results.
	 */
	public static class ApiGetAcSuggestionsParam extends ApiBase.ApiHandleParam {
		private final String text;
		private final ApiCommon.ApiLocPoint currLocPoint;
		private final int maxResults;

		public ApiGetAcSuggestionsParam(String langAbbrev, int screenDensity, int acHandle,
				String text, ApiCommon.ApiLocPoint currLocPoint, int maxResults) {
			super(langAbbrev, screenDensity, acHandle);
			this.text = text;
			this.currLocPoint = currLocPoint;
			this.maxResults = maxResults;
		}
		public ApiGetAcSuggestionsParam(ApiDataInput d) {
			super(d);

			text = d.readString();
			// A location point is always present in the stream: the reader always builds one and
			// save always calls its save, so currLocPoint must not be null when saving.
			currLocPoint = new ApiCommon.ApiLocPoint(d);
			maxResults = d.readInt();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			// Order is base fields, text, location point, then the cap; the reading constructor
			// relies on this order.
			super.save(d, flags);

			d.write(text);
			currLocPoint.save(d, flags);
			d.write(maxResults);
		}	

		public String getText() {
			return text;
		}
		public ApiCommon.ApiLocPoint getCurrLocPoint() {
			return currLocPoint;
		}
		public int getMaxResults() {
			return maxResults;
		}

	    public static final Parcelable.Creator<ApiGetAcSuggestionsParam> CREATOR = new Parcelable.Creator<ApiGetAcSuggestionsParam>() {
	        public ApiGetAcSuggestionsParam createFromParcel(Parcel source) { return new ApiGetAcSuggestionsParam(new ApiParcelWrp(source, false)); }
	        public ApiGetAcSuggestionsParam[] newArray(int size) { return new ApiGetAcSuggestionsParam[size]; }
	    };		
	}
	/**
	 * Result of a suggestion query: the list and a flag saying whether more results exist. Both
	 * are set only on success; an error leaves the list null and the flag false.
	 */
	public static class ApiGetAcSuggestionsResult extends ApiBase.ApiHandleResult {
		private final ImmutableList<ApiAutoComplete.ApiAcSuggestion> acSuggestions;
		private final boolean isMoreResults;

		public ApiGetAcSuggestionsResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
			acSuggestions = null;
			isMoreResults = false;
		}
		/**
		 * Failure reported through the handle error code; the parameter is named
		 * acHandleErrorCode.
		 */
		public ApiGetAcSuggestionsResult(ApiHandleErrorCode acHandleErrorCode) {
			super(acHandleErrorCode);
			acSuggestions = null;
			isMoreResults = false;
		}
		/**
		 * Success result; the list is stored as given, so an empty list and a null list are
		 * different states.
		 */
		public ApiGetAcSuggestionsResult(ImmutableList<ApiAutoComplete.ApiAcSuggestion> acSuggestions, boolean isMoreResults) {
 			super();
			this.acSuggestions = acSuggestions;
			this.isMoreResults = isMoreResults;
		}
		public ApiGetAcSuggestionsResult(ApiDataInput d) {
			super(d);
			
			// Both the function error code and the handle error code must be NO_ERROR_CODE before
			// the payload is read. This condition has to stay identical to the one in save, or
			// reader and writer fall out of step.
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE &&
					getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
				// The count read here sizes the array; each suggestion then reads its own fields
				// from the same stream.
				ApiAutoComplete.ApiAcSuggestion[] tmpArr = new ApiAutoComplete.ApiAcSuggestion[d.readInt()];
				for (int i = 0; i < tmpArr.length; i++) {
					tmpArr[i] = new ApiAutoComplete.ApiAcSuggestion(d);
				}
				this.acSuggestions = ImmutableList.copyOf(tmpArr);
				// The more-results flag comes after the whole list, matching the order save writes
				// them.
				this.isMoreResults = d.readBoolean();
			}
			else {
				this.acSuggestions = null;
				this.isMoreResults = false;
			}
		}
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
	
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE &&
					getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
				// Written only under the same double check as the reading constructor;
				// acSuggestions must be non-null for a success result.
				writeToDataOutput(d, flags, acSuggestions);
				d.write(isMoreResults);
			}
		}
		public ImmutableList<ApiAutoComplete.ApiAcSuggestion> getAcSuggestions() {
			return acSuggestions;
		}	
		public boolean getIsMoreResults() {
			return isMoreResults;
		}
	
		public static final Parcelable.Creator<ApiGetAcSuggestionsResult> CREATOR = new Parcelable.Creator<ApiGetAcSuggestionsResult>() {
			public ApiGetAcSuggestionsResult createFromParcel(Parcel source) { return new ApiGetAcSuggestionsResult(new ApiParcelWrp(source, false)); }
			public ApiGetAcSuggestionsResult[] newArray(int size) { return new ApiGetAcSuggestionsResult[size]; }
		};
	}
	
	/**
	 * Web-service request that needs only the common parameters; it adds no fields and its URI is
	 * the getttcats endpoint plus getUriCommonParams.
	 */
	public static class ApiGetTtCatsParam extends ApiBase.ApiWcfGetParam {
		public ApiGetTtCatsParam(int appVersion, String langAbbrev, String country, int screenDensity, String uid) {
			super(appVersion, langAbbrev, country, screenDensity, uid);
		}
		public ApiGetTtCatsParam(ApiDataInput d) {
			super(d);
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
		}

		@Override
		public String getWcfUri() {
			return "http://wsandroid.transit.example/ServiceContract.svc/getttcats/?" + getUriCommonParams();
		}

	    public static final Parcelable.Creator<ApiGetTtCatsParam> CREATOR = new Parcelable.Creator<ApiGetTtCatsParam>() {
	        public ApiGetTtCatsParam createFromParcel(Parcel source) { return new ApiGetTtCatsParam(new ApiParcelWrp(source, false)); }
	        public ApiGetTtCatsParam[] newArray(int size) { return new ApiGetTtCatsParam[size]; }
	    };
	}
	/**
	 * Result holding the categories from the service; ttCats is null whenever the error code is
	 * not NO_ERROR_CODE.
	 */
	public static class ApiGetTtCatsResult extends ApiBase.ApiWcfResult {
		private final ImmutableList<ApiAndroidService.ApiTtCat> ttCats;

		public ApiGetTtCatsResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
			ttCats = null;
		}
		public ApiGetTtCatsResult(ImmutableList<ApiAndroidService.ApiTtCat> ttCats) {
			super();
			this.ttCats = ttCats;
		}
		/**
		 * On success reads an int count and that many ApiTtCat entries; on error nothing is read
		 * past the base fields, mirroring save.
		 */
		public ApiGetTtCatsResult(ApiDataInput d) {
			super(d);

			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {
				ApiAndroidService.ApiTtCat[] tmpArr = new ApiAndroidService.ApiTtCat[d.readInt()];
				for (int i = 0; i < tmpArr.length; i++) {
					tmpArr[i] = new ApiAndroidService.ApiTtCat(d);
				}
				ttCats = ImmutableList.copyOf(tmpArr);
			}
			else {
				ttCats = null;
			}
		}
		/**
		 * Writes the list only on success, with the same gate as the reading constructor; ttCats
		 * must then be non-null.
		 */
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {
				writeToDataOutput(d, flags, ttCats);
			}
		}
		public ImmutableList<ApiAndroidService.ApiTtCat> getTtCats() {
			return ttCats;
		}

		public static final Parcelable.Creator<ApiGetTtCatsResult> CREATOR = new Parcelable.Creator<ApiGetTtCatsResult>() {
			public ApiGetTtCatsResult createFromParcel(Parcel source) { return new ApiGetTtCatsResult(new ApiParcelWrp(source, false)); }
			public ApiGetTtCatsResult[] newArray(int size) { return new ApiGetTtCatsResult[size]; }
		};

		/**
		 * Builds the result from the service's JSON reply. The base constructor reads the error
		 * fields first; on success every element of the TtCats array becomes an ApiTtCat in array
		 * order, and on error the array is not looked at.
		 */
		public ApiGetTtCatsResult(JSONObject js) {
			super(js);
			try {
				if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {
					JSONArray jTtCats = js.getJSONArray("TtCats");

					ImmutableList.Builder<ApiAndroidService.ApiTtCat> ttCats = new ImmutableList.Builder<ApiAndroidService.ApiTtCat>();
					for (int i = 0; i < jTtCats.length(); i++) {
						JSONObject o = jTtCats.getJSONObject(i);
						ttCats.add(new ApiAndroidService.ApiTtCat(o));
					}
					this.ttCats = ttCats.build();
				}
				else {
					this.ttCats = null;
				}
			}
			catch (JSONException ex) {
				throw new RuntimeException("ApiGetTtCatsResult|JSONObject");
			}
		}
	}
	
	/**
	 * Request for infos within one tt category, optionally sent together with the device location.
	 */
	public static class ApiGetTtInfosParam extends ApiBase.ApiWcfGetParamUi {
		private final String ttCatIdent;
		/**
		 * Optional: null means no location, in which case the URI omits the lat and lon
		 * parameters.
		 */
		private final Places.Location myLocation;
		
		public ApiGetTtInfosParam(int appVersion, String langAbbrev, String country, int screenDensity, String uid, ApiUserInfo userInfo, 
				String ttCatIdent, Places.Location myLocation) {
			super(appVersion, langAbbrev, country, screenDensity, uid, userInfo);
			this.ttCatIdent = ttCatIdent;
			this.myLocation = myLocation;
		}
		public ApiGetTtInfosParam(ApiDataInput d) {
			super(d);
			
			ttCatIdent = d.readString();
			
			// A presence flag precedes the location: true means a location follows in the stream,
			// false gives null and nothing more is read.
			myLocation = d.readBoolean() ? new Places.Location(d) : null;
		}
		@Override public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
			
			d.write(ttCatIdent);
			// Writes the presence flag and uses the result of that write call to decide whether
			// the location is saved, the mirror of the conditional read above.
			if (d.write(myLocation != null)) myLocation.save(d, flags);
		}

		@Override
		public String getWcfUri() {
			// Starts from the getttinfos endpoint with the common parameters and the category
			// identifier appended as it is.
			String ret = "http://wsandroid.transit.example/ServiceContract.svc/getttinfos/?" + getUriCommonParams() + "&ttcatident="+ttCatIdent;
			if (myLocation != null) {
				// Coordinates are multiplied by 1E7 and cast to int, which truncates toward zero:
				// latitude 50.5 gives 505000000 and longitude -14.25 gives -142500000. Values
				// within ±180 stay inside int range, since 1.8e9 is below 2147483647.
				ret += "&lat=" + (int)(myLocation.getLatitude() * 1E7) + "&lon=" + (int)(myLocation.getLongitude() * 1E7);
			}
			return ret;
		}

	    public static final Parcelable.Creator<ApiGetTtInfosParam> CREATOR = new Parcelable.Creator<ApiGetTtInfosParam>() {
	        public ApiGetTtInfosParam createFromParcel(Parcel source) { return new ApiGetTtInfosParam(new ApiParcelWrp(source, false)); }
	        public ApiGetTtInfosParam[] newArray(int size) { return new ApiGetTtInfosParam[size]; }
	    };
	}	
	/**
	 * Result holding ApiTtInfoBase entries; null whenever the error code is not NO_ERROR_CODE.
	 */
	public static class ApiGetTtInfosResult extends ApiBase.ApiWcfResult {
		private final ImmutableList<ApiAndroidService.ApiTtInfoBase> ttInfoBases;

		public ApiGetTtInfosResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
			ttInfoBases = null;
		}
		public ApiGetTtInfosResult(ImmutableList<ApiAndroidService.ApiTtInfoBase> ttInfoBases) {
			super();
			this.ttInfoBases = ttInfoBases;
		}
		/**
		 * On success reads a count and that many ApiTtInfoBase entries; on error nothing past the
		 * base fields, matching save.
		 */
		public ApiGetTtInfosResult(ApiDataInput d) {
			super(d);

			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {
				ApiAndroidService.ApiTtInfoBase[] tmpArr = new ApiAndroidService.ApiTtInfoBase[d.readInt()];
				for (int i = 0; i < tmpArr.length; i++) {
					tmpArr[i] = new ApiAndroidService.ApiTtInfoBase(d);
				}
				ttInfoBases = ImmutableList.copyOf(tmpArr);
			}
			else {
				ttInfoBases = null;
			}
		}
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {
				writeToDataOutput(d, flags, ttInfoBases);
			}
		}
		public ImmutableList<ApiAndroidService.ApiTtInfoBase> getTtInfoBases() {
			return ttInfoBases;
		}

		public static final Parcelable.Creator<ApiGetTtInfosResult> CREATOR = new Parcelable.Creator<ApiGetTtInfosResult>() {
			public ApiGetTtInfosResult createFromParcel(Parcel source) { return new ApiGetTtInfosResult(new ApiParcelWrp(source, false)); }
			public ApiGetTtInfosResult[] newArray(int size) { return new ApiGetTtInfosResult[size]; }
		};


		/**
		 * Builds the result from JSON. On success the TtIcons array is decoded first because every
		 * ApiTtInfoBase built from TtInfos receives the whole icon array, so the icons must exist
		 * before the infos are created.
		 */
		public ApiGetTtInfosResult(JSONObject js) {
			super(js);
			try {
				if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {
					JSONArray jTtIcons = js.getJSONArray("TtIcons");
					Bitmap[] ttIcons = new Bitmap[jTtIcons.length()];
					for (int i = 0; i < ttIcons.length; i++) {
						// Each icon is a Base64 string turned into bytes and then into a Bitmap;
						// BitmapFactory returns null for bytes it cannot decode, so an entry in
						// ttIcons can be null. Text that is not valid Base64 makes Base64.decode
						// throw IllegalArgumentException, which the catch below does not handle.
						byte[] bytes = Base64.decode(jTtIcons.getString(i), Base64.DEFAULT);
						ttIcons[i] = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					}

					JSONArray jTtInfos = js.getJSONArray("TtInfos");

					ImmutableList.Builder<ApiAndroidService.ApiTtInfoBase> ttInfos = new ImmutableList.Builder<ApiAndroidService.ApiTtInfoBase>();
					for (int i = 0; i < jTtInfos.length(); i++) {
						JSONObject o = jTtInfos.getJSONObject(i);
						// Every info gets the same ttIcons array, not a copy per entry.
						ttInfos.add(new ApiAndroidService.ApiTtInfoBase(o, ttIcons));
					}
					ttInfoBases = ttInfos.build();
				}
				else {
					ttInfoBases = null;
				}
			}
			catch (JSONException ex) {
				throw new RuntimeException("ApiGetTtCatsResult|JSONObject");
			}
		}
	}



	/**
	 * Request for the versions of several tt identifiers, serialized as a count followed by each
	 * identifier.
	 */
	public static class ApiGetTtVersionsParam extends ApiBase.ApiWcfGetParamUi {
		private final ImmutableList<String> ttIdents;

		public ApiGetTtVersionsParam(int appVersion, String langAbbrev, String country, int screenDensity, String uid, ApiUserInfo userInfo, ImmutableList<String> ttIdents) {
			super(appVersion, langAbbrev, country, screenDensity, uid, userInfo);
			this.ttIdents = ttIdents;
		}
		public ApiGetTtVersionsParam(ApiDataInput d) {
			super(d);

			String[] tmpArr = new String[d.readInt()];
			for (int i = 0; i < tmpArr.length; i++) {
				tmpArr[i] = d.readString();
			}
			this.ttIdents = ImmutableList.copyOf(tmpArr);
		}
		/**
		 * Writes the count and then each identifier in list order, the layout the reading
		 * constructor above expects; ttIdents must not be null.
		 */
		@Override public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			d.write(ttIdents.size());
			for (String ttIdent : ttIdents) {
				d.write(ttIdent);
			}
		}

		/**
		 * Joins the identifiers with "~" into the ttidents value: [A, B, C] gives "A~B~C", a
		 * single identifier gives just that identifier, and an empty list gives an empty value.
		 * Identifiers are inserted as they are.
		 */
		@Override
		public String getWcfUri() {
			String ttidents = "";
			for (int i = 0; i < ttIdents.size(); i++) {
				ttidents += ttIdents.get(i);
				if (i < ttIdents.size() - 1) ttidents += "~";
			}
			return "http://wsandroid.transit.example/ServiceContract.svc/getttversions/?" + getUriCommonParams() + "&ttidents="+ttidents;
		}

		public static final Parcelable.Creator<ApiGetTtVersionsParam> CREATOR = new Parcelable.Creator<ApiGetTtVersionsParam>() {
			public ApiGetTtVersionsParam createFromParcel(Parcel source) { return new ApiGetTtVersionsParam(new ApiParcelWrp(source, false)); }
			public ApiGetTtVersionsParam[] newArray(int size) { return new ApiGetTtVersionsParam[size]; }
		};
	}
	/**
	 * Three lists indexed alike: for position i, a version time, a licence end date and a boolean,
	 * all for the same identifier.
	 */
	public static class ApiGetTtVersionsResult extends ApiBase.ApiWcfResult {
		private final ImmutableList<DateTime> ttVersions;
		private final ImmutableList<DateMidnight> licencesTo;
		private final ImmutableList<Boolean> ttShowAdds;

		public ApiGetTtVersionsResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
			ttVersions = null;
			licencesTo = null;
			ttShowAdds = null;
		}
		public ApiGetTtVersionsResult(ImmutableList<DateTime> ttVersions, ImmutableList<DateMidnight> licencesTo, ImmutableList<Boolean> ttShowAdds) {
			super();
			this.ttVersions = ttVersions;
			this.licencesTo = licencesTo;
			this.ttShowAdds = ttShowAdds;
		}
		public ApiGetTtVersionsResult(ApiDataInput d) {
			super(d);

			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {
				// One count covers all three lists. Each position is stored as two longs of epoch
				// milliseconds and a boolean, interleaved per index rather than list by list.
				DateTime[] tmpArr = new DateTime[d.readInt()];
				DateMidnight[] licencesToArr = new DateMidnight[tmpArr.length];
				ImmutableList.Builder<Boolean> ttShowAdds = new ImmutableList.Builder<Boolean>();
				for (int i = 0; i < tmpArr.length; i++) {
					// new DateTime(long) takes epoch milliseconds; the DateMidnight constructor on
					// the next line gives midnight of that instant's day in the default time zone.
					tmpArr[i] = new DateTime(d.readLong());
					licencesToArr[i] = new DateMidnight(d.readLong());
					ttShowAdds.add(d.readBoolean());
				}
				ttVersions = ImmutableList.copyOf(tmpArr);
				licencesTo = ImmutableList.copyOf(licencesToArr);
				this.ttShowAdds = ttShowAdds.build();
			}
			else {
				ttVersions = null;
				licencesTo = null;
				ttShowAdds = null;
			}
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			// Loops over ttVersions' size and indexes the other two lists with the same i, so
			// licencesTo and ttShowAdds must be at least that long; any extra entries are not
			// written.
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {
				d.write(ttVersions.size());
				for (int i = 0; i < ttVersions.size(); i++) {
					d.write(ttVersions.get(i).getMillis());
					d.write(licencesTo.get(i).getMillis());
					d.write(ttShowAdds.get(i));
				}
			}
		}
		public ImmutableList<DateTime> getTtVersions() {
			return ttVersions;
		}
		public ImmutableList<DateMidnight> getLicencesTo() {
			return licencesTo;
		}
		public ImmutableList<Boolean> getTtShowAdds() {
			return ttShowAdds;
		}

		public static final Parcelable.Creator<ApiGetTtVersionsResult> CREATOR = new Parcelable.Creator<ApiGetTtVersionsResult>() {
			public ApiGetTtVersionsResult createFromParcel(Parcel source) { return new ApiGetTtVersionsResult(new ApiParcelWrp(source, false)); }
			public ApiGetTtVersionsResult[] newArray(int size) { return new ApiGetTtVersionsResult[size]; }
		};

		/**
		 * Builds the result from JSON. TtVersions and TtLicencesTo are required int arrays, while
		 * TtShowAdds is read with optJSONArray, which returns null when the key is absent.
		 */
		public ApiGetTtVersionsResult(JSONObject js) {
			super(js);
			try {
				if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {

					JSONArray jtmp = js.getJSONArray("TtVersions");
					JSONArray jlicencesTo = js.getJSONArray("TtLicencesTo");
					JSONArray jTtShowAdds = js.optJSONArray("TtShowAdds");

					// The TtVersions length decides how many entries are built; if TtLicencesTo or
					// a present TtShowAdds is shorter, the indexed read throws JSONException,
					// which becomes a RuntimeException below.
					DateTime[] tmpArr = new DateTime[jtmp.length()];
					DateMidnight[] licencesToArr = new DateMidnight[tmpArr.length];
					ImmutableList.Builder<Boolean> ttShowAdds = new ImmutableList.Builder<Boolean>();
					for (int i = 0; i < tmpArr.length; i++) {
						// The int values go through BaseUtility.Utility helpers to become a
						// DateTime and a DateMidnight; the conversion rules are in those helpers.
						tmpArr[i] = BaseUtility.Utility.getJodaDateTimePrague(jtmp.getInt(i));
						licencesToArr[i] = BaseUtility.Utility.getJodaDate(jlicencesTo.getInt(i));
						// The null check short-circuits, so when TtShowAdds is absent getBoolean
						// is never called and every flag is false.
						ttShowAdds.add(jTtShowAdds != null && jTtShowAdds.getBoolean(i));
					}
					ttVersions = ImmutableList.copyOf(tmpArr);
					licencesTo = ImmutableList.copyOf(licencesToArr);
					this.ttShowAdds = ttShowAdds.build();
				}
				else {
					ttVersions = null;
					licencesTo = null;
					ttShowAdds = null;
				}
			}
			catch (JSONException ex) {
				throw new RuntimeException("ApiGetTtCatsResult|JSONObject");
			}
		}
	}




	/**
	 * Request for infos of a list of tt identifiers, serialized the same way as
	 * ApiGetTtVersionsParam: a count followed by each identifier.
	 */
	public static class ApiGetTtInfosByIdentsParam extends ApiBase.ApiWcfGetParamUi {
		private final ImmutableList<String> ttIdents;

		public ApiGetTtInfosByIdentsParam(int appVersion, String langAbbrev, String country, int screenDensity, String uid, ApiUserInfo userInfo,
				ImmutableList<String> ttIdents) {
			super(appVersion, langAbbrev, country, screenDensity, uid, userInfo);
			this.ttIdents = ttIdents;
		}
		public ApiGetTtInfosByIdentsParam(ApiDataInput d) {
			super(d);

			String[] tmpArr = new String[d.readInt()];
			for (int i = 0; i < tmpArr.length; i++) {
				tmpArr[i] = d.readString();
			}
			this.ttIdents = ImmutableList.copyOf(tmpArr);
		}

		@Override public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			d.write(ttIdents.size());
			for (String ttIdent : ttIdents) {
				d.write(ttIdent);
			}
		}

		/**
		 * Joins the identifiers with "~" as in ApiGetTtVersionsParam: [A, B] gives "A~B", an empty
		 * list gives an empty ttidents value.
		 */
		@Override
		public String getWcfUri() {
			String ttidents = "";
			for (int i = 0; i < ttIdents.size(); i++) {
				ttidents += ttIdents.get(i);
				if (i < ttIdents.size() - 1) ttidents += "~";
			}
			return "http://wsandroid.transit.example/ServiceContract.svc/getttinfosbyidents/?" + getUriCommonParams() + "&ttidents="+ttidents;
		}

		public static final Parcelable.Creator<ApiGetTtInfosByIdentsParam> CREATOR = new Parcelable.Creator<ApiGetTtInfosByIdentsParam>() {
			public ApiGetTtInfosByIdentsParam createFromParcel(Parcel source) { return new ApiGetTtInfosByIdentsParam(new ApiParcelWrp(source, false)); }
			public ApiGetTtInfosByIdentsParam[] newArray(int size) { return new ApiGetTtInfosByIdentsParam[size]; }
		};
	}



	/**
	 * Result of releasing a group handle. Unlike ApiAcquireGroupHandleResult it extends
	 * ApiHandleResult, so it has that base's handle error state as well; the no-argument
	 * constructor is success.
	 */
	public static class ApiReleaseGroupHandleResult extends ApiBase.ApiHandleResult {
		public ApiReleaseGroupHandleResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
		}
		public ApiReleaseGroupHandleResult() {
			super();
		}
		public ApiReleaseGroupHandleResult(ApiDataInput d) {
			super(d);
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
		}
	
		public static final Parcelable.Creator<ApiReleaseGroupHandleResult> CREATOR = new Parcelable.Creator<ApiReleaseGroupHandleResult>() {
			public ApiReleaseGroupHandleResult createFromParcel(Parcel source) { return new ApiReleaseGroupHandleResult(new ApiParcelWrp(source, false)); }
			public ApiReleaseGroupHandleResult[] newArray(int size) { return new ApiReleaseGroupHandleResult[size]; }
		};
	}

	/**
	 * Request on an Fj handle whose whole query is one ApiFjParams object, serialized right after
	 * the base fields.
	 */
	public static class ApiFindJourneysParam extends ApiBase.ApiHandleParam {
		private final ApiFindJourneysAlg.ApiFjParams fjParams;
		
		public ApiFindJourneysParam(String langAbbrev, int screenDensity, int fjHandle, ApiFindJourneysAlg.ApiFjParams fjParams) {
			super(langAbbrev, screenDensity, fjHandle);
			this.fjParams = fjParams;
		}
		/**
		 * ApiFjParams reads its own fields from the same stream, so its layout must match what its
		 * save writes.
		 */
		public ApiFindJourneysParam(ApiDataInput d) {
			super(d);
			fjParams = new ApiFindJourneysAlg.ApiFjParams(d);
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			// fjParams must not be null, because its save is called without a check.
			super.save(d, flags);

			fjParams.save(d, flags);
		}	
		
		public ApiFindJourneysAlg.ApiFjParams getFjParams() {
			return fjParams;
		}

	    public static final Parcelable.Creator<ApiFindJourneysParam> CREATOR = new Parcelable.Creator<ApiFindJourneysParam>() {
	        public ApiFindJourneysParam createFromParcel(Parcel source) { return new ApiFindJourneysParam(new ApiParcelWrp(source, false)); }
	        public ApiFindJourneysParam[] newArray(int size) { return new ApiFindJourneysParam[size]; }
	    };
	}
	/**
	 * Result of a journey search: fjResult is set only on success and is null when either error
	 * code is set.
	 */
	public static class ApiFindJourneysResult extends ApiBase.ApiHandleResult {
		private final ApiFindJourneysAlg.ApiFjResult fjResult;
		
		public ApiFindJourneysResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
			fjResult = null;
		}
		public ApiFindJourneysResult(ApiHandleErrorCode fjHandleErrorCode) {
			super(fjHandleErrorCode);
			fjResult = null;
		}
		public ApiFindJourneysResult(ApiFindJourneysAlg.ApiFjResult fjResult) {
			super();
			this.fjResult = fjResult;
		}
		/**
		 * Reads an ApiFjResult only when both the function and handle error codes are
		 * NO_ERROR_CODE; the same double check guards save.
		 */
		public ApiFindJourneysResult(ApiDataInput d) {
			super(d);
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE &&
					getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
				fjResult = new ApiFindJourneysAlg.ApiFjResult(d);
			}
			else {
				fjResult = null;
			}
		}
		/**
		 * On success fjResult writes itself after the base fields; it must be non-null for a
		 * success result.
		 */
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
	
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE &&
					getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
				fjResult.save(d, flags);
			}
		}

		public ApiFindJourneysAlg.ApiFjResult getFjResult() {
			return fjResult;
		}

		public static final Parcelable.Creator<ApiFindJourneysResult> CREATOR = new Parcelable.Creator<ApiFindJourneysResult>() {
			public ApiFindJourneysResult createFromParcel(Parcel source) { return new ApiFindJourneysResult(new ApiParcelWrp(source, false)); }
			public ApiFindJourneysResult[] newArray(int size) { return new ApiFindJourneysResult[size]; }
		};
	}
	
	/**
	 * Request on an Fd handle whose whole query is one ApiFdParams object, serialized after the
	 * base fields; fdParams must be non-null when saving.
	 */
	public static class ApiFindDeparturesParam extends ApiBase.ApiHandleParam {
		private final ApiFindDeparturesAlg.ApiFdParams fdParams;
		
		public ApiFindDeparturesParam(String langAbbrev, int screenDensity, int fdHandle, ApiFindDeparturesAlg.ApiFdParams fdParams) {
			super(langAbbrev, screenDensity, fdHandle);
			this.fdParams = fdParams;
		}
		public ApiFindDeparturesParam(ApiDataInput d) {
			super(d);
			fdParams = new ApiFindDeparturesAlg.ApiFdParams(d);
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			fdParams.save(d, flags);
		}	
		
		public ApiFindDeparturesAlg.ApiFdParams getFdParams() {
			return fdParams;
		}

	    public static final Parcelable.Creator<ApiFindDeparturesParam> CREATOR = new Parcelable.Creator<ApiFindDeparturesParam>() {
	        public ApiFindDeparturesParam createFromParcel(Parcel source) { return new ApiFindDeparturesParam(new ApiParcelWrp(source, false)); }
	        public ApiFindDeparturesParam[] newArray(int size) { return new ApiFindDeparturesParam[size]; }
	    };
	}	
	/**
	 * Result of a departure search: fdResult is set only on success and is null when either error
	 * code is set.
	 */
	public static class ApiFindDeparturesResult extends ApiBase.ApiHandleResult {
		private final ApiFindDeparturesAlg.ApiFdResult fdResult;

		public ApiFindDeparturesResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
			fdResult = null;
		}
		public ApiFindDeparturesResult(ApiHandleErrorCode fjHandleErrorCode) {
			super(fjHandleErrorCode);
			fdResult = null;
		}
		public ApiFindDeparturesResult(ApiFindDeparturesAlg.ApiFdResult fdResult) {
			super();
			this.fdResult = fdResult;
		}
		/**
		 * Reads an ApiFdResult only when both error codes are NO_ERROR_CODE, the same condition
		 * save uses before writing it.
		 */
		public ApiFindDeparturesResult(ApiDataInput d) {
			super(d);
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE &&
					getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
				fdResult = new ApiFindDeparturesAlg.ApiFdResult(d);
			}
			else {
				fdResult = null;
			}
		}
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
	
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE &&
					getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
				fdResult.save(d, flags);
			}
		}

		public ApiFindDeparturesAlg.ApiFdResult getFdResult() {
			return fdResult;
		}

		public static final Parcelable.Creator<ApiFindDeparturesResult> CREATOR = new Parcelable.Creator<ApiFindDeparturesResult>() {
			public ApiFindDeparturesResult createFromParcel(Parcel source) { return new ApiFindDeparturesResult(new ApiParcelWrp(source, false)); }
			public ApiFindDeparturesResult[] newArray(int size) { return new ApiFindDeparturesResult[size]; }
		};
	}
	

	/**
	 * Request for details of several trips, identified by strings; its constructor's handle
	 * argument is named groupHandle and is held by the base.
	 */
	public static class ApiGetTripDetailsParam extends ApiBase.ApiHandleParam {
		private final ImmutableList<String> tripIds;
		
		public ApiGetTripDetailsParam(String langAbbrev, int screenDensity, int groupHandle, ImmutableList<String> tripIds) {
			super(langAbbrev, screenDensity, groupHandle);
			this.tripIds = tripIds;
		}
		public ApiGetTripDetailsParam(ApiDataInput d) {
			super(d);
			
			// Layout is a count followed by that many id strings; 0 gives an empty list and a
			// negative count throws NegativeArraySizeException.
			String[] tmpArr = new String[d.readInt()];
			for (int i = 0; i < tmpArr.length; i++) {
				tmpArr[i] = d.readString();
			}
			tripIds = ImmutableList.copyOf(tmpArr);
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			// Writes the count and then each id in list order, which the reading constructor
			// expects; tripIds must not be null.
			d.write(tripIds.size());
			for (int i = 0; i < tripIds.size(); i++) {
				d.write(tripIds.get(i));
			}
		}		
		public ImmutableList<String> getTripIds() {
			return tripIds;
		}		

		public static final Parcelable.Creator<ApiGetTripDetailsParam> CREATOR = new Parcelable.Creator<ApiGetTripDetailsParam>() {
			public ApiGetTripDetailsParam createFromParcel(Parcel source) { return new ApiGetTripDetailsParam(new ApiParcelWrp(source, false)); }
			public ApiGetTripDetailsParam[] newArray(int size) { return new ApiGetTripDetailsParam[size]; }
		};
	}	
	/**
	 * Result with a list of ApiTripDetail; null whenever either error code is set.
	 */
	public static class ApiGetTripDetailsResult extends ApiBase.ApiHandleResult {
		private final ImmutableList<ApiCommon.ApiTripDetail> tripDetails;
		
		public ApiGetTripDetailsResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
			tripDetails = null;
		}
		public ApiGetTripDetailsResult(ApiHandleErrorCode groupHandleErrorCode) {
			super(groupHandleErrorCode);
			tripDetails = null;
		}
		public ApiGetTripDetailsResult(ImmutableList<ApiCommon.ApiTripDetail> tripDetails) {
			super();
			this.tripDetails = tripDetails;
		}
		/**
		 * On success reads a count and that many details; the double error-code check must stay
		 * identical to the one in save.
		 */
		public ApiGetTripDetailsResult(ApiDataInput d) {
			super(d);
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE &&
					getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
				ApiCommon.ApiTripDetail[] tmpArr = new ApiCommon.ApiTripDetail[d.readInt()];
				for (int i = 0; i < tmpArr.length; i++) {
					tmpArr[i] = new ApiCommon.ApiTripDetail(d);
				}
				tripDetails = ImmutableList.copyOf(tmpArr);
			}
			else {
				tripDetails = null;
			}
		}
		/**
		 * Uses the inherited writeToDataOutput for the list, so the reader above expects an int
		 * count followed by each detail.
		 */
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
	
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE &&
					getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
				writeToDataOutput(d, flags, tripDetails);
			}
		}

		public ImmutableList<ApiCommon.ApiTripDetail> getTripDetails() {
			return tripDetails;
		}

		public static final Parcelable.Creator<ApiGetTripDetailsResult> CREATOR = new Parcelable.Creator<ApiGetTripDetailsResult>() {
			public ApiGetTripDetailsResult createFromParcel(Parcel source) { return new ApiGetTripDetailsResult(new ApiParcelWrp(source, false)); }
			public ApiGetTripDetailsResult[] newArray(int size) { return new ApiGetTripDetailsResult[size]; }
		};
	}
	

	/**
	 * Request for one POI by its int id, sent with the handle held by ApiHandleParam; the id is
	 * the only extra field in the stream.
	 */
	public static class ApiGetPoiParam extends ApiBase.ApiHandleParam {
		private final int poiId;

		public ApiGetPoiParam(String langAbbrev, int screenDensity, int groupHandle, int poiId) {
			super(langAbbrev, screenDensity, groupHandle);
			this.poiId = poiId;
		}
		public ApiGetPoiParam(ApiDataInput d) {
			super(d);

			poiId = d.readInt();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			d.write(poiId);
		}	

		public int getPoiId() {
			return poiId;
		}

	    public static final Parcelable.Creator<ApiGetPoiParam> CREATOR = new Parcelable.Creator<ApiGetPoiParam>() {
	        public ApiGetPoiParam createFromParcel(Parcel source) { return new ApiGetPoiParam(new ApiParcelWrp(source, false)); }
	        public ApiGetPoiParam[] newArray(int size) { return new ApiGetPoiParam[size]; }
	    };	
	}
	/**
	 * Result holding one ApiPoi; null when either error code is set.
	 */
	public static class ApiGetPoiResult extends ApiBase.ApiHandleResult {
		private final ApiCommon.ApiPoi poi;
		
		public ApiGetPoiResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
			poi = null;
		}
		public ApiGetPoiResult(ApiHandleErrorCode groupHandleErrorCode) {
			super(groupHandleErrorCode);
			poi = null;
		}
		public ApiGetPoiResult(ApiCommon.ApiPoi poi) {
			super();
			this.poi = poi;
		}
		/**
		 * Reads the POI only when both error codes are NO_ERROR_CODE, matching save, which writes
		 * it under the same check.
		 */
		public ApiGetPoiResult(ApiDataInput d) {
			super(d);
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE &&
					getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
				poi = new ApiCommon.ApiPoi(d);
			}
			else {
				poi = null;
			}
		}
		/**
		 * poi must be non-null for a success result, because its save is called without a check.
		 */
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
	
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE &&
					getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
				poi.save(d, flags);
			}
		}

		public ApiCommon.ApiPoi getPoi() {
			return poi;
		}

		public static final Parcelable.Creator<ApiGetPoiResult> CREATOR = new Parcelable.Creator<ApiGetPoiResult>() {
			public ApiGetPoiResult createFromParcel(Parcel source) { return new ApiGetPoiResult(new ApiParcelWrp(source, false)); }
			public ApiGetPoiResult[] newArray(int size) { return new ApiGetPoiResult[size]; }
		};
	}

	/**
	 * Web-service request with two parallel string lists. Only ttIdents' size is serialized, so
	 * conNames must have at least as many entries, and any extra names are dropped.
	 */
	public static class ApiGetDelayInfoParam extends ApiBase.ApiWcfGetParam {
		private final ImmutableList<String> ttIdents;
		private final ImmutableList<String> conNames;

		public ApiGetDelayInfoParam(int appVersion, String langAbbrev, String country, int screenDensity, String uid,
				ImmutableList<String> ttIdents, ImmutableList<String> conNames) {
			super(appVersion, langAbbrev, country, screenDensity, uid);
			this.ttIdents = ttIdents;
			this.conNames = conNames;
		}
		public ApiGetDelayInfoParam(ApiDataInput d) {
			super(d);

			// Entries come in pairs, an identifier then its name, so both arrays are sized from
			// the one count and filled in the same loop.
			String[] tmpArr1 = new String[d.readInt()];
			String[] tmpArr2 = new String[tmpArr1.length];
			for (int i = 0; i < tmpArr1.length; i++) {
				tmpArr1[i] = d.readString();
				tmpArr2[i] = d.readString();
			}
			this.ttIdents = ImmutableList.copyOf(tmpArr1);
			this.conNames = ImmutableList.copyOf(tmpArr2);
		}

		@Override public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			// Writes the pairs interleaved, in the order the reading constructor takes them.
			d.write(ttIdents.size());
			for (int i = 0; i < ttIdents.size(); i++) {
				d.write(ttIdents.get(i));
				d.write(conNames.get(i));
			}
		}

		/**
		 * Joins each list with "~" in step: ttIdents [A, B] with conNames [x, y] gives ttidents
		 * "A~B" and connames "x~y". Both values are inserted as they are.
		 */
		@Override
		public String getWcfUri() {
			String ttidents = "";
			String connames = "";
			for (int i = 0; i < ttIdents.size(); i++) {
				ttidents += ttIdents.get(i);
				connames += conNames.get(i);
				if (i < ttIdents.size() - 1) {
					ttidents += "~";
					connames += "~";
				}
			}
			return "http://wsandroid.transit.example/ServiceContract.svc/getdelayinfo/?" + getUriCommonParams() + "&ttidents="+ttidents + "&connames="+connames;
		}

		public static final Parcelable.Creator<ApiGetDelayInfoParam> CREATOR = new Parcelable.Creator<ApiGetDelayInfoParam>() {
			public ApiGetDelayInfoParam createFromParcel(Parcel source) { return new ApiGetDelayInfoParam(new ApiParcelWrp(source, false)); }
			public ApiGetDelayInfoParam[] newArray(int size) { return new ApiGetDelayInfoParam[size]; }
		};
	}
	/**
	 * Result holding ApiDlInfo entries; null whenever the error code is not NO_ERROR_CODE.
	 */
	public static class ApiGetDelayInfoResult extends ApiBase.ApiWcfResult {
		private final ImmutableList<ApiAndroidService.ApiDlInfo> delayInfos;

		public ApiGetDelayInfoResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
			delayInfos = null;
		}
		public ApiGetDelayInfoResult(ImmutableList<ApiAndroidService.ApiDlInfo> delayInfos) {
			super();
			this.delayInfos = delayInfos;
		}
		/**
		 * On success reads a count and that many entries; on error nothing past the base fields,
		 * matching save.
		 */
		public ApiGetDelayInfoResult(ApiDataInput d) {
			super(d);

			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {
				ApiAndroidService.ApiDlInfo[] tmpArr = new ApiAndroidService.ApiDlInfo[d.readInt()];
				for (int i = 0; i < tmpArr.length; i++) {
					tmpArr[i] = new ApiAndroidService.ApiDlInfo(d);
				}
				delayInfos = ImmutableList.copyOf(tmpArr);
			}
			else {
				delayInfos = null;
			}
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);

			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {
				writeToDataOutput(d, flags, delayInfos);
			}
		}
		public ImmutableList<ApiAndroidService.ApiDlInfo> getDelayInfos() {
			return delayInfos;
		}

		public static final Parcelable.Creator<ApiGetDelayInfoResult> CREATOR = new Parcelable.Creator<ApiGetDelayInfoResult>() {
			public ApiGetDelayInfoResult createFromParcel(Parcel source) { return new ApiGetDelayInfoResult(new ApiParcelWrp(source, false)); }
			public ApiGetDelayInfoResult[] newArray(int size) { return new ApiGetDelayInfoResult[size]; }
		};


		/**
		 * Builds the result from JSON: on success each object in the DlInfos array becomes an
		 * ApiDlInfo in array order. A missing array or a non-object element throws JSONException,
		 * rethrown as RuntimeException.
		 */
		public ApiGetDelayInfoResult(JSONObject js) {
			super(js);
			try {
				if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {
					JSONArray jtmp = js.getJSONArray("DlInfos");

					ApiAndroidService.ApiDlInfo[] tmpArr = new ApiAndroidService.ApiDlInfo[jtmp.length()];
					for (int i = 0; i < tmpArr.length; i++) {
						tmpArr[i] = new ApiAndroidService.ApiDlInfo(jtmp.getJSONObject(i));
					}
					delayInfos = ImmutableList.copyOf(tmpArr);
				}
				else {
					delayInfos = null;
				}
			}
			catch (JSONException ex) {
				throw new RuntimeException("ApiGetDelayInfoResult|JSONObject");
			}
		}
	}

	/**
	 * Request for vehicle categories sent with the handle held by ApiHandleParam; it adds no
	 * fields.
	 */
	public static class ApiGetVehicleCatsParam extends ApiBase.ApiHandleParam {
		
		public ApiGetVehicleCatsParam(String langAbbrev, int screenDensity, int groupHandle) {
			super(langAbbrev, screenDensity, groupHandle);
		}
		public ApiGetVehicleCatsParam(ApiDataInput d) {
			super(d);
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
		}

	    public static final Parcelable.Creator<ApiGetVehicleCatsParam> CREATOR = new Parcelable.Creator<ApiGetVehicleCatsParam>() {
	        public ApiGetVehicleCatsParam createFromParcel(Parcel source) { return new ApiGetVehicleCatsParam(new ApiParcelWrp(source, false)); }
	        public ApiGetVehicleCatsParam[] newArray(int size) { return new ApiGetVehicleCatsParam[size]; }
	    };
	}
	/**
	 * Result holding a list of lists of vehicle categories; null when either error code is set.
	 */
	public static class ApiGetVehicleCatsResult extends ApiBase.ApiHandleResult {
		/**
		 * The outer list's order and each inner list's order are kept exactly through
		 * serialization.
		 */
		private final ImmutableList<ImmutableList<ApiCommon.ApiVehicleCat>> vehicleCats;

		public ApiGetVehicleCatsResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
			vehicleCats = null;
		}
		public ApiGetVehicleCatsResult(ApiHandleErrorCode groupHandleErrorCode) {
			super(groupHandleErrorCode);
			vehicleCats = null;
		}
		public ApiGetVehicleCatsResult(ImmutableList<ImmutableList<ApiCommon.ApiVehicleCat>> vehicleCats) {
			super();
			this.vehicleCats = vehicleCats;
		}
		public ApiGetVehicleCatsResult(ApiDataInput d) {
			super(d);
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE &&
					getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
				// Reads an outer count, then for each inner list its own count and that many
				// categories. An inner count of 0 gives an empty inner list rather than skipping
				// it.
				ImmutableList.Builder<ImmutableList<ApiCommon.ApiVehicleCat>> b = new ImmutableList.Builder<ImmutableList<ApiCommon.ApiVehicleCat>>();
				int count = d.readInt();
				for (int i = 0; i < count; i++) {
					ApiCommon.ApiVehicleCat[] tmpArr = new ApiCommon.ApiVehicleCat[d.readInt()];
					for (int j = 0; j < tmpArr.length; j++) {
						tmpArr[j] = new ApiCommon.ApiVehicleCat(d);
					}
					b.add(ImmutableList.copyOf(tmpArr));
				}
				vehicleCats = b.build();
			}
			else {
				vehicleCats = null;
			}
		}
		/**
		 * Writes the outer size and then each inner list with writeToDataOutput, so the nested
		 * read above expects every inner list as an int count followed by its categories.
		 */
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
	
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE &&
					getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE) {
				d.write(vehicleCats.size());
				for (ImmutableList<ApiCommon.ApiVehicleCat> v : vehicleCats) {
					writeToDataOutput(d, flags, v);
				}
			}
		}

		public ImmutableList<ImmutableList<ApiCommon.ApiVehicleCat>> getVehicleCats() {
			return vehicleCats;
		}

		public static final Parcelable.Creator<ApiGetVehicleCatsResult> CREATOR = new Parcelable.Creator<ApiGetVehicleCatsResult>() {
			public ApiGetVehicleCatsResult createFromParcel(Parcel source) { return new ApiGetVehicleCatsResult(new ApiParcelWrp(source, false)); }
			public ApiGetVehicleCatsResult[] newArray(int size) { return new ApiGetVehicleCatsResult[size]; }
		};
	}

	/**
	 * Request for the available tt infos; it extends ApiParam, so it has no handle and no fields
	 * beyond language and density.
	 */
	public static class ApiGetAvailTtsParam extends ApiBase.ApiParam {
		
		public ApiGetAvailTtsParam(String langAbbrev, int screenDensity) {
			super(langAbbrev, screenDensity);
		}
		public ApiGetAvailTtsParam(ApiDataInput d) {
			super(d);
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
		}
	
		public static final Parcelable.Creator<ApiGetAvailTtsParam> CREATOR = new Parcelable.Creator<ApiGetAvailTtsParam>() {
			public ApiGetAvailTtsParam createFromParcel(Parcel source) { return new ApiGetAvailTtsParam(new ApiParcelWrp(source, false)); }
			public ApiGetAvailTtsParam[] newArray(int size) { return new ApiGetAvailTtsParam[size]; }
		};
	}

	/**
	 * Result holding ApiTtInfo entries; null whenever the error code is not NO_ERROR_CODE.
	 */
	public static class ApiGetAvailTtsResult extends ApiBase.ApiResult {
		private final ImmutableList<ApiTimetable.ApiTtInfo> ttInfos;

		public ApiGetAvailTtsResult(ApiFuncErrorCode errorCode) {
			super(errorCode);
			ttInfos = null;
		}
		public ApiGetAvailTtsResult(ImmutableList<ApiTimetable.ApiTtInfo> ttInfos) {
			super();
			this.ttInfos = ttInfos;
		}
		/**
		 * On success reads a count and that many ApiTtInfo entries; on error the stream holds
		 * nothing more for this result.
		 */
		public ApiGetAvailTtsResult(ApiDataInput d) {
			super(d);
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {
				ApiTimetable.ApiTtInfo[] tmpArr = new ApiTimetable.ApiTtInfo[d.readInt()];
				for (int i = 0; i < tmpArr.length; i++) {
					tmpArr[i] = new ApiTimetable.ApiTtInfo(d);
				}
				ttInfos = ImmutableList.copyOf(tmpArr);
			}
			else {
				ttInfos = null;
			}
		}
		/**
		 * Writes the list only on success, under the same check as the reading constructor;
		 * ttInfos must then be non-null.
		 */
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
	
			if (getErrorCode() == ApiFuncErrorCode.NO_ERROR_CODE) {
				writeToDataOutput(d, flags, ttInfos);
			}
		}

		public ImmutableList<ApiTimetable.ApiTtInfo> getTtInfos() {
			return ttInfos;
		}

		public static final Parcelable.Creator<ApiGetAvailTtsResult> CREATOR = new Parcelable.Creator<ApiGetAvailTtsResult>() {
			public ApiGetAvailTtsResult createFromParcel(Parcel source) { return new ApiGetAvailTtsResult(new ApiParcelWrp(source, false)); }
			public ApiGetAvailTtsResult[] newArray(int size) { return new ApiGetAvailTtsResult[size]; }
		};
	}
}
